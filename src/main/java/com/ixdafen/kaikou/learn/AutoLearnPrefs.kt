/*
 * Production AutoLearnStore that keeps policy state in the app preferences and the learned word
 * list in UserData. learn reads the current names and deleted keys, and AutoLexicon.learn computes
 * the new list and result. undo rebuilds the list through AutoLexicon.undo. Both are synchronized
 * on this instance so their read-modify-write of names cannot interleave.
 */
package com.ixdafen.kaikou.learn

import android.content.Context
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.identity.KeyValueStore

/**
 * AutoLearnStore 的生产实现：准入策略存 SharedPreferences；学习入词直接调
 * [AutoLexicon]（纯逻辑），词库存 UserData。
 */
class AutoLearnPrefs(private val ctx: Context, private val pinyinOf: (String) -> String) : AutoLearnStore {
    private val prefs = Prefs.get(ctx)

    override val policy = AutoLearnPolicy(object : KeyValueStore {
        override fun get(k: String) = prefs.getString(k, null)
        // A null value removes the key rather than storing null.
        override fun put(k: String, v: String?) { prefs.edit().apply { if (v == null) remove(k) else putString(k, v) }.apply() }
    })

    /**
     * An unset preference counts as enabled.
     */
    override fun enabled() = prefs.getBoolean("autolearn_enabled", true)

    // 同步执行、无异步回调。
    @Synchronized
    override fun learn(p: CorrectionPair): AutoResult {
        val (newList, result) = AutoLexicon.learn(
            UserData.names(ctx), p.right, p.wrong,
            { t -> runCatching { pinyinOf(t) }.getOrDefault("") },
            deleted = UserData.deleted(ctx).keys)
        // Names are written only when AutoLexicon reports a change.
        if (result != AutoResult.Unchanged) UserData.saveNames(ctx, newList)
        return result
    }

    @Synchronized
    override fun undo(p: CorrectionPair, r: AutoResult) =
        UserData.saveNames(ctx, AutoLexicon.undo(UserData.names(ctx), p.right, r))
}
