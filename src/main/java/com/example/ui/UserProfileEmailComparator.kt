/*
 * Compares any UserProfile subtype by the natural ordering of its email, so lists of profiles can
 * be sorted.
 */
package com.example.ui

import com.example.data.model.UserProfile

import kotlin.comparisons.compareValues

/** Orders user profiles by email. */
class UserProfileEmailComparator<T : UserProfile>(
) : Comparator<T> {
    /**
     * compareValues puts a null before any non-null value and treats two nulls as equal.
     */
    override fun compare(a: T, b: T): Int = compareValues(a.email, b.email)
}
