package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.sphereLearnPurple

// Shared composable lambdas used by LiteRTDebugView.

internal val lambda12890522: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        tint = sphereLearnPurple
    )
}

internal val lambda256376851: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Tune, contentDescription = null, tint = Color.Gray)
}

/**
 * Opt-in is required because BottomSheetDefaults is experimental in Material 3; without it this
 * use fails to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val lambda681338351: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
}

internal val lambda647189531: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.History, contentDescription = null, tint = Color.Gray)
}

/**
 * Reads lambda256376851, so that value must stay declared above this one. Top-level vals in a file
 * initialize in order, and referencing one declared below would capture null.
 */
internal val lambda770658154: @Composable () -> Unit = {
    IconButton(onClick = {}, content = lambda256376851)
}

internal val lambda1281488540: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Chat, contentDescription = null, tint = Color.Gray)
}

/**
 * Same order rule: lambda647189531 must stay above.
 */
internal val lambda1509027806: @Composable () -> Unit = {
    IconButton(onClick = {}, content = lambda647189531)
}

/**
 * Same order rule: lambda1281488540 must stay above.
 */
internal val lambda2143326815: @Composable () -> Unit = {
    IconButton(onClick = {}, content = lambda1281488540)
}
