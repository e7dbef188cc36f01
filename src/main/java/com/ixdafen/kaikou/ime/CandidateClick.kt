/*
 * Plays the key haptic, then commits candidate i, passing whether the expanded candidate list is
 * non-empty.
 */
package com.ixdafen.kaikou.ime

internal class CandidateClick(
    private val ctl: KbController,
    private val i: Int,
    private val s: KbState,
) : () -> Unit {
    override fun invoke() {
        ctl.hapticKey(false)
        ctl.commitCandidate(i, s.expandedList.isNotEmpty())
    }
}
