/*
 * Declares what keyboard code asks of its host: text edits, cursor reads, language switching,
 * emoji recents and opening screens. Only clearAll and textAfter have defaults.
 */
package com.ixdafen.kaikou.ime

interface KeyboardActions {
    fun commit(text: String)
    fun deleteBefore(n: Int)
    fun replaceBefore(n: Int, newText: String)
    fun setComposing(text: String)
    fun finishComposing()
    fun readClip(): String
    fun replaceAll(text: String)
    fun setLang(code: String)
    fun saveEmojiRecents(list: List<String>)   // 保存最近使用的表情
    fun delete()
    fun enter()
    fun openMicPermission()
    fun openApp(screen: String)
    fun dismissClip()
    // 默认转发 replaceAll("")
    fun clearAll() = replaceAll("")
    // 读取光标前/后 n 个字符
    fun textBefore(n: Int): String
    fun textAfter(n: Int): String = ""                         // 默认返回空
}
