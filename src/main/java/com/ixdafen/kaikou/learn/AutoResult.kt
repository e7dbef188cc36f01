/*
 * Outcome of one learn call; Marked keeps the prior values that undo restores.
 */
package com.ixdafen.kaikou.learn

sealed class AutoResult {
    object Added : AutoResult()
    object Unchanged : AutoResult()
    data class Marked(val prevAuto: Boolean, val prevHeardAs: String) : AutoResult()
}
