/*
 * Draws the body of one study pack card: a rounded bubble with the number of questions in the
 * list, the cleaned subject name with the exam type below it, and a round play button at the far
 * right. Tapping the button first passes the raw subject to the view model, then sets the caller's
 * dialog flag to true. The function extends ColumnScope, so it can only be called inside a Column,
 * and the only state it keeps itself is the remembered click lambda.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.QuizQuestionSummary
import com.example.ui.theme.sphereLearnLightPurple
import com.example.ui.theme.sphereLearnOnPurple
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark

/**
 * Only subject is sent to the view model, and cleanSubject is only displayed; list is used just
 * for its size, so an empty list shows 0 while the button still works.
 */
@Composable
internal fun ColumnScope.StudyHomeCardContent(
    viewModel: StudyViewModel,
    subject: String,
    list: List<QuizQuestionSummary>,
    cleanSubject: String,
    examType: String,
    showQuestionsDialog: MutableState<Boolean>
) {
    // SpaceBetween puts the info group at the start and the button at the end of the 14 dp padded
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this group all the width the 44 dp button leaves free, so a long
        // subject name wraps here instead of pushing the button off the card.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Question count bubble
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(sphereLearnLightPurple),
                contentAlignment = Alignment.Center
            ) {
                // The bubble shows the list size as plain digits, for example 12 questions gives
                // "12".
                Text(
                    text = list.size.toString(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = sphereLearnPurple
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = cleanSubject,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = sphereLearnTextDark,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = examType,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = sphereLearnPurple,
                    letterSpacing = 0.5.sp
                )
            }
        }

        // Keying remember on viewModel and subject reuses one lambda across recompositions, and a
        // new one is built whenever either key changes, so the card never selects an earlier
        // subject.
        val openDialog = remember(viewModel, subject) {
            {
                // The selection happens before the flag flips, in the same click, so the view
                // model already holds this subject when the dialog is composed.
                viewModel.selectSubject(subject, null)
                showQuestionsDialog.value = true
            }
        }

        // Round start button
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(sphereLearnPurple)
                .clickable(onClick = openDialog),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no visible text, so contentDescription is the label that screen readers
            // announce for the button.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Start Pack",
                modifier = Modifier.size(20.dp),
                tint = sphereLearnOnPurple
            )
        }
    }
}
