/*
 * Exercises the sequences tab of AutomationsActivity against a RelayServer on loopback. Seeded
 * sequences must render with one text line per step and per wait. A sequence built through the
 * dialogs must reach the server step by step, then toggle loop, play, stop and delete there. The
 * screen must also show being signed out, a server refusal and an unreachable server, each its own
 * way. tearDown shuts the server and clears the app's shared objects so the next test starts
 * empty.
 */
package app.torbeto.relay

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SequencesTest {

    /**
     * This is a field initialiser and JUnit makes one instance per test method, so each test gets
     * a fresh, empty server on its own free port.
     */
    private val server = RelayServer().start()
    /**
     * Adding the home with an admin email also creates that account on the server. The tests still
     * call signIn to save a config that holds its token.
     */
    private val home = server.addHome("Flat", adminEmail = "ann@example.com")

    @After fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    /**
     * Opens the activity directly on the sequences tab through its own intent factory. setup runs
     * the lifecycle through resume, and the tests then poll with idleUntil before reading rows.
     */
    private fun open(): Activity =
        Robolectric.buildActivity(AutomationsActivity::class.java, AutomationsActivity.intent(app, AutomationsActivity.TAB_SEQUENCES))
            .setup().get()

    private fun rows(a: Activity) = a.findViewById<ViewGroup>(R.id.seqContainer)
    private fun row(a: Activity, i: Int): View = rows(a).getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Each step line is cast to TextView, so the test fails here if a row's seqSteps ever holds
     * another kind of view.
     */
    private fun lines(row: View): List<String> = row.findViewById<ViewGroup>(R.id.seqSteps).let { g ->
        (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Always the most recently shown dialog, so callers fetch it again after any tap that opens a
     * new one.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Gives null when no view with the Material snackbar text id is in the window.
     */
    private fun snack(a: Activity): String? =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun seededSequencesRenderWithTheirSteps() {
        server.addDevice(LAMP, "Lamp", home)
        val morning = server.addSequence(home, "Morning")
        server.addStep(home, morning, LAMP, "on", 0)
        // FAN was never added as a device, so its name is passed here. Otherwise the server could
        // only fill the name from its device list and would find nothing.
        server.addStep(home, morning, FAN, "off", 1500, deviceName = "Fan")
        server.addSequence(home, "Evening", loop = true)
        TestSupport.signIn(server, "ann@example.com", home)

        val a = open()
        // Loading happens off the main thread, so rows are polled on the main looper, every 20 ms,
        // for up to 15 s.
        idleUntil(what = "rows") { rows(a).childCount == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.seqNotSignedIn).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.seqEmpty).visibility)
        assertEquals("Morning", text(row(a, 0), R.id.seqName))
        // Delay 0 adds no line. The second step's 1500 shows as its own wait line, placed before
        // that step's device line.
        assertEquals(listOf("Lamp: turn on", "Wait 1500 ms", "Fan: turn off"), lines(row(a, 0)))
        assertEquals("Evening", text(row(a, 1), R.id.seqName))
        // A sequence without steps still shows one line, the seq_no_steps text, rather than an
        // empty list.
        assertEquals(listOf(a.getString(R.string.seq_no_steps)), lines(row(a, 1)))
        assertTrue(row(a, 1).findViewById<android.widget.CompoundButton>(R.id.seqLoop).isChecked)
        // Nothing is running on the server yet, so the button reads play.
        assertEquals(a.getString(R.string.seq_play), text(row(a, 0), R.id.btnPlayStop))
    }

    @Test
    fun newSequenceIsBuiltPlayedStoppedAndDeletedOnTheServer() {
        server.addDevice(LAMP, "Lamp", home)
        server.addDevice(FAN, "Fan", home)
        TestSupport.signIn(server, "ann@example.com", home)
        assertTrue(SyncClient.pullOnlyBlocking(app)) // the home's devices, as Home loads them
        val a = open()
        // The same seqEmpty view carries the empty-list text here and the load-failure text in the
        // last test.
        idleUntil(what = "empty list") { a.findViewById<View>(R.id.seqEmpty).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.seq_empty), text(a.window.decorView, R.id.seqEmpty))

        // The name dialog must hold exactly one EditText; single() fails the test otherwise.
        a.findViewById<View>(R.id.btnNewSequence).tap()
        (dialog().window!!.decorView.editTexts().single()).setText("Wake up")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idleUntil(what = "created") { rows(a).childCount == 1 }
        // The server assigns the id, which is kept so the deletion check at the end can look for
        // this exact sequence.
        val id = server.sequences(home).single { it.name == "Wake up" }.id

        // Fills one step dialog. device is a spinner position, and off taps the off choice,
        // leaving on as it is. The delay text is typed as given.
        fun addStep(device: Int, off: Boolean, delay: String) {
            row(a, 0).findViewById<View>(R.id.btnAddStep).tap()
            val d = dialog()
            d.findViewById<Spinner>(R.id.stepDevice)!!.setSelection(device)
            if (off) d.findViewById<View>(R.id.stepOff)!!.tap()
            d.findViewById<EditText>(R.id.stepDelay)!!.setText(delay)
            d.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        // Positions 0 and 1 are expected to be Lamp and Fan, and the empty delay is expected to
        // reach the server as 0 ms, as the triples below check.
        addStep(0, off = false, delay = "")
        // Each add is awaited before the next, so the two steps reach the server in order.
        idleUntil(what = "step 1") { lines(row(a, 0)) == listOf("Lamp: turn on") }
        addStep(1, off = true, delay = "500")
        // Three lines: Lamp, the 500 ms wait, then Fan.
        idleUntil(what = "step 2") { lines(row(a, 0)).size == 3 }
        assertEquals(
            listOf(Triple(LAMP, "on", 0), Triple(FAN, "off", 500)),
            server.sequences(home).single().steps.map { Triple(it.udn, it.action, it.delayMs) },
        )
        assertEquals(listOf("Lamp", "Fan"), server.sequences(home).single().steps.map { it.deviceName })

        // The loop switch gives no row change to wait for, so the server's flag is polled instead.
        row(a, 0).findViewById<View>(R.id.seqLoop).tap()
        idleUntil(what = "loop") { server.sequences(home).single().loop }

        row(a, 0).findViewById<View>(R.id.btnPlayStop).tap()
        idleUntil(what = "playing") { text(row(a, 0), R.id.btnPlayStop) == a.getString(R.string.seq_stop) }
        assertTrue(server.sequences(home).single().running)
        assertEquals(View.VISIBLE, row(a, 0).findViewById<View>(R.id.seqRunning).visibility)
        row(a, 0).findViewById<View>(R.id.btnPlayStop).tap()
        idleUntil(what = "stopped") { text(row(a, 0), R.id.btnPlayStop) == a.getString(R.string.seq_play) }
        // Stopping must clear running while leaving loop set, so both flags are compared as one
        // pair.
        assertEquals(false to true, server.sequences(home).single().let { it.running to it.loop })

        row(a, 0).findViewById<View>(R.id.btnDeleteSeq).tap()
        // Deletion first asks for confirmation, and the message must carry the sequence name
        // through seq_delete_msg.
        assertEquals(a.getString(R.string.seq_delete_msg, "Wake up"), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idleUntil(what = "deleted") { rows(a).childCount == 0 }
        // Filtering by the saved id checks that this particular sequence is gone, not merely that
        // some list is empty.
        assertEquals(emptyList<String>(), server.sequences(home).map { it.id }.filter { it == id })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.seqEmpty).visibility)
    }

    @Test
    fun signedOutUnreachableAndRefusedAreShown() {
        // No signIn has run yet in this test. The signed-out view must therefore be in place right
        // after setup, with no waiting.
        val out = open()
        assertEquals(View.VISIBLE, out.findViewById<View>(R.id.seqNotSignedIn).visibility)
        assertEquals(View.GONE, out.findViewById<View>(R.id.btnNewSequence).visibility)
        assertEquals(View.GONE, out.findViewById<View>(R.id.seqScroll).visibility)

        // A restricted member sees the list but the server refuses changes.
        server.addSequence(home, "Morning")
        // Membership alone allows the GET of the list. For a restricted role, every change answers
        // 403 with that exact error text, which the app must show verbatim in a snackbar.
        server.addMember(home, "kid@example.com", "restricted")
        TestSupport.signIn(server, "kid@example.com", home)
        val kid = open()
        idleUntil(what = "rows") { rows(kid).childCount == 1 }
        kid.findViewById<View>(R.id.btnNewSequence).tap()
        dialog().window!!.decorView.editTexts().single().setText("Mine")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        idleUntil(what = "refused") { snack(kid) == "your role can't change sequences" }
        // After the refusal the list still has one row, and the server holds only the seeded
        // sequence.
        assertEquals(1, rows(kid).childCount)
        assertEquals(listOf("Morning"), server.sequences(home).map { it.name })

        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = "127.0.0.1:1"))
        val down = open()
        idleUntil(what = "load failed") { text(down.window.decorView, R.id.seqEmpty) == down.getString(R.string.seq_load_failed) }
        assertEquals(View.VISIBLE, down.findViewById<View>(R.id.seqEmpty).visibility)
        assertEquals(0, rows(down).childCount)
    }

    /**
     * Depth-first and in child order, including the view itself.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    private companion object {
        /**
         * Arbitrary UDN strings: the server keys devices and steps by them without parsing.
         */
        const val LAMP = "uuid:Socket-1_0-LAMP"
        const val FAN = "uuid:Socket-1_0-FAN"
    }
}
