package app.torbeto.relay

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import com.google.android.material.button.MaterialButtonToggleGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 11: the Family screen against the relay server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {

    private val server = RelayServer().start()
    private lateinit var homeId: String

    @Before
    fun setUp() {
        homeId = server.addHome("Casa", adminEmail = "ada@example.com")
        server.addMember(homeId, "ben@example.com", "user")
        server.addMember(homeId, "cyd@example.com", "restricted", listOf("uuid:Socket-1_0-A"), active = false)
        WemoDevices.seedKnown(app, "uuid:Socket-1_0-A", "Lamp", "switch", "127.0.0.2", 49153)
        WemoDevices.seedKnown(app, "uuid:Socket-1_0-B", "Kettle", "switch", "127.0.0.3", 49153)
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    private fun open(email: String) = run {
        TestSupport.signIn(server, email, homeId)
        Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
    }

    /** Each roster row as "email|subtitle". */
    private fun FamilyActivity.rows(): List<String> {
        val box = findViewById<LinearLayout>(R.id.rosterContainer)
        return (0 until box.childCount).map { i ->
            val row = box.getChildAt(i)
            row.findViewById<TextView>(R.id.tvMemberEmail).text.toString() + "|" +
                row.findViewById<TextView>(R.id.tvMemberSub).text
        }
    }

    private fun FamilyActivity.manage(email: String): androidx.appcompat.app.AlertDialog {
        val box = findViewById<LinearLayout>(R.id.rosterContainer)
        val row = (0 until box.childCount).map { box.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvMemberEmail).text.toString() == email }
        row.findViewById<View>(R.id.btnRemoveMember).tap()
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    @Test
    fun adminSeesRosterInvitesManagesAndRemoves() {
        val a = open("ada@example.com")
        idleUntil(60_000, "roster") { a.rows().size == 3 }
        assertEquals(
            listOf("ada@example.com|Admin · Active", "ben@example.com|Member · Active", "cyd@example.com|Restricted · Invited"),
            a.rows(),
        )
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardInvite).visibility)

        // Invite a restricted member with both plugs and an expiry a year ahead.
        a.findViewById<EditText>(R.id.etInviteEmail).setText("dee@example.com")
        a.findViewById<View>(R.id.btnRoleRestricted).tap()
        val devices = a.findViewById<LinearLayout>(R.id.restrictedDevices)
        assertEquals(2, devices.childCount)
        (0 until 2).forEach { (devices.getChildAt(it) as CheckBox).isChecked = true }
        a.findViewById<View>(R.id.btnInviteExpiry).tap()
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(year, Calendar.MARCH, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(R.id.btnInvite).tap()
        idleUntil(what = "invite in roster") { a.rows().size == 4 }
        val day = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
            .format(Calendar.getInstance().apply { set(year, Calendar.MARCH, 2) }.time)
        assertEquals("dee@example.com|Restricted · Invited · until $day", a.rows()[3])
        val dee = server.members(homeId).first { it.email == "dee@example.com" }
        assertEquals(setOf("uuid:Socket-1_0-A", "uuid:Socket-1_0-B"), dee.deviceUdns.toSet())
        assertEquals("Invite sent to dee@example.com.", a.findViewById<TextView>(R.id.tvInviteStatus).text.toString())

        // Manage: Ben becomes restricted to the Kettle.
        a.manage("ben@example.com").apply {
            findViewById<MaterialButtonToggleGroup>(R.id.manageRole)!!.check(R.id.manageRoleRestricted)
            val list = findViewById<LinearLayout>(R.id.manageDevices)!!
            (0 until list.childCount).map { list.getChildAt(it) as CheckBox }.first { it.text == "Kettle" }.isChecked = true
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        idleUntil(what = "role change") { a.rows()[1] == "ben@example.com|Restricted · Active" }
        assertEquals(listOf("uuid:Socket-1_0-B"), server.members(homeId).first { it.email == "ben@example.com" }.deviceUdns)

        // Remove Cyd: Manage -> Remove -> confirm.
        a.manage("cyd@example.com").getButton(DialogInterface.BUTTON_NEUTRAL).tap()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idleUntil(what = "removal") { a.rows().size == 3 }
        assertTrue(a.rows().none { it.startsWith("cyd@") })
        assertTrue(server.members(homeId).none { it.email == "cyd@example.com" })
    }

    @Test
    fun refusalsAndFailuresShowOnTheScreen() {
        val a = open("ada@example.com")
        idleUntil(60_000, "roster") { a.rows().size == 3 }
        val email = a.findViewById<EditText>(R.id.etInviteEmail)
        val status = a.findViewById<TextView>(R.id.tvInviteStatus)

        // A bad email never reaches the server.
        email.setText("not-an-email")
        a.findViewById<View>(R.id.btnInvite).tap()
        assertEquals("Enter a valid email address.", email.error?.toString())
        assertEquals(3, server.members(homeId).size)

        // The server's refusal (already a member) is shown as the invite status.
        email.setText("ben@example.com")
        a.findViewById<View>(R.id.btnInvite).tap()
        idleUntil(what = "refusal") { status.text.toString() == "ben@example.com is already in this home" }
        assertTrue(a.findViewById<View>(R.id.btnInvite).isEnabled)

        // Demoting the only admin is refused with a snackbar; the roster stays.
        a.manage("ada@example.com").apply {
            findViewById<MaterialButtonToggleGroup>(R.id.manageRole)!!.check(R.id.manageRoleUser)
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        idleUntil(what = "snackbar") {
            a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                ?.text?.toString() == "a home needs at least one admin"
        }
        assertEquals("admin", server.members(homeId).first { it.email == "ada@example.com" }.role)

        // A member who is not an admin: roster read-only, no invite card.
        val b = open("ben@example.com")
        idleUntil(what = "member roster") { b.rows().size == 3 }
        assertEquals(View.GONE, b.findViewById<View>(R.id.cardInvite).visibility)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.tvOwnerOnly).visibility)
        val firstRow = b.findViewById<LinearLayout>(R.id.rosterContainer).getChildAt(0)
        assertEquals(View.GONE, firstRow.findViewById<View>(R.id.btnRemoveMember).visibility)

        // Server down: the load failure is said.
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = "127.0.0.1:1"))
        val c = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        val empty = c.findViewById<TextView>(R.id.tvRosterEmpty)
        idleUntil(what = "load failure") { empty.text.toString() == "Couldn't load the family." }

        // Signed out: sign-in prompt, no invite card.
        RelayConfig.save(app, RelayConfig.load(app).copy(token = ""))
        val d = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        assertEquals("Sign in to share your home.", d.findViewById<TextView>(R.id.tvRosterEmpty).text.toString())
        assertEquals(View.GONE, d.findViewById<View>(R.id.cardInvite).visibility)
    }
}
