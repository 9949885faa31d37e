package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PendingQuestion
import com.example.data.model.QuizQuestion
import com.example.data.model.UserRole
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnTextDark

private val adminSections = listOf("Questions", "Math library", "Users", "Payments", "Account Centre", "Maintenance")

// Admin (shown when the role can manage questions): pending questions, users, payments, the
// collaborator account centre and maintenance mode.
@Composable
internal fun AdminArea(viewModel: StudyViewModel) {
    val role by viewModel.currentUserRole.collectAsState()
    var section by rememberSaveable { mutableStateOf(0) }
    // Moderators review questions and the math library; the other sections are the admin's.
    val sections = if (role.isAdmin()) adminSections else adminSections.take(2)
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = section.coerceAtMost(sections.size - 1), edgePadding = 8.dp) {
            sections.forEachIndexed { index, title ->
                Tab(selected = section == index, onClick = { section = index }, text = { Text(title) }, modifier = Modifier.testTag("admin_tab_$index"))
            }
        }
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            when (sections.getOrNull(section)) {
                "Math library" -> MathLibrarySection(viewModel)
                "Users" -> UsersSection(viewModel)
                "Payments" -> PaymentsSection(viewModel)
                "Account Centre" -> AccountCentreSection(viewModel)
                "Maintenance" -> MaintenanceSection(viewModel)
                else -> PendingQuestionsSection(viewModel)
            }
        }
    }
}

@Composable
private fun PendingQuestionsSection(viewModel: StudyViewModel) {
    val pending by viewModel.allPendingQuestions.collectAsState()
    var editing by remember { mutableStateOf<PendingQuestion?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { OutlinedButton(onClick = { confirmClear = true }, modifier = Modifier.testTag("admin_clear_bank")) { Text("Clear question bank") } }
        val waiting = pending.filter { it.status == "pending" }
        if (waiting.isEmpty()) item { MutedText("No questions waiting for review.") }
        items(waiting, key = { it.id }) { question ->
            AreaSection("${question.subject} · ${question.topic}") {
                Text(question.questionText, fontSize = 13.sp, color = sphereLearnTextDark)
                MutedText("A) ${question.optionA}  B) ${question.optionB}  C) ${question.optionC}  D) ${question.optionD}")
                MutedText("Answer ${question.correctAnswer} · by ${question.submittedByEmail} (${question.submittedByRole})")
                Row {
                    TextButton(onClick = { viewModel.approvePendingQuestion(question) }, modifier = Modifier.testTag("pending_approve_${question.id}")) { Text("Approve") }
                    TextButton(onClick = { editing = question }, modifier = Modifier.testTag("pending_edit_${question.id}")) { Text("Edit & approve") }
                    TextButton(onClick = { viewModel.rejectPendingQuestion(question) }, modifier = Modifier.testTag("pending_reject_${question.id}")) { Text("Reject") }
                }
            }
        }
    }
    editing?.let { pendingQuestion ->
        QuestionFormDialog(
            title = "Edit and approve",
            initial = QuizQuestion(
                subject = pendingQuestion.subject, topic = pendingQuestion.topic, questionText = pendingQuestion.questionText,
                optionA = pendingQuestion.optionA, optionB = pendingQuestion.optionB, optionC = pendingQuestion.optionC, optionD = pendingQuestion.optionD,
                correctAnswer = pendingQuestion.correctAnswer, explanation = pendingQuestion.explanation,
                examType = pendingQuestion.examType, examYear = pendingQuestion.examYear
            ),
            onDismiss = { editing = null },
            actions = listOf("Approve" to { q ->
                viewModel.editAndApprovePendingQuestion(
                    pendingQuestion.id, q.subject, q.topic, q.questionText, q.optionA, q.optionB, q.optionC, q.optionD,
                    q.correctAnswer, q.explanation, q.examType, q.examYear
                )
                editing = null
            })
        )
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear the question bank?") },
            text = { Text("Every stored question on this device is removed.") },
            confirmButton = { TextButton(onClick = { confirmClear = false; viewModel.clearAllQuestions() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } }
        )
    }
}

// The stored math methods: rename, relevel or retire one, or delete it.
@Composable
private fun MathLibrarySection(viewModel: StudyViewModel) {
    val methods by viewModel.mathMethods.collectAsState()
    var editing by remember { mutableStateOf<com.example.data.model.MathMethod?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (methods.isEmpty()) item { MutedText("No math methods stored.") }
        items(methods, key = { it.id }) { method ->
            AreaSection(method.topicName) {
                MutedText("SS ${method.ssLevel} · ${method.status} · " + listOfNotNull(method.waecCode, method.necoCode, method.jambCode).joinToString(" · "))
                Row {
                    TextButton(onClick = { editing = method }, modifier = Modifier.testTag("method_edit_${method.id}")) { Text("Edit") }
                    TextButton(onClick = { viewModel.deleteMathMethod(method.id) }, modifier = Modifier.testTag("method_delete_${method.id}")) { Text("Delete") }
                }
            }
        }
    }
    editing?.let { method ->
        var name by remember(method) { mutableStateOf(method.topicName) }
        var level by remember(method) { mutableStateOf(method.ssLevel.toString()) }
        var status by remember(method) { mutableStateOf(method.status) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Edit math method") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AreaField(name, { name = it }, "Topic name", "method_name")
                    AreaField(level, { level = it }, "SS level", "method_level")
                    AreaField(status, { status = it }, "Status", "method_status")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.saveMathMethod(method.copy(topicName = name.trim(), ssLevel = level.toIntOrNull() ?: method.ssLevel, status = status.trim()))
                        editing = null
                    },
                    modifier = Modifier.testTag("method_save")
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } }
        )
    }
}

@Composable
private fun UsersSection(viewModel: StudyViewModel) {
    val users by viewModel.allUserProfiles.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadAllUserProfiles() }
    val sorted = remember(users) { users.sortedWith(UserProfileEmailComparator()) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (sorted.isEmpty()) item { MutedText("No user profiles loaded.") }
        items(sorted, key = { it.id }) { user ->
            AreaSection(user.email) {
                MutedText("${user.displayName} · ${user.role.value}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Premium", fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = user.isPremium, onCheckedChange = { viewModel.setUserPremium(user.id, it) {} }, modifier = Modifier.testTag("user_premium_${user.id}"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Verified", fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = user.isVerified, onCheckedChange = { viewModel.setUserVerified(user, it) }, modifier = Modifier.testTag("user_verified_${user.id}"))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    UserRole.entries.forEach { option ->
                        FilterChip(
                            selected = user.role == option,
                            onClick = { viewModel.updateUserRole(user.email, option) {} },
                            label = { Text(option.value, fontSize = 11.sp) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PaymentsSection(viewModel: StudyViewModel) {
    val transfers by viewModel.paymentTransfers.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (transfers.isEmpty()) item { MutedText("No payment transfers to verify.") }
        items(transfers, key = { it.id }) { transfer ->
            AreaSection("${transfer.planName} · ${transfer.amount}") {
                MutedText("${transfer.userEmail} · ${transfer.senderName} · ref ${transfer.referenceCode}")
                MutedText("${transfer.timestamp} · ${transfer.status}")
                if (transfer.status == "PENDING_VERIFICATION") {
                    Row {
                        TextButton(onClick = { viewModel.verifyPaymentTransfer(transfer.id, transfer.userEmail, true) {} }, modifier = Modifier.testTag("payment_verify_${transfer.id}")) { Text("Verify") }
                        TextButton(onClick = { viewModel.verifyPaymentTransfer(transfer.id, transfer.userEmail, false) {} }, modifier = Modifier.testTag("payment_reject_${transfer.id}")) { Text("Reject") }
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountCentreSection(viewModel: StudyViewModel) {
    val rows by viewModel.adminReferralRows.collectAsState()
    val reportError by viewModel.referralReportError.collectAsState()
    val accounts by viewModel.collaboratorAccounts.collectAsState()
    val accountsLoading by viewModel.collaboratorAccountsLoading.collectAsState()
    val verifiedIds by viewModel.verifiedCollaboratorAccountIds.collectAsState()
    val verificationError by viewModel.accountVerificationError.collectAsState()
    val managementError by viewModel.collaboratorManagementError.collectAsState()
    val managementLoading by viewModel.collaboratorManagementLoading.collectAsState()
    val issuedKey by viewModel.issuedCollaboratorKey.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var newEmail by rememberSaveable { mutableStateOf("") }
    var newName by rememberSaveable { mutableStateOf("") }
    var termEnd by rememberSaveable { mutableStateOf("") }

    LaunchedEffect(Unit) { viewModel.loadAdminReferralReport() }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Collaborators", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), color = sphereLearnTextDark)
                TextButton(onClick = { viewModel.loadAdminReferralReport() }, modifier = Modifier.testTag("referral_report_refresh")) { Text("Refresh") }
            }
            reportError?.let { MutedText(it) }
        }
        items(rows, key = { it.collaboratorId }) { row ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg)) {
                CollaboratorAccountCentreRowContent(row, viewModel)
            }
        }
        item {
            AreaSection("Create a collaborator") {
                AreaField(newEmail, { newEmail = it }, "Email", "collaborator_email")
                AreaField(newName, { newName = it }, "Display name", "collaborator_name")
                AreaField(termEnd, { termEnd = it }, "Term end (YYYY-MM-DD, optional)", "collaborator_term_end")
                Button(
                    onClick = { viewModel.createCollaborator(newEmail, newName, termEnd.ifBlank { null }) },
                    enabled = newEmail.isNotBlank() && newName.isNotBlank() && !managementLoading,
                    modifier = Modifier.testTag("collaborator_create")
                ) { Text("Create and issue key") }
                managementError?.let { MutedText(it) }
            }
        }
        item {
            AreaSection("Account directory") {
                AreaField(query, { query = it }, "Search accounts", "directory_query")
                Button(onClick = { viewModel.loadAdminAccountDirectory(query) }, enabled = !accountsLoading, modifier = Modifier.testTag("directory_search")) { Text("Search") }
                verificationError?.let { MutedText(it) }
                accounts.forEach { account ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(account.email, fontSize = 13.sp, color = sphereLearnTextDark)
                            MutedText(listOfNotNull(account.displayName, "collaborator".takeIf { account.alreadyCollaborator }, "premium".takeIf { account.isPremium }).joinToString(" · "))
                        }
                        if (account.verified || account.userId in verifiedIds) {
                            MutedText("Verified")
                        } else {
                            TextButton(onClick = { viewModel.verifyCollaboratorAccount(account.userId) }) { Text("Verify") }
                        }
                    }
                }
            }
        }
    }

    issuedKey?.let { key ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissIssuedCollaboratorKey() },
            title = { Text("Collaborator key issued") },
            text = { Text("${key.displayName} (${key.collaboratorEmail})\nKey: ${key.referralKey}\nStatus ${key.status} · ${key.termStart} – ${key.termEnd}") },
            confirmButton = { TextButton(onClick = { viewModel.dismissIssuedCollaboratorKey() }) { Text("Done") } }
        )
    }
}

@Composable
private fun MaintenanceSection(viewModel: StudyViewModel) {
    val maintenance by viewModel.isMaintenanceActive.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AreaSection("Maintenance mode") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Lock the app for everyone but admins", fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(checked = maintenance, onCheckedChange = { viewModel.setMaintenanceActive(it) }, modifier = Modifier.testTag("admin_maintenance"))
            }
        }
        AreaSection("Analytics") {
            OutlinedButton(onClick = { viewModel.pingFiftyDauToPostHog() }, modifier = Modifier.testTag("admin_dau_ping")) { Text("Send 50 daily-active pings") }
        }
    }
}
