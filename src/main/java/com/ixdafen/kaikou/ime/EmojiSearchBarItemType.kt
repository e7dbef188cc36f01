package com.ixdafen.kaikou.ime

private class EmojiSearchBarItemType(private val items: List<String>) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside the list.
        items[index]
        return null
    }
}
