package com.ixdafen.kaikou.ime

/** emoji 搜索栏的 key（按 index 取条目并交给 key 函数）。 */
private class EmojiSearchBarItemKey(
    private val key: (Int, Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Gives key both the index and its item; index must lie within items.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
