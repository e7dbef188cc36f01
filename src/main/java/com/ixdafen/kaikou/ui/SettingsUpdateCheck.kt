/*
 * Runs an update check with true as its second argument and reports the outcome as a toast. It
 * then clears the checking flag.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AppUpdate

internal suspend fun checkSettingsUpdate(context: Context,toast: MutableState<String>,checkingUpdate:MutableState<Boolean>) {
    val updated = AppUpdate.check(context, true)
    // States other than UpToDate and Failed leave the toast unchanged.
    if (updated is AppUpdate.State.UpToDate) setSettingsToast(toast, "已经是最新版本")
    else if (updated is AppUpdate.State.Failed) setSettingsToast(toast, updated.message)
    // This runs after either branch, but only when AppUpdate.check returns normally.
    setCheckingUpdate(checkingUpdate, false)
}

private fun setSettingsToast(toast: MutableState<String>, text: String) {
    toast.value = text
}

private fun setCheckingUpdate(checkingUpdate: MutableState<Boolean>, checking: Boolean) {
    checkingUpdate.value = checking
}
