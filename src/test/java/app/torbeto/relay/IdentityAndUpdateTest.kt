/*
 * Robolectric tests of HomeActivity against a RelayServer started for each test instance. They
 * cover four things: merging the server's identity into RelayConfig and starting the relay, the
 * failed-lookup and signed-out branches, background self-update gated by autoUpdate and the
 * install permission, and the battery and footer links. Each case changes RelayConfig through
 * save, then opens a HomeActivity through openHome and polls with idleUntil until the side effect
 * shows. Controllers are kept in opened so closeOpened can destroy them between cases. tearDown
 * then closes activities first, stops the server and resets TestSupport, in that order.
 */
package app.torbeto.relay

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleFor
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs 20-22 on HomeActivity: identity refresh, background self-update, battery prompt and footer. */
@RunWith(RobolectricTestRunner::class)
class IdentityAndUpdateTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets a fresh server with no
     * homes or phones from earlier cases.
     */
    private val server = RelayServer().start()
    private lateinit var homeId: String
    /**
     * Holds every controller that openHome built; closeOpened empties it so a later call closes
     * only newer activities.
     */
    private val opened = mutableListOf<ActivityController<HomeActivity>>()

    @Before
    fun setUp() {
        TestSupport.lanOnLoopback()
        // The identity merge is expected to adopt this home as both homeId and primaryHomeId.
        homeId = server.addHome("Casa", adminEmail = "ada@example.com")
    }

    @After
    fun tearDown() {
        // Activities close while the server is still up, so no lookup hits a dead server after
        // shutdown.
        closeOpened()
        server.shutdown()
        TestSupport.tearDown()
    }

    private fun openHome(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).also { opened += it }.setup().get()

    /** Destroys the HomeActivities opened so far: a lookup still under way is cancelled, not landed later. */
    private fun closeOpened() {
        // Lifecycle order is pause, stop, destroy; runCatching lets one failing controller not
        // stop the rest from closing.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
    }

    /**
     * nextStartedService removes the intent it returns, so each call consumes one queued start and
     * returns null once the queue is empty.
     */
    private fun startedService(): String? = shadowOf(app as android.app.Application).nextStartedService?.component?.className

    /**
     * joinedHomeId is private, so it is read by reflection on the HomeSyncClient object; renaming
     * that field breaks this helper.
     */
    private fun syncedHomeId(): String? =
        HomeSyncClient::class.java.getDeclaredField("joinedHomeId").apply { isAccessible = true }.get(HomeSyncClient) as String?

    private fun save(change: (RelayConfig) -> RelayConfig) = RelayConfig.save(app, change(RelayConfig.load(app)))

    @Test
    fun identityRefreshMergesPushesNameStartsRelayAndSync() {
        TestSupport.signIn(server, "ada@example.com")
        // Email is blanked so it can only come back from the server; the local phone name is what
        // must be pushed up.
        save { it.copy(email = "", phoneName = "Kitchen phone") }
        openHome()
        // A non-blank relayId marks the merge as finished; the limit is 60 seconds because the
        // lookup goes over real sockets.
        idleUntil(60_000, "merged identity") { RelayConfig.load(app).relayId.isNotBlank() }
        val cfg = RelayConfig.load(app)
        assertEquals(homeId, cfg.homeId)
        assertEquals(homeId, cfg.primaryHomeId)
        assertEquals("ada@example.com", cfg.email)
        idleUntil(what = "name pushed") { server.phone(cfg.relayId)?.name == "Kitchen phone" }
        // The phone record the server holds is tied to this device's identity.
        assertEquals(DeviceIdentity.get(app), server.phone(cfg.relayId)!!.deviceId)
        idleUntil(what = "relay and sync") { syncedHomeId() == homeId }
        // Consumes the queued start; the merge should have started RelayService.
        assertEquals(RelayService::class.java.name, startedService())
    }

    @Test
    fun identityBranches() {
        // A phone with no name takes the server's.
        server.addPhone("ada@example.com", "Den phone", homeId, deviceId = DeviceIdentity.get(app))
        TestSupport.signIn(server, "ada@example.com")
        openHome()
        idleUntil(60_000, "server name") { RelayConfig.load(app).phoneName == "Den phone" }

        // Server down: the saved identity stays and the relay still starts with it.
        closeOpened()
        // Drains every earlier service start so the next assertion sees only starts caused by the
        // activity opened below.
        while (startedService() != null) Unit
        // Nothing listens on port 1 of loopback, so the lookup fails; the name is blanked to show
        // a failed lookup does not fill it in.
        save { it.copy(serverHost = "127.0.0.1:1", phoneName = "") }
        val before = RelayConfig.load(app)
        openHome()
        idleUntil(what = "relay started") { shadowOf(app as android.app.Application).peekNextStartedService() != null }
        assertEquals(RelayService::class.java.name, startedService())
        // The whole config compares equal: a failed lookup writes nothing back.
        assertEquals(before, RelayConfig.load(app))

        // Signed out: no lookup, no relay.
        closeOpened()
        while (startedService() != null) Unit
        save { it.copy(token = "") }
        openHome()
        // A fixed wait, since the expected outcome is that nothing happens and there is nothing to
        // poll for.
        idleFor(800)
        assertNull(startedService())
    }

    @Test
    fun backgroundSelfUpdateOnlyWhenOnAndAllowed() {
        // The download is expected in the cache directory under a name built from release code 86.
        val apk = File(app.cacheDir, "torbeto-relay-86.apk")
        // 2048 bytes, each 7; the final size check confirms the whole body was written.
        server.setRelease("0.86", 86, ByteArray(2048) { 7 })
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = server.host))
        val pm = shadowOf(app.packageManager)

        // Off: nothing is fetched or installed.
        save { it.copy(autoUpdate = false) }
        // Installs are allowed here, so only autoUpdate being off can block the update.
        pm.setCanRequestPackageInstalls(true)
        val off = openHome()
        // 1.5 seconds is long enough for a download to have started had one been allowed.
        idleFor(1500)
        assertNull(shadowOf(off).nextStartedActivity)
        assertFalse(apk.exists())

        // On but installs not allowed: nothing either.
        save { it.copy(autoUpdate = true) }
        // The reverse case: autoUpdate is on, but the package manager refuses install requests.
        pm.setCanRequestPackageInstalls(false)
        val denied = openHome()
        idleFor(1500)
        assertNull(shadowOf(denied).nextStartedActivity)
        assertFalse(apk.exists())

        // On and allowed: the newer release is downloaded and handed to the installer.
        pm.setCanRequestPackageInstalls(true)
        val on = openHome()
        // The install intent is the signal that the download finished; it can take up to 60
        // seconds.
        idleUntil(60_000, "install") { shadowOf(on).peekNextStartedActivity() != null }
        val install = shadowOf(on).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK goes out through a content URI from the app's file provider, under its updates
        // path, not as a file path.
        assertEquals("content://app.torbeto.relay.fileprovider/updates/torbeto-relay-86.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(2048L, apk.length())
    }

    @Test
    fun batteryNoteAsksForExemptionAndFooterOpensBrowser() {
        // Signed in and not exempt from battery optimisation, which is the only state where the
        // note shows.
        TestSupport.signIn(server, "ada@example.com", homeId)
        val a = openHome()
        val note = a.findViewById<View>(R.id.tvBatteryWarning)
        assertEquals(View.VISIBLE, note.visibility)

        // Nothing handles the direct request: the settings list opens.
        note.tap()
        // No activity resolves the direct request yet, so the tap falls back to the general
        // settings list.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // The direct request when the system offers it.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:${app.packageName}"))
        // Registering a resolver makes the direct request resolvable, so the next tap should
        // choose it.
        shadowOf(app.packageManager).addResolveInfoForIntent(direct, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "RequestIgnoreBattery" }
        })
        note.tap()
        shadowOf(a).nextStartedActivity.apply {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, action)
            // The request names this app through a package: URI.
            assertEquals("package:app.torbeto.relay", dataString)
        }

        // Footer link.
        a.findViewById<View>(R.id.teaglesFooter).tap()
        shadowOf(a).nextStartedActivity.apply {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://teagles.example/", dataString)
        }

        // Exempt, or signed out: no note.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(View.GONE, openHome().findViewById<View>(R.id.tvBatteryWarning).visibility)
        // The exemption is undone first, so the signed-out case differs only by the blank token.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        save { it.copy(token = "") }
        assertEquals(View.GONE, openHome().findViewById<View>(R.id.tvBatteryWarning).visibility)
    }
}
