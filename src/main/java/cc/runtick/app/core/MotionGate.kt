/*
 * Detects movement after arm(). A sample qualifies when acceleration is over 0.45 with rotation
 * over 0.20, or when acceleration alone is over 1.5. Any sample that does not qualify resets the
 * run. Once a run spans 25 units, movedAt becomes its start, so qualifying samples at 100 and 125
 * give 100.
 */
package cc.runtick.app.core

class MotionGate {
    var ready = false; private set
    var movedAt: Double? = null; private set
    private var armedAt: Double? = null
    private var candidate: Double? = null

    fun arm(at: Double) { ready = true; movedAt = null; candidate = null; armedAt = at }
    fun sample(at: Double, acceleration: Double, rotation: Double) {
        if (!at.isFinite() || !acceleration.isFinite() || !rotation.isFinite()) return
        armedAt?.let { if (at < it) return }
        if (!ready || movedAt != null) return
        val seed = acceleration > 0.45 && rotation > 0.20 || acceleration > 1.5
        if (!seed) { candidate = null; return }
        candidate = candidate ?: at
        if (at - candidate!! >= 25) movedAt = candidate
    }
}
