/*
 * Runs the app update check with false as its second argument.
 */
package com.ixdafen.kaikou

import com.ixdafen.kaikou.net.AppUpdate

internal suspend fun checkForUpdate(ctx: MainActivity) {
    AppUpdate.check(ctx, false)
}
