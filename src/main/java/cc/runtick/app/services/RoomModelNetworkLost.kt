/*
 * Clears the tracked network when that network is lost and flags a resync.
 */
package cc.runtick.app.services

import android.net.Network

import kotlin.jvm.internal.Ref

internal fun RoomModel.onNetworkLost(
    observedNetwork: Ref.ObjectRef<Network?>,
    network: Network,
) {
    // Only the network we were actually using matters; other network teardown is irrelevant.
    if (observedNetwork.element == network) {
        // With nothing tracked, the next onNetworkAvailable counts as a change.
        observedNetwork.element = null
        needsResync = true
    }
}
