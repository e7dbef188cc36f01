package com.ixdafen.kaikou.identity

data class Rec(val id: String, val score: Double)
