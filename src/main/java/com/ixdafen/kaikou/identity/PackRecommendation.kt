package com.ixdafen.kaikou.identity

data class PackRecommendation(val id: String, val score: Double)
