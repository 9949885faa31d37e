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
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SphereLearnPurple
import com.example.ui.theme.SphereLearnTextDark
import com.example.ui.theme.SphereLearnTextMuted

/**
 * Each val in this object is initialized once, so every composition reuses the same lambda
 * instance instead of allocating a new one.
 */
object ComposableSingletons {

    // Shared, capture-free composable lambdas used by MathLibraryView.
    object MathLibraryViewKt {
        /**
         * A null description marks the icon as decorative, so accessibility services skip it.
         */
        internal val `lambda$-1429533034`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = SphereLearnPurple
            )
        }

        internal val `lambda$-49747721`: @Composable () -> Unit = {
            Text(
                text = "Search Math Methods, WAEC/JAMB Codes, or Hacks...",
                fontSize = 12.sp
            )
        }

        /**
         * The LazyItemScope receiver means this can only run as the body of a lazy list item,
         * where it serves as the empty-result row.
         */
        internal val `lambda$799083225`: @Composable LazyItemScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = Icons.Filled.Functions,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = SphereLearnTextMuted
                    )
                    // Separates the 48dp icon from the heading beneath it.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "No math methodologies found",
                        color = SphereLearnTextDark,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Try clearing your search query or level filters.",
                        color = SphereLearnTextMuted,
                        fontSize = 12.sp
                    )
                }
            }
        }

        /**
         * The RowScope receiver ties this to a Row content slot. The white tint and text need a
         * coloured background supplied by the caller to stay visible.
         */
        internal val `lambda$1764034194`: @Composable RowScope.() -> Unit = {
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
         * This is the only icon here given a content description, so screen readers announce it
         * even though no text accompanies it.
         */
        internal val `lambda$1558622579`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = "Clear"
            )
        }
    }

}
