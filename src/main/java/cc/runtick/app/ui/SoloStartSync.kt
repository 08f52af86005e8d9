/*
 * Sends a start record body to "/api/starts" through TrainingSync, keyed by the user id and the
 * given id. Any other failure only sets a fixed error message on the error state and is not
 * rethrown.
 */
package cc.runtick.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.TrainingSync

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

internal suspend fun soloStartSync(
    context: Context,
    api: APIClient,
    user: User,
    body: JsonObject,
    id: String,
    errorState: MutableState<String?>,
) {
    try {
        TrainingSync.send(context, api, user.id, "/api/starts", body, id)
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        setSoloError(errorState, "记录尚未同步，已保留在此设备上。请联网后重试。")
    }
}
