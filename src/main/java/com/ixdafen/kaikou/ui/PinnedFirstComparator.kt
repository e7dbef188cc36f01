/*
 * Compares NameEntry values by the pinned flag alone, and entries with equal flags compare as 0.
 */
package com.ixdafen.kaikou.ui

import com.ixdafen.kaikou.NameEntry

// Pinned entries sort first.
class PinnedFirstComparator : Comparator<NameEntry> {
    /**
     * Passing b before a reverses the Boolean false-before-true order.
     */
    override fun compare(a: NameEntry, b: NameEntry): Int = compareValues(b.pinned, a.pinned)
}
