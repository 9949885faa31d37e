/*
 * Holds an achievement's title, description and icon name, starting locked unless told otherwise.
 */
package com.example.data.model

data class StudyAchievement(
    val id: String,
    val title: String,
    val description: String,
    val iconName: String,
    val isUnlocked: Boolean = false
)
