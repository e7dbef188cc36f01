/*
 * Signs out through the session, then empties the code and email fields.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun signOutAndClear(
    session: AccountSession,
    context: Context,
    codeInput: MutableState<String>,
    emailInput: MutableState<String>,
) {
    session.signOut(context)
    // Reached only if signOut returns without throwing.
    codeInput.value = ""
    emailInput.value = ""
}
