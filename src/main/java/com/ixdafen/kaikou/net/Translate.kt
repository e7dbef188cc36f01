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
 * matched before the general IOException branch.
 */
fun netMessage(e: Throwable): String = when (e) {
    is UnknownHostException -> "没有网络"
    is SocketTimeoutException -> "网络超时"
    is IOException -> "网络错误"
    else -> "服务器出错"
}
