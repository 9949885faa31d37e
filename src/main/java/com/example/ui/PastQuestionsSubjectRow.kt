/*
 * Draws one subject in the past-questions list as a clickable card. SubjectPracticeItem supplies
 * the Material3 Card and passes the caller's onClick to it. The private row composable fills the
 * card with an icon tile, the subject name over a fixed one-line caption, and a trailing chevron.
 * The row is declared on ColumnScope, so it can be called inside the Card content lambda, which
 * provides that scope.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnLightPurple
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

/**
 * Can only be called where a ColumnScope receiver is available, such as the Card content below.
 */
@Composable
private fun ColumnScope.PastQuestionsSubjectRow(subject: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before background, so the light fill is drawn inside the 12dp rounded corners
        // and not as a square.
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(sphereLearnLightPurple),
            contentAlignment = Alignment.Center,
        ) {
            // A null description keeps this icon from being announced by accessibility services.
            Icon(Icons.Default.Assignment, contentDescription = null, modifier = Modifier.size(22.dp), tint = sphereLearnPurple)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the 44dp tile, the 12dp spacer and
        // the chevron, so a long caption is ellipsized and the chevron stays in view.
        Column(Modifier.weight(1f)) {
            Text(subject, color = sphereLearnTextDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Offline question pack · WAEC/JAMB/NECO",
                color = sphereLearnTextMuted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The description is built from the subject, so for "Physics" it reads "Practise Physics".
        Icon(Icons.Default.ChevronRight, contentDescription = "Practise $subject", tint = sphereLearnTextMuted)
    }
}

// One tappable subject card in the past-questions list.
@Composable
internal fun SubjectPracticeItem(subject: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
    ) {
        PastQuestionsSubjectRow(subject)
    }
}
