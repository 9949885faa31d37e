package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark

// Home ("dashboard"): greeting, streak and stats, the offline search, subject packs and achievements.
@Composable
internal fun HomeArea(viewModel: StudyViewModel) {
    val name by viewModel.authDisplayName.collectAsState()
    val email by viewModel.authUserEmail.collectAsState()
    val streak by viewModel.userStreak.collectAsState()
    val stats by viewModel.userStatsMap.collectAsState()
    val syncStatus by viewModel.cloudSyncStatus.collectAsState()
    val offline by viewModel.isOfflineMode.collectAsState()
    val achievements by viewModel.achievements.collectAsState()
    val search by viewModel.searchUiState.collectAsState()
    val questions by viewModel.allQuizQuestions.collectAsState()
    val selectedSubject by viewModel.selectedSubject.collectAsState()
    val showQuestionsDialog = remember { mutableStateOf(false) }

    // One pack per subject of the question bank, as the home cards expect.
    val packs = remember(questions) {
        questions.groupBy { it.subject.trim().ifBlank { "General" } }.toList()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home_area"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column {
                Text(
                    "Hello, ${name?.takeIf { it.isNotBlank() } ?: email.orEmpty()}",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = sphereLearnTextDark
                )
                MutedText((if (offline) "Offline mode" else "Online") + " · Cloud: $syncStatus")
            }
        }
        item {
            AreaSection("Your progress") {
                Text("Study streak: $streak day${if (streak == 1) "" else "s"}", color = sphereLearnPurple, fontWeight = FontWeight.Bold)
                if (stats.isEmpty()) MutedText("No quiz statistics yet.")
                stats.entries.sortedBy { it.key }.forEach { (key, value) ->
                    Text("${key.replaceFirstChar { it.uppercase() }}: $value", fontSize = 13.sp, color = sphereLearnTextDark)
                }
            }
        }
        item {
            AreaSection("Search notes, flashcards and questions") {
                OutlinedTextField(
                    value = search.query,
                    onValueChange = { viewModel.onSearchQueryChanged(it) },
                    label = { Text("Search") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("home_search")
                )
                if (search.suggestions.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        search.suggestions.forEach { suggestion ->
                            AssistChip(onClick = { viewModel.onSearchSuggestionTapped(suggestion) }, label = { Text(suggestion) })
                        }
                    }
                }
                search.results.didYouMean?.let { corrected ->
                    AssistChip(onClick = { viewModel.onSearchSuggestionTapped(corrected) }, label = { Text("Did you mean: $corrected") })
                }
                search.results.items.forEach { item ->
                    Column {
                        Text("${item.type.name.lowercase()}: ${item.fullTitle}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = sphereLearnTextDark)
                        MutedText(item.fullBody.take(140))
                    }
                }
                if (search.query.isNotBlank() && search.results.items.isEmpty()) MutedText("No matches yet.")
                TextButton(onClick = { viewModel.triggerSearchIndexRebuild() }, modifier = Modifier.testTag("rebuild_search")) {
                    Text("Rebuild search index")
                }
            }
        }
        item { Text("Subject packs", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark) }
        if (packs.isEmpty()) {
            item { MutedText("No question packs on this device yet. Sync the question bank in Library or start a quiz.") }
        }
        items(packs, key = { it.first }) { (subject, list) ->
            Card(
                modifier = Modifier.fillMaxWidth().testTag("pack_$subject"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg)
            ) {
                StudyHomeCardContent(
                    viewModel = viewModel,
                    subject = subject,
                    list = list,
                    cleanSubject = subject,
                    examType = list.map { it.examType }.distinct().sorted().joinToString(" · "),
                    showQuestionsDialog = showQuestionsDialog
                )
            }
        }
        item {
            AreaSection("Achievements") {
                achievements.forEach { achievement ->
                    Text(
                        (if (achievement.isUnlocked) "✓ " else "○ ") + achievement.title,
                        fontWeight = FontWeight.SemiBold,
                        color = if (achievement.isUnlocked) sphereLearnPurple else sphereLearnTextDark
                    )
                    MutedText(achievement.description)
                }
            }
        }
    }

    if (showQuestionsDialog.value) {
        val packQuestions = questions.filter { it.subject.trim().ifBlank { "General" } == selectedSubject }
        AlertDialog(
            onDismissRequest = { showQuestionsDialog.value = false },
            title = { Text("$selectedSubject pack") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${packQuestions.size} questions")
                    packQuestions.groupBy { "${it.examType} ${it.examYear} · ${it.topic}" }.forEach { (label, group) ->
                        MutedText("$label (${group.size})")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showQuestionsDialog.value = false
                        viewModel.startQuiz(selectedSubject)
                        viewModel.setScreen("quizzes")
                    },
                    modifier = Modifier.testTag("pack_start")
                ) { Text("Start practice") }
            },
            dismissButton = { TextButton(onClick = { showQuestionsDialog.value = false }) { Text("Close") } }
        )
    }
}
