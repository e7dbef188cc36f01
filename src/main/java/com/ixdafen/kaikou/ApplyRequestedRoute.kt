/*
 * Sets the route from a requested screen name and then clears the request; a null request does
 * nothing.
 */
package com.ixdafen.kaikou

import androidx.compose.runtime.MutableState

internal suspend fun applyRequestedRoute(req: String?, activity: MainActivity, path: MutableState<String>) {
    req?.let { r -> path.value = activity.rootFor(r); activity.requested.value = null }
}
