package com.ixdafen.kaikou.usage

/**
 * Four usage categories, each carrying a lowercase string id.
 */
enum class UsageField(val id: String) { CHAT("chat"), SEARCH("search"), WEB("web"), OTHER("other") }
