package com.ixdafen.kaikou.net

import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 预先连好的 /ws/transcribe 备用连接。App 里还没有地方预先建立备用连接，所以 [take] 总是 null，
 * [TranscribeSocket.open] 随即新开一条。
 */
object WsStandby {
    /** 取走为 [token] 预连好并已接上 [listener] 的连接；没有时为 null。 */
    fun take(token: String, listener: WebSocketListener): WebSocket? = null
}
