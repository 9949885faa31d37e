/*
 * Chooses which chat messages fill a bounded context window by mixing older relevant messages with
 * the most recent ones. Both lists are first narrowed to the given user and conversation, when
 * those ids are non-null, and deduplicated by id. If everything fits, it is all returned in
 * conversation order. Otherwise about a third of the slots go to older messages and the rest to
 * the newest recent ones, with any gaps topped up from the combined list.
 */
package com.example.util

import com.example.data.model.ChatMessage

object ConversationContextSelector {
    fun select(
        recent: List<ChatMessage>,
        olderRelevant: List<ChatMessage>,
        maxMessages: Int,
        userId: String? = null,
        conversationId: String? = null
    ): List<ChatMessage> {
        if (maxMessages <= 0) return emptyList()

        fun List<ChatMessage>.scoped() = filter { message ->
            (userId == null || message.userId == userId) &&
                (conversationId == null || message.sessionId == conversationId)
        }.distinctBy { it.id }
        val older = olderRelevant.scoped()
        val scopedRecent = recent.scoped()
        val combined = (older + scopedRecent)
            .distinctBy { it.id }
        if (combined.size <= maxMessages) {
            return combined.sortedWith(compareBy<ChatMessage> { it.messageIndex }.thenBy { it.timestamp })
        }

        // Older messages get at least one slot whenever any exist: maxMessages 10 gives a quota of
        // 3, and maxMessages 2 gives 1.
        val olderQuota = minOf(older.size, (maxMessages / 3).coerceAtLeast(1))
        val selected = (older.take(olderQuota) + scopedRecent.takeLast(maxMessages - olderQuota))
            .distinctBy { it.id }
            .toMutableList()

        // An older message that also sits in the recent tail is removed by distinctBy, leaving a
        // gap. The gap is refilled from combined in older-first order.
        if (selected.size < maxMessages) {
            val usedIds = selected.mapTo(mutableSetOf()) { it.id }
            selected += combined.filterNot { it.id in usedIds }.take(maxMessages - selected.size)
        }

        // Results are ordered by messageIndex, with timestamp breaking ties.
        return selected
            .distinctBy { it.id }
            .sortedWith(compareBy<ChatMessage> { it.messageIndex }.thenBy { it.timestamp })
            .takeLast(maxMessages)
    }
}
