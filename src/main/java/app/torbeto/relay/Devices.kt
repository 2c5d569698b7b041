package app.torbeto.relay

object Devices {
    /** [FakeDevices] in demo mode, [WemoDevices] otherwise. */
    fun backend(demoMode: Boolean): DeviceBackend =
        if (demoMode) FakeDevices else WemoDevices
}
