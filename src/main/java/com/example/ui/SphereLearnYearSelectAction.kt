/*
 * Function object that, when invoked, writes its fixed year string into the shared selection
 * state.
 */
package com.example.ui

import androidx.compose.runtime.MutableState

internal class SphereLearnYearSelectAction(
    private val yearSpec: String,
    private val selectedYear: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedYear.value = yearSpec
    }
}
