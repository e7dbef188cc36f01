/*
 * Makes the same download-and-verify call as an extension on the activity.
 */
package com.ixdafen.kaikou

import com.ixdafen.kaikou.net.AppUpdate

internal suspend fun MainActivity.downloadUpdate(inf: AppUpdate.Info) {
    AppUpdate.downloadAndVerify(this, inf)
}
