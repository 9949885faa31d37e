/*
 * Builds the scrollable profile screen from view model flows, which it collects as Compose state.
 * Each section reads those values and sends user actions back through view model calls. Only two
 * values live in this composable: the message from the last backup or restore, and whether the
 * delete confirmation is open. Account deletion takes two steps: the button only raises a dialog,
 * and the dialog's confirm button makes the actual call.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnTextDark

// Profile: account and plan, the collaborator panel, settings, backup and restore, log out and
// account deletion.
@Composable
internal fun ProfileArea(viewModel: StudyViewModel) {
    // Each collected flow recomposes the screen when it emits, so every section always shows the
    // view model's latest values.
    val name by viewModel.authDisplayName.collectAsState()
    val email by viewModel.authUserEmail.collectAsState()
    val role by viewModel.currentUserRole.collectAsState()
    val isPremium by viewModel.isPremium().collectAsState()
    val summary by viewModel.myReferralSummary.collectAsState()
    val activity by viewModel.referralActivity.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val analytics by viewModel.analyticsEnabled.collectAsState()
    val offline by viewModel.isOfflineMode.collectAsState()
    val floatingTutor by viewModel.floatingTutorEnabled.collectAsState()
    val learned by viewModel.learnedFeatures.collectAsState()
    val syncStatus by viewModel.cloudSyncStatus.collectAsState()
    // Both values are plain remember state, so they are lost when this composable leaves
    // composition. The backup message stays on screen until a later backup or restore replaces it.
    var backupResult by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Keyed on email, so the referral summary is requested on first composition and again whenever
    // the signed-in email changes.
    LaunchedEffect(email) { viewModel.loadReferralSummary() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("profile_area"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AreaSection("Account") {
            // A null or blank display name falls back to the fixed label, so this line never
            // renders empty.
            Text(name?.takeIf { it.isNotBlank() } ?: "SphereLearn student", fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
            // A null email becomes an empty string, so the line still shows the role after the
            // separator.
            MutedText("${email.orEmpty()} · ${role.value}")
        }
        // Upgrading only switches the screen to "plans". This card changes no state itself.
        PremiumSummaryCard(isPremium = isPremium, onUpgrade = { viewModel.setScreen("plans") })

        // The panel appears only when a summary exists and marks the user as a collaborator. A
        // null summary hides it, along with the activity list and its refresh button.
        summary?.takeIf { it.isCollaborator }?.let { mine ->
            AreaSection("Collaborator panel") {
                Text("${mine.displayName} · Key ••••${mine.referralKeyHint} · ${mine.status}", fontSize = 13.sp, color = sphereLearnTextDark)
                MutedText("${mine.totalSignups} sign-ups · ${mine.qualifyingReferrals} qualifying referrals")
                activity.forEach { MutedText("${it.referredEmail} · ${it.sourceApp} · ${it.attributedAt}") }
                TextButton(onClick = { viewModel.loadReferralSummary() }, modifier = Modifier.testTag("referral_refresh")) { Text("Refresh") }
            }
        }

        AreaSection("Settings") {
            Text("Theme", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip test ignores case, so a stored "Dark" still highlights the dark chip. A
                // value outside the three modes leaves no chip selected.
                listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (mode, label) ->
                    FilterChip(
                        selected = themeMode.equals(mode, ignoreCase = true),
                        onClick = { viewModel.setThemeMode(mode) },
                        label = { Text(label) },
                        modifier = Modifier.testTag("theme_$mode")
                    )
                }
            }
            // Each switch shows the collected flow value, so its position changes only once the
            // view model publishes the new setting.
            SettingSwitch("Share anonymous usage analytics", analytics, "setting_analytics") { viewModel.setAnalyticsEnabled(it) }
            SettingSwitch("Offline mode", offline, "setting_offline") { viewModel.setOfflineMode(it) }
            SettingSwitch("Floating tutor button", floatingTutor, "setting_floating_tutor") { viewModel.setFloatingTutorEnabled(it) }
        }

        AreaSection("What the tutor has learned about your language") {
            // With an empty map only the placeholder appears, because the loop below draws
            // nothing.
            if (learned.isEmpty()) MutedText("Nothing learned yet.")
            learned.forEach { (feature, value) -> MutedText("$feature: $value") }
            Row {
                TextButton(onClick = { viewModel.updateLearnedFeatures() }) { Text("Refresh") }
                TextButton(onClick = { viewModel.resetLanguageLearner() }, modifier = Modifier.testTag("reset_learner")) { Text("Reset") }
            }
        }

        AreaSection("Backup and restore") {
            MutedText("Cloud: $syncStatus")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callback's boolean picks the message: true gives the success text and false
                // gives the failure text.
                Button(onClick = { viewModel.backupProgressToCloud { ok -> backupResult = if (ok) "Progress backed up." else "Backup failed." } }, modifier = Modifier.testTag("backup_now")) { Text("Back up") }
                OutlinedButton(
                    onClick = { viewModel.restoreProgressFromCloud(email.orEmpty()) { ok -> backupResult = if (ok) "Progress restored." else "Restore failed." } },
                    modifier = Modifier.testTag("restore_now")
                ) { Text("Restore") }
            }
            backupResult?.let { MutedText(it) }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { viewModel.logout() }, modifier = Modifier.testTag("logout")) { Text("Log out") }
            // This button only opens the confirmation dialog. No deletion happens here.
            TextButton(onClick = { confirmDelete = true }, modifier = Modifier.testTag("delete_account")) { Text("Delete account") }
        }
        MutedText("SphereLearn ${viewModel.currentAppVersion}")
    }

    // The dialog sits outside the scrolling column, so page scrolling does not move it.
    // Dismissing, cancelling and confirming all clear the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete your account?") },
            text = { Text("Your cloud account and the study data on this device are removed for good.") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteUserAccount {} }, modifier = Modifier.testTag("delete_account_confirm")) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}

/**
 * The label takes the remaining width through weight(1f), which pins the switch to the end of the
 * row. The test tag goes on the Switch itself so tests can toggle it directly.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 13.sp, modifier = Modifier.weight(1f), color = sphereLearnTextDark)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
