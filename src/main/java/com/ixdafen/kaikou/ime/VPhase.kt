/*
 * Six named phases, from Idle through listening, recognizing and translating to Done or Error.
 */
package com.ixdafen.kaikou.ime

enum class VPhase { Idle, Listening, Recognizing, Translating, Done, Error }
