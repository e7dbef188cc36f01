/*
 * Immutable candidate row keyed by index, with empty-string texts and false done/dropped flags by
 * default.
 */
package com.ixdafen.kaikou.ime

data class VCand(val index: Int, val label: String = "", val english: String = "",
                 val back: String = "",
                 val diffNote: String = "",
                 val done: Boolean = false,
                 val dropped: Boolean = false)
