/*
 * Adds a voice record to history; any failure is only logged as a warning.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import android.util.Log

import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.net.AccountStore

/** 描述：记入语音历史（失败仅记日志）。 */
suspend fun AccountStore.logVoice(
    context: Context, text: String, ms: Long, lang: String,
) {
    runCatching {
        // Passes the current wall-clock time, text length, ms, a "voice" tag, lang and the text,
        // in that order.
        History.add(
            context,
            HistRec(
                System.currentTimeMillis(), text.length, ms, "voice", lang, text,
            ),
        )
    }.onFailure { Log.w("KaikouIme", "History.add failed", it) }
}
