/*
 * Unchecked exception that carries a numeric status and an optional code alongside its message.
 */
package cc.runtick.app.core

class ClientError(
    val status: Int,
    val code: String?,
    message: String,
) : RuntimeException(message)
