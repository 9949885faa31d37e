/*
 * Renders the whole app from view-model state. On each recomposition the root picks exactly one
 * gate or the signed-in area, then layers the password-recovery, achievement and debug overlays
 * above it. Gates and forms read StudyViewModel StateFlows through collectAsState and send user
 * actions back as view-model calls. Auth, gate and navigation state therefore live in the view
 * model; only form input, the auth mode and the tutor draft are kept locally. Inside the signed-in
 * area, navigation is a string screen id that the bottom bar, back handler, floating button and
 * library callback all change through setScreen. The helper composables at the end give gates,
 * forms and areas a shared layout and field style.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.api.PostHogAnalytics
import com.example.ui.theme.sphereLearnBg
import com.example.ui.theme.sphereLearnPurple
import com.example.ui.theme.sphereLearnTextDark
import com.example.ui.theme.sphereLearnTextMuted

// The app's one root composable. It applies the start-up gates in order (session restore, legal
// terms, maintenance for signed-in non-admins, sign-in, email verification), then shows the area
// named by currentScreen.
@Composable
fun StudyScreen(viewModel: StudyViewModel) {
    // Every flag is collected at the root, so a change in any one of them recomposes it and can
    // move the user to a different gate.
    val sessionLoaded by viewModel.sessionLoaded.collectAsState()
    val agreed by viewModel.hasAgreedToLegalTerms.collectAsState()
    val maintenance by viewModel.isMaintenanceActive.collectAsState()
    val role by viewModel.currentUserRole.collectAsState()
    val email by viewModel.authUserEmail.collectAsState()
    val verificationRequired by viewModel.emailVerificationRequired.collectAsState()
    val recoveryActive by viewModel.passwordRecoveryActive.collectAsState()
    val achievement by viewModel.newlyUnlockedAchievement.collectAsState()
    val debugVisible by viewModel.liteRTDebugVisible.collectAsState()

    // A Box lets the recovery dialog, achievement dialog and debug view below stack over whichever
    // gate is chosen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(sphereLearnBg)
    ) {
        // Branch order sets priority because the first true condition wins. A session that is
        // still loading hides everything, and the terms must be accepted before maintenance,
        // verification or sign-in are even considered.
        when {
            !sessionLoaded -> SplashGate()
            !agreed -> LegalTermsGate(viewModel)
            // Maintenance blocks only a signed-in non-admin. With no email the user falls through
            // to sign-in, and an admin passes on. Example: maintenance true, an email set and a
            // non-admin role shows MaintenanceGate.
            maintenance && !email.isNullOrBlank() && !role.isAdmin() -> MaintenanceGate(viewModel)
            // Tested before the blank-email branch, so pending verification shows even with no
            // email held; the gate then prints an empty address through orEmpty.
            verificationRequired -> EmailVerificationGate(viewModel)
            // Reached only when the terms are accepted, no maintenance block applies and no
            // verification is pending.
            email.isNullOrBlank() -> AuthGate(viewModel)
            else -> StudyAreas(viewModel)
        }

        // The recovery link can arrive at any time, so its dialog sits above every gate.
        if (recoveryActive) NewPasswordDialog(viewModel)

        // Both the outside tap and the button call the same clear method, and the dialog leaves
        // composition once newlyUnlockedAchievement turns null.
        achievement?.let { unlocked ->
            AlertDialog(
                onDismissRequest = { viewModel.clearNewlyUnlockedAchievement() },
                title = { Text("Achievement unlocked") },
                text = { Text("${unlocked.title}\n${unlocked.description}") },
                confirmButton = {
                    TextButton(onClick = { viewModel.clearNewlyUnlockedAchievement() }) { Text("Great") }
                }
            )
        }

        // Placed last in the Box, so it is drawn over whichever gate or area is showing.
        if (debugVisible) LiteRTDebugView(viewModel)
    }
}

/**
 * Has no actions, so it stays until sessionLoaded turns true.
 */
@Composable
private fun SplashGate() {
    Column(
        modifier = Modifier.fillMaxSize().testTag("splash"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("SphereLearn", color = sphereLearnPurple, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(color = sphereLearnPurple)
    }
}

/**
 * LocalContext is read during composition because denyLegalTerms needs a Context and the click
 * lambda runs outside composition. Accepting leaves this gate only through the agreed flag
 * flipping.
 */
@Composable
private fun LegalTermsGate(viewModel: StudyViewModel) {
    val context = LocalContext.current
    GateColumn {
        Text("Terms of Use and Privacy", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = sphereLearnTextDark)
        Text(
            "SphereLearn stores your study progress on this device and, when you sign in, in your cloud account. " +
                "Anonymous usage analytics can be turned off at any time in Profile settings. " +
                "By continuing you agree to use the app for personal study and to these terms.",
            color = sphereLearnTextMuted
        )
        Button(
            onClick = { viewModel.acceptLegalTerms() },
            modifier = Modifier.fillMaxWidth().testTag("legal_accept")
        ) { Text("I agree") }
        OutlinedButton(
            onClick = { viewModel.denyLegalTerms(context) },
            modifier = Modifier.fillMaxWidth().testTag("legal_decline")
        ) { Text("Decline and exit") }
    }
}

/**
 * Check again only asks the view model to refresh the status. The gate disappears on its own when
 * isMaintenanceActive turns false, or when the user signs out and falls to AuthGate.
 */
@Composable
private fun MaintenanceGate(viewModel: StudyViewModel) {
    GateColumn {
        Text("Under maintenance", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = sphereLearnTextDark)
        Text(
            "SphereLearn is being updated. Please check back shortly.",
            color = sphereLearnTextMuted,
            textAlign = TextAlign.Center
        )
        Button(onClick = { viewModel.syncRemoteMaintenanceStatus() }, modifier = Modifier.testTag("maintenance_retry")) {
            Text("Check again")
        }
    }
}

// Sign-in, sign-up and password reset share one form area; mode picks which one is shown.
@Composable
private fun AuthGate(viewModel: StudyViewModel) {
    // rememberSaveable keeps the chosen form across rotation and process recreation. Any value
    // other than signup or reset falls back to the sign-in form.
    var mode by rememberSaveable { mutableStateOf("signin") }
    val loading by viewModel.authLoading.collectAsState()
    val error by viewModel.authError.collectAsState()

    GateColumn {
        Text("SphereLearn", color = sphereLearnPurple, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        // Each form gets a callback that switches mode and clears authError, so an error raised by
        // one form is not left under another.
        when (mode) {
            "signup" -> SignUpForm(viewModel, loading) { mode = it; viewModel.clearAuthError() }
            "reset" -> PasswordResetForm(viewModel, loading) { mode = it; viewModel.clearAuthError() }
            else -> SignInForm(viewModel, loading) { mode = it; viewModel.clearAuthError() }
        }
        // loading and error come from shared view-model flows, so the spinner and message appear
        // under whichever form is active.
        if (loading) CircularProgressIndicator(color = sphereLearnPurple)
        error?.let { Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error, modifier = Modifier.testTag("auth_error")) }
    }
}

@Composable
private fun SignInForm(viewModel: StudyViewModel, loading: Boolean, onMode: (String) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Text("Welcome back", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
    AuthField(email, { email = it }, "Email", "signin_email", KeyboardType.Email)
    AuthField(password, { password = it }, "Password", "signin_password", KeyboardType.Password, secret = true)
    // Only the email is trimmed; the password goes as typed. The completion callback is empty
    // because a successful sign-in shows up when authUserEmail becomes non-blank and the root
    // leaves AuthGate.
    Button(
        onClick = { viewModel.loginWithSupabase(email.trim(), password) {} },
        enabled = !loading && email.isNotBlank() && password.isNotBlank(),
        modifier = Modifier.fillMaxWidth().testTag("signin_button")
    ) { Text("Sign in") }
    TextButton(onClick = { onMode("reset") }, modifier = Modifier.testTag("forgot_password")) { Text("Forgot password?") }
    TextButton(onClick = { onMode("signup") }, modifier = Modifier.testTag("go_signup")) { Text("Create an account") }
}

/**
 * Email and collaborator code are checked on demand by the view model, and editing either field
 * calls its clear method so a verdict for older text is dropped.
 */
@Composable
private fun SignUpForm(viewModel: StudyViewModel, loading: Boolean, onMode: (String) -> Unit) {
    var firstName by rememberSaveable { mutableStateOf("") }
    var surname by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var referral by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Each validation state carries isChecking, isValid and message, and a blank message hides its
    // result text.
    val emailState by viewModel.emailValidation.collectAsState()
    val referralState by viewModel.referralCodeValidation.collectAsState()
    val referralChecking by viewModel.referralCodeValidationLoading.collectAsState()

    Text("Create your account", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
    AuthField(firstName, { firstName = it }, "First name", "signup_first_name")
    AuthField(surname, { surname = it }, "Surname", "signup_surname")
    AuthField(phone, { phone = it }, "Phone number (+234…)", "signup_phone", KeyboardType.Phone)
    AuthField(email, { email = it; viewModel.clearEmailValidation() }, "Email", "signup_email", KeyboardType.Email)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(
            onClick = { viewModel.validateSignupEmail(email) },
            enabled = email.isNotBlank() && !emailState.isChecking,
            modifier = Modifier.testTag("check_email")
        ) { Text("Check email") }
        if (emailState.message.isNotBlank()) {
            Text(emailState.message, fontSize = 12.sp, color = if (emailState.isValid) sphereLearnPurple else sphereLearnTextMuted)
        }
    }
    AuthField(referral, { referral = it; viewModel.clearReferralCodeValidation() }, "Collaborator code (optional)", "signup_referral")
    // The verify row appears only once a code has been typed, because the code is optional.
    if (referral.isNotBlank()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = { viewModel.validateReferralCode(referral) {} },
                enabled = !referralChecking,
                modifier = Modifier.testTag("check_referral")
            ) { Text("Verify code") }
            if (referralState.message.isNotBlank()) {
                Text(referralState.message, fontSize = 12.sp, color = if (referralState.isValid) sphereLearnPurple else sphereLearnTextMuted)
            }
        }
    }
    AuthField(password, { password = it }, "Password", "signup_password", KeyboardType.Password, secret = true)
    // Enabling needs only email, password and first name. Surname, phone and collaborator code can
    // be blank, and neither validation check has to pass first.
    Button(
        onClick = { viewModel.registerWithSupabase(email, password, firstName, surname, phone, referral) {} },
        enabled = !loading && email.isNotBlank() && password.isNotBlank() && firstName.isNotBlank(),
        modifier = Modifier.fillMaxWidth().testTag("signup_button")
    ) { Text("Create account") }
    TextButton(onClick = { onMode("signin") }, modifier = Modifier.testTag("go_signin")) { Text("I already have an account") }
}

/**
 * sent uses plain remember while email is saveable, so the confirmation text is lost after
 * rotation even though the typed address survives.
 */
@Composable
private fun PasswordResetForm(viewModel: StudyViewModel, loading: Boolean, onMode: (String) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    Text("Reset your password", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
    AuthField(email, { email = it }, "Email", "reset_email", KeyboardType.Email)
    // sent takes the callback's result, so a failed send after an earlier success hides the
    // confirmation again.
    Button(
        onClick = { viewModel.sendPasswordResetEmail(email.trim()) { ok -> sent = ok } },
        enabled = !loading && email.isNotBlank(),
        modifier = Modifier.fillMaxWidth().testTag("reset_button")
    ) { Text("Send reset link") }
    if (sent) Text("Check your inbox for the reset link, then open it on this device.", color = sphereLearnTextMuted)
    TextButton(onClick = { onMode("signin") }, modifier = Modifier.testTag("go_signin")) { Text("Back to sign in") }
}

/**
 * authError is shown here in purple as an informational message. The resend callback ignores its
 * result, so anything the view model reports reaches the user only through that flow.
 */
@Composable
private fun EmailVerificationGate(viewModel: StudyViewModel) {
    val email by viewModel.authUserEmail.collectAsState()
    val loading by viewModel.authLoading.collectAsState()
    val message by viewModel.authError.collectAsState()
    GateColumn {
        Text("Verify your email", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = sphereLearnTextDark)
        Text("We sent a verification link to ${email.orEmpty()}. Open it, then sign in again.", color = sphereLearnTextMuted)
        message?.let { Text(it, color = sphereLearnPurple, modifier = Modifier.testTag("verification_message")) }
        Button(
            onClick = { viewModel.resendEmailVerification {} },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().testTag("resend_verification")
        ) { Text("Resend verification email") }
        OutlinedButton(
            onClick = { viewModel.returnToSignInAfterVerification() },
            modifier = Modifier.fillMaxWidth().testTag("back_to_signin")
        ) { Text("Back to sign in") }
    }
}

/**
 * The dialog closes only when passwordRecoveryActive turns false. Outside tap and Cancel call
 * dismissPasswordRecovery, while Update leaves closing to the view model, and the typed password
 * is lost once the dialog leaves composition.
 */
@Composable
private fun NewPasswordDialog(viewModel: StudyViewModel) {
    var password by remember { mutableStateOf("") }
    val loading by viewModel.authLoading.collectAsState()
    val error by viewModel.authError.collectAsState()
    AlertDialog(
        onDismissRequest = { viewModel.dismissPasswordRecovery() },
        title = { Text("Choose a new password") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AuthField(password, { password = it }, "New password", "recovery_password", KeyboardType.Password, secret = true)
                error?.let { Text(it, fontSize = 12.sp, color = sphereLearnTextMuted) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.completePasswordRecovery(password) {} },
                enabled = !loading && password.isNotBlank(),
                modifier = Modifier.testTag("recovery_save")
            ) { Text("Update password") }
        },
        dismissButton = { TextButton(onClick = { viewModel.dismissPasswordRecovery() }) { Text("Cancel") } }
    )
}

/**
 * screen is the id passed to setScreen and compared with currentScreen; label and icon only feed
 * the bottom bar.
 */
private data class StudyArea(val screen: String, val label: String, val icon: ImageVector)

// The signed-in app: a bottom bar over the areas, the status snackbar and the floating tutor button.
@Composable
private fun StudyAreas(viewModel: StudyViewModel) {
    val screen by viewModel.currentScreen.collectAsState()
    val role by viewModel.currentUserRole.collectAsState()
    val status by viewModel.statusNotificationMessage.collectAsState()
    val navigateToTutor by viewModel.shouldNavigateToTutor.collectAsState()
    val floatingTutor by viewModel.floatingTutorEnabled.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The Math Library's "Practice this topic" fills the tutor's message box before opening it.
    val tutorDraft = rememberSaveable { mutableStateOf("") }

    /**
     * Rebuilt on every recomposition from the role, so the Admin tab appears or vanishes as soon
     * as canManageQuestions changes.
     */
    val areas = buildList {
        add(StudyArea("dashboard", "Home", Icons.Default.Home))
        add(StudyArea("quizzes", "Quizzes", Icons.Default.Quiz))
        add(StudyArea("library", "Library", Icons.Default.MenuBook))
        add(StudyArea("tutor", "AI Tutor", Icons.Default.SmartToy))
        add(StudyArea("profile", "Profile", Icons.Default.Person))
        if (role.canManageQuestions) add(StudyArea("admin", "Admin", Icons.Default.AdminPanelSettings))
    }

    /**
     * Keyed on screen, so one screen event is tracked per change of area rather than per
     * recomposition.
     */
    LaunchedEffect(screen) { PostHogAnalytics.trackScreen(screen) }
    /**
     * shouldNavigateToTutor acts as a one-shot request. Switching and then clearing it restarts
     * the effect with false, which does nothing, so the request is not acted on twice.
     */
    LaunchedEffect(navigateToTutor) {
        if (navigateToTutor) {
            viewModel.setScreen("tutor")
            viewModel.clearNavigateToTutor()
        }
    }
    /**
     * showSnackbar suspends until the snackbar is dismissed or times out, so the status is cleared
     * only after it was shown. A new status meanwhile restarts the effect and cancels the pending
     * snackbar.
     */
    LaunchedEffect(status) {
        // Copied to a local val because a delegated property cannot be smart-cast after the
        // isNullOrBlank check.
        val message = status
        if (!message.isNullOrBlank()) {
            snackbar.showSnackbar(message)
            viewModel.clearStatusNotificationMessage()
        }
    }
    /**
     * Back is consumed on every screen except the dashboard. Plans steps back to profile, every
     * other screen to dashboard, and on the dashboard the system handles back.
     */
    BackHandler(enabled = screen != "dashboard") {
        viewModel.setScreen(if (screen == "plans") "profile" else "dashboard")
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = sphereLearnBg,
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (floatingTutor && screen != "tutor") {
                // Hidden on the tutor screen itself and whenever floatingTutorEnabled is off.
                ExtendedFloatingActionButton(
                    onClick = { viewModel.setScreen("tutor") },
                    icon = { Icon(Icons.Default.SmartToy, contentDescription = null) },
                    text = { Text("Ask tutor") },
                    modifier = Modifier.testTag("floating_tutor")
                )
            }
        },
        bottomBar = {
            NavigationBar {
                // Plans has no tab of its own, so the Profile tab stays highlighted while it is
                // open. Test tags follow the screen id, for example nav_library.
                areas.forEach { area ->
                    NavigationBarItem(
                        selected = screen == area.screen || (screen == "plans" && area.screen == "profile"),
                        onClick = { viewModel.setScreen(area.screen) },
                        icon = { Icon(area.icon, contentDescription = null) },
                        label = { Text(area.label, fontSize = 11.sp) },
                        modifier = Modifier.testTag("nav_${area.screen}")
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Unknown ids, including dashboard, fall to HomeArea. Admin is rechecked against the
            // role, so an admin id held after canManageQuestions is lost also shows HomeArea.
            when (screen) {
                "quizzes" -> QuizzesArea(viewModel)
                "library" -> LibraryArea(viewModel) { topic ->
                    tutorDraft.value = "Teach me $topic step by step, with an exam-style example."
                    // The draft is filled before switching, so TutorArea finds the prompt on its
                    // first composition. For topic Fractions it reads "Teach me Fractions step by
                    // step, with an exam-style example."
                    viewModel.setScreen("tutor")
                }
                "tutor" -> TutorArea(viewModel, tutorDraft)
                "profile" -> ProfileArea(viewModel)
                "plans" -> UpgradeToPlusScreen(viewModel, onBack = { viewModel.setScreen("profile") })
                "admin" -> if (role.canManageQuestions) AdminArea(viewModel) else HomeArea(viewModel)
                else -> HomeArea(viewModel)
            }
        }
    }
}

/**
 * Centres gate content vertically with 12dp gaps and scrolls when a small screen or the keyboard
 * leaves too little height. safeDrawingPadding keeps the content clear of system bars and cutouts.
 */
@Composable
private fun GateColumn(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )
}

/**
 * Single-line field for the auth forms. secret masks the characters with
 * PasswordVisualTransformation, and tag becomes the test tag so UI tests can find each field.
 */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

// A titled card that groups one job's controls inside an area.
@Composable
internal fun AreaSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit
) {
    // The caller's modifier comes first and fillMaxWidth is appended, so every section spans the
    // full width whatever is passed in.
    androidx.compose.material3.Card(
        modifier = modifier.fillMaxWidth(),
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = com.example.ui.theme.sphereLearnCardBg)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = sphereLearnTextDark)
            content()
        }
    }
}

// A small single-line text field used by the area forms.
@Composable
internal fun AreaField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    singleLine: Boolean = true
) {
    // minLines rises to 3 only when singleLine is false, so multi-line fields start three lines
    // tall while single-line fields stay at one.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/**
 * Secondary text at 13sp in the muted theme colour; the modifier lets callers add padding or test
 * tags.
 */
@Composable
internal fun MutedText(text: String, modifier: Modifier = Modifier) {
    Text(text, color = sphereLearnTextMuted, fontSize = 13.sp, modifier = modifier)
}
