/*
 * Deletes one history record through the API, then reloads the history list, and puts any failure
 * into the shared error state. It holds every piece of screen state the reload needs and passes it
 * unchanged to load with reset set to true. The work runs in a coroutine launched on the given
 * scope, so invoke returns at once, before the delete finishes.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteRecordAction(
    private val scope: CoroutineScope,
    private val api: APIClient,
    private val record: HistoryRecordDto,
    private val user: User,
    private val room: String?,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<HistoryData?>,
    private val generation: MutableIntState,
    private val athleteId: MutableState<Long>,
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>,
    private val error: MutableState<String>,
    private val distanceIndex: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Deletes the record on the server, then reloads the history from scratch.
            try {
                // The empty lambda ignores the response. If this call throws, the reload is
                // skipped and the catch below runs.
                api.request(
                    "/api/history/${record.raceId}",
                    "DELETE",
                ) { }
                load(
                    user = user,
                    room = room,
                    api = api,
                    loading = loading,
                    data = data,
                    generation = generation,
                    athleteId = athleteId,
                    distance = distance,
                    sort = sort,
                    error = error,
                    distanceIndex = distanceIndex,
                    reset = true,
                )
            } catch (throwable: Exception) {
                // Cancellation is rethrown so that a cancelled scope ends the coroutine instead of
                // showing an error message.
                if (throwable is CancellationException) throw throwable
                // When the exception has no message, a fixed fallback text is shown.
                error.value = throwable.message ?: "删除失败"
            }
        }
    }
}
