package app.torbeto.relay

/** App-local metadata for one device (keyed by UDN), stored only on this phone. */
data class DeviceMeta(
    val customName: String? = null, // override for the radio name
    val room: String? = null,       // assigned room
    val brightness: Int? = null,    // 0-100, last known
)
