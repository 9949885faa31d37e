/*
 * Renders one quiz question as a compact card body inside a caller's column. It shows a header row
 * with the topic and the correct-answer badge, then the question text, the four lettered options,
 * and an explanation block only when one exists. Everything comes from the single QuizQuestion
 * passed in, and no state is held here, so a new question simply recomposes the layout. Only the
 * question text passes through QuestionTextPresentation.cleanQuestionText; the topic, options,
 * answer and explanation are shown as stored.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.QuizQuestion
import com.example.ui.theme.sphereLearnBorder
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted
import com.example.util.QuestionTextPresentation

@Composable
fun ColumnScope.CustomExamQuestionContent(q: QuizQuestion) {
                                Column(
                                    modifier = Modifier.padding(14.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // fillMaxWidth gives SpaceBetween spare width to distribute,
                                    // pinning the topic to the left edge and the badge to the
                                    // right; without it the two would sit side by side.
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = "Topic: ${q.topic}",
                                            color = sphereLearnPurple,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Clip comes before background so the tint follows the
                                        // rounded corners, and padding comes after so the inset
                                        // lies inside the tinted area; the 0.1 alpha draws a faint
                                        // wash of the same purple used for the badge text.
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(6.dp))
                                                .background(sphereLearnPurple.copy(alpha = 0.1f))
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            // Prints correctAnswer verbatim after the "Correct: "
                                            // prefix, with no mapping to an option letter or
                                            // option text.
                                            Text(
                                                text = "Correct: ${q.correctAnswer}",
                                                color = sphereLearnPurple,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    // The question text is the only field cleaned before display.
                                    Text(
                                        text = QuestionTextPresentation.cleanQuestionText(q.questionText),
                                        color = sphereLearnTextDark,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    
                                    // spacedBy adds 4.dp only between the option lines, not above
                                    // A or below D.
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // Exactly four option lines always render; an empty option
                                        // still shows its label, e.g. an empty optionC gives just
                                        // "C) ".
                                        Text(text = "A) ${q.optionA}", color = sphereLearnTextMuted, fontSize = 11.sp)
                                        Text(text = "B) ${q.optionB}", color = sphereLearnTextMuted, fontSize = 11.sp)
                                        Text(text = "C) ${q.optionC}", color = sphereLearnTextMuted, fontSize = 11.sp)
                                        Text(text = "D) ${q.optionD}", color = sphereLearnTextMuted, fontSize = 11.sp)
                                    }
                                    
                                    // An empty explanation skips the spacers, divider and text, so
                                    // the card ends right after option D. A whitespace-only
                                    // explanation is not empty and still draws the block.
                                    if (q.explanation.isNotEmpty()) {
                                        Spacer(Modifier.height(10.dp))
                                        HorizontalDivider(color = sphereLearnBorder)
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            text = "Explanation: ${q.explanation}",
                                            color = sphereLearnTextMuted,
                                            fontSize = 11.sp,
                                            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
                                        )
                                    }
                                }
                            }
