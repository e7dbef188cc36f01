/*
 * Holds the login state that Compose UI reads for an email-plus-code sign-in, and changes it only
 * through the functions below. hydrate must run first: it decides mockOn and restores the phase,
 * either from Prefs in mock mode or from AccountStore otherwise. Each flow function sets busy,
 * then either simulates the step locally and saves it with saveMock, or calls AccountApi. It then
 * moves phase, email and sync together.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.usage.UsageStats
import kotlinx.coroutines.delay

/**
 * 账号与同步的运行时状态：
 * - UI 只读这里的 compose state；mutate 走下面的挂起函数，写 store + 请求服务端。
 * - mock 开启时在本地模拟整套流程，状态存进 Prefs；否则走真实 API。
 */
object AccountSession {
    /**
     * Transitions are SignedOut to CodeSent through sendCode, then to SignedIn through verify.
     * backToEmail, signOut, deleteAccount and a 401 in loadProfile return to SignedOut.
     */
    sealed class Phase {
        data object SignedOut : Phase()
        data class CodeSent(val email: String) : Phase()
        data object SignedIn : Phase()
    }

    var phase: Phase by mutableStateOf(Phase.SignedOut)
        private set
    var email: String? by mutableStateOf(null)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set
    /**
     * Unlike the other state, errorText has a public setter, so callers can clear or set it
     * directly.
     */
    var errorText: String? by mutableStateOf(null)
    /** 验证码重发冷却的截止时刻（0 = 可发）。 */
    var resendAfterMs: Long by mutableStateOf(0L)
        private set
    /** 服务端同步偏好的本地镜像；对账由 loadProfile 完成。 */
    var sync: AccountStore.SyncSettings by mutableStateOf(AccountStore.SyncSettings())
        private set
    /** 是否走 mock 流程。 */
    var mockOn: Boolean by mutableStateOf(false)
        private set

    /**
     * In mock mode sync is not restored. In real mode, when the user is signed out, sync keeps
     * whatever value it already held.
     */
    fun hydrate(ctx: Context) {
        mockOn = AccountStore.mockEnabled(ctx)
        if (mockOn) {
            val p = Prefs.get(ctx)
            // Any unrecognised stored value falls through to SignedOut.
            when (p.getString("account_mock_phase", "signedOut")) {
                "signedIn" -> {
                    email = p.getString("account_mock_email", "demo@sample.example")
                    phase = Phase.SignedIn
                }
                "codeSent" -> {
                    email = p.getString("account_mock_email", "").orEmpty()
                    // orEmpty above makes email non-null here, so the assertion cannot fail; a
                    // missing stored email yields CodeSent with an empty address.
                    phase = Phase.CodeSent(email!!)
                }
                else -> {
                    email = null
                    phase = Phase.SignedOut
                }
            }
        } else if (AccountStore.isSignedIn(ctx)) {
            email = AccountStore.email(ctx)
            sync = AccountStore.sync(ctx)
            phase = Phase.SignedIn
        } else {
            email = null
            phase = Phase.SignedOut
        }
    }

    /**
     * Does nothing unless mockOn. apply writes asynchronously, so a crash right after may lose the
     * last phase.
     */
    private fun saveMock(ctx: Context) {
        if (!mockOn) return
        val e = Prefs.get(ctx).edit()
        when (val p = phase) {
            Phase.SignedOut -> e.putString("account_mock_phase", "signedOut").remove("account_mock_email")
            is Phase.CodeSent -> e.putString("account_mock_phase", "codeSent").putString("account_mock_email", p.email)
            // SignedIn stores the email field, while CodeSent stores the address held inside the
            // phase.
            Phase.SignedIn -> e.putString("account_mock_phase", "signedIn").putString("account_mock_email", email)
        }
        e.apply()
    }

    // ---- 流程 ----

    suspend fun sendCode(ctx: Context, raw: String) {
        val addr = raw.trim().lowercase()
        // The check is loose: "a.b@c" passes because it contains both characters anywhere, while
        // "a@b" fails.
        if (!addr.contains("@") || !addr.contains(".")) {
            errorText = "邮箱格式不对"
            return
        }
        busy = true
        errorText = null
        try {
            if (mockOn) {
                delay(400)
                phase = Phase.CodeSent(addr)
                email = addr
                // Mock mode always uses a fixed 60-second cooldown.
                resendAfterMs = System.currentTimeMillis() + 60_000
                saveMock(ctx)
                return
            }
            when (val r = AccountApi.startEmail(addr)) {
                is AccountApi.Result.Ok -> {
                    phase = Phase.CodeSent(addr)
                    email = addr
                    // The seconds are clamped to 1..600, so 900 becomes 600 and resendAfterMs
                    // becomes now + 600000. A missing field gives 60.
                    val sec = r.body.optInt("resend_after", 60).coerceIn(1, 600)
                    resendAfterMs = System.currentTimeMillis() + sec * 1000L
                }
                is AccountApi.Result.Err -> {
                    errorText = r.message
                    // On error the phase stays as it was; a server retryAfter in seconds still
                    // starts the cooldown.
                    r.retryAfter?.let { resendAfterMs = System.currentTimeMillis() + it * 1000L }
                }
            }
        } finally {
            // finally clears busy on the early mock return and on exceptions as well.
            busy = false
        }
    }

    /** phase 必须是 CodeSent，否则直接返回。 */
    suspend fun verify(ctx: Context, codeRaw: String) {
        // Returns silently, with no errorText, when no code has been sent.
        val sent = phase as? Phase.CodeSent ?: return
        // Non-digits are dropped, so "12 34-56" becomes "123456" and passes the length check.
        val code = codeRaw.filter(Char::isDigit)
        if (code.length != 6) {
            errorText = "请输入 6 位验证码"
            return
        }
        busy = true
        errorText = null
        try {
            if (mockOn) {
                delay(400)
                // The mock flow accepts only this one fixed code.
                if (code == "123456") {
                    email = sent.email
                    phase = Phase.SignedIn
                    saveMock(ctx)
                } else {
                    errorText = "验证码不对"
                }
                return
            }
            when (val r = AccountApi.verifyEmail(ctx, sent.email, code)) {
                is AccountApi.Result.Ok -> {
                    // If tokens can't be saved, the phase stays CodeSent so the user can retry the
                    // same code.
                    if (!AccountApi.persistTokens(ctx, r.body)) {
                        errorText = "登录失败，请重试"
                        return
                    }
                    // The stored account email takes precedence over the address the code was sent
                    // to.
                    email = AccountStore.email(ctx) ?: sent.email
                    sync = AccountStore.sync(ctx)
                    phase = Phase.SignedIn
                }
                is AccountApi.Result.Err -> errorText = r.message
            }
        } finally {
            busy = false
        }
    }

    /**
     * Leaves the email field untouched. In mock mode, saveMock for SignedOut removes the stored
     * email.
     */
    fun backToEmail(ctx: Context) {
        phase = Phase.SignedOut
        errorText = null
        saveMock(ctx)
    }

    suspend fun signOut(ctx: Context) {
        busy = true
        try {
            if (mockOn) {
                phase = Phase.SignedOut
                email = null
                saveMock(ctx)
                return
            }
            // The logout result isn't inspected; local phase, email and sync are reset once it
            // returns.
            AccountApi.logout(ctx)
            phase = Phase.SignedOut
            email = null
            sync = AccountStore.SyncSettings()
        } finally {
            busy = false
        }
    }

    /** 注销 = 服务端删号 + 清本地状态与使用记录。失败原因在 errorText。 */
    suspend fun deleteAccount(ctx: Context): Boolean {
        busy = true
        errorText = null
        try {
            if (mockOn) {
                phase = Phase.SignedOut
                email = null
                saveMock(ctx)
                return true
            }
            return when (val r = AccountApi.deleteMe(ctx)) {
                is AccountApi.Result.Ok -> {
                    phase = Phase.SignedOut
                    email = null
                    sync = AccountStore.SyncSettings()
                    // runCatching keeps a failure to clear usage stats from turning a completed
                    // server deletion into a false result.
                    runCatching { UsageStats.forgetEverything(ctx) }
                    true
                }
                is AccountApi.Result.Err -> {
                    errorText = r.message
                    false
                }
            }
        } finally {
            busy = false
        }
    }

    /** 取一次 me 对账偏好与邮箱；401 就滚回登出态。 */
    suspend fun loadProfile(ctx: Context) {
        // Mock mode never fetches the profile, so the local sync is the only copy.
        if (phase !is Phase.SignedIn || mockOn) return
        when (val r = AccountApi.me(ctx)) {
            is AccountApi.Result.Ok -> {
                r.body.optJSONObject("sync")?.let {
                    sync = AccountApi.parseSync(it)
                    AccountStore.saveSync(ctx, sync)
                }
                // An empty or absent email in the response leaves the current value.
                r.body.optString("email").takeIf(String::isNotEmpty)?.let { email = it }
            }
            is AccountApi.Result.Err -> if (r.status == 401) {
                // Only 401 signs the user out; other errors keep the current state.
                AccountStore.clearLocal(ctx)
                phase = Phase.SignedOut
                email = null
            }
        }
    }

    /** 写库 + 推给服务端（响应里带同步字段就以响应为准回写）。 */
    suspend fun setSync(ctx: Context, s: AccountStore.SyncSettings) {
        sync = s
        AccountStore.saveSync(ctx, s)
        if (mockOn) return
        val r = AccountApi.putSync(ctx, s)
        // The local value is written before the request. A failed request or a response without
        // sync fields leaves that optimistic value in place.
        if (r is AccountApi.Result.Ok && (r.body.has("sync_names") || r.body.has("sync_langs"))) {
            sync = AccountApi.parseSync(r.body)
            AccountStore.saveSync(ctx, sync)
        }
    }

    /**
     * With resendAfterMs = now + 59500 this gives 59. Once the deadline has passed, or when
     * resendAfterMs is 0, the negative result is raised to 0.
     */
    fun resendLeftSec(): Int =
        ((resendAfterMs - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)

    /** 目前不做任何事。 */
    fun setMock(ctx: Context, on: Boolean) {}
}
