package app.torbeto.relay

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import java.net.InetAddress
import java.time.Duration
import javax.net.SocketFactory
import kotlinx.coroutines.job
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: waiting on the main looper, the LAN on loopback, a signed-in phone. */
object TestSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [cond] holds, failing after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
        // Wall-clock deadline. The server answers on real threads that the paused looper does not
        // drive.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs only tasks already due on the paused main looper. Its clock does not move.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // Checked after cond, so a condition met right at the deadline still passes.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Gives server and I/O threads time to deliver before the next poll.
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper until [a]'s own work has ended: the two identity lookups that a fresh
     * HomeActivity starts (from onCreate and onResume) and its update check.
     */
    fun settled(a: HomeActivity): HomeActivity = a.also {
        // Done when lifecycleScope has no child jobs left. The 60 s allows for the lookups and the
        // update check.
        idleUntil(60_000, "HomeActivity's lookups") { a.lifecycleScope.coroutineContext.job.children.none() }
    }

    /** Runs the main looper for [ms], for work that should NOT happen. */
    fun idleFor(ms: Long) = runCatching { idleUntil(ms) { false } }

    /**
     * Gives Robolectric's Wi-Fi network the address 127.0.0.1/24, points the SSDP search at
     * 127.0.0.1 and forgets what WemoDevices held from an earlier test.
     */
    fun lanOnLoopback() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // first() throws if Robolectric offers no Wi-Fi network.
        val wifi = cm.allNetworks.first {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 24))
        })
        // Sockets opened on this network use the default factory, so they reach loopback.
        shadowOf(wifi).setSocketFactory(SocketFactory.getDefault())
        WemoDevices.ssdpGroup = "127.0.0.1"
        resetWemoDevices()
    }

    /** WemoDevices is an object: its registry outlives a test's app. */
    fun resetWemoDevices() {
        val cls = WemoDevices::class.java
        (cls.getDeclaredField("devices").apply { isAccessible = true }.get(WemoDevices) as MutableMap<*, *>).clear()
        cls.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(WemoDevices, false)
        cls.getDeclaredField("lanNetwork").apply { isAccessible = true }.set(WemoDevices, null)
    }

    /** Two plug stand-ins on 127.0.0.2 and 127.0.0.3 (port 49153, so the census finds them too). */
    fun twoPlugs(): Pair<WemoPlugStub, WemoPlugStub> =
        WemoPlugStub("127.0.0.2", name = "Lamp").start() to WemoPlugStub("127.0.0.3", name = "Kettle").start()

    /** Drops what the app's objects keep across tests: sockets, relay state, the LAN registry. */
    fun tearDown() {
        // Its failure is ignored so the rest of the teardown still runs.
        runCatching { HomeSyncClient.disconnect() }
        RelayState.running.value = false
        RelayState.status.value = "Stopped"
        RelayState.devices.value = emptyList()
        resetWemoDevices()
        // FileProvider caches its roots across tests, though each test's app has its own cache dir.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** Saves a signed-in config for [email] on [server], in [homeId] when given. */
    fun signIn(server: RelayServer, email: String, homeId: String = "", relayId: String = ""): RelayConfig {
        val cfg = RelayConfig.load(app).copy(
            serverHost = server.host, token = server.token(email) ?: server.addAccount(email),
            email = email, homeId = homeId, relayId = relayId,
        )
        RelayConfig.save(app, cfg)
        return cfg
    }
}

/** Every view of type [cls] in this tree, this one included, in screen order. */
internal fun <T : View> View.all(cls: Class<T>): List<T> =
    listOfNotNull(cls.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(cls) } } ?: emptyList())

/** A person's tap (or long press): only on a view that is shown and enabled. */
internal fun View.tap(long: Boolean = false) {
    // isShown is false if this view or any ancestor is hidden or detached.
    assertTrue("$this is not shown", isShown)
    assertTrue("$this is not enabled", isEnabled)
    if (long) performLongClick() else performClick()
}

/** Like [TestSupport.idleUntil], moving the looper's clock on too (for snackbars that replace another). */
internal fun waitFor(what: String, cond: () -> Boolean) = TestSupport.idleUntil(60_000, what) {
    // Moves the looper clock 100 ms per poll so delayed posts, such as a snackbar replacing
    // another, get to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond()
}
