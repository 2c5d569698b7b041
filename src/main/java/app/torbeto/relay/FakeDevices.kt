/*
 * Serves a fixed two-device set from an in-memory map, so demo mode needs no network. inventory
 * and setState both lock this object and share each device's mutable on flag, so a toggle shows up
 * in the next inventory call for as long as the process lives.
 */
package app.torbeto.relay

import android.content.Context

/** Fake adapter returning a canned in-memory inventory, used in demo mode. */
object FakeDevices : DeviceBackend {
    private data class Device(
        val udn: String,
        val friendlyName: String,
        val deviceType: String,
        val ip: String,
        val port: Int,
        var on: Boolean,
    )

    /**
     * Insertion order is kept, so inventory lists the devices in the order written here.
     */
    private val devices = linkedMapOf(
        "uuid:Socket-1_0-ANDROID-01" to Device("uuid:Socket-1_0-ANDROID-01", "Desk Lamp (Android)", "switch", "10.0.5.21", 49153, on = false),
        "uuid:Socket-1_0-ANDROID-02" to Device("uuid:Socket-1_0-ANDROID-02", "Fan (Android)", "switch", "10.0.5.22", 49153, on = true),
    )

    @Synchronized
    override fun inventory(): List<Map<String, Any>> = devices.values.map {
        mapOf(
            "udn" to it.udn,
            "friendly_name" to it.friendlyName,
            "device_type" to it.deviceType,
            "ip" to it.ip,
            "port" to it.port,
            "on" to it.on,
        )
    }

    @Synchronized
    override fun setState(context: Context, udn: String, on: Boolean): Boolean? {
        // An unknown UDN returns null, not false, with nothing changed.
        val d = devices[udn] ?: return null
        d.on = on
        return d.on
    }

    // Nothing to discover in the canned set — inventory is fixed.
    override fun refresh(context: Context) {}
}
