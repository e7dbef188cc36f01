/*
 * Every index gets a null content type; items[index] still throws when out of range.
 */
package com.ixdafen.kaikou.ime

private class EmojiPanelContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
