package com.ixdafen.kaikou.usage

import android.content.Context
import android.util.Log
import com.ixdafen.kaikou.BuildConfig
import com.ixdafen.kaikou.identity.KeyValueStore
import com.ixdafen.kaikou.net.Backend
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.DeviceAuth
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opt-in usage-statistics client: words committed per field are recorded on a background
 * worker into a local file store and uploaded in batches with the shared device token.
 * The base URL is empty in this build, so the client stays inert.
 */
object UsageStats {
    /** Minimum time between two batch uploads (20 hours). */
    private const val MIN_INTERVAL_MS = 20L * 60 * 60 * 1000

    private const val PREFS = "kaikou_usage"
    private const val TAG = "KaikouUsage"

    /**
     * Volatile so that a thread skipping the lock sees the fully built KeyValueStore written by another
     * thread.
     */
    @Volatile
    private var prefsKv: KeyValueStore? = null

    fun prefs(ctx: Context): UsagePrefs {
        // Double-checked: the lock is taken only until the first KeyValueStore exists, and later calls all
        // share that one instance.
        val kv = prefsKv ?: synchronized(this) {
            prefsKv ?: run {
                val sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val kv = object : KeyValueStore {
                    override fun get(k: String): String? = sp.getString(k, null)
                    override fun put(k: String, v: String?) {
                        // A null value removes the key instead of storing an empty entry.
                        sp.edit().apply { if (v == null) remove(k) else putString(k, v) }.apply()
                    }
                }
                prefsKv = kv
                kv
            }
        }
        return UsagePrefs(kv)
    }

    /** The durable store, backed by a single JSON file in the app's files directory. */
    @Volatile
    private var store: UsageStatsStore? = null

    private fun store(ctx: Context): UsageStatsStore =
        store ?: synchronized(this) {
            // Re-checked inside the lock so two racing callers still end up with a single store
            // over the same file.
            store ?: UsageStatsStore(File(ctx.applicationContext.filesDir, "usage_stats.json"))
                .also { store = it }
        }

    /** Low-priority single thread that does the recording work off the caller's thread. */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "kaikou-usage").apply { priority = Thread.MIN_PRIORITY }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later deletes and
     * uploads can still run.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Single-flight for [io] work: deletes and uploads never run at the same time. */
    internal val netLock = Mutex()

    /** False while the base URL is empty, which keeps the whole client inert. */
    val configured: Boolean get() = BuildConfig.STATS_BASE.startsWith("https://")

    /** Recording is armed: configured, switched on and consent granted (see [Consent]). */
    fun active(ctx: Context): Boolean =
        configured && prefs(ctx).recording && Consent.granted(ctx)

    /** The current profile sid for recommendation requests, or null when not active. */
    fun recommendationSid(ctx: Context): String? =
        if (active(ctx)) prefs(ctx).currentSid else null

    /** Whether the explainer still has to be shown. */
    fun needsExplainer(ctx: Context): Boolean =
        configured && Consent.granted(ctx) && !prefs(ctx).explained

    /** What the word filter needs from the input method, bundled so both call sites stay one line. */
    class Env(
        val names: Set<String>,
        val tokenize: (String) -> List<String>,
        val known: (String) -> Boolean,
        val packIndex: () -> Map<String, List<String>>,
    )

    /** Records the words of committed voice text. [field] null records nothing; text without
     *  Han characters is ignored. */
    fun recordVoice(ctx: Context, text: String, field: UsageField?, env: Env) {
        /**
         * Cheap checks on the caller's thread skip queueing work that would do nothing.
         */
        if (field == null || text.none(UsageFilter::isHan) || !active(ctx)) return
        val app = ctx.applicationContext
        /**
         * Taken before queueing, so the recorded time is the commit time, not when the worker gets
         * to it.
         */
        val now = System.currentTimeMillis()
        // Filtering and tokenizing run on the worker.
        worker.execute {
            runCatching {
                // Checked again because the switch or consent may change while the task waits in
                // the queue.
                if (!active(app)) return@runCatching
                val words = UsageFilter.words(text, env.names, true, env.tokenize, env.known)
                store(app).recordVoice(words, field, env.packIndex(), now)
            }.onFailure { Log.w(TAG, "recordVoice ${it.javaClass.simpleName}") }
        }
    }

    /** Records a committed typed word. [field] null records nothing. */
    fun recordTyped(ctx: Context, word: String, field: UsageField?, env: Env) {
        if (field == null || !active(ctx)) return
        val app = ctx.applicationContext
        val now = System.currentTimeMillis()
        worker.execute {
            runCatching {
                if (!active(app)) return@runCatching
                val words = UsageFilter.typedWords(word, env.names, env.tokenize, env.known)
                if (words.isNotEmpty()) store(app).recordTypedWords(words, field, env.packIndex(), now)
            }.onFailure { Log.w(TAG, "recordTyped ${it.javaClass.simpleName}") }
        }
    }

    /** Queues a flush of the store on the worker. */
    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        worker.execute { runCatching { store(app).flush() } }
    }

    /** The recording switch; the callback wipes the store. When [UsagePrefs.setEnabled]
     *  reports true, pending deletes are sent. */
    fun setEnabled(ctx: Context, on: Boolean) {
        val app = ctx.applicationContext
        val clearedPending = prefs(app).setEnabled(on) {
            // Wiping again on the worker also clears recordings queued before this call.
            store(app).wipe()
            worker.execute { runCatching { store(app).wipe() } }
        }
        // Sent under netLock, so it waits for a running kick instead of overlapping it.
        if (clearedPending) io.launch { netLock.withLock { flushDeletes(app) } }
    }

    /** Forgets all recorded data and sends the pending deletes. */
    fun forgetEverything(ctx: Context) {
        val app = ctx.applicationContext
        prefs(app).forget {
            store(app).wipe()
            worker.execute { runCatching { store(app).wipe() } }
        }
        io.launch { netLock.withLock { flushDeletes(app) } }
    }

    /** Sends pending deletes, then uploads a batch if one is due. Skipped while other network
     *  work holds the lock. */
    fun kick(ctx: Context) {
        val app = ctx.applicationContext
        io.launch {
            // tryLock rather than lock: a kick that finds other network work in progress is
            // dropped, not queued.
            if (!netLock.tryLock()) return@launch
            try {
                flushDeletes(app)
                uploadIfDue(app)
            } finally {
                // Released in finally so an exception cannot leave the lock held and block all
                // later network work.
                netLock.unlock()
            }
        }
    }

    /** Sends the pending deletes. True when none are pending or the server gave a definite
     *  answer; false when they could not be sent. */
    internal suspend fun flushDeletes(ctx: Context): Boolean {
        val prefs = prefs(ctx)
        val sids = prefs.pendingDeletes
        if (sids.isEmpty()) return true
        // Without configuration or consent the sids stay queued and the result is false.
        if (!configured || !Consent.granted(ctx)) return false
        val body = JSONObject().put("sids", JSONArray(sids)).toString()
        // Undecided (null): keep the sids for the next pass.
        post(ctx, "/stats/v1/delete", body) ?: return false
        // Prune exactly the sids we sent: a concurrent revoke may have appended while this
        // request was in flight, and clearing the whole key would erase its never-sent tombstone.
        prefs.pendingDeletes = prefs.pendingDeletes - sids.toSet()
        // A definite rejection also lands here, so rejected sids are pruned and not retried.
        return true
    }

    internal suspend fun uploadIfDue(ctx: Context) {
        if (!active(ctx)) return
        val prefs = prefs(ctx)
        val now = System.currentTimeMillis()
        // A batch at 08:00 allows the next one no earlier than 04:00 the following day.
        if (now - prefs.lastUpload < MIN_INTERVAL_MS) return
        // If the package lookup fails, the batch is built with a null app version instead of being
        // skipped.
        val appVer = runCatching {
            val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            "${p.versionName}(${p.longVersionCode})"
        }.getOrNull()
        // A null result means there is nothing to send.
        val (batch, days) = store(ctx).batch(
            prefs.sid(now),
            Locale.getDefault().toLanguageTag(),
            appVer,
            now,
        ) ?: return
        // Undecided (null): keep the days for a later try.
        post(ctx, "/stats/v1/batch", batch.toString()) ?: return
        // Revoked mid-flight: do not commit lastUpload or remove days from the wiped store.
        if (!active(ctx)) return
        // Only the days that went into this batch are removed; days recorded since then stay.
        store(ctx).remove(days)
        // Set to the time taken before the request, not the time of the response.
        prefs.lastUpload = now
        Log.i(TAG, "uploaded days=${days.size}")
    }

    /** POST with the shared device token; returns whether the server accepted the request, or
     *  `null` for "undecided — retry later" (no token / network failure / 401 / 404 / 429 / 5xx).
     *  A 401 invalidates the cached token. */
    private suspend fun post(ctx: Context, path: String, body: String): Boolean? {
        // A failed or missing token counts as undecided, so queued data is kept.
        val token = runCatching { DeviceAuth.token(ctx) }.getOrNull() ?: return null
        val req = Request.Builder()
            .url(BuildConfig.STATS_BASE.trimEnd('/') + path)
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // use closes the response so the connection is released on every branch.
            Backend.http.newCall(req).execute().use { resp ->
                when {
                    resp.isSuccessful -> true
                    // The cached token is dropped so the next pass fetches a fresh one.
                    resp.code == 401 -> { DeviceAuth.invalidate(ctx, false); null }
                    // Not found, rate limited or server error: retry later.
                    resp.code == 404 || resp.code == 429 || resp.code >= 500 -> null
                    else -> { Log.w(TAG, "post rejected http=${resp.code}"); false }
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged.
            Log.w(TAG, "post failed ${e.javaClass.simpleName}"); null
        }
    }
}
