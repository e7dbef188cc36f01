/*
 * Passes the code field's current text to the session for verification and leaves the field
 * unchanged.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun verifyCode(
    session: AccountSession,
    context: Context,
    codeInput: MutableState<String>,
) {
    session.verify(context, codeInput.value)
}
