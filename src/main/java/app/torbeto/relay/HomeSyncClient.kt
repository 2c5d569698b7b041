package app.torbeto.relay

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.phoenixframework.Channel
import org.phoenixframework.Socket

/**
 * Listens for `config_changed` on the home's `homesync:<home_id>` Phoenix
 * channel and triggers a pull-only sync.
 *
 * `connect()` only opens a new Phoenix socket when none is open, or when the
 * home changed. `disconnect()` leaves the channel and closes the socket.
 */
object HomeSyncClient {

    private const val TAG = "HomeSyncClient"

    private val io = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var socket: Socket? = null
    private var channel: Channel? = null
    private var joinedHomeId: String? = null

    /** Opens the home sync socket for the configured home. It only opens a
     *  new socket when none exists or the home changed, and disconnects when
     *  the token or home id is blank. */
    fun connect(context: Context) {
        val cfg = RelayConfig.load(context)
        if (cfg.token.isBlank() || cfg.homeId.isBlank()) { disconnect(); return }
        // Reuse is keyed on the home id alone, so a token change with the same home keeps the old
        // socket and its old token until disconnect() runs.
        if (socket != null && joinedHomeId == cfg.homeId) return // still connected
        disconnect()

        val ctx = context.applicationContext
        val s = Socket(cfg.appSocketUrl(), mapOf("token" to cfg.token))
        socket = s
        joinedHomeId = cfg.homeId
        val ch = s.channel("homesync:${cfg.homeId}")
        channel = ch

        ch.on("config_changed") {
            // The handler runs on the socket's callback thread, so the blocking pull is moved to
            // IO. SupervisorJob keeps one failed pull from cancelling later ones.
            io.launch {
                // A failed pull is swallowed so that listeners are still told to refresh.
                runCatching { SyncClient.pullOnlyBlocking(ctx) }
                SyncEvents.notifyChanged()
            }
        }
        // The join is queued before s.connect(), so it is sent once the socket opens.
        ch.join()
            .receive("error") { Log.w(TAG, "home channel join rejected: $it") }
        s.connect()
        Log.i(TAG, "listening on home:${cfg.homeId}")
    }

    fun disconnect() {
        // Each step is guarded separately, so a throwing leave() still lets the socket close and
        // the fields reset.
        runCatching { channel?.leave() }
        runCatching { socket?.disconnect() }
        channel = null
        socket = null
        joinedHomeId = null
    }
}
