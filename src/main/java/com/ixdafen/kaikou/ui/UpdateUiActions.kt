package com.ixdafen.kaikou.ui

/** 升级确认弹窗的回调。默认 no-op。 */
data class UpdateUiActions(
    val onUpdate: () -> Unit = {},
    val onLater: () -> Unit = {},
    val onCancelDownload: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onOpenInstallSettings: () -> Unit = {},
    val onInstall: () -> Unit = {},
    val onContact: () -> Unit = {},
)
