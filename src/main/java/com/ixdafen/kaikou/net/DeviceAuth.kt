/*
 * Keeps an anonymous device ID and a cached device token in private SharedPreferences, and prefers
 * an account token whenever AccountStore has one. token() runs under one mutex and tries, in
 * order: cached account access, an account refresh, the cached device token, and finally
 * register(). register() POSTs the device ID to /register and stores the returned token and
 * expiry. peekFast and hasValidToken read the same keys with no lock and no network. Registration
 * failures are thrown as Err subclasses that carry a code string.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 匿名设备令牌。
 *
 * device_id 永久存本地,/register 换令牌缓存起来;用到令牌时若剩 <48h 就
 * 顺手续期。
 */
object DeviceAuth {
    private const val FILE = "kaikou_device"
    private const val K_ID = "device_id"
    private const val K_TOKEN = "token"
    private const val K_EXP = "expires_at"

    /** 剩余 <48h 就续期。 */
    private const val RENEW_BEFORE_SEC = 48 * 3600L

    /**
     * Serialises token() so concurrent callers cannot start parallel /register calls. Mutex is not
     * reentrant, so nothing called inside token() may call token() again.
     */
    private val lock = Mutex()

    class Blocked : Err("DEVICE_BLOCKED", "此设备的在线功能已停用")

    /** 设备注册相关错误,带错误码:封禁 / 限流 / 注册失败。 */
    sealed class Err(val code: String, msg: String) : Exception(msg)

    class Failed(msg: String) : Err("REGISTER_FAILED", msg)
    /**
     * retryAfter holds the server's retry_after value, or 60 when the body lacks it.
     */
    class Limited(val retryAfter: Int, msg: String) : Err("RATE_LIMITED", msg)

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 稳定匿名 ID:首次生成后永久存本地,绝不读系统 ID。 */
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        // Only the first call generates an ID. Every later call returns the stored one.
        p.getString(K_ID, null)?.let { return it }
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val rnd = SecureRandom()
        // Takes 28 symbols drawn uniformly from the 62-character alphabet, after the "and_"
        // prefix, giving a 32-character ID.
        val id = "and_" + (1..28).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        p.edit().putString(K_ID, id).apply()
        return id
    }

    /** 是否为鉴权类错误码(令牌 / 刷新令牌无效或过期、账户不存在)。 */
    fun isAuthError(code: String?) = code == "UNAUTHORIZED" || code == "TOKEN_EXPIRED" ||
        code == "TOKEN_INVALID" || code == "REFRESH_INVALID" || code == "REFRESH_EXPIRED" ||
        code == "ACCOUNT_GONE"

    /** 清缓存令牌(下次 [token] 重新注册)。dropAccountAccess 同时清账户 access。 */
    fun invalidate(ctx: Context, dropAccountAccess: Boolean = true) {
        if (dropAccountAccess) AccountStore.invalidateAccess(ctx)
        // The device ID is kept, so the next register() reports the same ID.
        prefs(ctx).edit().remove(K_TOKEN).remove(K_EXP).apply()
    }

    /** 设备令牌过期时刻(unix 秒) */
    fun expiresAt(ctx: Context): Long? = prefs(ctx).getLong(K_EXP, 0L).takeIf { it > 0 }

    /** 当前是否有可用的设备令牌且未到期(不联网)。 */
    fun hasValidToken(ctx: Context): Boolean {
        val p = prefs(ctx)
        val now = System.currentTimeMillis() / 1000
        return !p.getString(K_TOKEN, null).isNullOrEmpty() &&
            p.getLong(K_EXP, 0L) > now + 60
    }

    /**
     * 同步快速查看:有账户 access 就返,否则设备令牌剩余足够才返,
     * 不触发 register(省一次 HTTP),也不加锁。
     */
    fun peekFast(ctx: Context, preferDevice: Boolean = false): String? {
        if (!preferDevice) {
            AccountStore.peekAccess(ctx)?.let { return it }
        }
        val p = prefs(ctx)
        val now = System.currentTimeMillis() / 1000
        val tok = p.getString(K_TOKEN, null)
        val exp = p.getLong(K_EXP, 0L)
        // This is stricter than hasValidToken. A token inside the 48 h renewal window returns null
        // here, so the caller must go through token(), which can renew it.
        return if (!tok.isNullOrEmpty() && exp > now + RENEW_BEFORE_SEC) tok else null
    }

    /** 当前请求该用用户令牌还是设备令牌?(账户登录优先) */
    fun usingAccount(ctx: Context): Boolean =
        AccountStore.peekAccess(ctx) != null || AccountStore.hasRefresh(ctx)

    /**
     * 取当前有效令牌(账户 Bearer 优先;无账户则设备令牌)。
     */
    suspend fun token(ctx: Context, preferDevice: Boolean = false): String? =
        lock.withLock {
            if (!preferDevice) {
                AccountStore.peekAccess(ctx)?.let {
                    Latency.mark("token_account_cache")
                    return@withLock it
                }
                if (AccountStore.hasRefresh(ctx)) {
                    Latency.mark("token_account_refresh_begin")
                    // Refresh exceptions and empty results are swallowed, and control falls
                    // through to the device token.
                    runCatching { AccountApi.refresh(ctx) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
                        Latency.mark("token_account_refresh_ok")
                        return@withLock it
                    }
                }
            } else {
                // preferDevice drops any cached account access before the device token is used.
                AccountStore.invalidateAccess(ctx)
            }
            val p = prefs(ctx)
            val now = System.currentTimeMillis() / 1000
            val tok = p.getString(K_TOKEN, null)
            val exp = p.getLong(K_EXP, 0L)
            // With now=1000 there are three bands. exp > 173800 uses the cache. No token, or exp
            // <= 1060, registers and lets errors propagate. Anything in between tries to renew.
            if (!tok.isNullOrEmpty() && exp > now + RENEW_BEFORE_SEC) {
                Latency.mark("token_device_cache")
                return@withLock tok
            }
            if (tok.isNullOrEmpty() || exp <= now + 60) {
                Latency.mark("token_device_register_begin")
                return@withLock register(ctx).also { Latency.mark("token_device_register_ok") }
            }
            // 尚有效但剩不多:尽量续期,失败用旧令牌顶着
            Latency.mark("token_device_renew_begin")
            // If renewal fails, the still-valid old token is returned instead of the error.
            runCatching { register(ctx) }.getOrNull()?.also {
                Latency.mark("token_device_renew_ok")
            } ?: run {
                Latency.mark("token_device_renew_fallback")
                tok
            }
        }

    /**
     * 启动后异步刷新令牌,不阻塞页面。
     * 失败只记日志。
     */
    fun ensureFreshAsync(ctx: Context, scope: CoroutineScope) {
        // Does nothing without consent or a configured backend.
        if (!Consent.granted(ctx) || !Backend.configured) return
        scope.launch(Dispatchers.IO) {
            // Failures are logged by exception class name only and never rethrown.
            runCatching { token(ctx) }
                .onFailure { Log.w("KaikouNet", "ensureFresh failed ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Runs on the IO dispatcher. token() calls it while holding the lock.
     */
    private suspend fun register(ctx: Context): String = withContext(Dispatchers.IO) {
        if (!Backend.configured) throw Failed("后端地址没有配置")
        // 取不到版本号时按 0.1.0 上报
        val appVer = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "0.1.0"
        val body = JSONObject()
            .put("device_id", deviceId(ctx))
            .put("platform", "android")
            .put("app_version", appVer)
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(Backend.url("/register")).post(body).build()

        Backend.http.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            val j = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            // Success needs all three: HTTP 200, a parseable JSON body, and a non-empty token.
            if (resp.code == 200 && j != null && j.optString("token").isNotEmpty()) {
                val now = System.currentTimeMillis()
                // A server expires_at wins. Otherwise expiry is now + ttl, defaulting to 86400.
                // For example, now=1000 s and ttl=3600 give 4600.
                val exp = j.optLong("expires_at", now / 1000 + j.optLong("ttl", 24 * 3600))
                prefs(ctx).edit()
                    .putString(K_TOKEN, j.getString("token"))
                    .putLong(K_EXP, exp)
                    .apply()
                Log.i("KaikouNet", "register ok, ttl=${exp - System.currentTimeMillis() / 1000}s")
                return@withContext j.getString("token")
            }
            // Only 403 and 429 get their own error types. Every other status, including a 200
            // without a token, becomes Failed.
            when (resp.code) {
                403 -> throw Blocked()
                // An unparseable body still yields Limited, with a retry value of 60 and the
                // fallback message.
                429 -> throw Limited(
                    j?.optInt("retry_after", 60) ?: 60,
                    Backend.gateMessage("RATE_LIMITED", j?.optString("scope"))
                        ?: "使用太频繁，请稍后再试",
                )
                else -> {
                    Log.w("KaikouNet", "register failed http=${resp.code} code=${j?.optString("code")}")
                    throw Failed("连不上服务（${resp.code}）")
                }
            }
        }
    }
}
