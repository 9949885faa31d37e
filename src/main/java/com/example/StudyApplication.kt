/*
 * Starts analytics once per process, before any activity is created.
 */
package com.example

import android.app.Application
import com.example.data.api.PostHogAnalytics

class StudyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PostHogAnalytics.init(this)
    }
}
