/*
 * Returns a composable lambda with a ColumnScope receiver, so it can only run inside a
 * Column-scoped slot such as a card's content. The captured subSpec string becomes the bold title,
 * while the caption text is the same for every entry. One outer row spreads two groups across its
 * width: the icon with its text on one side and the arrow on the other.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

// Card content for a sub-specification entry: icon, title, caption and an open arrow.
internal fun sphereLearnSubSpecContent(subSpec: String): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Grouping the icon and text in an inner row lets SpaceBetween push only the arrow to the
        // far edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 36dp circle around a 16dp icon leaves 10dp on each side, and the 8% alpha keeps
            // the tint faint.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(sphereLearnPurple.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center
            ) {
                // A null description marks the icon as decorative for accessibility.
                Icon(Icons.Default.Assignment, null, modifier = Modifier.size(16.dp), tint = sphereLearnPurple)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(subSpec, color = sphereLearnTextDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("WAEC, JAMB & NECO standards", color = sphereLearnTextMuted, fontSize = 10.sp)
            }
        }
        // This lambda adds no click handler, and the description labels the arrow for screen
        // readers.
        Icon(Icons.Default.PlayArrow, "Open Year Choices", modifier = Modifier.size(18.dp), tint = sphereLearnPurple)
    }
}
