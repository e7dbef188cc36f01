/*
 * Runs the given block against the lexicon, then trims the controller's current engine.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon

/**
 * 對 lexicon 執行 block 後修剪引擎
 */
internal class LexiconBlock(
    private val block: (AdaptiveLexicon) -> Unit,
    private val lexicon: AdaptiveLexicon,
    private val controller: KbController,
) {
    fun run(): Unit? {
        block(lexicon)
        // Null means no engine was trimmed, though the block has already changed the lexicon
        // either way.
        val engine = controller.engine ?: return null
        engine.trim()
        return Unit
    }
}
