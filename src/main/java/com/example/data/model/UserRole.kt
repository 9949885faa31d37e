/*
 * Maps stored role strings onto four roles and answers permission checks from them; ADMIN also
 * counts as premium, and both ADMIN and MODERATOR may manage questions.
 */
package com.example.data.model

enum class UserRole(val value: String) {
    ADMIN("admin"),
    PREMIUM("premium"),
    MODERATOR("moderator"),
    USER("user");

    fun isAdmin(): Boolean = this == ADMIN
    fun isPremium(): Boolean = this == PREMIUM || this == ADMIN
    fun isModerator(): Boolean = this == MODERATOR
    fun isUser(): Boolean = this == USER

    val canManageQuestions: Boolean
        get() = this == ADMIN || this == MODERATOR
    val canManageUsersAndSettings: Boolean
        get() = this == ADMIN

    companion object {
        /**
         * Null, blank or unrecognised strings fall back to USER, and matching ignores case and
         * surrounding spaces, so " Mod " gives MODERATOR and "vip" gives PREMIUM.
         */
        fun fromString(roleStr: String?): UserRole {
            if (roleStr.isNullOrBlank()) return USER
            return when (roleStr.trim().lowercase()) {
                "admin", "administrator", "superadmin" -> ADMIN
                "premium", "vip", "pro" -> PREMIUM
                "moderator", "mod" -> MODERATOR
                else -> USER
            }
        }
    }
}
