/*
 * Lazy-list item that places the filter controls inside an RTCard, forwarding its state holders to
 * FilterCardContent.
 */
package cc.runtick.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cc.runtick.app.core.User

class FilterItem(
    private val options: List<Int>,
    private val historyData: MutableState<HistoryData?>,
    private val user: User,
    private val athleteId: MutableState<Long>,
    private val distanceIndex: MutableFloatState,
    private val distance: MutableState<Int>,
    private val sort: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        RTCard("筛选") {
            // A new FilterCardContent is built and invoked on every recomposition. It keeps no
            // state of its own, so all filter changes live in the passed holders.
            FilterCardContent(options, historyData, user, athleteId, distanceIndex, distance, sort)()
        }
    }
}
