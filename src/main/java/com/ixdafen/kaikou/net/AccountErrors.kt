package com.ixdafen.kaikou.net

/**
 * Backend error code → user-facing Chinese message.
 *
 * Codes are matched on the stable uppercase code, not on the server's
 * human-readable message.
 */
object AccountErrors {

    /** code → 中文 */
    private val MAP = mapOf(
        "EMAIL_INVALID" to "邮箱格式不对",
        "CODE_INVALID" to "验证码不对",
        "CODE_EXPIRED" to "验证码已过期，请重新获取",
        "CODE_COOLDOWN" to "发送太频繁，请稍后再试",
        "CODE_TOO_MANY_ATTEMPTS" to "试错次数太多，请重新获取验证码",
        "RATE_LIMITED" to "操作太频繁，请稍后再试",
        "MAIL_NOT_CONFIGURED" to "邮件暂时发不出去，请稍后再试",
        "MAIL_SEND_FAILED" to "邮件暂时发不出去，请稍后再试",
        "DEVICE_INVALID" to "设备标识异常，请重装后再试",
        "REFRESH_REUSED" to "登录已失效，请重新登录",
        "REFRESH_INVALID" to "登录已失效，请重新登录",
        "REFRESH_EXPIRED" to "登录已过期，请重新登录",
        "ACCOUNT_GONE" to "账号已注销，请重新登录",
        "LOGIN_REQUIRED" to "请先登录",
        "NETWORK" to "网络不通，稍后再试",
        "NO_BACKEND" to "服务地址没配置",
    )

    /**
     * Friendly message for a response that may carry an error object.
     * Prefers the stable [code]; falls back to an HTTP-status bucket, then to
     * a non-blank [serverMsg] unless the status is 502/503.
     */
    fun friendly(status: Int, code: String, serverMsg: String): String {
        // 404 (by status or code) means the account service isn't available at this address.
        if (status == 404 || code == "HTTP_404" || code == "NOT_FOUND") return "账号服务暂未开放"
        // A mapped code wins over the status, so a 503 carrying RATE_LIMITED shows the rate-limit
        // text, not the mail text.
        MAP[code]?.let { return it }
        // Only reached for codes missing from MAP, and by then 404 has already returned.
        return when (status) {
            503 -> "邮件暂时发不出去，请稍后再试"
            // Any other status shows a non-blank serverMsg verbatim, except 502; a blank message
            // gives the generic retry text.
            401 -> "请重新登录"
            else -> if (serverMsg.isNotBlank() && status !in listOf(502, 503)) serverMsg else "出错了，请重试"
        }
    }
}
