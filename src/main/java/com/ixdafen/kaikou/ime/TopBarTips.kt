/*
 * Picks the one line shown in the keyboard's empty top bar each time the panel opens, keeping
 * every counter in the app preferences. next bumps an open counter, and on odd opens walks the
 * feature tips in order, returning the first one still under both its display cap and its use cap.
 * Otherwise it greets once per time slot per day. After that, if surprises are on and none has
 * fired today, a 1-in-15 roll hands off to surprise. surprise tries voice milestones, then fixed
 * dates, then Friday, then a random line. did feeds the use counters that retire tips early and
 * drive the voice milestones.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import android.content.SharedPreferences
import com.ixdafen.kaikou.Prefs
import java.util.Calendar

/**
 * 顶部空栏拿来放功能提示。
 *
 * 面板每次打开取一条：
 *   - 奇数次打开先轮播功能介绍，每条最多展示3次；用户实际用够次数后也不再出现；
 *   - 否则给问候：夜深了 / 早上好 / 中午好 / 下午好 / 晚上好（每个时段每天一次）；
 *   - 问候过了再按概率冒一个惊喜：里程碑 → 节日 → 周五 → 随机好心情（每天最多一次）。
 *
 * 计数存 SharedPreferences，不进用户词库。
 */
object TopBarTips {

    // 功能介绍：id、文案、用过多少次后不再提示。
    private val tips = listOf(
        Triple("voice", "按住空格说话", 3),
        Triple("translate", "点右侧胶囊可翻译", 2),
        Triple("langSwitch", "中 | EN 也能左右滑", 3),
        Triple("swipeSym", "字母键上滑出符号", 99), // 仅 swipeSymOn 时参与轮播
    )

    // 「惊喜」开关（缺省开）。关掉后只剩问候，不冒彩蛋。读 kb_top_surprise。
    fun surpriseOn(p: SharedPreferences): Boolean =
        if (p.contains("kb_top_surprise")) p.getBoolean("kb_top_surprise", true) else true

    // 某条提示用户实际用起来了（点了/做掉了）——供其提前毕业。action 与提示 id 对齐。
    fun did(ctx: Context, action: String) {
        val p = Prefs.get(ctx)
        // The action string must match a tip id for next to see it; "voice" is also read by
        // surprise for milestones.
        val k = "tip.used.$action"
        p.edit().putInt(k, p.getInt(k, 0) + 1).apply()
    }

    /** 面板打开时取下一条要展示的文案，并更新计数/记录惊喜。 */
    fun next(ctx: Context, swipeSymOn: Boolean, nowMs: Long = System.currentTimeMillis()): String? {
        val p = Prefs.get(ctx)
        // The count starts at 1, so the very first open is odd and tries a tip before any
        // greeting.
        val n = p.getInt("tip.opens", 0) + 1
        p.edit().putInt("tip.opens", n).apply()

        // swipeSym joins the rotation only when swipeSymOn is true.
        val pool = tips.filter { it.first != "swipeSym" || swipeSymOn }
        // 轮播不看惊喜开关——惊喜只管彩蛋（里程碑/节日/随机好心情），不带掉介绍提示。
        if (n % 2 == 1) {
            for (t in pool) {
                // A tip retires at 3 displays or at its use limit, whichever comes first;
                // translate stops after 2 uses even if shown once.
                if (p.getInt("tip.shown.${t.first}", 0) < 3 &&
                    p.getInt("tip.used.${t.first}", 0) < t.third) {
                    p.edit().putInt("tip.shown.${t.first}", p.getInt("tip.shown.${t.first}", 0) + 1).apply()
                    return t.second
                }
            }
        }

        val cal = Calendar.getInstance().apply { timeInMillis = nowMs }
        val h = cal.get(Calendar.HOUR_OF_DAY)
        // Hours 0–4 and 23 both map to the key "night", so one night greeting covers both ends of
        // a calendar day.
        val slot = when {
            h < 5 -> "night" to "夜深了"
            h < 11 -> "am" to "早上好"
            h < 13 -> "noon" to "中午好"
            h < 18 -> "pm" to "下午好"
            h < 23 -> "eve" to "晚上好"
            else -> "night" to "夜深了"
        }
        // Encodes year*1000 + day-of-year, so each day gets a distinct number (day 45 adds 45). A
        // stored 0 never matches, so the first open greets.
        val day = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR) * 1000
        val gk = "tip.greet." + slot.first
        if (p.getInt(gk, 0) != day) {
            p.edit().putInt(gk, day).apply()
            return slot.second // 每天、每个时段各一次
        }
        // The three checks run in order: surprises off, already surprised today, then a roll over
        // 0..14 where only 0 passes.
        if (!surpriseOn(p)) return null          // 惊喜档关：只问候、不冒彩蛋
        if (p.getInt("tip.surpriseDay", 0) == day) return null // 今天惊喜过了
        if ((0..14).random() != 0) return null    // 1/15 的机会
        // 这次给彩蛋：里程碑→节日→…→随机好心情；锁定当天。
        p.edit().putInt("tip.surpriseDay", day).apply()
        return surprise(p, cal)
    }

    /**
     * Always returns text, falling through milestone, festival and Friday to a random line.
     */
    private fun surprise(p: SharedPreferences, cal: Calendar): String {
        // 语音用量里程碑，每档只出一次
        val used = p.getInt("tip.used.voice", 0)
        // Largest milestone first: with 600 voice uses, 1000 fails and 500 is marked and shown;
        // 100 is left for a later surprise day.
        for (mile in listOf(1000, 500, 100)) {
            if (used >= mile && p.getInt("tip.mile.$mile", 0) == 0) {
                p.edit().putInt("tip.mile.$mile", 1).apply()
                return "已经说了 $mile 次话 🎉"
            }
        }
        // Calendar.MONTH is zero-based, hence +1.
        val month = cal.get(Calendar.MONTH) + 1
        val dom = cal.get(Calendar.DAY_OF_MONTH)
        val dow = cal.get(Calendar.DAY_OF_WEEK) // Calendar.FRIDAY = 6
        val festival = when {
            month == 1 && dom == 1 -> "新年快乐"
            month == 12 && dom == 25 -> "圣诞快乐 🎄"
            else -> null
        }
        festival?.let { return it }
        // 星期梗
        if (dow == Calendar.FRIDAY) return "周五了，再坚持一下"
        val pool = listOf(
            "说慢点也没关系",
            "喝口水吧",
            "今天也辛苦了",
            "嘴比手快 ✨",
            "少打字，多说话",
        )
        return pool.random()
    }
}
