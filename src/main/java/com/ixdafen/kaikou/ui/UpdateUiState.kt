/*
 * Models the update flow's screen states as a closed set: a found version, download progress,
 * verification, waiting to install, a missing install permission and failure. Available,
 * Downloading and Failed also carry a force flag.
 */
package com.ixdafen.kaikou.ui

sealed class UpdateUiState {
    /** 发现新版本 */
    data class Available(
        val versionName: String,
        val sizeLabel: String,
        val changelog: List<String>,
        val force: Boolean,
    ) : UpdateUiState()

    /** 下载中 */
    data class Downloading(
        val progress: Float,
        val downloadedLabel: String,
        val totalLabel: String,
        val force: Boolean,
    ) : UpdateUiState()

    /** 校验中 */
    data object Verifying : UpdateUiState()

    /** 等待安装 */
    data object ReadyToInstall : UpdateUiState()

    /** 需要安装权限 */
    data object NeedInstallPermission : UpdateUiState()

    /** 更新失败 */
    data class Failed(val force: Boolean, val message: String = "网络好像不太稳定，换个网络再试试。") :
        UpdateUiState()
}
