package com.ixdafen.kaikou.net

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Account / quota client (email code login + per-user quota).
 *
 * Account calls send an optional bearer in the `Authorization` header. Successful refreshes store
 * the returned tokens through [AccountStore]; logout/delete clear local material.
 *
 * All functions are suspending and return a [Result] (no exceptions to callers).
 */
object AccountApi {
    private val JSON = "application/json".toMediaType()

    sealed class Result {
        data class Ok(val body: JSONObject) : Result()

        // status is 0 when no HTTP response was received (no backend or an exception), otherwise
        // the HTTP status code.
        data class Err(
            val status: Int,
            val code: String,
            val message: String,
            // `Retry-After` (header, else `retry_after` body field); null when absent or not positive.
            val retryAfter: Int? = null,
        ) : Result()
    }

    data class Quota(
        val tier: String,
        val proUntil: Long? = null,
        val pro: Boolean,
        val limitsAudioSec: Int,
        val limitsTranslate: Int,
        val limitsAi: Int,
        val usedAudioSec: Double,
        val usedTranslate: Int,
        val usedAi: Int,
        val loggedIn: Boolean,
    )

    // MARK: - public flows

    /** Public (no bearer). Starts the email login by asking the server to send a code. */
    suspend fun startEmail(email: String, lang: String = "zh"): Result = withContext(Dispatchers.IO) {
        post("/auth/email/start", JSONObject().put("email", email).put("lang", lang), bearer = null)
    }

    /**
     * Public (no bearer). Posts the email, code and device id and returns the server's [Result]
     * unchanged; nothing is stored here.
     */
    suspend fun verifyEmail(ctx: Context, email: String, code: String): Result = withContext(Dispatchers.IO) {
        val deviceId = DeviceAuth.deviceId(ctx)
        post("/auth/email/verify", JSONObject().put("email", email).put("code", code).put("device_id", deviceId), bearer = null)
    }

    /**
     * Refresh (refresh-token-bearing, NOT a user bearer). On 200: store the returned tokens and
     * return the new access token. On 401 / a `REFRESH*` code / `ACCOUNT_GONE`: clear local auth
     * and return null.
     */
    suspend fun refresh(ctx: Context): String? = withContext(Dispatchers.IO) {
        val refreshToken = AccountStore.refreshToken(ctx) ?: return@withContext null
        // The refresh token goes in the JSON body; no Authorization header is sent.
        when (val r = post("/auth/refresh", JSONObject().put("refresh_token", refreshToken), bearer = null)) {
            is Result.Ok -> {
                if (!persistTokens(ctx, r.body)) {
                    // Malformed refresh response: drop local auth instead of keeping unusable tokens.
                    AccountStore.clearLocal(ctx)
                    null
                } else {
                    // Returns the token as read back from the store after saving, not the raw
                    // response field.
                    AccountStore.peekAccess(ctx, 0L)
                }
            }
            is Result.Err -> {
                // Only auth-type rejections wipe the session; 5xx or network errors (status 0)
                // keep the tokens so a transient failure does not log the user out.
                if (r.status == 401 || r.code.startsWith("REFRESH") || r.code == "ACCOUNT_GONE") AccountStore.clearLocal(ctx)
                null
            }
        }
    }

    /**
     * Logout: call POST /auth/logout with the stored refresh token (no bearer) BEFORE wiping local
     * auth state. Always clears local regardless of the network result.
     */
    suspend fun logout(ctx: Context): Result = withContext(Dispatchers.IO) {
        val refreshToken = AccountStore.refreshToken(ctx)
        val r =
            if (refreshToken.isNullOrEmpty()) {
                // No refresh token: nothing to revoke on the server, report success.
                Result.Ok(JSONObject().put("ok", true))
            } else {
                post("/auth/logout", JSONObject().put("refresh_token", refreshToken), bearer = null)
            }
        // Runs after the request whatever its outcome, so a failed revoke still leaves the device
        // logged out while the caller gets the server's result.
        AccountStore.clearLocal(ctx)
        r
    }

    /** GET /me with `Authorization: Bearer <current access (refreshing if needed)>`. */
    suspend fun me(ctx: Context): Result = withContext(Dispatchers.IO) {
        // No network call is made when there is no bearer; callers get a synthetic 401.
        val bearer = bearerOrNull(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        request("GET", "/me", body = null, bearer = bearer)
    }

    /** DELETE /me with a fresh bearer. On success clears local auth. */
    suspend fun deleteMe(ctx: Context): Result = withContext(Dispatchers.IO) {
        val bearer = bearerOrNull(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        val r = request("DELETE", "/me", body = null, bearer = bearer)
        // A failed delete keeps the local session so the user can retry while still signed in.
        if (r is Result.Ok) AccountStore.clearLocal(ctx)
        r
    }

    /** PUT /me/sync-settings with the four fields and returns the server's [Result]. */
    suspend fun putSync(ctx: Context, s: AccountStore.SyncSettings): Result = withContext(Dispatchers.IO) {
        val bearer = bearerOrNull(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        val body =
            JSONObject()
                .put("sync_names", s.syncNames)
                .put("sync_manual_words_only", s.syncManualWordsOnly)
                .put("sync_langs", s.syncLangs)
                .put("sync_prefs", s.syncPrefs)
        request("PUT", "/me/sync-settings", body = body, bearer = bearer)
    }

    /**
     * GET /me/quota authenticated with the device token. Returns null on any failure (treated as
     * "quota unavailable", not as a login change).
     */
    suspend fun quota(ctx: Context): Quota? = withContext(Dispatchers.IO) {
        if (!Backend.configured) return@withContext null
        // Uses the device token, not the account bearer, so quota works while logged out. Any
        // token failure means "unavailable".
        val token = try { DeviceAuth.token(ctx) } catch (_: Exception) { return@withContext null }
        when (val r = request("GET", "/me/quota", body = null, bearer = token)) {
            is Result.Ok -> {
                // Missing `limits` or `used` objects give null rather than zero limits. Missing
                // numbers inside default to 0, except `used.audio_sec`, where org.json's optDouble
                // yields NaN.
                val limits = r.body.optJSONObject("limits") ?: return@withContext null
                val used = r.body.optJSONObject("used") ?: return@withContext null
                // A `pro_until` that is absent or not positive becomes null, and tier defaults to
                // "free".
                Quota(
                    tier = r.body.optString("tier", "free"),
                    proUntil = r.body.optLong("pro_until", 0L).takeIf { it > 0L },
                    pro = r.body.optBoolean("pro"),
                    limitsAudioSec = limits.optInt("audio_sec"),
                    limitsTranslate = limits.optInt("translate"),
                    limitsAi = limits.optInt("ai"),
                    usedAudioSec = used.optDouble("audio_sec"),
                    usedTranslate = used.optInt("translate"),
                    usedAi = used.optInt("ai"),
                    loggedIn = r.body.optBoolean("logged_in"),
                )
            }
            is Result.Err -> null
        }
    }

    // MARK: - persistence helpers

    /**
     * Write the token pair (and, when present, the profile + sync settings) from a token response.
     * Returns false when the response lacks an access token, refresh token or positive expiry, so
     * callers can force a clean login instead of leaving an unusable local session.
     */
    fun persistTokens(ctx: Context, obj: JSONObject): Boolean {
        val access = obj.optString("access_token")
        val refresh = obj.optString("refresh_token")
        val expiresAt = obj.optLong("access_expires_at", 0L)
        // All three fields are checked before anything is written, so a rejected response never
        // stores a partial pair.
        if (access.isEmpty() || refresh.isEmpty() || expiresAt <= 0) return false
        AccountStore.storeTokens(ctx, access, expiresAt, refresh)
        // The profile is stored only when the user has a non-empty email; an empty id is passed as
        // null.
        obj.optJSONObject("user")?.let { user ->
            val email = user.optString("email")
            val userId = user.optString("id").takeIf { it.isNotEmpty() }
            val sync = user.optJSONObject("sync")?.let { parseSync(it) }
            if (email.isNotEmpty()) {
                AccountStore.storeProfile(ctx, email, userId, sync)
            }
        }
        return true
    }

    /**
     * Missing flags default to false for names and true for the other three.
     */
    fun parseSync(o: JSONObject): AccountStore.SyncSettings =
        AccountStore.SyncSettings(
            syncNames = o.optBoolean("sync_names", false),
            syncManualWordsOnly = o.optBoolean("sync_manual_words_only", true),
            syncLangs = o.optBoolean("sync_langs", true),
            syncPrefs = o.optBoolean("sync_prefs", true),
        )

    // MARK: - internals

    private suspend fun bearerOrNull(ctx: Context): String? {
        // A cached access token is used first; the fallback refresh may itself clear local auth.
        AccountStore.peekAccess(ctx)?.let { return it }
        return refresh(ctx) // no cached access token: try a refresh
    }

    private fun post(path: String, body: JSONObject?, bearer: String?): Result = request("POST", path, body, bearer)

    private fun request(method: String, path: String, body: JSONObject?, bearer: String?): Result {
        // Fails before any network work, with status 0 like the network error below.
        if (!Backend.configured) return Result.Err(0, "NO_BACKEND", "服务地址没配置")
        return try {
            val req = Request.Builder().url(Backend.url(path))
            // GET and DELETE never carry a body; any other method sends the JSON body, or "{}"
            // when body is null, so a POST with no payload still sends valid JSON.
            when (method) {
                "GET" -> req.get()
                "DELETE" -> req.delete()
                else -> req.method(method, (body?.toString() ?: "{}").toRequestBody(JSON))
            }
            bearer?.let { req.header("Authorization", "Bearer $it") }
            // Only requests that carry a JSON body get a Content-Type header.
            if (method != "GET" && method != "DELETE") req.header("Content-Type", "application/json")
            // `use` closes the response on every path. A missing or non-JSON body parses to an
            // empty object, so error handling still works: a 503 with an HTML page becomes code
            // "HTTP_503" with an empty server message.
            Backend.http.newCall(req.build()).execute().use { resp ->
                val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                if (resp.code in 200..299) {
                    Result.Ok(json)
                } else {
                    // The server `code` wins; otherwise the status is synthesised, e.g. 502 gives
                    // "HTTP_502".
                    val contract = json.optString("code").ifEmpty { "HTTP_${resp.code}" }
                    val serverMsg = json.optString("message")
                    val friendly = friendly(resp.code, contract, serverMsg)
                    // Prefer the `Retry-After` header, fall back to the `retry_after` body hint.
                    // null when neither is present/valid.
                    val retryAfter = resp.header("Retry-After")?.toIntOrNull()?.takeIf { it > 0 }
                        ?: json.optInt("retry_after", 0).takeIf { it > 0 }
                    // Log the contract code only, not the server message.
                    Log.w("KaikouNet", "account $method $path http=${resp.code} code=$contract")
                    Result.Err(resp.code, contract, friendly, retryAfter)
                }
            }
        } catch (e: Exception) {
            // Any exception from building or executing the call ends here. Status 0 marks "no HTTP
            // response", and only the exception class name is logged.
            Log.w("KaikouNet", "account network: ${e.javaClass.simpleName}")
            Result.Err(0, "NETWORK", "网络不通，稍后再试")
        }
    }

    /** Map the backend `code` to a friendly message via [AccountErrors] (server-message fallback). */
    fun friendly(status: Int, code: String, serverMsg: String): String = AccountErrors.friendly(status, code, serverMsg)
}
