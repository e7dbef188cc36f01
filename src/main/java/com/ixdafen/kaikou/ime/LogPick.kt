/*
 * Saves the source text and its translation as the last translation; any exception is caught and
 * logged as a warning rather than rethrown.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import android.util.Log

import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.net.AccountStore

/** 描述：记录最近一次翻译（失败仅记日志）。 */
suspend fun AccountStore.logPick(cx: Context, src: String, en: String) {
    runCatching {
        History.setLastTranslation(cx, src, en)
    }.onFailure {
        Log.w("KaikouIme", "History.setLastTranslation failed", it)
    }
}
