/*
 * Exercises switching from Home in three ways: one plug and a whole room over the loopback LAN
 * while signed out, and plugs reachable only through the relay server while signed in. The
 * signed-out tests seed both stub plugs as already known, optionally in one room, so the screen
 * lists them without a scan. Each test waits for the rows to match, taps a switch, then checks the
 * stub plug or the server's command log together with the row text. A failed or refused switch
 * must also be turned back and reported in a snackbar.
 */
package app.torbeto.relay

import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4 and 5: switching one plug and a whole room from Home, over the LAN and away. */
@RunWith(RobolectricTestRunner::class)
class HomeSwitchTest {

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
        // Not wrapped here, because no test in this class stops the server itself.
        server.shutdown()
        TestSupport.tearDown()
    }

    /** Signed out, both plugs known from an earlier scan, in [room] when given. */
    private fun openSignedOut(room: String? = null): HomeScreen {
        for (p in listOf(lamp, kettle)) {
            // Seeding stores each plug's address as a scan would. The optional room in the device
            // metadata puts both plugs in one card.
            WemoDevices.seedKnown(app, p.udn, p.name, "switch", p.host, p.port)
            room?.let { DeviceMetaStore.setRoom(app, p.udn, it) }
        }
        return HomeScreen.open().also { screen = it }
    }

    @Test
    fun onePlugSwitchesOverTheLan() {
        val s = openSignedOut()
        // rooms() sorts rows within a card by name, so Kettle comes before Lamp.
        idleUntil(what = "plugs reached") { s.rooms() == listOf("Unassigned|Kettle=off|Lamp=off") }
        s.switchOf("Lamp").tap()
        idleUntil(what = "lamp on") { lamp.isOn && s.rooms() == listOf("Unassigned|Kettle=off|Lamp=on") }
        // Only the tapped plug changes; the Kettle stub stays off.
        assertFalse(kettle.isOn)
        s.switchOf("Lamp").tap()
        // The test also waits for the switch to be enabled again, so the later taps never land on
        // a switch that is not yet usable.
        idleUntil(what = "lamp off") { !lamp.isOn && s.switchOf("Lamp").isEnabled }

        // The plug stopped answering: the switch goes back and says so.
        kettle.stop()
        // Kettle's stub has stopped, so the tap gets no answer. The switch must end unchecked.
        s.switchOf("Kettle").tap()
        idleUntil(what = "failure shown") { s.snack() == "Couldn't switch Kettle." }
        assertFalse(s.switchOf("Kettle").isChecked)
    }

    @Test
    fun roomSwitchesBothPlugsOnAndOff() {
        val s = openSignedOut(room = "Living")
        idleUntil(what = "plugs reached") { s.rooms() == listOf("Living|Kettle=off|Lamp=off") }
        // One tap on the room switch turns on both plugs of the Living card.
        s.roomSwitch().tap()
        idleUntil(what = "room on") { lamp.isOn && kettle.isOn && s.rooms() == listOf("Living|Kettle=on|Lamp=on") }
        assertTrue(s.roomSwitch().isChecked)
        // Once the burst ends, the room switch and every row of the room are usable again.
        assertTrue(s.view<android.view.ViewGroup>(R.id.roomsContainer).getChildAt(0)
            .all(com.google.android.material.switchmaterial.SwitchMaterial::class.java).all { it.isEnabled })
        s.roomSwitch().tap()
        idleUntil(what = "room off") { !lamp.isOn && !kettle.isOn && s.rooms() == listOf("Living|Kettle=off|Lamp=off") }
    }

    @Test
    fun awayPlugsSwitchThroughTheServer() {
        lamp.stop(); kettle.stop() // not on this LAN
        val casa = server.addHome("Casa", adminEmail = "ada@example.com")
        val cabin = server.addHome("Cabin", adminEmail = "ada@example.com")
        // Bob's phone is the relay for all four devices. Ada's phone, registered with this app's
        // device id, is the phone that signs in.
        val relay = server.addPhone("bob@example.com", "Bob's phone", casa)
        server.addDevice(lamp.udn, "Lamp", casa, room = "Living", relayId = relay)
        server.addDevice(kettle.udn, "Kettle", casa, room = "Living", relayId = relay)
        server.addDevice("uuid:Socket-1_0-FAN", "Fan", casa, room = "Porch", relayId = relay)
        server.addDevice("uuid:Socket-1_0-HEATER", "Heater", cabin, room = "Garage", relayId = relay)
        server.addPhone("ada@example.com", "Ada's phone", casa, deviceId = DeviceIdentity.get(app))
        TestSupport.signIn(server, "ada@example.com", casa)

        val s = HomeScreen.open().also { screen = it }
        // Only Casa's devices appear, each marked away because neither stub runs. Heater, in
        // Cabin, is absent.
        idleUntil(what = "away rows") { s.rooms() == listOf("Living|Kettle=off · away|Lamp=off · away", "Porch|Fan=off · away") }
        s.switchOf("Lamp").tap()
        // A command value of 1 is the on command, logged here for Lamp.
        idleUntil(what = "lamp command") { server.commands().any { it.udn == lamp.udn && it.value == 1 } }
        // The row shows a pending wording once the command has been sent.
        assertEquals("Turning on…", s.row("Lamp").findViewById<android.widget.TextView>(R.id.deviceSub).text.toString())

        // The room switch sends one command per plug of the room, this phone having never seen them.
        idleUntil(what = "room switch usable") { s.roomSwitch().isEnabled }
        s.roomSwitch().tap()
        // Lamp ends with two on commands, one from its own tap and one from the room switch.
        // Kettle gets only the room's one.
        idleUntil(what = "room commands") {
            server.commands().count { it.udn == kettle.udn && it.value == 1 } == 1 &&
                server.commands().count { it.udn == lamp.udn && it.value == 1 } == 2
        }
        // The room switch reaches only Living, so Porch's Fan and Cabin's Heater get nothing.
        assertTrue(server.commands().none { it.udn == "uuid:Socket-1_0-FAN" || it.udn == "uuid:Socket-1_0-HEATER" })

        // A refused command (4xx: the Fan left every home) puts the switch back and says so.
        idleUntil(what = "fan usable") { s.switchOf("Fan").isEnabled }
        // Re-adding Fan with a null home takes it out of Casa on the server, while the screen
        // still shows its row.
        server.addDevice("uuid:Socket-1_0-FAN", "Fan", null, relayId = relay)
        s.switchOf("Fan").tap()
        idleUntil(what = "refusal shown") { s.snack() == "Couldn't switch Fan." }
        // After the refusal the switch is usable again and unchecked.
        assertTrue(s.switchOf("Fan").isEnabled)
        assertFalse(s.switchOf("Fan").isChecked)
    }
}
