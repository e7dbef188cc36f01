/*
 * Ties each retention choice to a stored id and a maximum age in milliseconds. It reads and writes
 * the choice through Prefs together with the history_text flag. It then deletes History records
 * that are older than that age, or, for OFF, any record that has text or tr.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.Prefs

/**
 * 历史留存策略
 *
 * 用户可选：永久 / 1 个月 / 1 周 / 24 小时 / 不保存
 * 默认永久
 */
enum class HistoryRetention(val id: String, val label: String, val maxAgeMs: Long?) {
    /** 永远留着，手动清 */
    FOREVER("forever", "永久", null),
    /** 30 天 */
    MONTH("month", "1 个月", 30L * 86_400_000L),
    /** 7 天 */
    WEEK("week", "1 周", 7L * 86_400_000L),
    /** 1 天 */
    DAY("day", "24 小时", 86_400_000L),
    /** 不保存文字（和 History.textOn=false 同义） */
    OFF("off", "不保存", 0L);

    companion object {
        private const val KEY = "history_retention"

        /** 读当前留存策略；没设过默认 FOREVER（仅当允许保存时） */
        fun current(ctx: Context): HistoryRetention {
            // When text saving is off, OFF is returned no matter which id is stored.
            if (!History.textOn(ctx)) return OFF
            val id = Prefs.get(ctx).getString(KEY, FOREVER.id) ?: FOREVER.id
            // A stored "off" or an unknown id falls back to FOREVER, so OFF is reported only
            // through textOn.
            return entries.firstOrNull { it.id == id && it != OFF } ?: FOREVER
        }

        /** 设定留存策略 */
        fun set(ctx: Context, r: HistoryRetention) {
            // Writes the id and history_text in one edit, and history_text is false only for OFF.
            Prefs.get(ctx).edit()
                .putString(KEY, r.id)
                .putBoolean("history_text", r != OFF)
                .apply()
        }

        /** 清理超出留存期限的历史条目；FOREVER 跳过、OFF 删掉所有带文字的条目 */
        fun prune(ctx: Context, r: HistoryRetention) {
            val now = System.currentTimeMillis()
            // Age is now minus the record's t. For example, WEEK deletes a record that is 8 days
            // old, because 691,200,000 ms is greater than 604,800,000 ms.
            val toDelete: List<HistRec> = when (r) {
                FOREVER -> emptyList()
                OFF -> History.list(ctx).filter { it.text.isNotBlank() || it.tr.isNotBlank() }
                else -> History.list(ctx).filter { (now - it.t) > r.maxAgeMs!! }
            }
            // Each matching record is deleted by its t value, with one call per record.
            toDelete.forEach { History.delete(ctx, it.t) }
        }
    }
}
