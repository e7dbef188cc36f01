/*
 * Keeps the usage-reporting settings as strings in a KeyValueStore under versioned keys, falling
 * back to defaults when a value is missing or does not parse. Recording needs both the switch and
 * the explained flag. `setEnabled` always marks the user as having seen the explanation. When the
 * switch goes from on to off, it calls `forget`, which runs the caller's wipe, queues the current
 * sid for deletion, and clears the sid and upload time. `sid` creates the id lazily and replaces
 * it once it is older than SID_DAYS.
 */
package com.ixdafen.kaikou.usage

import com.ixdafen.kaikou.identity.KeyValueStore
import java.security.SecureRandom
import org.json.JSONArray

/**
 * Nothing is cached; every getter reads the store again.
 */
class UsagePrefs(private val kv: KeyValueStore) {

    /** 上报总开关，默认开启。 */
    var switchOn: Boolean
        get() = kv.get(K_ENABLED)?.toBooleanStrictOrNull() ?: true
        set(v) = kv.put(K_ENABLED, v.toString())

    /** 用户是否已看过说明。 */
    var explained: Boolean
        get() = kv.get(K_EXPLAINED) == "true"
        set(v) = kv.put(K_EXPLAINED, v.toString())

    /** 开关已开且已看过说明时才记录。 */
    val recording: Boolean
        get() = switchOn && explained

    /** 匿名会话 id；不存在或超过 [SID_DAYS] 天时重新生成。 */
    fun sid(nowMs: Long): String {
        val cur = kv.get(K_SID)
        val born = kv.get(K_SID_BORN)?.toLongOrNull()
        // The stored id is reused only if it is 32 characters, has a parseable birth time, and is
        // younger than 30 × 86,400,000 = 2,592,000,000 ms.
        if (cur != null && cur.length == 32 && born != null &&
            nowMs - born < SID_DAYS * 24L * 3600_000L
        ) return cur
        val id = newSid()
        kv.put(K_SID, id)
        kv.put(K_SID_BORN, nowMs.toString())
        return id
    }

    /** 当前 sid，可能为空。 */
    val currentSid: String?
        get() = kv.get(K_SID)

    /** 清除 sid，下次调用 [sid] 时重新生成。 */
    fun rotateSid() {
        kv.put(K_SID, null); kv.put(K_SID_BORN, null)
    }

    /** 待删除的旧 sid，最多保存最近 8 个。 */
    var pendingDeletes: List<String>
        get() = runCatching { JSONArray(kv.get(K_PENDING_DELETE) ?: "[]").let { a -> (0 until a.length()).map(a::getString) } }.getOrDefault(emptyList())
        set(v) = kv.put(K_PENDING_DELETE, if (v.isEmpty()) null else JSONArray(v.takeLast(8)).toString())

    /**
     * Duplicates are skipped, and the setter keeps only the last 8, so adding a ninth drops the
     * oldest.
     */
    fun addPendingDelete(s: String) {
        val l = pendingDeletes
        if (s !in l) pendingDeletes = l + s
    }

    /** 上次上传时间，0 表示没有。 */
    var lastUpload: Long
        get() = kv.get(K_LAST_UPLOAD)?.toLongOrNull() ?: 0L
        set(v) = kv.put(K_LAST_UPLOAD, if (v == 0L) null else v.toString())

    /**
     * 设置开关并标记已看过说明；由开转关时调用 [forget] 并返回 true。
     */
    fun setEnabled(on: Boolean, wipe: () -> Unit): Boolean {
        // Set before anything else, so any call, even one that turns reporting off, counts as
        // having seen the explanation.
        explained = true
        val was = switchOn
        switchOn = on
        // Only an on-to-off change wipes data and returns true; every other call returns false.
        if (!on && was) { forget(wipe); return true }
        return false
    }

    /**
     * 清除本地数据，把当前 sid 记入待删除并重置 sid 与上传时间。
     */
    fun forget(wipe: () -> Unit) {
        // Order matters: the current sid must be queued before `rotateSid` clears it, or the old
        // id would be lost.
        wipe()
        currentSid?.let(::addPendingDelete)
        rotateSid()
        // Zero is stored as null, and the getter maps a missing value back to 0.
        lastUpload = 0
    }

    companion object {
        /**
         * Changing any key string leaves the values saved under the old key unread.
         */
        const val K_ENABLED = "usage.share.v1"
        const val K_EXPLAINED = "usage.explained.v1"
        const val K_SID = "usage.sid.v1"
        const val K_SID_BORN = "usage.sidBorn.v1"
        const val K_PENDING_DELETE = "usage.pendingDelete.v1"
        const val K_LAST_UPLOAD = "usage.lastUpload.v1"
        /** sid 有效天数。 */
        const val SID_DAYS = 30

        /**
         * Sixteen random bytes printed as two-digit hex give the 32 characters that `sid` checks
         * for.
         */
        fun newSid(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
    }
}
