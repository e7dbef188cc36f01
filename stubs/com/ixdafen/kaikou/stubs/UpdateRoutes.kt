/*
 * Both responses reuse values built once at object initialization, so repeated requests get
 * identical bytes; unmatched paths return null, which BackendStub turns into a 404.
 */
package com.ixdafen.kaikou.stubs

import com.ixdafen.kaikou.BuildConfig
import com.ixdafen.kaikou.identity.PackSyncCore
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后端替身的更新部分：最新发布记录（GET /update/android/latest）和它的安装包
 * （GET /update/android/kaikou-<code>.apk）。发布的是已装版本的下一版；安装包字节在启动时算出
 * （一个小 zip），记录里的 size 和 sha256 都是照这些字节真算的。
 */
object UpdateRoutes {
    private val code = BuildConfig.VERSION_CODE + 1
    private const val NAME = "1.0.6"

    private val apk: ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z ->
            z.putNextEntry(ZipEntry("release.txt"))
            z.write("kaikou $NAME ($code)\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    private val release: JSONObject = JSONObject()
        .put("version_code", code)
        .put("version_name", NAME)
        .put("size", apk.size.toLong())
        .put("sha256", PackSyncCore.sha256(apk))
        .put("url", "/update/android/kaikou-$code.apk")
        .put("changelog", JSONArray(listOf("按住说话更快出字", "修复偶尔候选不显示")))
        .put("min_version_code", 0)

    fun respond(path: String): MockResponse? = when (path.substringBefore('?')) {
        "/update/android/latest" -> MockResponse().setHeader("Content-Type", "application/json").setBody(release.toString())
        "/update/android/kaikou-$code.apk" ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
        else -> null
    }
}
