/*
 * Tests MainActivity, the relay console, against a RelayServer. The first test checks that form
 * edits and scanned enrol codes are saved to RelayConfig. It also checks that a code naming
 * another server drops the account. The second test starts RelayService from the console in demo
 * mode, sends the relay a switch command from the server, and stops it. scan taps the scan button
 * and feeds a SCAN_RESULT extra back as the activity result, the way a scanner app would. The
 * console shows what the service reports, so the test waits on text rather than on the service.
 */
package app.torbeto.relay

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.torbeto.relay.RelayConfig.NetworkMode
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayConsoleTest {

    private val server = RelayServer().start()

    @After fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Returns null when no snackbar is showing.
     */
    private fun snack(a: Activity): String? =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun scan(a: Activity, contents: String) {
        a.findViewById<Button>(R.id.btnScan).tap()
        val req = shadowOf(a).nextStartedActivityForResult
        // Answers the pending scan request with RESULT_OK and the code text in the SCAN_RESULT
        // extra.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    @Test
    fun formModeDemoAndScannedQrAreSaved() {
        TestSupport.signIn(server, "ann@example.com")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etHost).setText("127.0.0.1:4100")
        a.findViewById<EditText>(R.id.etRelayId).setText("relay-42")
        // Fields are saved as they change; after the radio tap, the stored host, relay id and mode
        // all match the form.
        a.findViewById<View>(R.id.rbHotspot).tap()
        var cfg = RelayConfig.load(app)
        assertEquals("127.0.0.1:4100" to "relay-42", cfg.serverHost to cfg.relayId)
        assertEquals(NetworkMode.HOTSPOT_CELLULAR, cfg.networkMode)
        a.findViewById<View>(R.id.swDemo).tap()
        cfg = RelayConfig.load(app)
        assertTrue(cfg.demoMode)
        // Saving the form keeps the account.
        assertEquals(server.token("ann@example.com"), cfg.token)

        // An unreadable code changes nothing.
        scan(a, "hello")
        idleUntil(what = "scan_bad") { snack(a) == a.getString(R.string.scan_bad) }
        assertEquals("relay-42", RelayConfig.load(app).relayId)

        // The host and relay_id query parameters of the enrol link replace the saved host and
        // relay id.
        scan(a, "torbeto://enroll?host=127.0.0.1:4200&relay_id=relay-7")
        idleUntil(what = "scanned_ok") { snack(a) == a.getString(R.string.scanned_ok) }
        cfg = RelayConfig.load(app)
        assertEquals("127.0.0.1:4200" to "relay-7", cfg.serverHost to cfg.relayId)
        // Network mode and demo mode are not part of the code, so they keep their earlier values.
        assertEquals(NetworkMode.HOTSPOT_CELLULAR to true, cfg.networkMode to cfg.demoMode)
        // A code naming another server leaves the account behind: its token goes to no other host.
        assertEquals("" to "", cfg.token to cfg.email)
        assertEquals("127.0.0.1:4200", text(a, R.id.etHost))
        assertEquals("relay-7", text(a, R.id.tvRelayName))
        assertEquals("127.0.0.1:4200", text(a, R.id.tvServerHost))

        // A fresh console shows what was saved.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("relay-7", text(again, R.id.etRelayId))
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.rbHotspot).isChecked)
    }

    @Test
    fun startedFromTheConsoleItRelaysDemoDevicesAndObeysTheServer() {
        val relayId = server.addPhone("ann@example.com", "Pixel")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.status_offline), text(a, R.id.tvStatusTitle))

        // Without a relay id it does not start.
        a.findViewById<EditText>(R.id.etHost).setText(server.host)
        a.findViewById<Button>(R.id.btnStart).tap()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.manualPanel).visibility)
        assertEquals(null, shadowOf(a).nextStartedService)

        a.findViewById<EditText>(R.id.etRelayId).setText(relayId)
        a.findViewById<View>(R.id.swDemo).tap()
        a.findViewById<Button>(R.id.btnStart).tap()
        assertEquals(RelayService::class.java.name, shadowOf(a).nextStartedService.component?.className)
        // Robolectric only records a service start, so the service is built and run here by hand.
        val service = Robolectric.buildService(RelayService::class.java).create().startCommand(0, 0)

        // In demo mode the relay serves two devices of its own, with no plugs on the network.
        idleUntil(what = "relaying") { text(a, R.id.tvStatusDetail) == "Relaying 2 device(s)" }
        assertEquals(a.getString(R.string.status_online), text(a, R.id.tvStatusTitle))
        assertFalse(a.findViewById<Button>(R.id.btnStart).isEnabled)
        val rows = a.findViewById<ViewGroup>(R.id.devicesContainer)
        assertEquals(2, rows.childCount)
        assertEquals("Desk Lamp (Android)", rows.getChildAt(0).findViewById<TextView>(R.id.deviceName).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvDevicesEmpty).visibility)
        assertTrue(server.relayConnected(relayId))

        // The server switches the lamp: the relay obeys and reports the new state.
        val udn = "uuid:Socket-1_0-ANDROID-01"
        idleUntil(what = "inventory") { server.device(udn)?.relayId == relayId }
        // Asking for the opposite of the current state ensures a real change must be reported
        // back.
        val want = !server.device(udn)!!.on
        assertTrue(server.sendCommand(udn, "SetBinaryState", if (want) 1 else 0))
        idleUntil(what = "state report") { server.device(udn)?.on == want }
        idleUntil(what = "row") {
            // The status line reports the command and the lamp's row shows its new state.
            text(a, R.id.tvStatusDetail).startsWith("Set ") &&
                rows.getChildAt(0).findViewById<TextView>(R.id.deviceState).text.toString() ==
                a.getString(if (want) R.string.device_on else R.string.device_off)
        }

        a.findViewById<Button>(R.id.btnStop).tap()
        assertEquals(RelayService::class.java.name, shadowOf(a).nextStoppedService.component?.className)
        // Stopping is only recorded, so the service is destroyed by hand; only then do the console
        // and RelayState go offline.
        service.destroy()
        idleUntil(what = "stopped") { text(a, R.id.tvStatusTitle) == a.getString(R.string.status_offline) }
        assertFalse(RelayState.running.value)
        assertTrue(a.findViewById<Button>(R.id.btnStart).isEnabled)
        // The server sees the relay disconnect after the service ends.
        idleUntil(what = "relay left") { !server.relayConnected(relayId) }
    }
}
