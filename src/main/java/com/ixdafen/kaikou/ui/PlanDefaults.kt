package com.ixdafen.kaikou.ui

/**
 * 订阅方案「免费版 / Pro 版」的默认配额,供 UI 文案展示上限。
 */
object PlanDefaults {
    const val FREE_TRANSLATE = 30
    const val PRO_TRANSLATE = 2000
    /**
     * Audio quotas are in minutes, as the MIN suffix says.
     */
    const val FREE_AUDIO_MIN = 20
    const val PRO_AUDIO_MIN = 60
}
