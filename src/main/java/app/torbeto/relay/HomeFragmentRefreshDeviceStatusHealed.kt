package app.torbeto.relay

import android.content.Context

// Refreshes device status, then assigns reachable devices that this home
// does not route yet to this home.
//
// Runs only when a home is selected and the account can edit. A device
// already routed to the home is skipped. One outside this home's scope is
// taken only if it is marked homeless and the home either routes nothing
// yet or already routes one of the given udns.
/** @return true if any device was assigned this pass. */
suspend fun healNewcomerHomes(
    app: Context,
    config: RelayConfig,
    udns: List<String>,
    reachable: List<Map<String, Any?>>,
): Boolean {
    HomesClient.refreshDeviceStatus(app, config, udns)
    if (config.homeId.isBlank()) return false
    if (!Capabilities.load(app).canEdit) return false
    val mine = HomeScope.udnsFor(app, config.homeId)
    // Devices routed to this home; an entry without a udn is dropped rather than matched.
    val routed = HomeDevices.forHome(app, config.homeId).mapNotNull { it["udn"]?.toString() }.toSet()
    // Homeless devices are adopted only by an empty home or one already routing a device from this
    // request, so they do not land in an unrelated home.
    val adoptHomeless = routed.isEmpty() || udns.any { routed.contains(it) }
    var healed = false
    for (d in reachable) {
        val udn = d["udn"]?.toString() ?: continue
        if (routed.contains(udn)) continue
        if (!mine.contains(udn) &&
            !(adoptHomeless && DeviceStatusStore.isHomeless(app, udn))
        ) continue
        // A blank custom name falls back to the reported friendly name, then to "Wemo".
        val name = DeviceMetaStore.get(app, udn).customName?.takeIf { it.isNotBlank() }
            ?: d["friendly_name"]?.toString() ?: "Wemo"
        val assignedTo = HomesClient.assignDevice(
            config, udn, config.homeId, name, d["device_type"]?.toString() ?: "switch",
            d["ip"]?.toString(), d["port"] as? Int, udns,
        )
        // A null result means the device was assigned.
        if (assignedTo == null) healed = true
    }
    // Pull once after the loop, and only if something was assigned, so local state reflects the
    // new routing.
    if (healed) SyncClient.pullOnlyBlocking(app)
    return healed
}
