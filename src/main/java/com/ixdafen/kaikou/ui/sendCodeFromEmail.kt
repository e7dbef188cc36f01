/*
 * Requests a code for the text the email field holds when the call starts.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun sendCodeFromEmail(
    session: AccountSession,
    context: Context,
    emailInput: MutableState<String>,
) {
    session.sendCode(context, emailInput.value)
}
