/*
 * Names the three origins a study_content search row can have.
 */
package com.example.data.model

/**
 * Kind of item a study_content search row was built from; stored by name in sourceType.
 */
enum class SourceType {
    TOPIC,
    FLASHCARD,
    QUIZ_QUESTION
}
