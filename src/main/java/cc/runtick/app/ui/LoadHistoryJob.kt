/*
 * Runs a history load by passing all shared screen state to load. The reset flag depends on
 * whether records have been loaded yet: with no records, or no data at all, the run starts from
 * scratch; with records present, it retries the next page.
 */
package cc.runtick.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient

internal class LoadHistoryJob(
    private val data: MutableState<HistoryData?>,
    private val user: User,
    private val room: String?,
    private val api: APIClient,
    private val loading: MutableState<Boolean>,
    private val generation: MutableIntState,
    private val athleteId: MutableState<Long>,
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>,
    private val error: MutableState<String>,
    private val distanceIndex: MutableFloatState,
) {
    suspend operator fun invoke() {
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
            reset = data.value?.records?.isEmpty() != false,
        )
    }
}
