package com.ixdafen.kaikou.ui

/**
 * One licence entry. As a data class, entries with equal fields compare equal.
 */
internal data class Lic(
    val name: String,
    val use: String,
    val license: String,
    val copyright: String,
    val text: String,
)
