/*
 * Suspends until AppTimeSync produces a ClockMapping, passing send straight through.
 */
package cc.runtick.app.services

import cc.runtick.app.core.AppTimeSync
import cc.runtick.app.core.ClockMapping

internal suspend fun synchronizeClock(send: (Int) -> Unit): ClockMapping = AppTimeSync.synchronize(send)
