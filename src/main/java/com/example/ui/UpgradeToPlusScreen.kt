/*
 * Renders the plan comparison screen and a compact premium summary card. UpgradeToPlusScreen
 * collects two state flows from StudyViewModel, the premium flag and the remaining free-question
 * count, and recomposes whenever either emits. It shows a Free card and a Premium card whose texts
 * switch on that flag. Both cards draw their benefit rows through the private PlanBenefit.
 * PremiumSummaryCard takes the flag from its caller, and its only action is the onUpgrade
 * callback; the plans screen's only action is onBack, so no purchase or account change happens
 * here.
 */
package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sphereLearnBg
import com.example.ui.theme.sphereLearnBorder
import com.example.ui.theme.sphereLearnCardBg
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnSurface2
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

/**
 * Full-screen plan comparison; reads all of its state from the view model, and the back button is
 * its only interaction.
 */
@Composable
fun UpgradeToPlusScreen(
    viewModel: StudyViewModel,
    onBack: () -> Unit
) {
    // collectAsState subscribes during composition and reads the flow's current value at once, so
    // the first frame already has a flag rather than waiting for an emission.
    val isPremium by viewModel.isPremium().collectAsState()
    // This value can be null; the Free card shows 600 in that case.
    val freeRemaining by viewModel.freeQuestionsRemaining.collectAsState()
    // verticalScroll comes before padding, so the 16/12 dp padding belongs to the scrolled content
    // and scrolls with it, while the background fills the whole viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(sphereLearnBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: the back button and the screen title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = sphereLearnTextMuted
                )
            }
            Text(
                text = "SphereLearn plans",
                color = sphereLearnTextDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The test tag lets UI tests find this card without relying on its text.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("free_plan_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
            border = BorderStroke(1.dp, sphereLearnBorder)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) takes the row's spare width, pushing the badge that follows to
                    // the right edge.
                    Text(
                        text = "Free",
                        modifier = Modifier.weight(1f),
                        color = sphereLearnTextDark,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    // A 999 dp corner radius is larger than half the badge's height, so the
                    // corners are clamped into a full pill shape at any text size.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = sphereLearnSurface2
                    ) {
                        Text(
                            text = "Current fallback plan",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = sphereLearnTextMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The description changes with the flag, but the Free card itself is shown in both
                // states.
                Text(
                    text = if (isPremium) "Premium is active on this account."
                    else "A useful offline-first starting plan with no payment required.",
                    color = sphereLearnTextMuted,
                    fontSize = 13.sp
                )
                // The remaining count is only shown to non-premium users, since the free limit
                // does not apply to them.
                if (!isPremium) {
                    // A null count falls back to 600, so null reads "600 of 600 lifetime" and 42
                    // reads "42 of 600 lifetime"; the "of 600" total is fixed text, not taken from
                    // the view model.
                    Text(
                        text = "Questions remaining: ${freeRemaining ?: 600} of 600 lifetime",
                        color = sphereLearnPurple,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The benefit list is fixed text; each string becomes one PlanBenefit row, in list
                // order.
                listOf(
                    "600 questions lifetime across available subjects",
                    "20 flashcards",
                    "Basic past-question practice and syllabus browsing",
                    "Basic progress tracking, mock exams, search, and limited AI",
                    "Offline access to downloaded free content",
                    "Account and sync"
                ).forEach { PlanBenefit(it) }
            }
        }
        // Same layout as the Free card, but with a translucent purple border (35% alpha) to set it
        // apart.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("premium_plan_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
            border = BorderStroke(1.dp, sphereLearnPurple.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decorative icon: contentDescription is null because the "Premium" title next
                    // to it already carries the meaning for screen readers.
                    Icon(
                        imageVector = Icons.Default.WorkspacePremium,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = sphereLearnPurple
                    )
                    // A Row has no spacing here, so this Spacer puts an 8 dp gap between the icon
                    // and the title.
                    Spacer(modifier = Modifier.size(8.dp))
                    Text(
                        text = "Premium",
                        modifier = Modifier.weight(1f),
                        color = sphereLearnTextDark,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black
                    )
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = sphereLearnSurface2
                    ) {
                        // The badge is the only part of this card that changes with the flag:
                        // "Active" for premium users, otherwise "Admin assigned".
                        Text(
                            text = if (isPremium) "Active" else "Admin assigned",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = sphereLearnPurple,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // This text states that premium is granted manually, which matches the screen
                // having no purchase action.
                Text(
                    text = "Premium access is granted manually by an authorized SphereLearn administrator. There is no self-service payment or referral redemption in this release.",
                    color = sphereLearnTextMuted,
                    fontSize = 13.sp
                )
                listOf(
                    "Unlimited practice and the full JAMB/WAEC/NECO bank",
                    "Unlimited flashcards and full mock exams",
                    "Advanced analytics, weak-topic identification, and performance insights",
                    "Full Professor AI, explanations, guided solving, and essay grading",
                    "OCR/document tools, Smart PDF, and advanced spaced repetition",
                    "Full offline content library and priority new content"
                ).forEach { PlanBenefit(it) }
            }
        }
    }
}

/**
 * One benefit line: a purple check icon followed by the text, with 8 dp start padding between
 * them. The icon's contentDescription is null, so screen readers announce only the text.
 */
@Composable
private fun PlanBenefit(text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = sphereLearnPurple
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 8.dp),
            color = sphereLearnTextDark,
            fontSize = 13.sp
        )
    }
}

/**
 * Stateless card: the caller supplies the premium flag, so it can sit on any screen without a view
 * model.
 */
@Composable
fun PremiumSummaryCard(
    isPremium: Boolean,
    onUpgrade: () -> Unit
) {
    // The test tag lets UI tests find this card without relying on its text.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("premium_summary_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = sphereLearnCardBg),
        border = BorderStroke(1.dp, sphereLearnBorder)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Premium access",
                color = sphereLearnTextDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = if (isPremium) "Premium is active for this account."
                else "Premium access is assigned manually by an authorized administrator.",
                color = sphereLearnTextMuted,
                fontSize = 13.sp
            )
            // "View plans" only appears when premium is off, so onUpgrade can never fire for a
            // premium account.
            if (!isPremium) {
                TextButton(onClick = onUpgrade) {
                    Text("View plans", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
