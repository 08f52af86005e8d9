/*
 * Exception that carries a retry delay; its message rounds up, so 1500 ms reads as 2 seconds.
 */
package cc.runtick.app.core

import kotlin.math.ceil

class HTTPTimeRateLimit(val delayMs: Double) :
    Exception("HTTP 时间源限流或暂不可用，约 ${ceil(delayMs / 1000).toLong()} 秒后可重试")
