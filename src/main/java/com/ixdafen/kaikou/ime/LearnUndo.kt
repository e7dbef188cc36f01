package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.learn.AutoLearnStore
import com.ixdafen.kaikou.learn.LearnedToast

/**
 * 還原學習
 */
internal class LearnUndo(
    private val store: AutoLearnStore,
    private val toast: LearnedToast,
) {
    /** Undoes the learned pair shown in [toast]. */
    fun run() {
        // Undo failures are ignored.
        runCatching { store.undo(toast.pair, toast.result) }
    }
}
