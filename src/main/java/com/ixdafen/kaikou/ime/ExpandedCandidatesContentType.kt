package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate

internal class ExpandedCandidatesContentType(private val items: List<PinyinCandidate>) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside the list.
        items[index]
        return null
    }
}
