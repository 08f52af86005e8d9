/*
 * Tracks a chosen role against the server's role so the screen shows the latest choice while saves
 * run one at a time. Callers send a request only when begin returns true, then report succeeded or
 * fail, which may hand a queued newer choice to in flight.
 */
package cc.runtick.app.core

/** One-slot role "latest wins" queue. Displayed role always == the latest requested one; at most one request is in flight at a time. */
class RoleSelection {
    var optimistic: String? = null; private set
    var inFlight: String? = null; private set

    val saving: Boolean get() = inFlight != null

    fun begin(target: String, serverRole: String?): Boolean {
        // Picking the role already shown starts nothing.
        if (target == effective(serverRole)) return false
        optimistic = target
        // While a save runs, only the optimistic role changes; a later succeeded or fail picks it
        // up.
        if (inFlight != null) return false
        inFlight = target
        return true
    }

    /** Request success: if a newer choice has already overwritten it, that newer one becomes the next in flight; otherwise stop waiting and drop the optimistic role once the server confirms it. */
    fun succeeded(serverRole: String?) {
        if (optimistic != inFlight) { inFlight = optimistic; return }
        inFlight = null
        if (serverRole == optimistic) optimistic = null
    }

    /** Request failure: if a newer choice is already waiting, it becomes the next in flight; otherwise revert to the server's role. */
    fun fail() {
        if (optimistic != inFlight) { inFlight = optimistic; return }
        optimistic = null; inFlight = null
    }

    /** Server state: drop the optimistic role once the server confirms it, unless a request is in flight. */
    fun receivedServerState(serverRole: String?) {
        // Skipped while saving, so an older server state cannot clear a newer choice.
        if (saving) return
        if (serverRole == optimistic) optimistic = null
    }

    fun effective(serverRole: String?) = optimistic ?: serverRole
}
