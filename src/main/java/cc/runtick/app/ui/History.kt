/*
 * Shows a user's race history as a paged, filterable list, with a switch to a separate solo view.
 * HistoryView keeps the selected athlete, distance and sort in remembered state. One effect, keyed
 * on a selection string built from those values, reloads the list from the start. A second effect
 * watches the scroll position and fetches the next page using the stored cursor. A generation
 * counter and a snapshot of the selection discard late responses, so pages from an old filter
 * never merge into the current list.
 */
package cc.runtick.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.runtick.app.core.User
import cc.runtick.app.core.appJson
import cc.runtick.app.network.APIClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun HistoryView(api: APIClient, user: User, room: String?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    var isSolo by remember { mutableStateOf(false) }
    // The early return removes every remember below from composition, so coming back from the solo
    // view starts fresh: data is null and athleteId is user.id again.
    if (isSolo) { SoloHistoryView(api = api, onBack = { isSolo = false }); return }
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    var data by remember { mutableStateOf<HistoryData?>(null) }
    var athleteId by remember { mutableStateOf(user.id) }
    var distance by remember { mutableStateOf(0) }
    var distanceIndex by remember { mutableFloatStateOf(0f) }
    var sort by remember { mutableStateOf("date-desc") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var generation by remember { mutableIntStateOf(0) }
    val dateFormat = remember { SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault()) }

    // A refresh always runs. A non-refresh call appends a page only when nothing is loading and
    // the last response set hasMore to true. With data still null, hasMore != true holds, so a
    // page request returns at once.
    suspend fun load(refresh: Boolean) {
        if (!refresh && (loading || data?.hasMore != true)) return
        // Bumping generation invalidates any request already in flight. Only records and paging
        // are cleared, so athletes and distances from the previous response keep the filter rows
        // drawn during the reload.
        if (refresh) { generation++; data = data?.copy(records = emptyList(), hasMore = false, nextCursor = null) }
        val requestGeneration = generation
        // This matches the LaunchedEffect keys, so an avatar change also counts as a new
        // selection.
        val requestSelection = "$athleteId:$distance:$sort:${user.avatar}"
        val current = data
        loading = true
        error = ""
        try {
            // Every sort id must have the form field-direction, e.g. "duration-asc" gives
            // sort=duration&direction=asc.
            val sortParts = sort.split("-")
            val query = buildString {
                append("/api/history?athleteId=$athleteId&limit=5&sort=${sortParts[0]}&direction=${sortParts[1]}&includeTrend=false")
                // The cursor is sent only when appending; a refresh always asks for the first
                // page.
                if (!refresh && current?.nextCursor != null) append("&cursor=${Uri.encode(current.nextCursor)}")
                // A distance of 0 means all distances, so no filter parameter is sent.
                if (distance > 0) append("&distance=$distance")
                room?.let { append("&room=$it") }
            }
            val result = api.request(query) { appJson.decodeFromJsonElement(HistoryData.serializer(), it) }
            // This throws if the effect was cancelled during the request, so a superseded load
            // writes no state.
            coroutineContext.ensureActive()
            val latestSelection = "$athleteId:$distance:$sort:${user.avatar}"
            // Drop the response if a newer request or a changed selection has superseded it.
            if (requestGeneration == generation && latestSelection == requestSelection) {
                // The new page is appended to the records held when the request began. distinctBy
                // keeps the first copy of a raceId, so a record repeated across a page boundary
                // shows once, as the list item keys require.
                data = result.copy(records = ((current?.records ?: emptyList()) + result.records).distinctBy { it.raceId })
                // If the chosen distance is missing from the new distances, the filter falls back
                // to all. That changes the selection key and triggers another refresh.
                if (distance != 0 && !result.distances.contains(distance)) { distance = 0; distanceIndex = 0f }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Failures of superseded requests are not shown.
            if (requestGeneration == generation) error = exception.message ?: "加载成绩失败"
        } finally {
            // A newer request owns the loading flag, so an older one must not clear it.
            if (requestGeneration == generation) loading = false
        }
    }

    // Any change to the key cancels the running effect, and with it its request, before a fresh
    // first-page load.
    LaunchedEffect("$athleteId:$distance:$sort:${user.avatar}") { load(refresh = true) }
    // Switching athletes resets the distance. This also runs on first composition, when distance
    // is already 0.
    LaunchedEffect(athleteId) { distance = 0; distanceIndex = 0f }
    // Loading starts once the last visible item is within three of the end: with 12 items,
    // reaching index 9 triggers it. Keying on nextCursor restarts the flow after each page, so a
    // list still short enough to show its end keeps loading.
    LaunchedEffect(list, data?.nextCursor, "$athleteId:$distance:$sort:${user.avatar}") {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= list.layoutInfo.totalItemsCount - 3 } ?: false }
            .distinctUntilChanged()
            .collect { if (it) load(refresh = false) }
    }

    val athletes = data?.athletes ?: emptyList()
    // The leading 0 is the "全部" option, so index 0 always means no distance filter.
    val distances = listOf(0) + (data?.distances ?: emptyList())
    val records = data?.records ?: emptyList()
    LazyColumn(
        modifier = Modifier.fillMaxSize().rtBackdrop(),
        state = list,
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            CardSurface(Modifier.fillMaxWidth(), padding = 18.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("\u2039", Modifier.clickable(onClick = onBack).padding(horizontal = 12.dp), color = RT.teal, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("历史成绩", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = RT.ink)
                }
            }
        }
        item { AthleteGrid(athletes, athleteId, user) { athleteId = it } }
        item {
            CardSurface(Modifier.fillMaxWidth(), padding = 10.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("单数据摇杆", Modifier.weight(1f).clickable { isSolo = true }.padding(vertical = 14.dp), textAlign = TextAlign.Center, color = RT.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("成绩列表", Modifier.weight(1f).background(RT.aqua.copy(alpha = 0.25f), RoundedCornerShape(8.dp)).padding(vertical = 14.dp), textAlign = TextAlign.Center, color = RT.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        item {
            val distanceOptions = distances.map { FilterOption(it.toString(), if (it == 0) "全部" else "${it}m") }
            CardSurface(Modifier.fillMaxWidth(), padding = 16.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The selected index comes from distance, while distanceIndex holds the
                    // sliding position as a float. Choosing an option maps its index back to a
                    // distance in metres.
                    SlidingSegmentedSelector(distanceOptions, distances.indexOf(distance), distanceIndex, { distanceIndex = it }, { distance = distances[it] }, Modifier.fillMaxWidth())
                    FilterChipRow(listOf(FilterOption("date-desc", "最新"), FilterOption("duration-asc", "按用时")), sort) { sort = it }
                }
            }
        }
        // Items are keyed by raceId, which relies on the deduplication in load.
        items(records.size, key = { records[it].raceId }) { index ->
            val record = records[index]
            CardSurface(Modifier.fillMaxWidth()) {
                Row {
                    Text(dateFormat.format(Date(record.timestampMs)), Modifier.width(104.dp).padding(end = 8.dp), color = RT.mutedInk, fontSize = 11.sp)
                    Text(record.distance.toString(), Modifier.width(62.dp), color = RT.mutedInk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Tapping the message clears it on the server, then reloads from the first
                    // page; a failure of either step is shown as the error. The colour follows
                    // canDeleteCompletionMessage.
                    Text(record.completionMessage, Modifier.width(58.dp).clickable { scope.launch { runCatching { api.clearCompletionMessage(user, room, record.raceId); load(true) }.onFailure { error = it.message ?: "删除寄语失败" } } }, color = if (record.canDeleteCompletionMessage) RT.coral else RT.mutedInk.copy(alpha = 0.5f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Any non-null recordType is labelled PB.
                    Text(if (record.recordType == null) "" else "PB", Modifier.width(34.dp), color = RT.coral, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    Text(formatDuration(record.durationSeconds), Modifier.weight(1f), color = RT.coral, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("倒计时 ${record.delaySeconds}s", Modifier.width(68.dp), color = RT.mutedInk, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${formatDistance(record.distanceMeters)} 米", Modifier.width(82.dp), color = RT.mutedInk, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (loading) item { Text("加载中...", Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
        // With no records loaded, or no data at all, retry does a full refresh; otherwise it
        // retries the next page.
        if (error.isNotEmpty()) item { Button(onClick = { scope.launch { load(data?.records?.isEmpty() != false) } }) { Text("重试") } }
        if (!loading && data?.records?.isEmpty() == true) item { Text("暂无成绩", Modifier.fillMaxWidth().padding(40.dp), textAlign = TextAlign.Center) }
        // The end marker needs at least one record and a response with hasMore set to false.
        if (data != null && data?.records?.isNotEmpty() == true && data?.hasMore == false) item { Text("已加载全部成绩", Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Draws horizontally scrolling chips and highlights the one whose id equals selectedId. The caller
 * owns the selection and updates it through onSelect.
 */
@Composable
private fun FilterChipRow(options: List<FilterOption>, selectedId: String, onSelect: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        options.forEach { option ->
            Text(option.label, modifier = Modifier.background(if (option.id == selectedId) RT.aqua.copy(alpha = 0.3f) else RT.background, RoundedCornerShape(50)).clickable { onSelect(option.id) }.padding(horizontal = 14.dp, vertical = 8.dp), color = RT.ink, fontSize = 13.sp)
        }
    }
}
