/*
 * Shared helpers that turn name lists into request JSON, and turn network exceptions or failed
 * HTTP replies into short Chinese messages for the user.
 */
package com.ixdafen.kaikou.net

import com.ixdafen.kaikou.NameEntry
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** names 的 JSON 形式；列表为空时返回 null。 */
internal fun namesJson(names: List<NameEntry>): JSONArray? {
    if (names.isEmpty()) return null
    val arr = JSONArray()
    // pinned 优先，最多 100 个；english / pinyin 非空白时才带。
    names.sortedByDescending { it.pinned }.take(100).forEach {
        val o = JSONObject().put("text", it.text).put("kind", it.kind)
        if (it.english.isNotBlank()) o.put("english", it.english)
        if (it.pinyin.isNotBlank()) o.put("pinyin", it.pinyin)
        arr.put(o)
    }
    return arr
}

/**
 * UnknownHostException and SocketTimeoutException are IOException subclasses, so they must be
 * matched before the IOException branch.
 */
fun netMessage(e: Throwable): String = when (e) {
    is UnknownHostException -> "没有网络"
    is SocketTimeoutException -> "网络超时"
    is IOException -> "网络错误"
    else -> "服务器出错"
}

/** 非 2xx 回复的提示：body 里有限流/封禁的 code 时按它说，否则按状态码。 */
fun httpMessage(code: Int, body: String): String {
    val j = runCatching { JSONObject(body) }.getOrNull()
    j?.let { Backend.gateMessage(it.optString("code"), it.optString("scope")) }?.let { return it }
    // Example: a non-JSON 503 body gives "服务器出错（503），稍后再试", and 404 gives "请求失败（404）".
    return if (code >= 500) "服务器出错（$code），稍后再试" else "请求失败（$code）"
}
