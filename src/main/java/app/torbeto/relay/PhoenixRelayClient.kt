package app.torbeto.relay

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.phoenixframework.Channel
import org.phoenixframework.Socket

/**
 * Phoenix Channel client that makes this Android device a Wemo relay.
 *
 * Opens the socket, joins the `relay:<id>` topic, reports its locally-discovered Wemos,
 * and reacts to `command` pushes from the orchestrator by toggling or renaming the
 * matching plug and reporting the result.
 */
class PhoenixRelayClient(private val context: Context) {

    private var socket: Socket? = null
    private var channel: Channel? = null

    /** The source of devices: fake set in demo mode, real Wemos otherwise. */
    private var backend: DeviceBackend = FakeDevices

    /** Coroutine scope for UPnP work, cancelled on disconnect. */
    private var io = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Open the socket and join the relay's channel. Idempotent — no-op if already
     *  connected to the same relay. */
    fun connect(config: RelayConfig) {
        // Skips only when a socket exists for the same relay id; a different id, or a socket
        // cleared by tearDown, falls through to a full reconnect.
        if (socket != null && connectedRelayId == config.relayId) {
            Log.i(TAG, "already connected as relay ${config.relayId}; skipping")
            return
        }
        // Tear down any previous connection synchronously before reconnecting.
        runCatching { channel?.leave() }
        runCatching { socket?.disconnect() }
        // socket is not cleared here because it is replaced below; connectedRelayId is overwritten
        // before the new socket opens.
        channel = null
        // disconnect cancels the scope, and launches on a cancelled scope never run, so a new
        // scope is made before discovery or commands can be scheduled.
        if (!io.isActive) io = CoroutineScope(Dispatchers.IO + SupervisorJob())

        val url = config.socketUrl()
        backend = Devices.backend(config.demoMode)
        // Set before the socket connects so a second connect call for this relay during the
        // handshake is treated as already connected.
        connectedRelayId = config.relayId
        Log.i(TAG, "connecting to $url as relay ${config.relayId} (demo=${config.demoMode})")

        val sock = Socket(
            url,
            mapOf(
                "relay_id" to config.relayId,
                "token" to config.token,
                "app_version" to APP_VERSION,
            )
        )
        socket = sock

        sock.onOpen { RelayState.status.value = "Connected" }
        sock.onClose { RelayState.status.value = "Disconnected" }
        sock.onError { t, _ ->
            Log.w(TAG, "socket error", t)
            RelayState.status.value = "Error: ${t.message}"
        }

        channel = sock.channel("relay:${config.relayId}").also { ch ->
            ch.on("command") { msg -> handleCommand(msg.payload) }
            // The orchestrator tells us to re-pull whenever the config changes.
            ch.on("config_changed") { SyncClient.requestPull(context) }
            ch.join()
                .receive("ok") {
                    RelayState.status.value =
                        if (config.demoMode) "Joined — demo devices" else "Joined — scanning for Wemos…"
                    // Discovery waits for a successful join so the inventory push has a joined
                    // channel to go out on.
                    discoverAndReport()
                }
                .receive("error") { resp -> RelayState.status.value = "Join rejected: $resp" }
                .receive("timeout") { RelayState.status.value = "Join timed out" }
        }

        // Handlers and the channel are registered before connecting so no open, error or join
        // event is missed.
        sock.connect()
    }

    fun disconnect() {
        // Cancelling stops pending discovery and command work; connect recreates the scope if it
        // is used again.
        io.cancel()
        tearDown()
    }

    /** Leave/disconnect silently (no scope cancel) so we can reconnect afterward. */
    private fun tearDown() {
        runCatching { channel?.leave() }
        runCatching { socket?.disconnect() }
        channel = null
        socket = null
        connectedRelayId = null
    }

    /** The relay_id of the socket we're currently connected to, if any. */
    private var connectedRelayId: String? = null

    /**
     * Force a fresh discovery pass, then re-report the inventory. Arms the sweep so a
     * device that went fully off the network is rediscovered.
     */
    fun rediscover() {
        WemoDevices.armSweepNextRefresh()
        discoverAndReport()
    }

    internal fun discoverAndReport() {
        io.launch {
            // A failed refresh is logged and the last known inventory is still reported, so the
            // orchestrator keeps a device list.
            runCatching { backend.refresh(context) }.onFailure { Log.w(TAG, "discovery failed", it) }
            val inventory = backend.inventory()
            RelayState.devices.value = inventory
            channel?.push("inventory", mapOf("devices" to inventory))
            // The status texts go through "no Wemos found yet" when empty and show the count
            // otherwise, e.g. three devices give "Relaying 3 device(s)".
            RelayState.status.value = if (inventory.isEmpty())
                "Connected — no Wemos found yet" else "Relaying ${inventory.size} device(s)"
        }
    }

    private fun handleCommand(payload: Map<String, Any?>) {
        // Commands without a string udn are dropped silently; unknown actions fall through the
        // when and do nothing.
        val udn = payload["udn"] as? String ?: return
        when (payload["action"]) {
            "SetBinaryState" -> {
                // Only a numeric value of exactly 1 means on; 0, any other number, a string or a
                // missing value all mean off.
                val on = (payload["value"] as? Number)?.toInt() == 1
                handleSetState(udn, on)
            }
            "ChangeFriendlyName" -> (payload["value"] as? String)?.let { handleRename(udn, it) }
        }
    }

    private fun handleSetState(udn: String, on: Boolean) {
        io.launch {
            val confirmed = backend.setState(context, udn, on)
            // A null result means the backend did not recognise the udn, so no state report is
            // sent.
            if (confirmed == null) {
                Log.w(TAG, "command for unknown device $udn")
                RelayState.status.value = "Unknown device ${udn.takeLast(4)}"
                return@launch
            }
            Log.i(TAG, "SetBinaryState $udn -> ${if (confirmed) "ON" else "OFF"}")
            RelayState.status.value = "Set ${udn.takeLast(4)} → ${if (confirmed) "ON" else "OFF"}"

            // Keep the main-screen inventory fresh and report the new state to the orchestrator.
            RelayState.devices.value = backend.inventory()
            // value carries the state as 1 or 0 to mirror the SetBinaryState command, and on
            // carries the same state as a boolean.
            channel?.push("state_report", mapOf("udn" to udn, "value" to if (confirmed) 1 else 0, "on" to confirmed))
        }
    }

    private fun handleRename(udn: String, name: String) {
        io.launch {
            // Renames go to WemoDevices directly rather than through backend, while the
            // re-reported inventory still comes from backend.
            val ok = WemoDevices.setName(context, udn, name)
            Log.i(TAG, "ChangeFriendlyName $udn -> $name (${if (ok) "ok" else "failed"})")
            if (ok) {
                // Refresh and re-report the inventory with the new name.
                val inventory = backend.inventory()
                RelayState.devices.value = inventory
                channel?.push("inventory", mapOf("devices" to inventory))
            }
        }
    }

    companion object {
        private const val TAG = "PhoenixRelayClient"

        // How long to wait for a reply to a ping push.
        private const val PING_TIMEOUT_MS = 10_000L

        // Reported to the orchestrator when the socket connects.
        val APP_VERSION = "android-${BuildConfig.VERSION_NAME}"
    }

    /**
     * Active liveness probe.
     *
     * Sends a `ping` over the channel and expects an `ok` reply. A reply timeout or error
     * means the link is unusable, so we reconnect. If we aren't connected at all, reconnect
     * straight away.
     */
    fun pingOrReconnect(config: RelayConfig) {
        val ch = channel
        val sock = socket
        // A socket can exist yet report disconnected, and a missing channel leaves nothing to
        // ping, so either case reconnects without waiting for a reply timeout.
        if (sock == null || !sock.isConnected || ch == null) {
            reconnect(config)
            return
        }
        runCatching {
            ch.push("ping", emptyMap(), PING_TIMEOUT_MS)
                .receive("ok") { Log.d(TAG, "ping ok") }
                .receive("timeout") {
                    Log.w(TAG, "ping timed out — reconnecting")
                    reconnect(config)
                }
                .receive("error") {
                    Log.w(TAG, "ping error — reconnecting")
                    reconnect(config)
                }
        }.onFailure {
            Log.w(TAG, "ping threw — reconnecting", it)
            reconnect(config)
        }
    }

    /** True while the Phoenix socket believes it is connected. */
    val isConnected: Boolean get() = socket?.isConnected == true

    /** Tear down the connection and connect fresh as the same relay. */
    fun reconnect(config: RelayConfig) {
        // tearDown clears socket and connectedRelayId first, so connect's same-relay check cannot
        // short-circuit and a fresh socket is always built.
        tearDown()
        connect(config)
    }
}
