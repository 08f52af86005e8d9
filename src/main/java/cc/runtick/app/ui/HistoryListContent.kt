/*
 * Wraps the history list's content builder in an object that a lazy list can take as its content
 * lambda. The callbacks, state holders, API client, room, coroutine scope and date format are
 * captured once at construction. They are then handed unchanged to historyListContent along with
 * the LazyListScope supplied on each call. historyListContent lays out the list: back, title, solo
 * entry and filters, the records, then the loading, error, empty or end row.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: APIClient,
    private val room: String?,
    private val error: MutableState<String>,
    private val generation: MutableIntState,
    private val showSolo: MutableState<Boolean>,
    private val dateFormat: SimpleDateFormat
) : (LazyListScope) -> Unit {
    override operator fun invoke(list: LazyListScope) {
        // The captured fields are state holders, not values, so each call passes along whatever
        // those holders contain at that moment.
        historyListContent(onBack, loading, options, historyData, user, athleteId, distanceIndex, distance, sort, scope, api, room, error, generation, showSolo, dateFormat, list)
    }
}

internal fun historyListContent(
    onBack: () -> Unit,
    loading: MutableState<Boolean>,
    options: List<Int>,
    historyData: MutableState<HistoryData?>,
    user: User,
    athleteId: MutableState<Long>,
    distanceIndex: MutableFloatState,
    distance: MutableState<Int>,
    sort: MutableState<String>,
    scope: CoroutineScope,
    api: APIClient,
    room: String?,
    error: MutableState<String>,
    generation: MutableIntState,
    showSolo: MutableState<Boolean>,
    dateFormat: SimpleDateFormat,
    list: LazyListScope,
) {
    val data = historyData.value
    val records = data?.records ?: emptyList()
    list.item { BackButtonItem(onBack)(this) }
    list.item { Text("历史成绩", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = RT.ink) }
    list.item { SoloButtonItem(showSolo)(this) }
    list.item { FilterItem(options, historyData, user, athleteId, distanceIndex, distance, sort)(this) }
    // Items are keyed by raceId, which relies on the deduplication in load.
    list.items(records.size, HistoryItemKey({ it.raceId }, records), HistoryItemContentType(NoContentType, records)) { index ->
        HistoryRecordItem(records, user, scope, api, room, loading, historyData, generation, athleteId, distance, sort, error, distanceIndex, dateFormat)(this, index)
    }
    if (loading.value) list.item { Text("加载中...", Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
    if (error.value.isNotEmpty()) list.item { HistoryErrorItem(scope, user, room, api, error, historyData, loading, generation, athleteId, distance, sort, distanceIndex)(this) }
    if (!loading.value && data?.records?.isEmpty() == true) list.item { Text("暂无成绩", Modifier.fillMaxWidth().padding(40.dp), textAlign = TextAlign.Center) }
    // The end marker needs at least one record and a response with hasMore set to false.
    if (data != null && data.records.isNotEmpty() && !data.hasMore) list.item { Text("已加载全部成绩", Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center) }
    list.item { Spacer(Modifier.height(24.dp)) }
}
