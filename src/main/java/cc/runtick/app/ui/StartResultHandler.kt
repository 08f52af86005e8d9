/*
 * Adapts handleResult to a one-argument callback. When built, it captures the generation holder
 * and id, start id, gun time, stage list, API client, scope and state holders, then forwards all
 * of them with each ReactionResult it receives. Each instance always passes the same generation id
 * and gun time, whatever the shared state later holds, and it returns whatever handleResult
 * returns. handleResult is the solo gun callback: it shows the reaction only while its attempt is
 * current, then queues the start record in TrainingSync and posts it.
 */
package cc.runtick.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient
import cc.runtick.app.services.TrainingSync

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StartResultHandler(
    private val generation: MutableState<UUID>,
    private val generationId: UUID,
    private val context: Context,
    private val api: APIClient,
    private val user: User,
    private val startId: String,
    private val scope: CoroutineScope,
    private val resultState: MutableState<ReactionResult?>,
    private val errorState: MutableState<String?>,
    private val firedAt: Double,
    private val stages: List<StageDelay>,
    private val cueState: MutableState<String>,
) : (ReactionResult) -> Any? {
    override fun invoke(reaction: ReactionResult): Any? = handleResult(
        generation, generationId, context, api, user, startId, scope, resultState, errorState, firedAt, stages, cueState, reaction
    )
}

/** firedAt is the gun time the reaction was measured from. */
internal fun handleResult(
    generation: MutableState<UUID>,
    generationId: UUID,
    context: Context,
    api: APIClient,
    user: User,
    startId: String,
    scope: CoroutineScope,
    resultState: MutableState<ReactionResult?>,
    errorState: MutableState<String?>,
    firedAt: Double,
    stages: List<StageDelay>,
    cueState: MutableState<String>,
    reaction: ReactionResult,
): Job {
    if (generation.value == generationId) {
        setSoloResult(resultState, reaction)
        setSoloCue(cueState, "")
    }
    // The payload is built and sent even when the token no longer matches, so a recorded reaction
    // is still synced after the UI has moved on.
    val body = buildJsonObject {
        put("id", startId)
        put("firedAt", firedAt)
        put("athleteId", user.id)
        put("settings", appJson.encodeToJsonElement(ListSerializer(StageDelay.serializer()), stages))
        // A missing reactionMs is sent as an explicit JSON null instead of being left out.
        put("reactionMs", reaction.reactionMs?.let { JsonPrimitive(it) } ?: JsonNull)
        put("reactionStatus", reaction.reactionStatus)
    }
    TrainingSync.enqueue(context, api, user.id, "/api/starts", body, startId)
    // Launched on the stored scope rather than the attempt's own; it uses the same body and id
    // that were queued above.
    return scope.launch {
        soloStartSync(context, api, user, body, startId, errorState)
    }
}
