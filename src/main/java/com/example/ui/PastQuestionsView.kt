/*
 * Shows the past-questions screen: a fixed header, then either an empty-state message or a
 * scrolling list of the distinct subjects found in the given questions. Tapping a subject passes
 * that subject's string to the caller's practice callback. The question objects themselves are
 * only read for their subject.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.QuizQuestionSummary
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

/**
 * Stateless: the subject list is recomputed from the questions on each recomposition, and the
 * caller decides what starting practice means.
 */
@Composable
fun SphereLearnPastQuestionsList(
    questions: List<QuizQuestionSummary>,
    onStartPractice: (String) -> Unit
) {
    // Trims each subject, maps blank ones to "General", removes exact duplicates, then sorts
    // ignoring case; for example " Physics", "", "physics", "Biology" becomes Biology, General,
    // Physics, physics, because distinct is case-sensitive and the stable sort keeps the two
    // Physics entries in input order.
    val subjects = questions
        .map { it.subject.trim().ifBlank { "General" } }
        .distinct()
        .sortedBy { it.lowercase() }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        Text(
            text = "Past Questions",
            color = sphereLearnTextDark,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Practice by subject with offline WAEC, JAMB and NECO question packs.",
            color = sphereLearnTextMuted,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
        )

        // Only true when the question list itself is empty, since a blank subject still yields
        // "General".
        if (subjects.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null description marks the icon as decorative for accessibility services.
                    Icon(
                        imageVector = Icons.Default.Quiz,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = sphereLearnTextMuted.copy(alpha = 0.4f)
                    )
                    Text(
                        text = "No past-question packs yet",
                        color = sphereLearnTextDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Sync or import a pack to start practising offline.",
                        color = sphereLearnTextMuted,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Using the subject string as the item key is valid because distinct above
                // guarantees unique keys, which LazyColumn requires.
                items(subjects, key = { it }) { subject ->
                    SubjectPracticeItem(
                        subject = subject,
                        onClick = { onStartPractice(subject) }
                    )
                }
            }
        }
    }
}
