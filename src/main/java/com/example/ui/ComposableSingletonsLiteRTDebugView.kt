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

internal val debugSettingsIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null,
        tint = sphereLearnPurple
    )
}

internal val debugTuneIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Tune, contentDescription = null, tint = Color.Gray)
}

/**
 * Opt-in is required because BottomSheetDefaults is experimental in Material 3; without it this
 * use fails to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val debugDragHandleLambda: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
}

internal val debugHistoryIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.History, contentDescription = null, tint = Color.Gray)
}

/**
 * Reads debugTuneIconLambda, so that value must stay declared above this one. Top-level vals in a file
 * initialize in order, and referencing one declared below would capture null.
 */
internal val debugTuneButtonLambda: @Composable () -> Unit = {
    IconButton(onClick = {}, content = debugTuneIconLambda)
}

internal val debugChatIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Chat, contentDescription = null, tint = Color.Gray)
}

/**
 * Same order rule: debugHistoryIconLambda must stay above.
 */
internal val debugHistoryButtonLambda: @Composable () -> Unit = {
    IconButton(onClick = {}, content = debugHistoryIconLambda)
}

/**
 * Same order rule: debugChatIconLambda must stay above.
 */
internal val debugChatButtonLambda: @Composable () -> Unit = {
    IconButton(onClick = {}, content = debugChatIconLambda)
}
