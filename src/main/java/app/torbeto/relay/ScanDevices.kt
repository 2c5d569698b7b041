package app.torbeto.relay

import android.content.Context

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wake local discovery so brand-new switches appear without restarting the app.
 * Silent mode only re-checks the devices already known; the explicit scan
 * (silent == false) sweeps for new devices. Either way the refresh is given
 * 40 seconds before the known devices are returned.
 */
suspend fun scanDevices(app: Context, silent: Boolean): List<Map<String, Any>> {
    // A timeout returns null and is ignored, so a slow refresh still ends with whatever devices
    // are known at 40 seconds.
    withTimeoutOrNull<Unit>(40_000L) {
        if (silent) WemoDevices.refreshKnownOnly(app) else WemoDevices.refreshWithSweep(app)
    }
    return WemoDevices.known()
}
