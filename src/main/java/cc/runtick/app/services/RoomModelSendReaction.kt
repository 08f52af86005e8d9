/*
 * Pushes a reaction to TrainingSync for the current user, turning failures into a user notice
 * instead of an exception.
 */
package cc.runtick.app.services

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

internal suspend fun RoomModel.sendReaction(path: String, body: JsonObject, raceId: String) {
    try {
        TrainingSync.send(
            context,
            api,
            user.id,
            path,
            body,
            raceId,
        )
    } catch (e: CancellationException) {
        // Cancellation must propagate so the coroutine actually stops.
        throw e
    } catch (_: Exception) {
        _reactionNotice.value = "反应时暂未同步，已保留在本机；正式计时不受影响。"
    }
}
