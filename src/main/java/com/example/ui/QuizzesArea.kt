/*
 * Shows either the quiz runner or a two-tab browser of past questions and attempt history, chosen
 * from the view model's running, loading and finished flows. The past-questions tab walks subject,
 * then exam year, then board using local state, and a board card calls startQuiz. From then on the
 * view model's flags decide what shows. While any of the three flags is true, QuizzesArea draws
 * only QuizRunner. The runner reads the active quiz from view model flows and drives it through
 * selectQuizAnswer, submitQuizAnswer, nextQuizQuestion and exitQuiz. Whether the browser comes
 * back after exitQuiz depends on the view model clearing all three flags.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ExamYearCatalog
import com.example.ui.theme.sphereLearnBorder
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.util.QuestionAnswerPresentation
import com.example.util.QuestionTextPresentation
import java.text.DateFormat
import java.util.Date

// Quizzes: past questions by subject, exam year and board, the quiz runner, and attempt history.
@Composable
internal fun QuizzesArea(viewModel: StudyViewModel) {
    // These three flags decide whether the runner or the browser is shown.
    val running by viewModel.isQuizRunning.collectAsState()
    val loading by viewModel.quizLoading.collectAsState()
    val finished by viewModel.quizFinishedState.collectAsState()
    // The early return means the tab state below is created only when no quiz is active or loading
    // and no finished result is showing.
    if (running || loading || finished) {
        QuizRunner(viewModel)
        return
    }
    // Tab index 0 is past questions and 1 is history. rememberSaveable keeps the choice across
    // configuration changes.
    var tab by rememberSaveable { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Past questions") }, modifier = Modifier.testTag("quizzes_tab_practice"))
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("History") }, modifier = Modifier.testTag("quizzes_tab_history"))
        }
        Box(Modifier.fillMaxSize().padding(16.dp)) {
            if (tab == 0) PastQuestionsPicker(viewModel) else AttemptHistory(viewModel)
        }
    }
}

// Subject, then exam year, then board; the board card starts the quiz.
@Composable
private fun PastQuestionsPicker(viewModel: StudyViewModel) {
    // An empty string means "not chosen". A blank subject shows the subject list. A subject with a
    // blank year shows the year cards. Both set shows the board cards.
    val questions by viewModel.allQuizQuestions.collectAsState()
    val error by viewModel.quizErrorMessage.collectAsState()
    val selectedSubject = remember { mutableStateOf("") }
    val selectedYear = remember { mutableStateOf("") }

    // With no subject chosen, this branch draws the subject list and its buttons, then returns
    // before the LazyColumn below.
    if (selectedSubject.value.isBlank()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error?.let { Text(it, color = sphereLearnPurple, fontSize = 13.sp) }
            // The weighted Box gives the list the leftover height, so the sync and import buttons
            // stay visible beneath it.
            Box(Modifier.weight(1f)) {
                // Starting a subject also clears any earlier year, so a year left from a previous
                // subject cannot skip the year step.
                SphereLearnPastQuestionsList(
                    questions = questions,
                    onStartPractice = { subject ->
                        selectedSubject.value = subject
                        selectedYear.value = ""
                        viewModel.selectSubject(subject)
                    }
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons hand work to the view model. Import switches to the "library"
                // screen rather than opening anything here.
                OutlinedButton(onClick = { viewModel.syncQuestionsWithSupabase() }, modifier = Modifier.testTag("quizzes_sync")) { Text("Sync question bank") }
                OutlinedButton(onClick = { viewModel.setScreen("library") }, modifier = Modifier.testTag("quizzes_import")) { Text("Import a pack") }
            }
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp)
    ) {
        // Going back clears only the subject. Any leftover year is cleared when the next subject
        // is started.
        item {
            TextButton(onClick = { selectedSubject.value = "" }, modifier = Modifier.testTag("quizzes_back_subjects")) { Text("← All subjects") }
        }
        // A refused start (free questions used) is shown here, where the board was tapped.
        error?.let { item { Text(it, color = sphereLearnPurple, fontSize = 13.sp) } }
        // Tapping the subject header card clears the year, which steps back from the board cards
        // to the year cards.
        item {
            Card(
                onClick = { selectedYear.value = "" },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
                content = sphereLearnSubSpecContent(selectedSubject.value)
            )
        }
        // A blank year shows one card per catalog year. Once a year is picked, the two board cards
        // call startQuiz with practice mode on, the chosen subject and year, and the board as
        // examType.
        if (selectedYear.value.isBlank()) {
            // Years serve as the lazy list keys, and LazyColumn requires keys to be unique.
            items(ExamYearCatalog.descending, key = { it }) { year ->
                val selectYear = remember(year) { SphereLearnYearSelectAction(year, selectedYear) }
                // The click action is built once per year by remember(year) from the year and the
                // selectedYear state, and is reused across recompositions.
                Card(
                    onClick = selectYear,
                    modifier = Modifier.fillMaxWidth().testTag("year_$year"),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
                    content = yearSubjectCardContent(year, selectedSubject)
                )
            }
        } else {
            // The board cards name WAEC or JAMB practice; the board is passed as the exam type.
            items(listOf("WAEC", "JAMB"), key = { it }) { board ->
                Card(
                    onClick = {
                        viewModel.startQuiz(selectedSubject.value, isWaecJambMode = true, examYear = selectedYear.value, examType = board)
                    },
                    modifier = Modifier.fillMaxWidth().testTag("board_$board"),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg)
                ) {
                    // The card text joins subject and year, for example "Physics 2019", above the
                    // board name.
                    SphereLearnSpecContent("${selectedSubject.value} ${selectedYear.value}", board)
                }
            }
        }
    }
}

/**
 * Lists past attempts newest-first or in whatever order allAttempts emits, with a header line
 * about remaining practice.
 */
@Composable
private fun AttemptHistory(viewModel: StudyViewModel) {
    val attempts by viewModel.allAttempts.collectAsState()
    val isPremium by viewModel.isPremium().collectAsState()
    val freeRemaining by viewModel.freeQuestionsRemaining.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("attempt_history")) {
        item {
            // Premium users get the unlimited line. For others, a null remaining count shows the
            // same figure as the total.
            MutedText(if (isPremium) "Premium: unlimited practice." else "Free questions remaining: ${freeRemaining ?: 600} of 600")
        }
        // An empty list shows only the placeholder, because items() then adds no rows.
        if (attempts.isEmpty()) item { MutedText("No quiz attempts yet.") }
        // Attempt ids are the lazy list keys, so each must be unique.
        items(attempts, key = { it.id }) { attempt ->
            Card(colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("${attempt.subject}: ${attempt.score}/${attempt.totalQuestions}", fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
                        // Date(long) reads the timestamp as epoch milliseconds, and
                        // getDateTimeInstance formats it in the device's default locale and time
                        // zone.
                        MutedText("${attempt.topic} · ${DateFormat.getDateTimeInstance().format(Date(attempt.timestamp))}")
                    }
                    // The delete action is built from the view model and this attempt, and each
                    // icon's tag carries the attempt id.
                    IconButton(onClick = DeleteAttemptAction(viewModel, attempt), modifier = Modifier.testTag("delete_attempt_${attempt.id}")) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete attempt")
                    }
                }
            }
        }
    }
}

// Runs the current quiz: one question at a time, select, submit, next, and the AI solution.
@Composable
private fun QuizRunner(viewModel: StudyViewModel) {
    // The runner collects loading, error and finished itself instead of relying on the caller, so
    // it can choose which state to draw.
    val loading by viewModel.quizLoading.collectAsState()
    val error by viewModel.quizErrorMessage.collectAsState()
    val finished by viewModel.quizFinishedState.collectAsState()
    val questions by viewModel.quizQuestions.collectAsState()
    val index by viewModel.currentQuizIndex.collectAsState()
    val selected by viewModel.selectedQuizAnswer.collectAsState()
    val answered by viewModel.hasAnsweredQuestion.collectAsState()
    val correct by viewModel.correctAnswersCount.collectAsState()
    val topic by viewModel.quizTopic.collectAsState()
    val aiState by viewModel.aiSolvingState.collectAsState()
    val aiExplanation by viewModel.aiDetailedExplanation.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("quiz_runner"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Branch order sets priority: loading beats error, error beats finished, and finished
        // beats the question view. An error reported after finishing therefore hides the score.
        when {
            loading -> {
                CircularProgressIndicator(color = sphereLearnPurple)
                MutedText("Loading questions…")
            }
            // orEmpty is needed because a delegated property is not smart-cast after the null
            // check.
            error != null -> {
                Text(error.orEmpty(), color = sphereLearnTextDark)
                Button(onClick = { viewModel.exitQuiz() }, modifier = Modifier.testTag("quiz_exit")) { Text("Back to quizzes") }
            }
            finished -> {
                Text("Quiz complete", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = sphereLearnTextDark)
                // The score uses the correct-answer count against the total loaded questions, for
                // example 7 out of 10.
                Text("$topic: you scored $correct out of ${questions.size}", color = sphereLearnPurple, fontWeight = FontWeight.SemiBold)
                Button(onClick = { viewModel.exitQuiz() }, modifier = Modifier.testTag("quiz_done")) { Text("Done") }
            }
            else -> questions.getOrNull(index)?.let { question ->
                Text(topic, color = sphereLearnPurple, fontWeight = FontWeight.SemiBold)
                // If index is outside the question list, getOrNull returns null and nothing is
                // drawn under the title. Index is zero-based, so index 0 shows as "Question 1 of
                // N".
                MutedText("Question ${index + 1} of ${questions.size} · ${question.subject} · ${question.topic}")
                Text(QuestionTextPresentation.cleanQuestionText(question.questionText), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
                // Options are paired with the letters A to D. correctAnswer must equal one of
                // these exact strings for the tick and highlight to appear.
                listOf("A" to question.optionA, "B" to question.optionB, "C" to question.optionC, "D" to question.optionD).forEach { (letter, text) ->
                    val isChosen = selected == letter
                    // The correct option is revealed only after the answer is submitted. If the
                    // user chose B and the answer is C, both cards get the thick purple border and
                    // only C gets the tick.
                    val isAnswer = answered && question.correctAnswer == letter
                    Card(
                        onClick = { viewModel.selectQuizAnswer(letter) },
                        modifier = Modifier.fillMaxWidth().testTag("option_$letter"),
                        colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
                        border = BorderStroke(if (isChosen || isAnswer) 2.dp else 1.dp, if (isChosen || isAnswer) sphereLearnPurple else sphereLearnBorder)
                    ) {
                        // The conditional sits inside the concatenation, so the tick is appended
                        // only to the correct option's text.
                        Text("$letter) $text" + if (isAnswer) "  ✓" else "", modifier = Modifier.padding(12.dp), color = sphereLearnTextDark)
                    }
                }
                if (answered) {
                    // The verdict compares the stored selection with correctAnswer, so it depends
                    // on the view model keeping the selection after submit.
                    Text(
                        if (selected == question.correctAnswer) "Correct!" else "Not quite. The answer is ${question.correctAnswer}.",
                        fontWeight = FontWeight.Bold,
                        color = sphereLearnPurple
                    )
                    // Looks up the correct option's text by letter. An unrecognised letter yields
                    // an empty string instead of null.
                    val optionText = mapOf("A" to question.optionA, "B" to question.optionB, "C" to question.optionC, "D" to question.optionD)[question.correctAnswer].orEmpty()
                    // The returned sections supply the answer line, an optional formula or rule,
                    // and the short explanation shown below.
                    val sections = QuestionAnswerPresentation.premiumSections(question.correctAnswer, optionText, question.explanation)
                    Text("Answer: ${sections.answer}", fontSize = 13.sp, color = sphereLearnTextDark)
                    // The formula line appears only when the sections include one.
                    sections.formulaOrRule?.let { Text("Formula: $it", fontSize = 13.sp, color = sphereLearnTextDark) }
                    MutedText(sections.shortExplanation)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!answered) {
                        // Submit stays disabled until an option has been selected.
                        Button(onClick = { viewModel.submitQuizAnswer() }, enabled = selected != null, modifier = Modifier.testTag("quiz_submit")) { Text("Submit answer") }
                    } else {
                        Button(onClick = { viewModel.nextQuizQuestion() }, modifier = Modifier.testTag("quiz_next")) {
                            // Only the label depends on position: at index 9 of 10 questions, 9 +
                            // 1 is not less than 10, so it reads "Finish quiz". The same
                            // nextQuizQuestion call runs in both cases.
                            Text(if (index + 1 < questions.size) "Next question" else "Finish quiz")
                        }
                    }
                    // AI solving can run before or after answering and passes the whole current
                    // question.
                    OutlinedButton(onClick = { viewModel.runRealtimeAiSolveForActiveQuestion(question) }, modifier = Modifier.testTag("quiz_ai_solve")) { Text("Solve with AI") }
                }
                // Only the exact strings "loading" and "error" draw anything. Any other state
                // shows nothing here.
                when (aiState) {
                    "loading" -> CircularProgressIndicator(color = sphereLearnPurple)
                    "error" -> MutedText("The AI solution could not be saved.")
                }
                // The AI explanation shows whenever it is non-null, independent of the loading
                // state above.
                aiExplanation?.let { AreaSection("AI solution") { Text(it, fontSize = 13.sp, color = sphereLearnTextDark) } }
                // The exit button is available at any point during a question, not only at the
                // end.
                TextButton(onClick = { viewModel.exitQuiz() }, modifier = Modifier.testTag("quiz_exit")) { Text("Exit quiz") }
            }
        }
    }
}
