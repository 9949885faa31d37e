package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.sphereLearnPurple

/**
 * Each lambda is a val of a singleton object, so it is built once and the same instance is passed
 * on every recomposition instead of a new lambda each time.
 */
internal object ComposableSingletons {
    val dragHandleLambda: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * With a null contentDescription, accessibility services get no label for this icon or for the
     * IconButton that wraps it.
     */
    val tuneIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = null, tint = sphereLearnPurple)
    }

    /**
     * tuneIconLambda is read when this lambda runs, not when the object is initialized, so
     * declaration order here does not matter.
     */
    val tuneButtonLambda: @Composable () -> Unit = {
        IconButton(onClick = {}, content = tuneIconLambda)
    }

    val chatIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Chat, contentDescription = null, tint = Color.Gray)
    }

    val chatButtonLambda: @Composable () -> Unit = {
        IconButton(onClick = {}, content = chatIconLambda)
    }

    val historyIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.History, contentDescription = null, tint = Color.Gray)
    }

    val iconButtonLambda: @Composable () -> Unit = {
        IconButton(onClick = {}, content = historyIconLambda)
    }

    val settingsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = null, tint = Color.Gray)
    }

    /**
     * The RowScope receiver matches the content type of Material3 Button and TextButton, so these
     * lambdas can be passed as that content.
     */
    val forgetTextLambda: @Composable RowScope.() -> Unit = {
        Text("Forget", color = Color(0xFFFCA5A5), fontSize = 11.sp)
    }

    val clearFactsTextLambda: @Composable RowScope.() -> Unit = {
        Text("Clear remembered facts", color = Color(0xFFFCA5A5))
    }

    val saveTextLambda: @Composable RowScope.() -> Unit = {
        Text("Save", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val resetTextLambda: @Composable RowScope.() -> Unit = {
        Text("Reset", color = Color.White)
    }

    val openTextLambda: @Composable RowScope.() -> Unit = {
        Text("Open", color = Color(0xFF3B82F6), fontWeight = FontWeight.Bold)
    }
}
