/*
 * Builds a JSON object holding an event's kind, its time and its uncertainty in milliseconds.
 */
package cc.runtick.app.services

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun eventBody(kind: String, at: Double, uncertaintyMs: Double): JsonObject = buildJsonObject {
    put("kind", kind)
    put("at", at)
    put("uncertaintyMs", uncertaintyMs)
}
