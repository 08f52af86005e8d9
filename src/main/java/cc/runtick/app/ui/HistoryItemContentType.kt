/*
 * Turns a per-record content-type function into the index-based form that lazy lists take, over a
 * fixed list.
 */
package cc.runtick.app.ui

internal class HistoryItemContentType(
    private val contentType: (HistoryRecordDto) -> Any?,
    private val items: List<HistoryRecordDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
