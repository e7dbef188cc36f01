/*
 * Turns a key function that takes an index and an item into one that takes only an index, by
 * looking up the candidate.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate

internal class ExpandedCandidatesKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PinyinCandidate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
