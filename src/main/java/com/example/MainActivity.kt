/*
 * Hosts the Compose study screen and ties it to one StudyViewModel, which also receives start and
 * stop events. The view model's themeMode string picks dark, light or the system setting. Links
 * that open the activity are checked for a password-recovery redirect. This check runs both at
 * creation and when a new intent reaches the running activity. A recovery redirect hands its
 * tokens to the view model.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import com.example.ui.StudyScreen
import com.example.ui.StudyViewModel
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    private lateinit var studyViewModel: StudyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // ViewModelProvider returns the same instance across configuration changes; it must be set
        // before handleAuthCallback and setContent, since both read it.
        studyViewModel = ViewModelProvider(this)[StudyViewModel::class.java]
        handleAuthCallback(intent)
        setContent {
            val themeMode by studyViewModel.themeMode.collectAsState()
            val isSystemDark = isSystemInDarkTheme()
            // Any value other than "dark" or "light", including an unexpected string, follows the
            // system setting.
            val isDarkTheme = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemDark
            }

            MyApplicationTheme(darkTheme = isDarkTheme) {
                StudyScreen(studyViewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        studyViewModel.onAppForegrounded()
    }

    override fun onStop() {
        // The view model is told before the superclass stop handling, while onStart tells it after
        // super.onStart.
        studyViewModel.onAppBackgrounded()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this link rather than the
        // launch one.
        setIntent(intent)
        handleAuthCallback(intent)
    }

    private fun handleAuthCallback(intent: Intent?) {
        val uri = intent?.data ?: return
        // Only URIs with this exact scheme and the host auth-callback go on; any other data URI is
        // ignored.
        if (uri.scheme != "com.aistudio.spherelearn.tzpqwl" || uri.host != "auth-callback") return

        // Fragment pairs come before query pairs, so on a duplicate key toMap keeps the query's
        // value: fragment "type=recovery" with query "type=x" gives "x".
        val tokens = listOfNotNull(uri.fragment, uri.query)
            .flatMap { rawTokens -> rawTokens.split('&') }
            .mapNotNull { rawPair ->
                val separator = rawPair.indexOf('=')
                // A separator at -1 (no '=') or 0 (empty key, as in "=abc") drops the pair; "a="
                // keeps key "a" with value "".
                if (separator <= 0) return@mapNotNull null
                Uri.decode(rawPair.substring(0, separator)) to Uri.decode(rawPair.substring(separator + 1))
            }
            .filter { (key, _) -> key.isNotBlank() }
            .toMap()

        // Recovery needs an access token and returns silently without one; the refresh token may
        // be null.
        if (tokens["type"] == "recovery") {
            val accessToken = tokens["access_token"] ?: return
            studyViewModel.acceptPasswordRecoverySession(accessToken, tokens["refresh_token"])
        }
    }
}
