package com.ixdafen.kaikou.identity

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Pack sync with no android.* dependencies. All IO goes through injected [kv]
 * and a filesystem [dir].
 *
 * Guarantees:
 *  - Downloads a pack only if sha256 verifies; a bad pack never replaces good.
 *  - Only selected packs known to the index are synced; on metered networks a
 *    newly wanted pack waits [CELLULAR_AFTER_MS] before it is downloaded.
 *  - Exponential backoff per pack; a 401 throws [Unauthorized].
 */
class PackSyncCore(
    private val http: OkHttpClient,
    private val base: String,
    private val kv: KeyValueStore,
    private val dir: File,
    private val seed: List<IndexEntry>?,
    private val auto: IdentityAuto,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val sid: () -> String? = { null },
) {
    class Unauthorized : Exception("401")

    companion object {
        const val INDEX_FILE = "index.json"
        const val K_STATE = "identity.packs.sync.v1"
        const val PREFIX = "idpack_"
        const val INDEX_INTERVAL_MS = 24L * 3_600_000L
        const val CELLULAR_AFTER_MS = 24L * 3_600_000L
        const val BACKOFF_START_MS = 60_000L
        const val BACKOFF_MAX_MS = 6L * 3_600_000L

        /** Lowercase sha256 hex of [b]. */
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }

    data class Report(
        var indexUpdated: Boolean = false,
        var indexNotModified: Boolean = false,
        val downloaded: MutableList<String> = mutableListOf(),
        val removed: MutableList<String> = mutableListOf(),
        val failed: MutableMap<String, String> = mutableMapOf(),
        val skipped: MutableList<String> = mutableListOf(),   // metered / backed-off / no-sha
        var selectionChanged: Boolean = false,
    ) {
        val packsChanged get() = downloaded.isNotEmpty() || removed.isNotEmpty()
        override fun toString() =
            "index=${if (indexUpdated) "new" else if (indexNotModified) "304" else "cached"} " +
            "got=$downloaded removed=$removed failed=$failed skipped=$skipped"
    }

    private class PackState(                       // persisted retry state
        var wantedSince: Long = 0L, var failures: Int = 0, var nextTry: Long = 0L
    )

    private var lastIndex = 0L
    private var etag: String? = null
    private val packs = HashMap<String, PackState>()

    private fun load() {
        try {
            val raw = kv.get(K_STATE) ?: return
            val o = JSONObject(raw)
            // An empty stored etag means none; save writes "" for null.
            lastIndex = o.optLong("lastIndex"); etag = o.optString("etag").takeIf { it.isNotEmpty() }
            val m = o.optJSONObject("packs") ?: return
            for (k in m.keys()) {
                val ps = m.getJSONObject(k)
                packs[k] = PackState(ps.optLong("wantedSince"), ps.optInt("failures"), ps.optLong("nextTry"))
            }
        } catch (_: Throwable) {}                  // corrupt state → rebuild
    }

    private fun save() {
        val m = JSONObject(); for ((id, s) in packs)
            m.put(id, JSONObject().put("wantedSince", s.wantedSince).put("failures", s.failures).put("nextTry", s.nextTry))
        kv.put(K_STATE, JSONObject().put("lastIndex", lastIndex).put("etag", etag ?: "").put("packs", m).toString())
    }

    /** Current effective index (full cached, else seed). */
    fun index(): List<IndexEntry> {
        val cached = runCatching { File(dir, INDEX_FILE).takeIf { it.exists() }?.readText() }.getOrNull()
        return IdentityIndex.parseServer(cached, seed)?.first ?: seed ?: emptyList()
    }

    fun cachedFile(id: String) = File(dir, "$PREFIX$id.json")

    fun cachedPacks(ids: List<String>): List<IdentityPack> =
        ids.mapNotNull { id ->
            runCatching { cachedFile(id).takeIf { it.exists() }?.readText()?.let { IdentityPack.parse(it) } }
                .getOrNull()?.takeIf { it.id == id }
        }

    /**
     * Reconcile with the server. Pure file/state mutation — no Android calls.
     * @param unmetered true on Wi-Fi (skip the metered waiting period).
     */
    fun run(token: String, unmetered: Boolean, forceIndex: Boolean = false): Report {
        load(); dir.mkdirs()
        val r = Report(); val t = now()
        // The index is refetched at most once per INDEX_INTERVAL_MS unless forced or the cached
        // file is missing.
        if (forceIndex || t - lastIndex >= INDEX_INTERVAL_MS || !File(dir, INDEX_FILE).exists()) {
            try {
                // Only IOException is caught here; Unauthorized from a 401 ends the whole run.
                fetchIndex(token, r)
            } catch (e: IOException) {
                // Network failure: keep the cached index.
                r.failed["index"] = e.javaClass.simpleName
            }
        }
        val idx = index()
        val known = idx.map { it.id }.toSet()
        if (auto.refresh(known)) r.selectionChanged = true
        // Sync only selected topics that the index knows.
        val wanted = auto.selected.filter { it in known }

        // GC: drop files for topics no longer selected.
        dir.listFiles()?.forEach { f ->
            if (f.name.startsWith(PREFIX) && f.name.endsWith(".json")) {
                val id = f.name.removePrefix(PREFIX).removeSuffix(".json")
                // This also removes packs that the index no longer lists.
                if (id !in wanted) { f.delete(); r.removed.add(id) }
            }
        }
        // Dropping state for unselected packs means re-selecting one later restarts its metered
        // wait and clears its backoff.
        packs.keys.retainAll(wanted.toSet())

        for (id in wanted) {
            // Cannot fail, because wanted holds only ids present in idx.
            val e = idx.first { it.id == id }
            // wantedSince is set only when the pack first becomes wanted, so the metered wait runs
            // from that moment across runs.
            val st = packs.getOrPut(id) { PackState().also { it.wantedSince = t } }
            val f = cachedFile(id)
            // A cached pack counts as current only if its bytes hash to the index sha256, so a
            // changed index entry causes a re-download. An entry with an empty sha256 never
            // verifies and is skipped below.
            if (f.exists() && e.sha256.isNotEmpty() && sha256(f.readBytes()) == e.sha256.lowercase()) {
                st.failures = 0; continue
            }
            if (e.sha256.isEmpty()) { r.skipped.add("$id:no-sha"); continue }
            // Metered: download only once the pack has been wanted for CELLULAR_AFTER_MS.
            if (!unmetered && t - st.wantedSince < CELLULAR_AFTER_MS) { r.skipped.add("$id:metered"); continue }
            if (st.nextTry > t) { r.skipped.add("$id:backoff"); continue }
            // Unauthorized propagates out of run before save(), so retry state changed in this run
            // is not persisted.
            val err = download(e, token)
            if (err == null) { st.failures = 0; st.nextTry = 0; r.downloaded.add(id) }
            else {
                // Backoff doubles from one minute per failure: failures 1, 2 and 3 give 60 s, 120
                // s and 240 s; from failure 10 on it stays at the 6 h cap. The shift is capped at
                // 20 so the Long shift cannot overflow.
                st.failures++
                st.nextTry = t + (BACKOFF_MAX_MS.coerceAtMost(BACKOFF_START_MS shl (st.failures - 1).coerceAtMost(20)))
                r.failed[id] = err
            }
        }
        save(); return r
    }

    /** Auth GET with optional conditional header; caller closes response. */
    private fun get(path: String, token: String?, etag: String? = null): Response =
        http.newCall(Request.Builder().url(base.trimEnd('/') + path).apply {
            token?.let { header("Authorization", "Bearer $it") }
            etag?.let { header("If-None-Match", it) }
            get()
        }.build()).execute()

    private fun fetchIndex(token: String, r: Report) {
        // The sid is sent only if it is exactly 32 lowercase hex characters; otherwise the query
        // is omitted.
        val psid = sid()?.takeIf { it.matches(Regex("^[a-f0-9]{32}$")) }   // server-side pack filter
        val path = "/packs/v1/index" + (psid?.let { "?sid=$it" } ?: "")
        get(path, token, etag.takeIf { File(dir, INDEX_FILE).exists() }).use { resp ->
            if (resp.code == 401) throw Unauthorized()
            // A 304 is only possible when an ETag was sent, which needs a cached index file. It
            // counts as a successful check and restarts the interval.
            if (resp.code == 304) { lastIndex = now(); r.indexNotModified = true; return }
            // Other failures leave lastIndex untouched, so the next run tries again.
            if (!resp.isSuccessful) return
            val body = resp.body?.string() ?: return
            // A body that does not parse is never written, so the previous index stays in effect.
            val parsed = IdentityIndex.parseServer(body, seed) ?: return
            File(dir, INDEX_FILE).writeAtomic(body.toByteArray())      // concurrent-reader safe
            etag = resp.header("ETag"); lastIndex = now(); r.indexUpdated = true
            // Index moved: reset per-pack failures and backoff.
            packs.values.forEach { it.failures = 0; it.nextTry = 0 }
            if (auto.updateFromServer(parsed.second, parsed.first.map { it.id }.toSet())) r.selectionChanged = true
        }
    }

    /** @return null on success, else a short error tag. */
    private fun download(e: IndexEntry, token: String): String? =
        try {
            get("/packs/v1/pack/${e.id}", token).use { resp ->
                if (resp.code == 401) throw Unauthorized()
                if (!resp.isSuccessful) return "http ${resp.code}"
                val b = resp.body?.bytes() ?: return "empty"
                // A size of 0 or less in the index disables the length check.
                if (e.size > 0 && b.size != e.size) return "size ${b.size}≠${e.size}"
                if (sha256(b) != e.sha256.lowercase()) return "sha256"   // never store a bad pack
                val p = IdentityPack.parse(String(b)) ?: return "bad pack"
                if (p.id != e.id) return "id ${p.id}"
                cachedFile(e.id).writeAtomic(b); null                     // atomic: reader never sees torn file
            }
        } catch (e: Unauthorized) { throw e }
        catch (e: Exception) { e.javaClass.simpleName }

    // Write-then-rename; if the rename fails, delete the target and rename again.
    private fun File.writeAtomic(b: ByteArray) {
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File("$path.tmp")
        tmp.writeBytes(b)
        if (!tmp.renameTo(this)) { delete(); tmp.renameTo(this) }
    }

}
