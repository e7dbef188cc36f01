package com.ixdafen.kaikou.net

import org.json.JSONObject

/**
 * /translate/stream 的 SSE 逐行解析：`event:` 行记下事件名，`data:` 行攒数据（多行用换行连接），
 * 空行结束一个事件，把攒下的 JSON 交给 [TEvent.parse]。JSON 里没写 "event" 时用 `event:` 行的名字。
 */
object SseParser {
    /** 喂完一行后的状态；[out] 是这一行结束的事件，没有则为 null。 */
    data class FeedResult(val curEvent: String, val curData: String?, val out: TEvent?)

    fun feed(line: String, curEvent: String, curData: String?): FeedResult {
        if (line.isEmpty()) {
            // Data that is not JSON ends the event without output; the state resets either way.
            val o = curData?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (o != null && !o.has("event")) o.put("event", curEvent)
            return FeedResult("message", null, o?.let { TEvent.parse(it) })
        }
        // Lines starting with ':' are comments (keep-alives); unknown fields are ignored.
        if (line.startsWith(":")) return FeedResult(curEvent, curData, null)
        val value = line.substringAfter(':', "").removePrefix(" ")
        return when (line.substringBefore(':')) {
            "event" -> FeedResult(value, curData, null)
            "data" -> FeedResult(curEvent, if (curData == null) value else "$curData\n$value", null)
            else -> FeedResult(curEvent, curData, null)
        }
    }
}
