package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun verifyCodeRetry(
    session: AccountSession,
    context: Context,
    codeInput: MutableState<String>,
) {
    // The field is read when called, so a code edited since is used.
    session.verify(context, codeInput.value)
}
