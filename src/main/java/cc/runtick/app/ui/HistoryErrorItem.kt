/*
 * Shows a lazy-list row for a failed history load: the text held in errorState, drawn in the
 * theme's error colour, followed by a retry button. Tapping retry launches LoadHistoryJob in a
 * coroutine on the given scope. It passes LoadHistoryJob the same state holders this item was
 * built with, covering data, loading, generation, filters, sort and error.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.runtick.app.core.User
import cc.runtick.app.network.APIClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Invoked from a lazy-list item body; invoke receives the item scope explicitly.
 */
internal class HistoryErrorItem(
    private val scope: CoroutineScope,
    private val user: User,
    private val room: String?,
    private val api: APIClient,
    private val errorState: MutableState<String>,
    private val dataState: MutableState<HistoryData?>,
    private val loadingState: MutableState<Boolean>,
    private val generationState: MutableIntState,
    private val athleteIdState: MutableState<Long>,
    private val distanceState: MutableState<Int>,
    private val sortState: MutableState<String>,
    private val distanceIndexState: MutableFloatState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(text = errorState.value, color = MaterialTheme.colorScheme.error)
        // The lambda is remembered against scope, user, room and api, so recomposition reuses it
        // until one of those changes. Each tap starts a new launch.
        val retry: () -> Unit = remember(scope, user, room, api) {
            {
                scope.launch(
                    block = { LoadHistoryJob(dataState, user, room, api, loadingState, generationState, athleteIdState, distanceState, sortState, errorState, distanceIndexState)() },
                )
            }
        }
        RTButton(onClick = retry) {
            Text(text = "重试")
        }
    }
}
