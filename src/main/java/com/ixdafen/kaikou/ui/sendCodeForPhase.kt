/*
 * Sends a fresh code to the email address held in the current phase.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import com.ixdafen.kaikou.net.AccountSession

suspend fun sendCodeForPhase(
    session: AccountSession,
    context: Context,
    phase: AccountSession.Phase,
) {
    // Throws ClassCastException unless phase is CodeSent.
    session.sendCode(context, (phase as AccountSession.Phase.CodeSent).email)
}
