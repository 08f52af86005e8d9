/*
 * Adapts a per-record key function to the index-based form over a fixed list.
 */
package cc.runtick.app.ui

internal class HistoryItemKey(
    private val key: (HistoryRecordDto) -> Any,
    private val items: List<HistoryRecordDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
