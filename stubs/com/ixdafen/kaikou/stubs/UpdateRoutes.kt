package com.ixdafen.kaikou.stubs

import okhttp3.mockwebserver.MockResponse

/** The backend's update release record and its APK bytes (paths under /update/). */
object UpdateRoutes {
    fun respond(path: String): MockResponse? = null
}
