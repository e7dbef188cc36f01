/*
 * Records consent to online voice and translation in shared preferences: the accepted policy
 * version, its time and a decided flag. granted holds only while the stored version equals
 * POLICY_VERSION, so changing the constant voids older consent. grantedAt returns the time only
 * under current consent, and decided stays true after either grant or revoke.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.content.SharedPreferences
import com.ixdafen.kaikou.Prefs

/** 在线语音/翻译的数据同意状态。
 *  版本化：升级政策文案只需把 POLICY_VERSION 改掉，旧的同意即失效，需重新询问。 */
object Consent {
    private const val K_VER = "consent_ai_version"
    private const val K_DATE = "consent_ai_date"
    private const val K_DECIDED = "consent_ai_decided" // 首次询问已答过（无论选啥）

    const val POLICY_VERSION = "2026-11-02"
    private fun p(ctx: Context): SharedPreferences = Prefs.get(ctx)

    /** 当前版本是否已同意。 */
    fun granted(ctx: Context) = p(ctx).getString(K_VER, null) == POLICY_VERSION
    /** 是否已经问过一次。 */
    fun decided(ctx: Context) = granted(ctx) || p(ctx).getBoolean(K_DECIDED, false)

    /**
     * Sets all three keys in one edit. apply updates memory at once and writes to disk in the
     * background.
     */
    fun grant(ctx: Context) {
        p(ctx).edit().putString(K_VER, POLICY_VERSION).putLong(K_DATE, System.currentTimeMillis())
                  .putBoolean(K_DECIDED, true).apply()
    }

    /**
     * After this, granted is false while decided stays true, so a revoke still counts as answered.
     */
    fun revoke(ctx: Context) {
        p(ctx).edit().remove(K_VER).remove(K_DATE).putBoolean(K_DECIDED, true).apply()
    }

    /** 已同意的时间，未同意则 null。 */
    fun grantedAt(ctx: Context): Long? =
        if (granted(ctx)) p(ctx).getLong(K_DATE, 0L).takeIf { it > 0L } else null

    val privacyUrl: String get() = "https://app.example/privacy/zh/"

    /** 用户拒绝同意时的提示语。 */
    const val DENIED_MESSAGE = "未同意数据说明，在线语音和翻译已关闭（可在「开口」App 设置 → 隐私 中开启）"
}
