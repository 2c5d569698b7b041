package app.torbeto.relay

import android.content.Context

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * Drive a whole room on/off: on Wi-Fi each device is switched locally unless it is
 * known to be unreachable, otherwise the command goes through the relay. After any
 * remote command, wait briefly and pull the synced state.
 */
suspend fun setRoomDevices(
    app: Context,
    udns: List<String>,
    onWifi: Boolean,
    on: Boolean,
    wentRemote: Ref.BooleanRef,
) {
    for (udn in udns) {
        val device = WemoDevices.known().firstOrNull { it["udn"] == udn }
        // A plug this phone has never heard (unknown UDN) goes remote too, like one known to be
        // unreachable.
        if (onWifi && device != null && device["reachable"] != false) {
            WemoDevices.setState(app, udn, on)
            continue
        }
        HomesClient.command(RelayConfig.load(app), udn, on)
        // Stays set once any device went remote; the caller's ref also carries a true in from
        // earlier calls.
        wentRemote.element = true
    }
    if (!wentRemote.element) return
    // Waits 1.2 seconds after remote commands before pulling, so the synced state can reflect
    // them.
    delay(1200L)
    SyncClient.pullOnlyBlocking(app)
}

object HomeScope {
    private const val PREFS = "torbeto_home_scope"

    /** Store the UDNs for [homeId]; blank ids are ignored. */
    fun set(context: Context, homeId: String, udns: Set<String>) {
        // Blank ids would otherwise become a shared preference key.
        if (homeId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(homeId, udns).apply()
    }

    /** The UDNs stored for [homeId]; empty for a blank id or when none are stored. */
    fun udnsFor(context: Context, homeId: String): Set<String> = if (homeId.isBlank()) emptySet()
        else context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(homeId, emptySet()) ?: emptySet()
}
