/*
 * Adapts handleResult to a one-argument callback. When built, it captures the generation id, start
 * id, deadline, stage list, API client, scope and state holders, then forwards all of them with
 * each ReactionResult it receives. Each instance always passes the same generation id and
 * deadline, whatever the shared state later holds, and it returns whatever handleResult returns.
 */
package cc.runtick.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import cc.runtick.app.core.ReactionResult
import cc.runtick.app.core.StageDelay
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

class `StartResultHandler`(
    private val generationId: UUID,
    private val context: Context,
    private val api: APIClient,
    private val user: User,
    private val startId: String,
    private val scope: CoroutineScope,
    private val resultState: MutableState<ReactionResult?>,
    private val errorState: MutableState<String?>,
    private val deadlineValue: Double,
    private val stages: List<StageDelay>,
    private val cueState: MutableState<String>,
) : (ReactionResult) -> Any? {
    override fun invoke(reaction: ReactionResult): Any? = `handleResult`(
        `generationId`, `context`, `api`, `user`, `startId`, `scope`, `resultState`, `errorState`, `deadlineValue`, `stages`, `cueState`, `reaction`
    )
}
