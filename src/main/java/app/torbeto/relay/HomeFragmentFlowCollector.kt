/*
 * Reacts to each emission by marking the server reachable and refreshing the home screen.
 */
package app.torbeto.relay

import kotlinx.coroutines.flow.FlowCollector

internal class HomeFragmentFlowCollector(val fragment: HomeFragment) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Emissions after the fragment's view is destroyed are dropped.
        if (fragment._binding == null) return
        fragment.serverReachable = true
        fragment.gateEntryPoints()
        if (!fragment.busy) fragment.render()
        fragment.refreshPresence()
    }
}
