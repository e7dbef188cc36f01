package com.ixdafen.kaikou.ui

import android.content.Context
import com.ixdafen.kaikou.pinyin.SqliteLexicon

// Looks up the pinyin of t in the lexicon; empty on any failure.
suspend fun pinyinLookup(ctx: Context, t: String): String = try {
    // Any open or query error gives an empty string instead of throwing.
    SqliteLexicon.open(ctx).pinyinOf(t)
} catch (e: Throwable) {
    ""
}
