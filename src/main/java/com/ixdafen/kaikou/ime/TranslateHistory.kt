package com.ixdafen.kaikou.ime

import android.content.Context
import android.util.Log
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.net.AccountStore

/**
 * 記錄翻譯歷史
 */
fun AccountStore.logTyped(context: Context, src: String, lang: String) {
    run {
        // Any Throwable from History.add is only logged, so run never throws from it.
        runCatching {
            // The language field is "zh" when translating to Chinese, else the target code.
            History.add(
                context, HistRec(
                    System.currentTimeMillis(), src.length, 0,
                    "translate",
                    lang,
                    src
                )
            )
        }.onFailure { Log.w("KaikouIme", "History.add(translate) failed", it) }
    }
}
