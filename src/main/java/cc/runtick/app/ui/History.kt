/*
 * Shows a user's race history as a paged, filterable list, with a switch to a separate solo view.
 * HistoryView keeps the selected athlete, distance and sort in remembered state. One effect, keyed
 * on a selection string built from those values, reloads the list from the start. A second effect
 * watches the scroll position and fetches the next page using the stored cursor. A generation
 * counter and a snapshot of the selection discard late responses, so pages from an old filter
 * never merge into the current list. The list itself is drawn by HistoryListContent from the same
 * state holders, and load is the one loader that the list's pieces share.
 */
package cc.runtick.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun HistoryView(api: APIClient, user: User, room: String?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val showSolo = remember { mutableStateOf(false) }
    // The early return removes every remember below from composition, so coming back from the solo
    // view starts fresh: data is null and athleteId is user.id again.
    if (showSolo.value) { SoloHistoryView(api = api, onBack = { showSolo.value = false }); return }
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    val data = remember { mutableStateOf<HistoryData?>(null) }
    val athleteId = remember { mutableStateOf(user.id) }
    val distance = remember { mutableStateOf(0) }
    val distanceIndex = remember { mutableFloatStateOf(0f) }
    val sort = remember { mutableStateOf("date-desc") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val generation = remember { mutableIntStateOf(0) }
    val dateFormat = remember { SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()) }
    val selection = "${athleteId.value}:${distance.value}:${sort.value}:${user.avatar}"

    // Any change to the key cancels the running effect, and with it its request, before a fresh
    // first-page load.
    LaunchedEffect(selection) { load(user, room, api, loading, data, generation, athleteId, distance, sort, error, distanceIndex, reset = true) }
    // Switching athletes resets the distance. This also runs on first composition, when distance
    // is already 0.
    LaunchedEffect(athleteId.value) { distance.value = 0; distanceIndex.floatValue = 0f }
    // Loading starts once the last visible item is within three of the end: with 12 items,
    // reaching index 9 triggers it. Keying on nextCursor restarts the flow after each page, so a
    // list still short enough to show its end keeps loading.
    LaunchedEffect(list, data.value?.nextCursor, selection) {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= list.layoutInfo.totalItemsCount - 3 } ?: false }
            .distinctUntilChanged()
            .collect(HistoryLoadCollector(loading, data, user, room, api, generation, athleteId, distance, sort, error, distanceIndex))
    }

    // The leading 0 is the "全部" option, so index 0 always means no distance filter.
    val distances = listOf(0) + (data.value?.distances ?: emptyList())
    LazyColumn(
        modifier = Modifier.fillMaxSize().rtBackdrop(),
        state = list,
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = HistoryListContent(onBack, loading, distances, data, user, athleteId, distanceIndex, distance, sort, scope, api, room, error, generation, showSolo, dateFormat),
    )
}

// A refresh always runs. A non-refresh call appends a page only when nothing is loading and
// the last response set hasMore to true. With data still null, hasMore != true holds, so a
// page request returns at once.
suspend fun load(
    user: User,
    room: String?,
    api: APIClient,
    loading: MutableState<Boolean>,
    data: MutableState<HistoryData?>,
    generation: MutableIntState,
    athleteId: MutableState<Long>,
    distance: MutableState<Int>,
    sort: MutableState<String>,
    error: MutableState<String>,
    distanceIndex: MutableFloatState,
    reset: Boolean,
) {
    if (!reset && (loading.value || data.value?.hasMore != true)) return
    // Bumping generation invalidates any request already in flight. Only records and paging
    // are cleared, so athletes and distances from the previous response keep the filter rows
    // drawn during the reload.
    if (reset) { generation.intValue++; data.value = data.value?.copy(records = emptyList(), hasMore = false, nextCursor = null) }
    val requestGeneration = generation.intValue
    // This matches the LaunchedEffect keys, so an avatar change also counts as a new
    // selection.
    val requestSelection = "${athleteId.value}:${distance.value}:${sort.value}:${user.avatar}"
    val current = data.value
    loading.value = true
    error.value = ""
    try {
        // Every sort id must have the form field-direction, e.g. "duration-asc" gives
        // sort=duration&direction=asc.
        val sortParts = sort.value.split("-")
        val query = buildString {
            append("/api/history?athleteId=${athleteId.value}&limit=5&sort=${sortParts[0]}&direction=${sortParts[1]}&includeTrend=false")
            // The cursor is sent only when appending; a refresh always asks for the first
            // page.
            if (!reset && current?.nextCursor != null) append("&cursor=${Uri.encode(current.nextCursor)}")
            // A distance of 0 means all distances, so no filter parameter is sent.
            if (distance.value > 0) append("&distance=${distance.value}")
            room?.let { append("&room=$it") }
        }
        val result = api.request(query) { appJson.decodeFromJsonElement(HistoryData.serializer(), it) }
        // This throws if the effect was cancelled during the request, so a superseded load
        // writes no state.
        coroutineContext.ensureActive()
        val latestSelection = "${athleteId.value}:${distance.value}:${sort.value}:${user.avatar}"
        // Drop the response if a newer request or a changed selection has superseded it.
        if (requestGeneration == generation.intValue && latestSelection == requestSelection) {
            // The new page is appended to the records held when the request began. distinctBy
            // keeps the first copy of a raceId, so a record repeated across a page boundary
            // shows once, as the list item keys require.
            data.value = result.copy(records = ((current?.records ?: emptyList()) + result.records).distinctBy { it.raceId })
            // If the chosen distance is missing from the new distances, the filter falls back
            // to all. That changes the selection key and triggers another refresh.
            if (distance.value != 0 && !result.distances.contains(distance.value)) { distance.value = 0; distanceIndex.floatValue = 0f }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Failures of superseded requests are not shown.
        if (requestGeneration == generation.intValue) error.value = exception.message ?: "加载成绩失败"
    } finally {
        // A newer request owns the loading flag, so an older one must not clear it.
        if (requestGeneration == generation.intValue) loading.value = false
    }
}

/** A chip's id, handed back on selection, and the text it shows. */
data class FilterOption(val id: String, val label: String)

/**
 * Draws horizontally scrolling chips and highlights the one whose id equals selectedId. The caller
 * owns the selection and updates it through onSelect.
 */
@Composable
internal fun FilterChipRow(options: List<FilterOption>, selectedId: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        options.forEach { option ->
            Text(option.label, modifier = Modifier.background(if (option.id == selectedId) RT.aqua.copy(alpha = 0.3f) else RT.background, RoundedCornerShape(50)).clickable { onSelect(option.id) }.padding(horizontal = 14.dp, vertical = 8.dp), color = RT.ink, fontSize = 13.sp)
        }
    }
}
