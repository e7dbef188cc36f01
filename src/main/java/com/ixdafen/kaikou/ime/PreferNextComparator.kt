package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate

/**
 * Orders candidates by the position of their text in [nextWords]; texts not in [nextWords] index as -1.
 */
internal class PreferNextComparator(private val nextWords: List<String>) : Comparator<PinyinCandidate> {
    /**
     * Texts absent from nextWords get -1, so they sort ahead of every listed text.
     */
    override fun compare(a: PinyinCandidate, b: PinyinCandidate): Int =
        compareValues(nextWords.indexOf(a.text), nextWords.indexOf(b.text))
}
