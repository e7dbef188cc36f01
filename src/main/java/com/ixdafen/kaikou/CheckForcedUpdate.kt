/*
 * Runs the same app update check, passing true as its second argument.
 */
package com.ixdafen.kaikou

import com.ixdafen.kaikou.net.AppUpdate

internal suspend fun checkForcedUpdate(ctx: MainActivity) {
    AppUpdate.check(ctx, true)
}
