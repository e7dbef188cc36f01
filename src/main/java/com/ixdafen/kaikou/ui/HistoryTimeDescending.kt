/*
 * Orders history records newest first by comparing their t values in reverse.
 */
package com.ixdafen.kaikou.ui

import com.ixdafen.kaikou.HistRec

internal class HistoryTimeDescending : Comparator<HistRec> {
    override fun compare(a: HistRec, b: HistRec): Int {
        return compareValues(b.t, a.t)
    }
}
