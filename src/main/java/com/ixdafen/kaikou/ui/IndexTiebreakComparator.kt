/*
 * Orders indexed entries by the wrapped comparator and breaks ties by original index, so equal
 * entries keep their input order.
 */
package com.ixdafen.kaikou.ui

import com.ixdafen.kaikou.NameEntry

class IndexTiebreakComparator(
    private val thenBy: Comparator<IndexedValue<NameEntry>>,
) : Comparator<IndexedValue<NameEntry>> {
    override fun compare(o1: IndexedValue<NameEntry>, o2: IndexedValue<NameEntry>) = thenBy.compare(o1, o2).takeIf {
        it != 0
    } ?: compareValues(o1.index, o2.index)
}
