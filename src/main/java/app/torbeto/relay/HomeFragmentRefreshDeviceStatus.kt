package app.torbeto.relay

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refresh device status and assign newcomer devices in the background,
// then render if anything was assigned or the page is not busy.
suspend fun HomeFragment.refreshDeviceStatus(
    ctx: Context,
    config: RelayConfig,
    udns: List<String>,
    reachable: List<Map<String, Any?>>,
) {
    val app = ctx.applicationContext
    // The healing pass runs on IO since it makes several blocking store and network calls.
    val healed = withContext(Dispatchers.IO) {
        healNewcomerHomes(app, config, udns, reachable)
    }
    // Same guard as refreshCapabilities: the view may be gone by now.
    if (_binding == null) return
    // An assignment changes what the page shows, so it renders even while busy.
    if (healed || !busy) render()
}
