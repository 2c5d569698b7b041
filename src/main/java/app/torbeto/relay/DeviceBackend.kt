package app.torbeto.relay

import android.content.Context

/** The device-control seam between the app and the LAN devices. */
interface DeviceBackend {
    /** Re-scan the LAN now. */
    fun refresh(context: Context)

    /** Live device inventory. */
    fun inventory(): List<Map<String, Any?>>

    /** Set an outlet on/off by UDN. Returns null when it was not applied. */
    fun setState(context: Context, udn: String, on: Boolean): Boolean?
}
