package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdafen.kaikou.net.AccountApi
import com.ixdafen.kaikou.net.AccountStore

/**
 * Shared, process-wide view of the user's Pro status, backed by [AccountApi.quota].
 */
object ProStore {
    /** Snapshot-tracked so every dashboard/settings recomposition reads the live value. */
    var quota by mutableStateOf<AccountApi.Quota?>(null)
        /**
         * Only refresh assigns quota, and only with a successfully fetched value, so it never
         * returns to null once loaded.
         */
        private set

    /** When [quota] was fetched — guards [refresh] from hammering the endpoint on rapid
     *  repeated calls. */
    private var loadedAt = 0L

    /** Preview state ("out"/"pro"/"free"/"used"); while set it pins [signedIn] and blocks [refresh]. */
    var preview by mutableStateOf<String?>(null)
        private set

    fun applyPreview(p: String?) {
    }

    /** Re-fetch the live quota; keeps the last-known status on failure.
     *  [force] skips the recency guard. */
    suspend fun refresh(ctx: Context, force: Boolean = false) {
        if (preview != null) return // a preview pins the state, don't overwrite it
        val now = System.currentTimeMillis()
        // Fetched at t=0, a call at 15,000 ms is skipped and one at 20,000 ms fetches. The guard
        // needs a non-null quota, so a failed first fetch retries on the next call.
        if (!force && quota != null && now - loadedAt < 20_000) return
        // A thrown error or null result leaves both quota and loadedAt unchanged.
        val q = runCatching { AccountApi.quota(ctx) }.getOrNull() ?: return
        quota = q
        // The window counts from when the request started, not when it returned.
        loadedAt = now
    }

    /** True once signed in and the server-confirmed tier is Pro; false until a fetch lands. */
    fun isPro(ctx: Context): Boolean = signedIn(ctx) && quota?.pro == true

    /** Signed in: a preview pins the state, else the real device-token state. */
    fun signedIn(ctx: Context): Boolean = when (preview) {
        "pro", "free", "used" -> true
        "out" -> false
        else -> AccountStore.isSignedIn(ctx)
    }
}
