package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun verifyCodeAgain(
    session: AccountSession,
    context: Context,
    codeInput: MutableState<String>,
) {
    // Same call as verifyCode, using the field's current value.
    session.verify(context, codeInput.value)
}
