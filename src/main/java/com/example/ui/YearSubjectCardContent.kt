/*
 * Builds a composable Column-scoped lambda that draws one full-width row: on the left, a calendar
 * icon in a tinted circle beside two lines of text; on the right, a play arrow icon. The lambda
 * holds the MutableState object rather than a copy of its current value. Because the value is read
 * during composition, changing the selected subject recomposes the heading.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

// Card content showing the selected subject and exam year
internal fun yearSubjectCardContent(
    yearSpec: String,
    selectedSubject: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        // This inner row keeps the icon and text together at the start, while the outer
        // SpaceBetween pushes the play icon to the far end.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A 36dp circle filled with purple at 8% alpha, which centres a 16dp icon with a 10dp
            // margin on each side.
            Box(modifier = Modifier.size(36.dp).clip(CircleShape).background(sphereLearnPurple.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
                // The null content description marks the icon as decorative, so screen readers
                // skip it.
                Icon(Icons.Default.DateRange, null, modifier = Modifier.size(16.dp), tint = sphereLearnPurple)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // If the subject is "Chemistry", the heading reads "Chemistry - Exam Year "
                // followed by yearSpec.
                Text(text = "${selectedSubject.value} - Exam Year $yearSpec", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = sphereLearnTextDark)
                Text("Official West African syllabus standards", fontSize = 10.sp, color = sphereLearnTextMuted)
            }
        }
        // Unlike the calendar icon, this icon has a description, so accessibility services
        // announce it.
        Icon(Icons.Default.PlayArrow, "Open Prep Hub", modifier = Modifier.size(18.dp), tint = sphereLearnPurple)
    }
}
