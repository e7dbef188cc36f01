package com.ixdafen.kaikou

// 术语条目：中文与英文对照
data class GlossEntry(val zh: String, val en: String)
