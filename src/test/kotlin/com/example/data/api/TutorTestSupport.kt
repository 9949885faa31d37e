/*
 * Helpers shared by the tutor tests. They start a DownloadStandIn with the model and question-bank
 * settings pointed at it, and reach the Robolectric application. They also offer a cache-dir file
 * as if the user had picked it, and return the tutor engine to no model and default settings.
 */
package com.example.data.api

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import stubs.downloads.DownloadStandIn

/** Starts the download stand-in and points the app's model and question-bank settings at it. */
fun startDownloadStandIn(): DownloadStandIn = DownloadStandIn().start().pointSettings()

val testApp: Application get() = ApplicationProvider.getApplicationContext()

/** A file the user "picks": written to the cache dir and offered as a file Uri. */
fun pickedFile(name: String, bytes: ByteArray): Uri =
    Uri.fromFile(File(testApp.cacheDir, name).apply { writeBytes(bytes) })

/** Puts the tutor engine back to no model, no engine, default settings. */
fun resetTutorEngine() {
    // The imported model is removed before the directory is emptied. listFiles returns null when
    // the directory does not exist, and then nothing is deleted.
    LiteRTModelManager.removeImportedModel(testApp)
    LiteRTModelManager.getModelsDirectory(testApp).listFiles()?.forEach { it.delete() }
    LiteRTModelManager.updateSettings(testApp, LiteRTSettings())
}
