package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.IdentityLayer
import com.ixdafen.kaikou.pinyin.PinyinEngine

/** Apply [layer] to the pinyin engine's identity when it differs from the current one. */
internal class IdentitySetter(
    private val engine: PinyinEngine,
    private val layer: IdentityLayer?,
) {
    fun run() {
        // Reference comparison: an equal but distinct instance is still assigned.
        if (engine.identity !== layer) engine.identity = layer
    }
}
