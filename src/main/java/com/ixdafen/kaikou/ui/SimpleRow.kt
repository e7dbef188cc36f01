/*
 * Holds one row's title, pass/fail flag and tip text.
 */
package com.ixdafen.kaikou.ui

data class SimpleRow(val title: String, val ok: Boolean, val tip: String)
