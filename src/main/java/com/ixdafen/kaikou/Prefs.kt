package com.ixdafen.kaikou

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences file and keys shared across screens. */
internal object Prefs {
    /**
     * Renaming the file or any key leaves values already stored under the old name unread.
     */
    const val NAME = "kaikou_prefs"
    const val KEY_GLOW = "glow_id"
    const val KEY_GLOW_START = "glow_start"
    const val KEY_GLOW_END = "glow_end"
    const val KEY_GLOW_SOLID = "glow_solid"
    const val KEY_LANG = "target_lang"
    const val KEY_LAST_LANG = "target_lang_last"
    const val KEY_RECENTS = "recent_langs"

    const val KEY_FUZZY = "pinyin_fuzzy"      // 模糊音校正
    const val KEY_LEARN = "pinyin_learn"       // 词频学习

    // Demo flag.
    const val KEY_DEMO_HOLD = "demo_hold"
    /** Generation marker for the learned pinyin data. */
    const val KEY_LEARN_GEN = "pinyin_learn_gen"

    /**
     * Every screen reads and writes this one private file.
     */
    fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}

/** A comma-joined setting (language codes, fuzzy rule ids) as its non-blank items; null gives none. */
internal fun commaList(s: String?): List<String> = s.orEmpty().split(',').filter { it.isNotBlank() }
