package com.ixdafen.kaikou.identity

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.util.Log
import com.ixdafen.kaikou.net.Backend
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.DeviceAuth
import com.ixdafen.kaikou.profile.ProfileData
import com.ixdafen.kaikou.profile.ProfileStore
import com.ixdafen.kaikou.usage.UsageStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Process-singleton wiring of [PackSyncCore] for identity packs: lazy setup from the application
 * Context (prefs-backed state, bundled seed index, pack storage), selection updates from observed
 * text and the user's profile, and [sync], which borrows a device token from [DeviceAuth].
 * Callers that need to react to a changed pack set or selection subscribe via [onChanged].
 */
object IdentityRepo {
    private const val TAG = "KaikouIdentity"
    private const val SEED_ASSET = "identity/idindex.json"
    private const val PREFS = "kaikou_identity"

    @Volatile private var core: PackSyncCore? = null
    @Volatile private var kv: KeyValueStore? = null
    @Volatile private var seed: List<IndexEntry>? = null
    // Caches keyed by the active model index; rebuilt whenever the index no longer equals the key.
    @Volatile private var scorer: Pair<List<IndexEntry>, IdentityScorer>? = null
    @Volatile private var packIdx: Pair<List<IndexEntry>, Map<String, List<String>>>? = null

    private val lock = Any()

    /**
     * This is double-checked initialisation. kv is assigned before core is published, so once init
     * returns, the kv!! in auto() holds.
     */
    private fun init(ctx: Context): PackSyncCore = core ?: synchronized(lock) {
        core ?: run {
            val app = ctx.applicationContext
            val store = PrefsKeyValueStore(app).also { kv = it }
            // Bundled seed index, read inline so a missing or corrupt asset degrades to no seed.
            val seedIndex = try {
                app.assets.open(SEED_ASSET).use { it.bufferedReader().readText() }
            } catch (_: Throwable) {
                null
            }
            seed = seedIndex?.let { IdentityIndex.parseSeed(it) }

            val storageRoot = java.io.File(app.filesDir, "identity_packs")
            val auto = IdentityAuto(store)
            val built = PackSyncCore(
                http = Backend.http,
                base = Backend.base,
                kv = store,
                dir = storageRoot,
                seed = seed,
                auto = auto,
                sid = { UsageStats.recommendationSid(app) },
            )
            core = built
            built
        }
    }

    /** Fresh read-through of the (plain, synchronous) auto-mode state. */
    fun auto(ctx: Context): IdentityAuto {
        init(ctx)
        // This builds a new wrapper on each call, so it reads the current prefs state.
        return IdentityAuto(kv!!)
    }

    private fun scorer(ctx: Context): Pair<List<IndexEntry>, IdentityScorer> {
        val index = init(ctx).index()
        // The caches compare by list equality, so a rebuilt but equal index still reuses the
        // existing scorer.
        scorer?.let { if (it.first == index) return it }
        return Pair(index, IdentityScorer(index)).also { scorer = it }
    }

    fun packIndex(ctx: Context): Map<String, List<String>> {
        val index = init(ctx).index()
        packIdx?.let { if (it.first == index) return it.second }
        val m = HashMap<String, MutableList<String>>()
        // The toSet call removes tags listed in both strong and weak. For example, strong [a,b]
        // with weak [b] maps a→[id] and b→[id], never b→[id,id].
        for (e in index) for (t in (e.strong + e.weak).toSet()) m.getOrPut(t) { ArrayList() }.add(e.id)
        return m.also { packIdx = Pair(index, it) }
    }

    /** Packs for the current selection, from cache only. */
    fun activePacks(ctx: Context): List<IdentityPack> {
        val core = init(ctx)
        val selection = auto(ctx).selected
        return core.cachedPacks(selection)
    }

    /**
     * Continuous observation: scores the given text against the current model and lets auto mode
     * update the selection. Returns whether the selection changed; [onChanged] fires if it did.
     */
    fun observe(ctx: Context, text: String): Boolean {
        // Text shorter than two characters is never scored.
        if (text.length < 2) return false
        // This takes the same lock as init, so scoring and selection updates are serialised.
        // onChanged is called outside the lock.
        val changed = synchronized(lock) {
            val (index, scorer) = scorer(ctx)
            auto(ctx).observe(text, scorer, index.map { it.id }.toSet())
        }
        if (changed) {
            Log.i(TAG, "selection → ${auto(ctx).selected}")
            onChanged?.invoke()
        }
        return changed
    }

    private fun unmetered(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // If the ConnectivityManager is missing or throws, the network is treated as metered.
        !(cm?.isActiveNetworkMetered ?: true)
    }.getOrDefault(false)

    /**
     * Run one identity sync on the IO dispatcher, retrying once with a fresh token when the
     * backend answers [PackSyncCore.Unauthorized]. Returns null when it didn't run or failed.
     */
    suspend fun sync(ctx: Context, force: Boolean = false): PackSyncCore.Report? = withContext(Dispatchers.IO) {
        val app = ctx.applicationContext
        if (!Consent.granted(app) || !Backend.configured) return@withContext null
        // A sync already in progress makes this call return null at once instead of waiting. The
        // try starts only after the lock is taken, so the finally never unlocks a mutex this call
        // does not hold.
        if (!syncMutex.tryLock()) return@withContext null
        try {
            val core = init(app)
            val report = runCatching {
                core.run(DeviceAuth.token(app) ?: return@withContext null, unmetered(app), force)
            }.getOrElse { e ->
                if (e is PackSyncCore.Unauthorized) {
                    DeviceAuth.invalidate(app)
                    // There is only one retry. If the fresh token is also rejected, that exception
                    // reaches the catch below and the call returns null.
                    core.run(DeviceAuth.token(app, true) ?: throw e, unmetered(app), force)
                } else {
                    // Errors other than Unauthorized end up in the catch below too, so they are
                    // logged and turn into null.
                    throw e
                }
            }
            Log.i(TAG, "sync $report selected=${auto(app).selected}")
            if (report.packsChanged || report.selectionChanged) onChanged?.invoke()
            report
        } catch (e: Exception) {
            // Network / backend hiccups never surface to the UI; diagnostics stay terse.
            Log.w(TAG, "sync failed ${e.javaClass.simpleName}")
            null
        } finally {
            syncMutex.unlock()
        }
    }

    /** Updates the selection from the given profile data; notifies [onChanged] if it moved. */
    fun updateFromProfile(ctx: Context, data: ProfileData) {
        val changed = synchronized(lock) {
            val (index, scorer) = scorer(ctx)
            auto(ctx).updateFromProfile(data, index, scorer, index.map { it.id }.toSet())
        }
        if (changed) {
            Log.i(TAG, "selection (profile) → ${auto(ctx).selected}")
            onChanged?.invoke()
        }
    }

    /**
     * Wipes auto-mode state and the cached identity packs, re-derives the selection from the
     * stored profile, then broadcasts [onChanged].
     */
    fun reset(ctx: Context) {
        auto(ctx).resetAll()
        // Drop cached pack files.
        java.io.File(ctx.applicationContext.filesDir, "identity_packs")
            .listFiles()?.forEach { if (it.name.startsWith(PackSyncCore.PREFIX)) it.delete() }
        // Re-derive from the saved profile; failures are ignored.
        runCatching { updateFromProfile(ctx, ProfileStore.load(ctx)) }
        // This fires even when nothing moved, and it may follow a notification already sent by
        // updateFromProfile.
        onChanged?.invoke()
    }

    /** Fired when the active pack set or selection changes. */
    @Volatile var onChanged: (() -> Unit)? = null

    private val syncMutex = Mutex()

    /** Minimal string-KV over the app's identity SharedPreferences. */
    private class PrefsKeyValueStore(ctx: Context) : KeyValueStore {
        private val prefs: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        override fun get(k: String): String? = prefs.getString(k, null)
        override fun put(k: String, v: String?) {
            // A null value removes the key. apply() writes to disk asynchronously.
            prefs.edit().also { e -> if (v == null) e.remove(k) else e.putString(k, v) }.apply()
        }
    }
}
