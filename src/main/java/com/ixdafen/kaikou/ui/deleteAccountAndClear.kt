/*
 * Deletes the account through the session, then empties both input fields.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.net.AccountSession

suspend fun deleteAccountAndClear(
    session: AccountSession,
    context: Context,
    codeInput: MutableState<String>,
    emailInput: MutableState<String>,
) {
    session.deleteAccount(context)
    // Reached only if deleteAccount returns without throwing.
    codeInput.value = ""
    emailInput.value = ""
}
