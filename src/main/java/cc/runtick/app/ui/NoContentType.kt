/*
 * Supplies a content-type lambda that yields null for every item.
 */
package cc.runtick.app.ui

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
