/*
 * Keeps a queue of training attempts in the "runtick.training" SharedPreferences file, storing
 * each attempt's path and body as JSON under a key built from the server base URL, user id and
 * attempt id. send stores the entry before posting it, so a failed or interrupted request leaves
 * it for retry to replay later. Entries are deleted only while their stored value still matches
 * what was delivered. activeRetries keeps two retry runs for the same namespace from overlapping,
 * and count reports how many entries are queued.
 */
package cc.runtick.app.services

import android.content.Context

import cc.runtick.app.core.ClientError
import cc.runtick.app.network.APIClient

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Durable offline queue for completed training attempts. */
object TrainingSync {
    /**
     * Namespaces with a retry run in progress; add returns false for one already present.
     */
    private val activeRetries = ConcurrentHashMap.newKeySet<String>()

    /**
     * For userId 7 and id "a1" the key is "training:<baseUrl>:7:a1", so queues for different
     * servers or users never mix.
     */
    private fun prefix(api: APIClient, userId: Long): String =
        "training:${api.baseUrl}:$userId:"

    /** Persists the attempt synchronously with commit(). */
    @Suppress("ApplySharedPref")
    fun enqueue(context: Context, api: APIClient, userId: Long, path: String, body: JsonObject, id: String) {
        context.getSharedPreferences("runtick.training", Context.MODE_PRIVATE).edit()
            .putString(prefix(api, userId) + id, buildJsonObject { put("path", path); put("body", body) }.toString())
            .commit()
    }

    @Suppress("ApplySharedPref")
    suspend fun send(context: Context, api: APIClient, userId: Long, path: String, body: JsonObject, id: String) {
        val prefs = context.getSharedPreferences("runtick.training", Context.MODE_PRIVATE)
        val key = prefix(api, userId) + id
        val value = buildJsonObject { put("path", path); put("body", body) }.toString()
        // commit writes synchronously, so the entry is stored before the request; if the request
        // throws, the removal below is skipped and the entry stays queued.
        prefs.edit().putString(key, value).commit()
        api.request(path, "POST", body) { }
        // An entry rewritten under the same id during the request no longer matches and survives.
        if (prefs.getString(key, null) == value) prefs.edit().remove(key).apply()
    }

    suspend fun retry(context: Context, api: APIClient, userId: Long) {
        val prefs = context.getSharedPreferences("runtick.training", Context.MODE_PRIVATE)
        val ns = prefix(api, userId)
        // A concurrent run for this namespace is already replaying, so this call does nothing.
        if (!activeRetries.add(ns)) return
        try {
            for ((key, value) in prefs.all) {
                if (!key.startsWith(ns) || value !is String) continue
                try {
                    val json = Json.parseToJsonElement(value).jsonObject
                    api.request(
                        json["path"]!!.jsonPrimitive.content,
                        "POST",
                        json["body"]!!.jsonObject,
                    ) { }
                    // Only the exact snapshot delivered above may be removed.
                    if (prefs.getString(key, null) == value) prefs.edit().remove(key).apply()
                } catch (error: CancellationException) {
                    // Rethrown so coroutine cancellation ends the run instead of counting as a
                    // failed entry.
                    throw error
                } catch (error: Exception) {
                    // Any non-ClientError exception gets status 0 and ends the run, while a 404
                    // keeps the entry and continues.
                    val status = (error as? ClientError)?.status ?: 0
                    // Failed entries stay queued. Errors without a status, 401
                    // and 5xx stop this run; other client errors move on to the
                    // next entry.
                    if (status == 0 || status == 401 || status >= 500) return
                }
            }
        } finally {
            // Runs on every exit, including the early returns and rethrows, so later retries are
            // not blocked.
            activeRetries.remove(ns)
        }
    }

    fun count(context: Context, api: APIClient, userId: Long): Int {
        val ns = prefix(api, userId)
        return context.getSharedPreferences("runtick.training", Context.MODE_PRIVATE).all.keys.count { it.startsWith(ns) }
    }

    /** A missing reaction time is sent as JSON null. */
    fun reactionBody(ms: Double?, status: String): JsonObject = buildJsonObject {
        // 312.5 is sent as a number, and null as JSON null.
        put("reactionMs", ms?.let { JsonPrimitive(it) } ?: JsonNull)
        put("reactionStatus", status)
    }
}
