/*
 * Stateless JSON element consumer that discards every element it receives.
 */
package cc.runtick.app.ui

import kotlinx.serialization.json.JsonElement

object JsonIgnoreHandler : (JsonElement) -> Unit {
	override fun invoke(it: JsonElement) {
		// Intentionally does nothing with the element.
	}
}
