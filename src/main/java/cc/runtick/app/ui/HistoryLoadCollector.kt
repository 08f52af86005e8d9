/*
 * Bridges a flow of boolean signals to paged history loading. Every state holder it receives is
 * passed on to load, so results, errors and the loading flag end up in the screen's shared
 * state.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page when the flow emits true, nothing is loading and more results remain.
class HistoryLoadCollector(
    private val loading: MutableState<Boolean>,
    private val historyData: MutableState<HistoryData?>,
    private val user: User,
    private val room: String?,
    private val api: APIClient,
    private val generation: MutableIntState,
    private val athleteId: MutableState<Long>,
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>,
    private val error: MutableState<String>,
    private val distanceIndex: MutableFloatState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The loading check stops a second page request while one is still running; a false
        // emission does nothing.
        if (value && !loading.value) {
            val data = historyData.value
            // When historyData is null or hasMore is false, the emission is ignored.
            if (data != null && data.hasMore) {
                // Every paging call from here passes false as the final load argument.
                load(user, room, api, loading, historyData, generation, athleteId, distance, sort, error, distanceIndex, false)
            }
        }
    }
}
