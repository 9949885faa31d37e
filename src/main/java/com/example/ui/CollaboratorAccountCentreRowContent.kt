/*
 * Renders the body of one referral account card and wires its status buttons to handlers built
 * from the view model and the row. The header puts the name and masked key on the left and the
 * status on the right. Below it sit the sign-up count and a row of buttons chosen by status. Each
 * handler is remembered per view model and row.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

// Card content for one referral account row: name, key hint, status, sign-up count and status actions.
@Composable
internal fun ColumnScope.CollaboratorAccountCentreRowContent(
    row: AdminReferralRowState,
    viewModel: StudyViewModel
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column the leftover width, which keeps the status text pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(row.displayName, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = sphereLearnTextDark)
                // The four bullets mask the rest of the key; only referralKeyHint is printed after
                // them.
                Text("Key ••••" + row.referralKeyHint, fontSize = 11.sp, color = sphereLearnTextMuted, fontFamily = FontFamily.Monospace)
            }
            Text(row.status, fontWeight = FontWeight.Bold, fontSize = 10.sp, color = sphereLearnPurple)
        }
        Text("${row.totalSignups} sign-ups", fontSize = 12.sp, color = sphereLearnTextMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Buttons follow exact, case-sensitive status matches. ACTIVE shows Pause and End,
            // ENDED shows only Activate, and any other value shows Activate and End.
            if (row.status != "ACTIVE") {
                // Keyed on viewModel and row, so a changed row gets a fresh handler carrying its
                // own collaboratorId.
                val activate = remember(viewModel, row) { SetCollaboratorActiveAction(viewModel, row) }
                TextButtonLike("Activate", activate)
            }
            if (row.status == "ACTIVE") {
                val pause = remember(viewModel, row) { SetCollaboratorPausedAction(viewModel, row) }
                TextButtonLike("Pause", pause)
            }
            // End is hidden only when the status is exactly ENDED.
            if (row.status != "ENDED") {
                val end = remember(viewModel, row) { SetCollaboratorEndedAction(viewModel, row) }
                TextButtonLike("End", end)
            }
        }
    }
}

// A compact text button for the row's status actions.
@Composable
private fun TextButtonLike(label: String, onClick: () -> Unit) {
    // onClick takes the remembered action as is, so recomposing with the same row reuses the same
    // handler.
    TextButton(onClick = onClick) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = sphereLearnPurple)
    }
}
