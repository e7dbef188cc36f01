package com.ixdafen.kaikou.ime

/**
 * These constants are private to this file, so only code here uses the keys.
 */
private const val KEY_CLIP_HANDLED = "clip_handled_ts"

private const val KEY_EMOJI_RECENTS = "emoji_recents"

// How long a clipboard entry stays shown, in milliseconds.
private const val CLIP_SHOW_MS = 8000L
