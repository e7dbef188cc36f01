package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun resendCodeFromEmail(
    session: AccountSession,
    context: Context,
    emailInput: MutableState<String>,
) {
    // Same call as the first send; a resend is just another sendCode.
    session.sendCode(context, emailInput.value)
}
