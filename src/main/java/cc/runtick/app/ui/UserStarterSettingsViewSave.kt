/*
 * Sends the current stage list to the server with a PUT and replaces the local stages with the
 * list the server returns. The saving, saved and error flags are set around the request so the UI
 * can show progress, success or failure.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableState
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.StarterSettingsResponse
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject

class UserStarterSettingsViewSave(
    private val api: APIClient,
    private val saving: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stages: MutableState<List<StageDelay>>,
) {
    /** Saves the stage settings under the route's `starterSettings` key and applies the returned list. */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // The flags are reset first so that an earlier success or error is not shown while this
        // request runs.
        setUserStarterSaving(saving, true)
        setUserStarterSaved(saved, false)
        setUserStarterError(error, "")
        try {
            val body = buildJsonObject {
                put("starterSettings", appJson.encodeToJsonElement(ListSerializer(StageDelay.serializer()), userStarterStages(stages)))
            }
            val savedStages = api.request(
                "/api/auth/starter-settings",
                "PUT",
                body,
            ) { element ->
                appJson.decodeFromJsonElement(StarterSettingsResponse.serializer(), element).starterSettings
            }
            // The local stages become the list the server returned, not the list that was sent.
            setUserStarterStages(stages, savedStages)
            setUserStarterSaved(saved, true)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // If the exception has no message, a fixed fallback text is shown; saved stays false.
            setUserStarterError(error, exception.message ?: "保存失败")
        } finally {
            // Runs on both success and failure, so saving is always cleared once the request ends.
            setUserStarterSaving(saving, false)
        }
    }
}
