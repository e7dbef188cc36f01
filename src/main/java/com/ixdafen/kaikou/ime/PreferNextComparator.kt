package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate

/**
 * Orders candidates by the position of their text in [nx]; texts not in [nx] index as -1.
 */
internal class PreferNextComparator(private val nx: List<String>) : Comparator<PinyinCandidate> {
    /**
     * Texts absent from nx get -1, so they sort ahead of every listed text.
     */
    override fun compare(a: PinyinCandidate, b: PinyinCandidate): Int =
        compareValues(nx.indexOf(a.text), nx.indexOf(b.text))
}
