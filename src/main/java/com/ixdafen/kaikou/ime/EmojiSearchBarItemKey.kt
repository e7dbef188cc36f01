package com.ixdafen.kaikou.ime

/** emoji 搜索栏的 key（按 index 取条目并交给 key 函数）。 */
private class EmojiSearchBarItemKey(
    private val key: (Int, Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Gives key both the index and its item; p1 must lie within items.
     */
    override fun invoke(p1: Int): Any? {
        val second = items[p1]
        return key(p1, second)
    }
}
