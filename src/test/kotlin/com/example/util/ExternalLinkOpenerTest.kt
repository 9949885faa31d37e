/*
 * Runs openExternalHttpsLink on Robolectric contexts. When no activity handles the view intent it
 * returns false, and a file: URL is refused. Once the shadow package manager resolves the intent
 * to a browser, the call returns true and starts an activity with the URL as its data.
 */
package com.example.util

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExternalLinkOpenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun opensWebLinksOnlyWhenSomethingHandlesThem() {
        assertFalse(app.openExternalHttpsLink("https://example.org/past-papers"))
        assertFalse(app.openExternalHttpsLink("file:///sdcard/notes.txt"))

        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/past-papers")), browser,
        )
        // The surrounding spaces are trimmed before the intent is built. The started activity's
        // data equals the bare URL.
        assertTrue(activity.openExternalHttpsLink("  https://example.org/past-papers "))
        assertEquals("https://example.org/past-papers", shadowOf(activity).nextStartedActivity.data.toString())
    }
}
