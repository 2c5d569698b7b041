/*
 * HomeScreen wraps a started HomeActivity and reads its Home fragment's views as plain text. That
 * lets tests compare whole rooms, rows and visibility flags as strings. HomeTabTest uses it to
 * check the Home tab both signed out and signed in. Each test starts stub plugs on loopback
 * addresses, seeds the server, opens the screen and waits for rooms() to match. It then checks the
 * header, status pill, presence line and which entries are visible. Plugs made through plug() are
 * collected so that tearDown can stop them after closing the screen.
 */
package app.torbeto.relay

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The Home tab as HomeActivity shows it: its views, rows and snackbar. */
internal class HomeScreen(private val ctl: ActivityController<HomeActivity>) {
    /**
     * Read through the controller on each access, so it is always the controller's current
     * activity.
     */
    val activity: HomeActivity get() = ctl.get()
    /**
     * Looked up on every access as the first HomeFragment. requireView throws if that fragment has
     * no view.
     */
    private val root: View get() = activity.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
    fun <T : View> view(id: Int): T = root.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * INVISIBLE and GONE both count as not shown.
     */
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** Each room card as "Room|name=sub|…", its devices by name. */
    fun rooms(): List<String> {
        // A card's first child carries the room label, and each later child is a device row. Rows
        // are sorted, so the string does not depend on display order. For example, a Living card
        // with Kettle off and Lamp on gives Living|Kettle=off|Lamp=on.
        val box = view<ViewGroup>(R.id.roomsContainer)
        return (0 until box.childCount).map { i ->
            val card = box.getChildAt(i) as ViewGroup
            val label = card.getChildAt(0).findViewById<TextView>(R.id.roomLabel).text
            (listOf(label) + (1 until card.childCount).map { k ->
                val v = card.getChildAt(k)
                "${v.findViewById<TextView>(R.id.deviceName).text}=${v.findViewById<TextView>(R.id.deviceSub).text}"
            }.sorted()).joinToString("|")
        }
    }

    fun row(name: String): View {
        val box = view<ViewGroup>(R.id.roomsContainer)
        // Searches every child of every card, label rows included, and returns the first whose
        // deviceName matches. Children without a deviceName give null there and never match.
        return (0 until box.childCount).flatMap { i -> (box.getChildAt(i) as ViewGroup).let { c -> (0 until c.childCount).map { c.getChildAt(it) } } }
            .first { it.findViewById<TextView>(R.id.deviceName)?.text?.toString() == name }
    }

    fun switchOf(name: String): SwitchMaterial = row(name).findViewById(R.id.deviceSwitch)
    /**
     * room counts cards from the top, starting at 0.
     */
    fun roomSwitch(room: Int = 0): SwitchMaterial = view<ViewGroup>(R.id.roomsContainer).getChildAt(room).findViewById(R.id.roomSwitch)

    /**
     * Null while no snackbar is attached to the window.
     */
    fun snack(): String? = activity.window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Failures while pausing, stopping or destroying are swallowed, so teardown still stops the
     * plugs and the server.
     */
    fun close() { runCatching { ctl.pause().stop().destroy() } }

    companion object {
        /** Opens HomeActivity (what SafetyAckActivity opens) with its Home tab, its lookups landed. */
        fun open() = HomeScreen(Robolectric.buildActivity(HomeActivity::class.java).setup()).also { TestSupport.settled(it.activity) }
    }
}

/** Job 2: the Home tab, signed out and signed in (rooms, pill, presence, battery note, gating). */
@RunWith(RobolectricTestRunner::class)
class HomeTabTest {

    private val server = RelayServer().start()
    private val plugs = mutableListOf<WemoPlugStub>()
    private var screen: HomeScreen? = null

    @Before
    fun setUp() = TestSupport.lanOnLoopback()

    @After
    fun tearDown() {
        screen?.close()
        plugs.forEach { it.stop() }
        server.shutdown()
        TestSupport.tearDown()
    }

    /**
     * Starts a stub plug at the given loopback host in the given power state and keeps it for
     * teardown.
     */
    private fun plug(host: String, name: String, udn: String, on: Boolean) =
        WemoPlugStub(host, name = name, udn = udn).start().also { it.isOn = on; plugs += it }

    @Test
    fun signedOutListsKnownPlugsWithSignInBar() {
        val lamp = plug("127.0.0.2", "Lamp", "uuid:Socket-1_0-LAMP", on = true)
        val kettle = plug("127.0.0.3", "Kettle", "uuid:Socket-1_0-KETTLE", on = false)
        // Seeded as known plugs, as a scan would leave them, so the signed-out tab can reach them
        // without scanning.
        for (p in listOf(lamp, kettle)) WemoDevices.seedKnown(app, p.udn, p.name, "switch", p.host, p.port)
        // The server host is stored, but no one signs in.
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = server.host))

        val s = HomeScreen.open().also { screen = it }
        idleUntil(what = "plugs reached") { s.rooms() == listOf("Unassigned|Kettle=off|Lamp=on") }
        assertEquals("On Wi-Fi", s.text(R.id.statusPill))
        assertEquals("My home", s.text(R.id.homeName))
        // Signed out, the sign-in bar, automations and family entries show, while the battery note
        // and presence line stay hidden.
        assertEquals(
            listOf(true, true, true, false, false),
            listOf(R.id.unlockBar, R.id.automationsCard, R.id.familyButton, R.id.tvBatteryWarning, R.id.presenceIndicator).map(s::shown),
        )
    }

    /** Two homes, three devices: Casa's two in their rooms (one on the LAN, one away), none of Cabin's. */
    private fun twoHomes(email: String, role: String = "admin", udns: List<String> = emptyList()): String {
        // Ada administers Casa and Bob administers Cabin. Any other email joins Casa with the
        // given role and device udns.
        val casa = server.addHome("Casa", adminEmail = "ada@example.com")
        val cabin = server.addHome("Cabin", adminEmail = "bob@example.com")
        if (email != "ada@example.com") server.addMember(casa, email, role, udns)
        val lamp = plug("127.0.0.2", "Lamp", "uuid:Socket-1_0-LAMP", on = true)
        server.addDevice(lamp.udn, "Lamp", casa, room = "Living", ip = lamp.host, port = lamp.port)
        server.addDevice("uuid:Socket-1_0-KETTLE", "Kettle", casa, room = "Kitchen", ip = "127.0.0.3", port = 49153, on = true)
        server.addDevice("uuid:Socket-1_0-HEATER", "Heater", cabin, room = "Garage")
        server.addPhone(email, "Phone of $email", casa, deviceId = DeviceIdentity.get(app))
        // Bob's phone is online in Casa, which is what the presence line reports.
        server.addPhone("bob@example.com", "Bob's phone", casa, online = true)
        // Only Lamp is seeded locally; Kettle is known only from the server.
        WemoDevices.seedKnown(app, lamp.udn, "Lamp", "switch", lamp.host, lamp.port)
        TestSupport.signIn(server, email, casa)
        return casa
    }

    @Test
    fun signedInAdminSeesHomeDevicesInRoomsPresenceAndEntries() {
        twoHomes("ada@example.com")
        val s = HomeScreen.open().also { screen = it }
        // Heater is missing because it belongs to Cabin. Lamp answers on the LAN, while Kettle is
        // reached through the server.
        idleUntil(what = "home devices") { s.rooms() == listOf("Kitchen|Kettle=on · away", "Living|Lamp=on") }
        assertEquals("Casa  ▾", s.text(R.id.homeName))
        assertEquals("Bob's phone is home", s.text(R.id.presenceIndicator))
        // For a signed-in admin, the sign-in bar goes away and the battery note and presence line
        // appear.
        assertEquals(
            listOf(false, true, true, true, true),
            listOf(R.id.unlockBar, R.id.automationsCard, R.id.familyButton, R.id.tvBatteryWarning, R.id.presenceIndicator).map(s::shown),
        )
    }

    @Test
    fun restrictedMemberGetsNoEntriesAndOnlyItsPlug() {
        twoHomes("cyd@example.com", "restricted", listOf("uuid:Socket-1_0-LAMP"))
        val s = HomeScreen.open().also { screen = it }
        // Kettle is not among the restricted member's udns. Its row therefore says it is not
        // shared, shows a lock and has a disabled switch.
        idleUntil(what = "restricted view") { s.rooms() == listOf("Kitchen|Kettle=Not shared with you", "Living|Lamp=on") }
        assertEquals("🔒", s.row("Kettle").findViewById<TextView>(R.id.deviceIcon).text.toString())
        assertEquals(false, s.switchOf("Kettle").isEnabled)
        // A restricted member gets no sign-in bar, automations card or family button.
        assertEquals(
            listOf(false, false, false),
            listOf(R.id.unlockBar, R.id.automationsCard, R.id.familyButton).map(s::shown),
        )
    }
}
