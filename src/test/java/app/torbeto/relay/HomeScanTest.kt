/*
 * Checks Home's Scan button against two stub plugs on the loopback LAN and a stub relay server,
 * once signed in and once signed out. setUp puts the LAN on loopback before starting the plugs.
 * tearDown stops the screen, then the plugs, then the server; the server shutdown is wrapped
 * because the signed-out test has already stopped it. The scan helper treats the button turning
 * disabled as the start of a scan and turning enabled again as its end. Each test then checks the
 * report dialog, the server's records or the room cards.
 */
package app.torbeto.relay

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 3: Home's Scan button finds the plugs; the server's part signed in and signed out. */
@RunWith(RobolectricTestRunner::class)
class HomeScanTest {

    private val server = RelayServer().start()
    private lateinit var lamp: WemoPlugStub
    private lateinit var kettle: WemoPlugStub
    private var screen: HomeScreen? = null

    @Before
    fun setUp() {
        TestSupport.lanOnLoopback()
        TestSupport.twoPlugs().let { lamp = it.first; kettle = it.second }
    }

    @After
    fun tearDown() {
        screen?.close()
        lamp.stop(); kettle.stop()
        runCatching { server.shutdown() }
        TestSupport.tearDown()
    }

    /** Taps (or long-presses) Scan once the start-up silent scan has let go. */
    private fun HomeScreen.scan(longPress: Boolean = false) {
        val btn = view<View>(R.id.btnScan)
        // The tap sits inside the wait condition, so it is repeated on each poll until a press is
        // seen to disable the button.
        idleUntil(what = "scan started") {
            btn.tap(long = longPress)
            !btn.isEnabled
        }
        // An explicit limit of 20_000 applies here, since the whole scan must finish before the
        // button is enabled again.
        idleUntil(20_000, "scan done") { btn.isEnabled }
    }

    @Test
    fun signedInScanReportsAndAdoptsTheNewcomer() {
        val casa = server.addHome("Casa", adminEmail = "ada@example.com")
        val cabin = server.addHome("Cabin", adminEmail = "bob@example.com")
        server.addDevice(lamp.udn, "Lamp", casa, room = "Living")
        server.addDevice("uuid:Socket-1_0-HEATER", "Heater", cabin)
        server.addPhone("ada@example.com", "Ada's phone", casa, deviceId = DeviceIdentity.get(app))
        TestSupport.signIn(server, "ada@example.com", casa)

        val s = HomeScreen.open().also { screen = it }
        // This test uses the long press, and the report is read from the dialog shown after it.
        s.scan(longPress = true)
        val report = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // Lamp and Kettle both answer on loopback, so the report must count 2 reachable plugs
        // alongside the SSDP line.
        assertTrue(report, report.contains("broadcast (SSDP): ") && report.contains("result: 2 plug(s) reachable"))
        // The Kettle, in no home yet, is adopted into Casa; the server then lists both.
        idleUntil(what = "adoption") { server.device(kettle.udn)?.homeId == casa }
        // Adoption keeps the plug's own name.
        assertEquals("Kettle", server.device(kettle.udn)!!.name)
        // Kettle has no room on the server, so its row lands in the Unassigned card.
        idleUntil(what = "both in Casa") { s.rooms() == listOf("Living|Lamp=off", "Unassigned|Kettle=off") }
        // Heater is in Cabin, Bob's home, and Ada's scan must leave it there.
        assertEquals(cabin, server.device("uuid:Socket-1_0-HEATER")!!.homeId)
    }

    @Test
    fun signedOutScanHidesClaimedPlugsBehindTheCurtain() {
        val cabin = server.addHome("Cabin", adminEmail = "bob@example.com")
        server.addDevice(kettle.udn, "Kettle", cabin)
        // Only the server host is stored and no one signs in, so the app stays signed out while
        // still able to reach the server.
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = server.host))

        val s = HomeScreen.open().also { screen = it }
        s.scan()
        // Kettle belongs to Cabin, so only Lamp is listed. The note counts that one hidden plug.
        idleUntil(what = "claimed plug hidden") { s.rooms() == listOf("Unassigned|Lamp=off") }
        assertEquals("1 plugs here already belong to a home. Tap to learn more.", s.text(R.id.tvManagedElsewhere))
        // Accepting the note's dialog should start SignInActivity. Idling the looper lets that
        // start be recorded.
        s.view<View>(R.id.tvManagedElsewhere).tap()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SignInActivity::class.java.name, shadowOf(s.activity).nextStartedActivity.component?.className)

        // Server down: the scan still lists what the LAN answers.
        server.shutdown()
        // Lamp is switched on at the plug itself, so seeing Lamp=on proves the row came from this
        // rescan and not the earlier one.
        lamp.isOn = true
        s.scan()
        idleUntil(what = "rescan") { s.rooms().single().contains("|Lamp=on") }
    }
}
