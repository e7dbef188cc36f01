package com.ixdafen.kaikou.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * 颜色系统。
 *  - cream   卡片 / 主面板
 *  - paper   页面背景
 *  - line    1px 边线
 *  - ink     主动作 / 标题
 *  - inkSoft 次要文字
 *  - ink3    浅灰辅助字
 *  - accentSoft 徽章 / 高亮背景
 *  - danger  红
 *
 *  暗色:以下取值随 dark 切换:
 *  - cream   亮 #FFFFFF  ↔  暗 #000000
 *  - paper   亮 #F5F5F5  ↔  暗 #121212
 *  - line    亮 #E6E6E6  ↔  暗 #262626
 *  - ink     亮 #0A0A0A  ↔  暗 #F5F5F5(反转)
 *  - inkSoft 亮 #5E5E5E  ↔  暗 #A3A3A3
 *  - ink3    亮 #8C8C8C  ↔  暗 #6E6E6E
 *  - accentSoft 亮 #F0F0F0 ↔ 暗 #1C1C1C
 */
object KColors {
    /** 暗色开关:其它组件读取即自动跟随。 */
    var dark by mutableStateOf(false)

    /** 内部:在亮 / 暗两套值间选一个。 */
    private fun pick(l: Long, dk: Long) = Color(if (dark) dk else l)

    /**
     * These are getters, not stored values. Each read calls pick and so reads dark, which makes
     * composables that use them recompose when dark flips.
     */
    val cream: Color         get() = pick(0xFFFFFFFF, 0xFF000000)  // 白卡 -> 黑卡
    val paper: Color         get() = pick(0xFFF5F5F5, 0xFF121212)  // 浅灰 -> 深黑
    val line: Color          get() = pick(0xFFE6E6E6, 0xFF262626)  // 灰 -> 暗灰边线
    val Ink: Color           get() = pick(0xFF0A0A0A, 0xFFF5F5F5)  // 亮暗反色
    val InkSoft: Color       get() = pick(0xFF5E5E5E, 0xFFA3A3A3)
    val Ink3: Color          get() = pick(0xFF8C8C8C, 0xFF6E6E6E)
    val Clay: Color          get() = Ink                            // 别名,等同 ink
    val accentSoft: Color    get() = pick(0xFFF0F0F0, 0xFF1C1C1C)
    /**
     * The colours from here on are fixed and stay the same in light and dark mode.
     */
    val danger                = Color(0xFFFF3B30)

    /** 开关打开态颜色 */
    val switchOn              = Color(0xFF34C759)

    /** 键盘背景色 */
    val kbBg                  = Color(0xFFD1D4DB)

    /** 键面色(#fff,与亮色 cream 同值;独立暴露便于复用) */
    val key                  = Color(0xFFFFFFFF)

    /** 功能键色(#abb0ba 灰) */
    val funcKey               = Color(0xFFABB0BA)
}
