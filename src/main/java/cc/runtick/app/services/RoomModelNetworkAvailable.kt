/*
 * Tracks which network is in use and flags a resync when it changes, recalibrating immediately if
 * no fresh mapping exists.
 */
package cc.runtick.app.services

import android.net.Network

import kotlin.jvm.internal.Ref

internal suspend fun RoomModel.onNetworkAvailable(
    receivedInitialNetwork: Ref.BooleanRef,
    observedNetwork: Ref.ObjectRef<Network?>,
    network: Network,
) {
    // The first callback only records the network; for example, A then B counts as a change, but A
    // then A does not.
    val networkChanged = receivedInitialNetwork.element && observedNetwork.element != network
    observedNetwork.element = network
    receivedInitialNetwork.element = true
    if (networkChanged) {
        needsResync = true
        // Without a fresh mapping and no sync in progress, drop the old mapping and recalibrate.
        if (clock?.fresh != true && !syncing) {
            timeSync.invalidate()
            calibrate()
        }
    }
}
