/*
 * Downloads and verifies the given update, taking the activity as a parameter.
 */
package com.ixdafen.kaikou

import com.ixdafen.kaikou.net.AppUpdate

internal suspend fun downloadSettingsUpdate(ctx: MainActivity, inf: AppUpdate.Info) {
    AppUpdate.downloadAndVerify(ctx, inf)
}
