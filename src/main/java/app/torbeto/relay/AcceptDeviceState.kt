package app.torbeto.relay

import android.content.Context

/** Send a device's new on/off state through the relay; true when it was accepted. */
fun acceptDeviceState(app: Context, udn: String, target: Boolean): Boolean =
    HomesClient.command(RelayConfig.load(app), udn, target)
