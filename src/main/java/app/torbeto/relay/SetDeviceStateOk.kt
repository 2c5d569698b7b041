package app.torbeto.relay

import android.content.Context

/** Set a device's on/off state directly on the local network. */
fun setDeviceStateLocal(app: Context, udn: String, target: Boolean) =
    WemoDevices.setState(app, udn, target)
