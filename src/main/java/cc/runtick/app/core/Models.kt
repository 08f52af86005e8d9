/*
 * Decodes the data element of a server response into model types through appJson. Every decoder
 * runs inside decodeOrThrow, so a missing field, a wrong shape or a serializer failure becomes a
 * ClientError with code 0, while a ClientError raised inside passes through unchanged. Required
 * keys go through requireElement, where an absent key and a JSON null both fail. The room and race
 * keys are optional and decode to null instead.
 */
package cc.runtick.app.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ignoreUnknownKeys lets responses carry extra fields without failing, and isLenient accepts
 * loosely formatted JSON.
 */
val appJson: Json = Json { ignoreUnknownKeys = true; isLenient = true }

// ClientErrors pass through unchanged; any other failure becomes a generic format error.
private inline fun <T> decodeOrThrow(block: () -> T): T =
    try {
        block()
    } catch (e: ClientError) {
        throw e
    } catch (e: Exception) {
        throw ClientError(0, null, "响应格式无效")
    }

private fun JsonObject.requireElement(key: String): JsonElement =
    this[key]?.takeUnless { it is JsonNull } ?: throw ClientError(0, null, "响应格式无效")

fun decodeUser(data: JsonElement): User = decodeOrThrow {
    appJson.decodeFromJsonElement(User.serializer(), data.jsonObject.requireElement("user"))
}

fun decodeRoom(data: JsonElement): Room = decodeOrThrow {
    appJson.decodeFromJsonElement(Room.serializer(), data.jsonObject.requireElement("room"))
}

/**
 * A missing or null room yields null, but a room that is present and malformed still fails; only
 * its code is kept.
 */
fun decodeCurrentRoomCode(data: JsonElement): String? = decodeOrThrow {
    data.jsonObject["room"]?.takeUnless { it is JsonNull }
        ?.let { appJson.decodeFromJsonElement(Room.serializer(), it).code }
}

fun decodeRoomDetail(data: JsonElement): RoomDetailData = decodeOrThrow {
    appJson.decodeFromJsonElement(RoomDetailData.serializer(), data)
}

/**
 * An object or array under deviceRole makes jsonPrimitive throw, and decodeOrThrow turns that into
 * the same format error.
 */
fun decodeDeviceRole(data: JsonElement): String = decodeOrThrow {
    data.jsonObject.requireElement("deviceRole").jsonPrimitive.contentOrNull
        ?: throw ClientError(0, null, "响应格式无效")
}

fun decodeRace(data: JsonElement): Race? = decodeOrThrow {
    data.jsonObject["race"]?.takeUnless { it is JsonNull }?.let { appJson.decodeFromJsonElement(Race.serializer(), it) }
}

fun decodeHistoryRecord(data: JsonElement): HistoryRecord = decodeOrThrow {
    appJson.decodeFromJsonElement(HistoryRecord.serializer(), data.jsonObject.requireElement("result"))
}

fun decodeClock(data: JsonElement): ClockResponse = decodeOrThrow {
    appJson.decodeFromJsonElement(ClockResponse.serializer(), data)
}
