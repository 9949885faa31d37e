// The start host (README, "Running the app"); it is not a test of the app. Run it with
//   mvn -B -q test -Dtest=StartApp -Dsteps=steps/example.steps
// It starts the stand-ins from stubs/ (the Supabase project with its DNS resolver, the download
// hosts, the PostHog host, the AndroidKeyStore provider), points ServiceSettings at them, launches
// MainActivity with StudyApplication under Robolectric, carries out the steps file, and after each
// step prints the screen's text and saves a PNG of the screen in target/start-app/ (-Dshots=DIR for
// another place; -Dlog=true also prints the app's log).
//
// Steps file: one step a line; blank lines and lines starting with '#' are skipped.
//   tap TEXT          tap the node showing TEXT (or with that content description)
//   tap #TAG          tap the node with test tag TAG; #PREFIX* takes the first tag starting with PREFIX
//                     (a tap on a disabled node fails the step and does nothing)
//   after TEXT        the next tap takes the first match after the node showing TEXT (screen order)
//   pick-file PATH    the next document picker the app opens returns this file (PATH relative to the
//                     checkout, or absolute)
//   remember NAME RE  keep the first group RE finds in the screen's text; {NAME} in a later step is it
//   type #TAG TEXT    replace the text of field TAG with TEXT
//   wait SECONDS      let the app run for that long
//   wait-for TEXT     wait (up to 30 s) until TEXT (or #TAG) is on screen
//   back              press the system back button
//   admin EMAIL       the Supabase stand-in starts this account as an admin (read before start)
//   open-mail KIND    open the newest "confirmation" or "recovery" link the Supabase stand-in
//                     mailed, as the user's browser would; a recovery link's redirect (the app's
//                     auth callback) is then delivered to MainActivity
package com.example.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.MainActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.data.api.PostHogAnalytics
import com.example.data.api.followLink
import com.example.data.api.startCloudStandIn
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.downloads.DownloadStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.posthog.PostHogStandIn
import stubs.supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric loops forever on a text field in a dialog when the window is wider than 320dp
// (robolectric/robolectric#8460), so the width stays at its default.
@Config(qualifiers = "w320dp-h720dp-hdpi")
class StartApp {
    /**
     * An empty compose rule lets the test launch MainActivity itself through Robolectric and still
     * query that activity's Compose semantics tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var cloud: SupabaseStandIn
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * PNGs go to the directory named by the shots property, or target/start-app; the PNGs already
     * there are deleted when a run starts.
     */
    private val shots = File(System.getProperty("shots") ?: "target/start-app")
    /**
     * Set by an after step. The next tap consumes it and resets it to null, so it steers one tap
     * only.
     */
    private var after: String? = null
    /**
     * The file armed by pick-file. It stays armed across taps until one of them opens a document
     * picker.
     */
    private var picked: File? = null
    /**
     * Values captured by remember steps, put in place of {NAME} in every later step before that
     * step runs.
     */
    private val remembered = mutableMapOf<String, String>()

    @Test
    fun run() {
        // Lines are trimmed before filtering, so indented comments and whitespace-only lines are
        // skipped as well.
        val steps = File(System.getProperty("steps") ?: "steps/example.steps").readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }

        // Any value turns the log on, because only the property's presence is tested; even
        // -Dlog=false prints the log.
        if (System.getProperty("log") != null) ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.register()
        // Admin steps are collected from the whole file before the server starts, because admins
        // are passed in at start. During the run an admin step does nothing.
        val admins = steps.filter { it.startsWith("admin ") }.map { it.substringAfter(' ').trim().lowercase() }.toSet()
        cloud = startCloudStandIn(admins)
        val downloads = DownloadStandIn().start().pointSettings()
        // On a device androidx.startup's provider starts WorkManager; Robolectric runs no providers.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Guarded because initialising WorkManager a second time throws.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val analytics = PostHogStandIn().start().pointSettings()
        // StudyApplication ran PostHogAnalytics.init before the settings pointed at the stand-in.
        PostHogAnalytics.init(app)
        shots.mkdirs()
        // Only PNG files are removed, so other files in a chosen directory stay.
        shots.listFiles { file -> file.name.endsWith(".png") }?.forEach { it.delete() }
        try {
            // setup() takes the activity through create, start and resume before the first settle.
            activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle(3.0)
            report(0, "start")
            steps.forEachIndexed { index, written ->
                val step = remembered.entries.fold(written) { text, (name, value) -> text.replace("{$name}", value) }
                carryOut(step)
                settle(1.5)
                report(index + 1, step)
            }
        } finally {
            // The servers are stopped even when a step throws, so a failed run does not leave them
            // running.
            downloads.stop()
            analytics.stop()
            cloud.stop()
        }
    }

    /**
     * Carries out one step. A failing check or error throws, which ends the run without the
     * remaining steps.
     */
    private fun carryOut(step: String) {
        val command = step.substringBefore(' ')
        // rest is everything after the first space, trimmed, or empty for a one-word step such as
        // back.
        val rest = step.substringAfter(' ', "").trim()
        when (command) {
            "tap" -> {
                // also hands the current after text to find and clears it in the same expression,
                // so it cannot leak to a later tap.
                val node = find(matcherFor(rest), after.also { after = null })
                // A click on a disabled node would be silently ignored, so the step fails rather
                // than report a tap that did nothing.
                check(SemanticsProperties.Disabled !in node.fetchSemanticsNode().config) { "'$rest' is disabled: the tap does nothing" }
                // Scrolling fails for a node outside any scrollable container; runCatching ignores
                // that, and the tap goes ahead.
                runCatching { node.performScrollTo() }
                // The node's own click action, so a floating button over it cannot take the tap.
                if (node.fetchSemanticsNode().config.contains(SemanticsActions.OnClick)) {
                    node.performSemanticsAction(SemanticsActions.OnClick)
                } else {
                    node.performClick()
                }
                // Answered right after the tap, so a picker that this click started receives the
                // armed file.
                picked?.let { answerPicker(it) }
            }
            "after" -> after = rest
            "pick-file" -> picked = File(rest).absoluteFile.also { check(it.isFile) { "No file $it" } }
            "remember" -> remembered[rest.substringBefore(' ')] = Regex(rest.substringAfter(' ')).find(screenLines().joinToString("\n"))
                ?.groupValues?.get(1) ?: error("Nothing on screen matches ${rest.substringAfter(' ')}")
            "type" -> {
                // The first word is the tag, with or without #. Everything after the next space is
                // the text, so the text may hold spaces; a step with no text just clears the
                // field.
                val tag = rest.substringBefore(' ').removePrefix("#")
                val text = rest.substringAfter(' ', "")
                val field = find(hasTestTag(tag))
                runCatching { field.performScrollTo() }
                // Clearing first makes the step replace the field's content rather than append to
                // it.
                field.performTextClearance()
                field.performTextInput(text)
            }
            "wait" -> settle(rest.toDouble())
            "wait-for" -> {
                val matcher = matcherFor(rest)
                // The wait-for loop searches the unmerged tree, so text on a child inside a merged
                // node is found too, and it settles half a second between checks.
                val deadline = System.currentTimeMillis() + 30_000
                while (compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes(false).isEmpty()) {
                    check(System.currentTimeMillis() < deadline) { "'$rest' did not appear within 30 s" }
                    settle(0.5)
                }
            }
            "back" -> Espresso.pressBackUnconditionally()
            "open-mail" -> openMail(rest.ifBlank { "confirmation" })
            "admin" -> Unit
            else -> error("Unknown step: $step")
        }
    }

    /**
     * Turns a step target into a matcher: #PREFIX* matches by tag prefix, #TAG by exact tag,
     * anything else by visible text or content description.
     */
    private fun matcherFor(target: String): SemanticsMatcher = when {
        // Drops the # and the *, so #card-* matches any node whose tag starts with card-, such as
        // card-3.
        target.startsWith("#") && target.endsWith("*") -> target.drop(1).dropLast(1).let { prefix ->
            SemanticsMatcher("TestTag starts with '$prefix'") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }
        }
        target.startsWith("#") -> hasTestTag(target.removePrefix("#"))
        else -> hasText(target) or hasContentDescription(target)
    }

    // Answers the system document picker the app started, if it has, with the armed file.
    private fun answerPicker(file: File) {
        // The shadow records activities started for result. The sequence drains them until one is
        // a document-picker request, and returns if none is.
        val shadow = shadowOf(activity.get())
        val request = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action in setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT) } ?: return
        // Disarmed only once a picker is found, so a tap that opens none leaves the file for a
        // later tap.
        picked = null
        // Delivers RESULT_OK with a file Uri for the chosen file to the activity that asked.
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // Finds the node, scrolling lazy lists to it when it is not composed yet. Of the nodes that
    // match (and come after the node showing [after] in screen order, when given) it takes the
    // first clickable one, else the first.
    private fun find(matcher: SemanticsMatcher, after: String? = null): androidx.compose.ui.test.SemanticsNodeInteraction {
        // The anchor is found by the same search, so it may itself scroll lazy lists first; its
        // semantics id marks where matches may begin.
        val start = after?.let { find(hasText(it)).fetchSemanticsNode().id }
        fun present() = compose.onAllNodes(matcher).fetchSemanticsNodes(false).isNotEmpty()
        if (!present()) {
            // Each list with scroll-to-node support is scrolled toward the matcher in turn,
            // ignoring failures, until a match is composed.
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            for (i in lists.fetchSemanticsNodes(false).indices) {
                runCatching { lists[i].performScrollToNode(matcher) }
                if (present()) break
            }
        }
        // Every node's id in fetch order gives the screen order used to compare positions.
        val order = compose.onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes(false).map { it.id }
        // With no anchor, begin is -1, so every match qualifies.
        val begin = start?.let { order.indexOf(it) } ?: -1
        // Clickable matches are tried before all matches. For example, with the anchor at position
        // 10 and clickable matches at 4 and 12, the match at 12 is returned.
        for (nodes in listOf(compose.onAllNodes(matcher and hasClickAction()), compose.onAllNodes(matcher))) {
            val index = nodes.fetchSemanticsNodes(false).indexOfFirst { order.indexOf(it.id) > begin }
            if (index >= 0) return nodes[index]
        }
        error("Nothing on screen matches ${matcher.description}" + after?.let { " after '$it'" }.orEmpty())
    }

    /**
     * Opens the newest mail of the given kind as a browser would, then passes an app redirect on
     * to MainActivity.
     */
    private fun openMail(kind: String) {
        val mail = cloud.mails.lastOrNull { it.kind == kind } ?: error("The stand-in has sent no $kind mail")
        val (status, location) = followLink(mail.link)
        println("open-mail: ${mail.link} -> HTTP $status")
        // A Location not starting with http is taken as the app's own callback and delivered to
        // MainActivity as a VIEW intent. A web redirect is not followed any further.
        if (location != null && !location.startsWith("http")) {
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        }
    }

    // Lets the app run: background threads get real time, the main looper and Compose get the
    // same time on their clocks.
    private fun settle(seconds: Double) {
        // Time passes in 100 ms slices, at least one: 1.5 s gives 15 slices, and 0.04 s still
        // gives 1.
        val slices = (seconds * 10).toInt().coerceAtLeast(1)
        repeat(slices) {
            // Each slice sleeps in real time for background threads, then advances the main looper
            // and the Compose clock by the same 100 ms and waits for Compose to go idle. This
            // keeps the clocks in step.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
        }
    }

    /**
     * Walks the unmerged tree from every root, which includes dialogs and sheets in their own
     * windows, and collects lines in tree order.
     */
    private fun screenLines(): List<String> = mutableListOf<String>().also { lines ->
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach { collect(it, lines) }
    }

    /**
     * Prints the step and the screen's lines, then saves a numbered PNG of the screen.
     */
    private fun report(number: Int, step: String) {
        println("=== step $number: $step")
        screenLines().forEach { println("  $it") }
        // Step numbers are padded to two digits: step 0 gives 00.png and step 12 gives 12.png, so
        // files sort in step order up to 99.
        val name = "%02d.png".format(number)
        File(shots, name).outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (screen saved to ${File(shots, name).path})")
    }

    // Draws every window of the app in order (the activity, then any dialog or sheet over a scrim)
    // into one bitmap the size of the activity's window.
    private fun screenshot(): Bitmap {
        // WindowManagerGlobal is reached by reflection because its list of window root views is
        // not public API.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = (global.getMethod("getWindowViews").invoke(instance) as List<View>).filter { it.isShown }
        val base = activity.get().window.decorView
        // The bitmap has the size of the activity's decor view, so any part of a window drawn
        // outside it is clipped.
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEachIndexed { index, view ->
            if (index > 0) canvas.drawColor(0x66000000)
            // The canvas is moved to the window's screen offset so each view lands where it
            // appears; restore undoes the shift before the next window.
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /**
     * Adds lines for a node, then for its children, so the output follows a depth-first,
     * parent-first order.
     */
    private fun collect(node: SemanticsNode, lines: MutableList<String>) {
        val config = node.config
        val tag = config.getOrNull(SemanticsProperties.TestTag)
        val editable = config.getOrNull(SemanticsProperties.EditableText)
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        when {
            editable != null -> lines += "[${tag ?: "field"}: ${editable.text}]"
            !text.isNullOrBlank() -> lines += text
        }
        node.children.forEach { collect(it, lines) }
    }
}
