/*
 * Holds Compose UI fragments as composable lambdas stored in the fields of one singleton object,
 * so each lambda is built once and the same instance can be handed to any content slot that needs
 * it. Icon lambdas feed the button lambdas, which pass them as IconButton content. The RowScope
 * text lambdas fit slots whose content lays out in a row, such as a Material3 Button's. The nested
 * MathLibraryView object groups the pieces for a search field, an empty-results list item and a
 * tutor action.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

internal object ComposableSingletons {
    /**
     * The opt-in is needed because BottomSheetDefaults.DragHandle belongs to the experimental
     * Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val dragHandleLambda: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * only this icon and the search icon use the purple theme tint, while chat, history and
     * settings use gray.
     */
    val tuneIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Tune, contentDescription = null, tint = sphereLearnPurple)
    }

    /**
     * The icon lambda is read each time this lambda runs, not when the object is set up, so the
     * order in which the two fields are declared does not matter here.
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

    val historyButtonLambda: @Composable () -> Unit = {
        IconButton(onClick = {}, content = historyIconLambda)
    }

    val settingsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, contentDescription = null, tint = Color.Gray)
    }

    /**
     * Uses the same color literal as clearFactsTextLambda, but at 11.sp, which suits a smaller
     * control.
     */
    val forgetTextLambda: @Composable RowScope.() -> Unit = {
        Text("Forget", color = Color(0xFFFCA5A5), fontSize = 11.sp)
    }

    val clearFactsTextLambda: @Composable RowScope.() -> Unit = {
        Text("Clear remembered facts", color = Color(0xFFFCA5A5))
    }

    /**
     * Save is the only label here in bold white, which sets it apart from Reset, whose white text
     * has the default weight.
     */
    val saveTextLambda: @Composable RowScope.() -> Unit = {
        Text("Save", color = Color.White, fontWeight = FontWeight.Bold)
    }

    val resetTextLambda: @Composable RowScope.() -> Unit = {
        Text("Reset", color = Color.White)
    }

    val openTextLambda: @Composable RowScope.() -> Unit = {
        Text("Open", color = Color(0xFF3B82F6), fontWeight = FontWeight.Bold)
    }

    // Shared, capture-free composable lambdas used by MathLibraryView.
    object MathLibraryView {
        internal val searchIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = sphereLearnPurple
            )
        }

        internal val searchPlaceholderLambda: @Composable () -> Unit = {
            Text(
                text = "Search Math Methods, WAEC/JAMB Codes, or Hacks...",
                fontSize = 12.sp
            )
        }

        /**
         * The LazyItemScope receiver lets this lambda be passed directly as the content of a lazy
         * list item.
         */
        internal val noResultsLambda: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // The column stacks the icon, the spacer and both messages vertically; the
                // surrounding Box centers that stack within the full-width padded area.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = Icons.Filled.Functions,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = sphereLearnTextMuted
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "No math methodologies found",
                        color = sphereLearnTextDark,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Try clearing your search query or level filters.",
                        color = sphereLearnTextMuted,
                        fontSize = 12.sp
                    )
                }
            }
        }

        /**
         * The RowScope receiver places the 14.dp icon, the 6.dp gap and the label side by side in
         * one row.
         */
        internal val practiceWithTutorLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.SmartToy,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Practice with AI Tutor",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * Unlike the other icons, this one has a content description, so screen readers announce
         * the action as "Clear".
         */
        internal val clearIconLambda: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = "Clear"
            )
        }
    }
}
