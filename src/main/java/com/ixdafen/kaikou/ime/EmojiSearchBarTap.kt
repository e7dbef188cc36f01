/*
 * Binds one emoji to a tap action that plays haptic feedback, then inserts it.
 */
package com.ixdafen.kaikou.ime

/** emoji 搜索栏 chip 的点击回调（直接上屏）。*/
internal class EmojiSearchBarTap(private val ctl: KbController, private val e: String) : () -> Unit {
    override fun invoke() { ctl.hapticKey(false); ctl.insertEmoji(e) }
}
