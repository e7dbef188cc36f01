package com.ixdafen.kaikou.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixdafen.kaikou.Prefs

/**
 * One place that persists everything about the signed-in cloud account.
 *
 * - **Plain** ([Prefs]): the email, the user id, the 4 sync-category switches,
 *   and the access token plus its expiry.
 * - **Secure** (EncryptedSharedPreferences): the refresh token.
 */
object AccountStore {

    /** Plain-prefs keys. */
    private const val K_EMAIL = "account.email"
    private const val K_UID = "account.uid"
    private const val K_SYNC_NAMES = "account.sync_names"     // default OFF
    private const val K_SYNC_MANUAL = "account.sync_manual"   // default ON
    private const val K_SYNC_LANGS = "account.sync_langs"     // default ON
    private const val K_SYNC_PREFS = "account.sync_prefs"     // default ON

    // Access-token cache (expiry-gated), kept in plain prefs.
    private const val K_ACCESS = "account.access"
    private const val K_ACCESS_EXP = "account.accessExp"

    // Dev-mock keys.
    const val K_MOCK = "account_mock"
    const val K_MOCK_EMAIL = "account_mock_email"
    const val K_MOCK_PHASE = "account_mock_phase"

    // Secure-store keys.
    private const val K_REFRESH = "refresh_token"

    private const val SECURE = "kaikou_account_secure"

    /**
     * These defaults match the getBoolean defaults in sync(), so a fresh install and a cleared
     * store read the same.
     */
    data class SyncSettings(
        val syncNames: Boolean = false,        // default OFF
        val syncManualWordsOnly: Boolean = true,
        val syncLangs: Boolean = true,
        val syncPrefs: Boolean = true,
    )

    /**
     * Tokens, identity and sync switches share this file with the rest of Prefs.
     */
    private fun plain(ctx: Context) = Prefs.get(ctx)

    /**
     * EncryptedSharedPreferences under a fixed file name. Falls back to a
     * private plain file rather than crashing if the Keystore is unavailable.
     */
    private fun secure(ctx: Context): SharedPreferences {
        /**
         * The application context is used so the prefs object doesn't depend on the caller's
         * lifetime.
         */
        val app = ctx.applicationContext
        return try {
            val master = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                app,
                SECURE,
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // The fallback is a different file, so a refresh token written to the encrypted file
            // can't be read here, and hasRefresh() then returns false.
            Log.w("KaikouNet", "EncryptedSharedPreferences unavailable, falling back to private prefs")
            app.getSharedPreferences("kaikou_account_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    // ── Identity (plain) ────────────────────────────────────────────────────

    fun email(ctx: Context): String? = plain(ctx).getString(K_EMAIL, null)
    fun uid(ctx: Context): String? = plain(ctx).getString(K_UID, null)

    /** Signed in means an email and a refresh token are both stored. */
    fun isSignedIn(ctx: Context): Boolean = !email(ctx).isNullOrEmpty() && hasRefresh(ctx)

    fun hasRefresh(ctx: Context): Boolean = !secure(ctx).getString(K_REFRESH, null).isNullOrEmpty()
    fun refreshToken(ctx: Context): String? = secure(ctx).getString(K_REFRESH, null)

    /**
     * Returns the cached access token if it has the "a1." prefix and is still
     * good for more than [minLeft] seconds, else null.
     */
    fun peekAccess(ctx: Context, minLeft: Long = 60L): String? {
        val p = plain(ctx)
        // Without a stored expiry, exp reads 0 and the token is never returned.
        val tok = p.getString(K_ACCESS, null) ?: return null
        // A token without the prefix is treated as absent but is left in storage.
        if (!tok.startsWith("a1.")) return null
        val exp = p.getLong(K_ACCESS_EXP, 0L)
        // exp is in epoch seconds, so "now" is converted from millis. For example, with exp=1000,
        // now=930 and minLeft=60, 1000 > 990 returns the token, while now=945 returns null.
        return if (exp > System.currentTimeMillis() / 1000 + minLeft) tok else null
    }

    /** The cached access token's expiry (epoch seconds), or 0. */
    fun accessExpiresAt(ctx: Context): Long = plain(ctx).getLong(K_ACCESS_EXP, 0L)

    /** Drop just the cached access token, keeping the refresh token and identity. */
    fun invalidateAccess(ctx: Context) {
        // Afterwards peekAccess() returns null until storeTokens() runs again.
        plain(ctx).edit().remove(K_ACCESS).remove(K_ACCESS_EXP).apply()
    }

    /** Persist both tokens (access to plain prefs, refresh to the secure store). */
    fun storeTokens(ctx: Context, access: String, accessExp: Long, refresh: String) {
        // The two files are written with separate apply() calls, so they aren't updated as one
        // unit.
        plain(ctx).edit()
            .putString(K_ACCESS, access)
            .putLong(K_ACCESS_EXP, accessExp)
            .apply()
        secure(ctx).edit().putString(K_REFRESH, refresh).apply()
    }
    fun storeProfile(
        ctx: Context,
        email: String,
        uid: String?,
        sync: SyncSettings?,
    ) {
        val ed = plain(ctx).edit().putString(K_EMAIL, email)
        // A null or empty uid keeps any previously stored uid instead of clearing it.
        if (!uid.isNullOrEmpty()) ed.putString(K_UID, uid)
        // A null sync leaves the stored switches unchanged.
        sync?.let { applySync(ed, it) }
        ed.apply()
    }

    // ── Sync categories (default `syncNames=false`) ─────────────────────────

    fun sync(ctx: Context): SyncSettings {
        val p = plain(ctx)
        return SyncSettings(
            syncNames = p.getBoolean(K_SYNC_NAMES, false),
            syncManualWordsOnly = p.getBoolean(K_SYNC_MANUAL, true),
            syncLangs = p.getBoolean(K_SYNC_LANGS, true),
            syncPrefs = p.getBoolean(K_SYNC_PREFS, true),
        )
    }

    fun saveSync(ctx: Context, s: SyncSettings) {
        val ed = plain(ctx).edit()
        applySync(ed, s)
        ed.apply()
    }

    /**
     * This only fills the editor; the caller's single apply() commits the switches together with
     * anything else staged.
     */
    private fun applySync(ed: SharedPreferences.Editor, s: SyncSettings) {
        ed.putBoolean(K_SYNC_NAMES, s.syncNames)
            .putBoolean(K_SYNC_MANUAL, s.syncManualWordsOnly)
            .putBoolean(K_SYNC_LANGS, s.syncLangs)
            .putBoolean(K_SYNC_PREFS, s.syncPrefs)
    }

    // ── Sign out / wipe ─────────────────────────────────────────────────────

    /** Local-side sign-out: drop the tokens, the cached identity and the sync switches. */
    fun clearLocal(ctx: Context) {
        // Removing the sync keys makes sync() fall back to its defaults, so syncNames returns to
        // off.
        plain(ctx).edit()
            .remove(K_ACCESS).remove(K_ACCESS_EXP)
            .remove(K_EMAIL).remove(K_UID)
            .remove(K_SYNC_NAMES).remove(K_SYNC_MANUAL).remove(K_SYNC_LANGS).remove(K_SYNC_PREFS)
            .apply()
        secure(ctx).edit().remove(K_REFRESH).apply()
    }

    // ── Developer mock ──────────────────────────────────────────────────────

    /** Mock mode is always off in this build. */
    fun mockEnabled(ctx: Context): Boolean = false

    /** No-op: mock mode can't be switched on in this build. */
    fun setMockEnabled(ctx: Context, on: Boolean) {
    }
}
