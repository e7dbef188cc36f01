/*
 * Saves a chosen profile import on the IO dispatcher and tags each entry with pinyin from the
 * lexicon when it opens. It then syncs identity and reports the saved counts through done.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.identity.IdentityRepo
import com.ixdafen.kaikou.pinyin.SqliteLexicon
import com.ixdafen.kaikou.profile.ProfileImportSummary
import com.ixdafen.kaikou.profile.ProfileSelection
import com.ixdafen.kaikou.profile.ProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfileImport(
    ctx: Context,
    sel: ProfileSelection,
    done: MutableState<String?>,
) {
    val summary: ProfileImportSummary = withContext(Dispatchers.IO) {
        // If the lexicon cannot be opened, lexicon is null and every pinyin lookup gives an empty
        // string, but the import still runs.
        val lexicon = runCatching { SqliteLexicon.open(ctx) }.getOrNull()
        val sum = ProfileStore.apply(ctx, sel) { s ->
            lexicon?.let { runCatching { it.pinyinOf(s) }.getOrDefault("") }.orEmpty()
        }
        // Sync failures are ignored; the import itself is already saved.
        runCatching { IdentityRepo.sync(ctx) }
        sum
    }
    // This is set after withContext returns, so it runs back on the caller's dispatcher.
    done.value =
        "已保存：新加 ${summary.newWords} 个常用词、${summary.newNames} 个名字、${summary.notes} 条说话习惯。说话和打字时会优先认成这些词。"
}
