/*
 * Drives the home picker in Home's header against a stub relay server under Robolectric. It checks
 * what the screen shows, and also what the server and the stored config hold afterwards. Each test
 * seeds homes, devices and members on the server, then registers and signs in this phone through
 * open. It then waits on the screen with idleUntil before asserting. The picker helpers reopen the
 * dialog from the header on every call, and enter expects the newest dialog to hold exactly one
 * EditText.
 */
package app.torbeto.relay

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 6: the home picker in Home's header (switch, create, rename, delete). */
@RunWith(RobolectricTestRunner::class)
class HomePickerTest {

    /**
     * A new server is started for each test instance. screen is set by open, so tearDown can close
     * whatever screen the test reached.
     */
    private val server = RelayServer().start()
    private var screen: HomeScreen? = null

    @After
    fun tearDown() {
        screen?.close()
        // Wrapped in runCatching because the member test has already shut the server down.
        runCatching { server.shutdown() }
        TestSupport.tearDown()
    }

    /**
     * Always the most recently shown dialog. After a tap opens a second dialog, the first one is
     * no longer what this returns.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the picker from the header; its item labels. */
    private fun HomeScreen.picker(): List<String> {
        // The labels come straight from the list adapter, so they keep display order: homes first,
        // then the entries.
        view<View>(R.id.homeName).tap()
        val list = dialog().listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun HomeScreen.pick(label: String) {
        // The index is looked up by label, so it follows whatever order the picker shows at that
        // moment.
        val i = picker().indexOf(label)
        val list = dialog().listView
        // performItemClick needs a row view, so the adapter builds one for position i. The
        // position is also passed as the id.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** Types [text] into the open name dialog and saves. */
    private fun enter(text: String) = dialog().run {
        // The search walks the window's whole view tree, so the field is found wherever the layout
        // puts it. single() fails the test on zero fields or on more than one.
        allEditTexts(window!!.decorView).single().setText(text)
        getButton(DialogInterface.BUTTON_POSITIVE).tap()
    }

    /**
     * Depth-first: a ViewGroup yields its children's fields in child order, and any other view
     * yields none.
     */
    private fun allEditTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { allEditTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun open(email: String, homeId: String): HomeScreen {
        // The phone is registered under this app's device id before sign-in. That lets the
        // server's record for this phone be checked once the home changes.
        server.addPhone(email, "Phone", homeId, deviceId = DeviceIdentity.get(app))
        TestSupport.signIn(server, email, homeId)
        return HomeScreen.open().also { screen = it }
    }

    @Test
    fun adminSwitchesRenamesDeletesAndCreatesHomes() {
        val casa = server.addHome("Casa", adminEmail = "ada@example.com")
        val cabin = server.addHome("Cabin", adminEmail = "ada@example.com")
        server.addDevice("uuid:Socket-1_0-LAMP", "Lamp", casa, room = "Living")
        server.addDevice("uuid:Socket-1_0-KETTLE", "Kettle", casa, room = "Kitchen")
        server.addDevice("uuid:Socket-1_0-HEATER", "Heater", cabin, room = "Garage")
        server.addMember(cabin, "bob@example.com", "user")
        server.addScene(cabin, "Warm", listOf(RelayServer.Action("uuid:Socket-1_0-HEATER", true)))
        val s = open("ada@example.com", casa)
        // Casa has two devices in different rooms, so two cards mean Casa's devices have loaded.
        // The header shows the name followed by two spaces and a down arrow.
        idleUntil(what = "Casa") { s.text(R.id.homeName) == "Casa  ▾" && s.rooms().size == 2 }

        // Switch to Cabin: the phone is bound there and shows Cabin's device.
        assertEquals(listOf("Casa", "Cabin", "Add a property", "Rename home", "Delete home"), s.picker())
        s.pick("Cabin")
        // Cabin holds only Heater. It shows as away because no plug stub runs in this test.
        idleUntil(what = "Cabin") { s.text(R.id.homeName) == "Cabin  ▾" && s.rooms() == listOf("Garage|Heater=off · away") }
        // The switch must land in both places: the stored home id, and the server's record for the
        // phone with this device id.
        assertEquals(cabin, RelayConfig.load(app).homeId)
        assertEquals(cabin, server.phones().first { it.deviceId == DeviceIdentity.get(app) }.homeId)

        // Rename it.
        s.pick("Rename home")
        enter("Lodge")
        idleUntil(what = "renamed") { s.text(R.id.homeName) == "Lodge  ▾" }
        assertEquals("Lodge", server.homeName(cabin))

        // Delete it: the preview counts, then a second question.
        s.pick("Delete home")
        // The message is filled in after the dialog opens, so the test waits for it. The counts
        // come from Cabin as seeded: Ada and Bob make 2 members, plus the Warm scene, no
        // schedules, and Heater as 1 plug.
        idleUntil(what = "preview") { dialog().findViewById<TextView>(android.R.id.message)?.text?.contains("removes") == true }
        assertEquals(
            "This removes 2 members, 1 scenes, 0 schedules and 1 plugs from the home.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // Confirming the preview opens the second question. Idling the main looper lets it show
        // before dialog() reads it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Lodge and everything in it will be gone for good. This cannot be undone.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // With Cabin gone, the screen falls back to Casa, the only home left, and the stored home
        // id follows.
        idleUntil(what = "back in Casa") { s.text(R.id.homeName) == "Casa  ▾" && s.rooms().size == 2 }
        assertEquals(listOf(casa), server.homeIds())
        assertEquals(casa, RelayConfig.load(app).homeId)

        // Create a property: the server holds it with Ada as admin and the phone moves there.
        s.pick("Add a property")
        enter("Barn")
        idleUntil(what = "Barn") { s.text(R.id.homeName) == "Barn  ▾" }
        // The new home's id is taken from the server. single() also checks that exactly one home
        // is named Barn.
        val barn = server.homeIds().single { server.homeName(it) == "Barn" }
        assertEquals(listOf("ada@example.com" to "admin"), server.members(barn).map { it.email to it.role })
        assertEquals(barn, RelayConfig.load(app).homeId)
    }

    @Test
    fun memberGetsNoRenameOrDeleteAndFailuresAreSaid() {
        val casa = server.addHome("Casa", adminEmail = "ada@example.com")
        server.addHome("Cabin", adminEmail = "ada@example.com")
        server.addMember(casa, "bob@example.com", "user")
        val s = open("bob@example.com", casa)
        idleUntil(what = "Casa") { s.text(R.id.homeName) == "Casa  ▾" }
        // Bob is a plain user in Casa and not a member of Cabin. The picker therefore lists Casa
        // and the create entry only, with no rename or delete.
        assertEquals(listOf("Casa", "Add a property"), s.picker())

        // Server down: creating a property fails and says so.
        server.shutdown()
        // With the server stopped, the create request fails. Both the stored home id and the
        // header must stay on Casa.
        s.pick("Add a property")
        enter("Barn")
        idleUntil(what = "failure") { s.snack() == "Couldn't create the home." }
        assertEquals(casa, RelayConfig.load(app).homeId)
        assertFalse(s.text(R.id.homeName).contains("Barn"))
    }
}
