/*
 * Wraps the history list's content builder in an object that a lazy list can take as its content
 * lambda. The callbacks, state holders, API client, room, coroutine scope and date format are
 * captured once at construction. They are then handed unchanged to historyListContent along with
 * the LazyListScope supplied on each call.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

class HistoryListContent(
    private val onBack: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val options: List<Int>,
    private val historyData: MutableState<HistoryData?>,
    private val user: User,
    private val athleteId: MutableState<Long>,
    private val distanceIndex: MutableFloatState,
    private val distance: MutableState<Int?>,
    private val sort: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: APIClient,
    private val room: String,
    private val error: MutableState<String?>,
    private val generation: MutableIntState,
    private val showSolo: MutableState<Boolean>,
    private val dateFormat: SimpleDateFormat
) : (LazyListScope) -> Unit {
    override operator fun invoke(p1: LazyListScope) {
        // The captured fields are state holders, not values, so each call passes along whatever
        // those holders contain at that moment.
        historyListContent(onBack, loading, options, historyData, user, athleteId, distanceIndex, distance, sort, scope, api, room, error, generation, showSolo, dateFormat, p1)
    }
}
