/*
 * Sends JSON requests over OkHttp and turns each reply's ok/data/error envelope into either a
 * decoded value or a ClientError. Every call shares one PersistentCookieJar, and the last user is
 * kept as JSON in a separate preferences file. request builds the URL and body, turns OkHttp's
 * callback into a suspending call and fires the unauthorized hook on a 401. It then checks the
 * envelope before handing data to the caller's decoder.
 */
package cc.runtick.app.network

import android.content.Context
import android.content.SharedPreferences
import cc.runtick.app.core.ClientError
import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP client for a cookie-session API whose responses share an ok/data/error envelope. */
class APIClient(val baseUrl: String = "https://api.example/", context: Context? = null) {
    /**
     * The client below uses this single jar, so clearing it through clearCookies affects every
     * later request.
     */
    private val jar = PersistentCookieJar(context)
    /**
     * Null when no Context is given; then getSavedUser returns null, and remember and clearCookies
     * skip storage.
     */
    private val sessionPrefs: SharedPreferences? =
        context?.getSharedPreferences("runtick.session", Context.MODE_PRIVATE)
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(jar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Called from request on every 401 status, before the body is inspected; the call still ends
     * in a ClientError afterwards.
     */
    var unauthorized: (() -> Unit)? = null

    fun getSavedUser(): User? {
        val raw = sessionPrefs?.getString("user", null) ?: return null
        // A stored value that no longer decodes as a User gives null instead of throwing.
        return runCatching { appJson.decodeFromString(User.serializer(), raw) }.getOrNull()
    }

    fun remember(user: User) {
        sessionPrefs?.edit()?.putString("user", appJson.encodeToString(User.serializer(), user))?.apply()
    }

    private fun url(path: String): HttpUrl = (
        baseUrl.toHttpUrl().resolve(path.trimStart('/'))
            ?: throw ClientError(0, null, "无效的服务器地址")
    )

    suspend fun <T> request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        decode: (JsonElement) -> T,
    ): T {
        // Methods other than GET/HEAD get an explicit empty body when the
        // caller has no payload.
        val requestBody = if (body != null) {
            appJson.encodeToString(JsonElement.serializer(), body)
                .toRequestBody("application/json".toMediaType())
        } else if (method == "GET" || method == "HEAD") null
        else ByteArray(0).toRequestBody()
        val request = Request.Builder()
            .url(url(path))
            .method(method, requestBody)
            .build()

        val call = client.newCall(request)
        val (code, text) = try {
            // Every resume is guarded by isActive, so a cancelled coroutine is never resumed, and
            // neither a late failure nor a late response can resume it twice.
            suspendCancellableCoroutine<Pair<Int, String>> { cont ->
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // After cancellation the response is closed so its connection is released.
                        if (!cont.isActive) {
                            response.close()
                            return
                        }
                        val result = try {
                            // The body is read fully as text inside use, so the response is closed
                            // before the coroutine resumes.
                            response.use { it.code to (it.body?.string().orEmpty()) }
                        } catch (e: IOException) {
                            if (cont.isActive) cont.resumeWithException(e)
                            return
                        }
                        if (cont.isActive) cont.resume(result)
                    }
                })
                // Cancelling the coroutine cancels the HTTP call, which then reaches onFailure,
                // where the inactive continuation is ignored.
                cont.invokeOnCancellation { call.cancel() }
            }
        } catch (e: IOException) {
            // Only IOExceptions are mapped here; cancellation and other exceptions pass through
            // unchanged.
            throw networkError(e)
        }

        if (code == 401) unauthorized?.invoke()

        // An unparsable or non-object body leaves response null, so ok is null and the check below
        // fails.
        val response = runCatching { appJson.parseToJsonElement(text).jsonObject }.getOrNull()
        val ok = (response?.get("ok") as? JsonPrimitive)?.booleanOrNull
        // An explicit JSON null in data counts as missing.
        val data = response?.get("data")?.takeIf { it !is JsonNull }
        val error = response?.get("error") as? JsonObject
        val errorCode = (error?.get("code") as? JsonPrimitive)?.contentOrNull
        val errorMessage = (error?.get("message") as? JsonPrimitive)?.contentOrNull

        // Success needs all three: a 2xx status, ok exactly true and non-null data. For example, a
        // 200 carrying ok false still throws.
        if (code !in 200..299 || ok != true || data == null) {
            val message = when {
                // A 401 always gets the re-login message, not the server's one.
                code == 401 -> "登录状态已过期，请重新登录。"
                // Below 500 the server's message is used when present, with a generic fallback;
                // 5xx always gets a fixed text.
                code < 500 -> errorMessage ?: "暂时无法读取服务器响应，请稍后重试。"
                else -> "服务暂时不可用，请稍后重试。"
            }
            // errorCode becomes UNKNOWN when the envelope carries no error code.
            throw ClientError(code, errorCode ?: "UNKNOWN", message)
        }

        return try {
            decode(data)
        } catch (_: SerializationException) {
            // Only a SerializationException from decode is mapped; any other exception it throws
            // propagates.
            throw ClientError(code, "INVALID_RESPONSE", "暂时无法读取服务器响应，请稍后重试。")
        }
    }

    fun clearCookies() {
        jar.clear()
        // Clearing the whole session file also drops the saved user.
        sessionPrefs?.edit()?.clear()?.apply()
    }

    /**
     * Transport failures get status 0 and no error code, with separate messages for timeouts,
     * unreachable hosts and everything else.
     */
    private fun networkError(error: IOException): ClientError = ClientError(
        0,
        null,
        when (error) {
            is SocketTimeoutException -> "连接服务器超时，请检查网络后重试"
            is ConnectException,
            is UnknownHostException,
            is NoRouteToHostException,
            is PortUnreachableException -> "网络连接已断开，请检查网络设置"
            else -> "暂时无法连接服务器，请稍后重试"
        },
    )
}
