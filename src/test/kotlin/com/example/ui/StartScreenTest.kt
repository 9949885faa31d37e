/*
 * Launches MainActivity through ActivityScenario with the real StudyApplication under Robolectric,
 * and drives its Compose screens. The legal terms must appear first, and agreeing to them leads to
 * the sign-in screen. A second test sets the maintenance flag in secure preferences before launch
 * and checks that a signed-out device still gets sign-in. The setup matches ViewModelTestBase: it
 * registers the keystore, starts WorkManager once and resets the ViewModel factory.
 */
package com.example.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.MainActivity
import com.example.StudyApplication
import com.example.data.api.SecurePreferences
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** MainActivity as the manifest starts it, with StudyApplication: the legal terms, then sign-in. */
@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun prepare() {
        // The keystore is registered before anything opens SecurePreferences.
        AndroidKeyStoreStandIn.register()
        // WorkManager may be set up only once per process, so it is initialized only if that has
        // not happened yet.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Clearing the factory singleton makes it take this test's Application instead of one kept
        // from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun legalTermsComeFirstThenTheSignInScreen() {
        assertTrue(app is StudyApplication)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Start-up can be slow under Robolectric, so each screen gets up to 15 seconds to
            // appear.
            compose.waitUntilAtLeastOneExists(hasText("Terms of Use and Privacy"), 15_000)
            compose.onNodeWithText("I agree").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Welcome back"), 15_000)
            compose.onNodeWithTag("signin_email").assertExists()
            // The sign-in button stays disabled while the form is empty.
            compose.onNodeWithTag("signin_button").assertIsNotEnabled()
        }
    }

    /** Maintenance walls off signed-in learners only: a signed-out device still shows sign-in. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun underMaintenanceASignedOutDeviceShowsSignIn() {
        // commit() writes the flag synchronously, so it is stored before the activity reads it at
        // launch.
        SecurePreferences.get(app).edit().putBoolean("is_maintenance_active", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("Terms of Use and Privacy"), 15_000)
            compose.onNodeWithText("I agree").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Welcome back"), 15_000)
            compose.onNodeWithText("Under maintenance").assertDoesNotExist()
        }
    }
}
