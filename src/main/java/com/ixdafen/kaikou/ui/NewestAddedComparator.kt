/*
 * Orders indexed entries by their added value, largest first, because the operands are swapped.
 */
package com.ixdafen.kaikou.ui

import com.ixdafen.kaikou.NameEntry

class NewestAddedComparator : Comparator<IndexedValue<NameEntry>> {
    override fun compare(o1: IndexedValue<NameEntry>, o2: IndexedValue<NameEntry>) = compareValues(o2.value.added, o1.value.added)
}
