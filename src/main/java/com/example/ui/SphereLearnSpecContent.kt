/*
 * Draws one row for a subject spec: a purple book icon in a pale rounded tile, the spec name in
 * bold, an exam-practice label beneath it, and a play arrow at the far end. The caller passes an
 * already-prepared display name and a separate sub-spec string, and only the sub-spec decides the
 * label. As a ColumnScope extension, it can only be called inside a Column.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark

@Composable
fun ColumnScope.SphereLearnSpecContent(cleanSpec: String, subSpec: String) {
    // SpaceBetween pushes the icon-and-text group to the start and the play arrow to the end.
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background, so the fill follows the 12dp rounded corners.
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFF5F3FF)),
                contentAlignment = Alignment.Center
            ) {
                // The book icon has a null description, while the trailing arrow's "Start" is read
                // aloud.
                Icon(Icons.Default.MenuBook, contentDescription = null, tint = sphereLearnPurple, modifier = Modifier.size(20.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(cleanSpec, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = sphereLearnTextDark)
                Text(
                    if (subSpec.contains("WAEC", ignoreCase = true)) "WAEC Practice" else "JAMB Practice",
                    fontSize = 11.sp,
                    color = sphereLearnPurple,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Icon(Icons.Default.PlayArrow, contentDescription = "Start", tint = sphereLearnPurple, modifier = Modifier.size(22.dp))
    }
}
