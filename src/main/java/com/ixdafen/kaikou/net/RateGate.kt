/*
 * Limits client requests with a sliding one-minute window of timestamps and a separate cooldown
 * deadline. tryAcquire prunes old stamps and refuses once 30 remain. cooling and coolLeftSec read
 * the coolUntil value that coolFor sets. The Retry-After overload parses a trimmed integer and
 * falls back to 30 s. tryAcquire never checks the cooldown.
 */
package com.ixdafen.kaikou.net

import android.os.SystemClock

/**
 * 客户端请求闸门。
 * 两层：
 *  - 速率桶：一分钟内最多 PER_MINUTE 次请求。
 *  - 冷却：coolUntil 之前一律视为冷却中。
 * 线程安全；这里用 synchronized 即可。
 */
object RateGate {
    /** 每分钟最多放行的请求数。 */
    private const val PER_MINUTE = 30

    private val stamps = ArrayDeque<Long>()   // 最近一分钟内的请求时刻（elapsedRealtime）

    /** 冷却截止时刻（elapsedRealtime 毫秒）。 */
    @Volatile var coolUntil: Long = 0L

    /** 试着放行一次请求。false = 超限。 */
    @Synchronized
    fun tryAcquire(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The test is strict, so a stamp exactly 60 000 ms old still counts.
        while (stamps.isNotEmpty() && now - stamps.first() > 60_000L) stamps.removeFirst()
        // A refused call adds no stamp, so rejected attempts don't extend the window.
        if (stamps.size >= PER_MINUTE) return false
        stamps.addLast(now)
        return true
    }

    fun cooling(): Boolean = SystemClock.elapsedRealtime() < coolUntil
    /**
     * Division truncates: 1999 ms left reports 1, and a past deadline reports 0.
     */
    fun coolLeftSec(): Long = ((coolUntil - SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)

    /** 进入冷却，秒数限制在 1~3600。 */
    fun coolFor(sec: Int) {
        // Zero or negative input becomes 1 s, and 7200 becomes 3600.
        val s = sec.coerceIn(1, 3600)
        coolUntil = SystemClock.elapsedRealtime() + s * 1000L
    }

    /** 按 Retry-After 头（秒数）冷却；没有或读不懂时冷却 30 秒。 */
    fun coolFor(retryAfter: String?) = coolFor(retryAfter?.trim()?.toIntOrNull() ?: 30)
}
