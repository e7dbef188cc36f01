/*
 * Logs timing milestones under one tag, and only while enabled is true. begin raises a sequence
 * number and stores a start time. mark logs the offset from that start, or an ABS line when none
 * is running. end logs the total and clears the start. Only one measurement runs at a time, and a
 * new begin replaces the previous start.
 */
package com.ixdafen.kaikou.net

import android.os.SystemClock
import android.util.Log

/** 端到端延迟打点（调优用，默认关）。日志标签 `KaikouLatency`，`#N` 关联同一次测量。 */
object Latency {
    private const val TAG = "KaikouLatency"
    /**
     * When false, every method returns at once and begin returns 0.
     */
    @Volatile var enabled = false

    @Volatile private var seq = 0
    /**
     * 0 means no active measurement, which sends mark to ABS and makes end a no-op.
     */
    @Volatile private var t0 = 0L

    /** 开始一段新的端到端测量，返回本次序号（关键时刻打 mark(step, extra) 即可）。 */
    fun begin(reason: String): Int {
        if (!enabled) return 0
        seq += 1
        t0 = SystemClock.elapsedRealtime()
        Log.i(TAG, "BEGIN#$seq $reason")
        return seq
    }

    /** 记录一个里程碑：+Nms 相对该次 BEGIN；未开始测量时记 ABS。 */
    fun mark(step: String, extra: String = "") {
        if (!enabled) return
        // Reading t0 once keeps the zero check and the subtraction on the same value.
        val base = t0
        val line = if (base == 0L) {
            if (extra.isEmpty()) "ABS $step" else "ABS $step $extra"
        } else {
            val dt = SystemClock.elapsedRealtime() - base
            // With t0 at 1000, now at 1250 and extra "code=200", this logs "+250ms warm_http
            // code=200".
            if (extra.isEmpty()) "+${dt}ms $step" else "+${dt}ms $step $extra"
        }
        Log.i(TAG, line)
    }

    /** 收尾这次测量。 */
    fun end(step: String) {
        if (!enabled) return
        val base = t0
        if (base == 0L) return
        Log.i(TAG, "END +${SystemClock.elapsedRealtime() - base}ms $step")
        t0 = 0L
    }
}
