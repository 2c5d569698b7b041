/*
 * Checks the local-control screen reached from MainActivity's button with no sign-in. It first
 * scans an empty loopback network, then one with two WemoPlugStub plugs, switches one plug and
 * checks what a failed switch does. scan asserts the busy state while a scan runs and waits for it
 * to end; row finds a plug's switch and state text by its displayed name. The started plugs are
 * kept in plugs so @After stops them even when an assertion fails.
 */
package app.torbeto.relay

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 19: local control, opened from the relay console's button, without an account. */
@RunWith(RobolectricTestRunner::class)
class LocalControlTest {
    /**
     * The Material snackbar's text view id, used to find the failure message anywhere in the
     * window.
     */
    private val snack = com.google.android.material.R.id.snackbar_text
    private val plugs = mutableListOf<WemoPlugStub>()

    @After
    fun stop() {
        plugs.forEach { it.stop() }
        TestSupport.tearDown()
    }

    private fun scan(a: Activity) {
        val scan = a.findViewById<View>(R.id.btnScan)
        scan.tap()
        // While scanning, the button is disabled and the progress row shows; the button being
        // enabled again marks the scan as finished.
        assertFalse(scan.isEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.progressRow).visibility)
        waitFor("scan") { scan.isEnabled }
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressRow).visibility)
    }

    /** The row of the plug named [name]: its switch and its state text. */
    private fun row(a: Activity, name: String): Pair<SwitchMaterial, TextView> {
        val rows = a.findViewById<ViewGroup>(R.id.devicesContainer)
        // single fails when no row, or more than one row, carries the name, so plug names must be
        // unique.
        val r = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.deviceName).text == name }
        return r.findViewById<SwitchMaterial>(R.id.deviceSwitch) to r.findViewById(R.id.deviceState)
    }

    @Test
    fun consoleOpensLocalControlThatScansAndSwitchesPlugs() {
        TestSupport.lanOnLoopback()
        val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        console.findViewById<View>(R.id.btnLocalControl).tap()
        val started = shadowOf(console).nextStartedActivity
        assertEquals(LocalControlActivity::class.java.name, started.component?.className)
        // Built from the captured intent, so the activity gets exactly what the console sent.
        val a = Robolectric.buildActivity(LocalControlActivity::class.java, started).setup().get()

        // Nothing on the Wi-Fi: the empty note.
        scan(a)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)

        // The plugs are recorded at once, so cleanup stops them whatever happens next.
        val (lamp, kettle) = TestSupport.twoPlugs().also { plugs += it.toList() }
        scan(a)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(2, a.findViewById<ViewGroup>(R.id.devicesContainer).childCount)
        val (lampSwitch, lampState) = row(a, "Lamp")
        assertEquals("Off", lampState.text)
        lampSwitch.tap()
        // The switch is disabled while a request runs; all three conditions hold only after the
        // plug answered and the row updated.
        waitFor("lamp on") { lamp.isOn && lampSwitch.isEnabled && lampState.text == "On" }
        assertFalse(kettle.isOn)

        // A plug that stopped answering: its switch goes back and the screen says so.
        kettle.stop()
        val (kettleSwitch, kettleState) = row(a, "Kettle")
        kettleSwitch.tap()
        waitFor("switch back") {
            // The switch must be enabled and unchecked again, and the snackbar message must be
            // somewhere in the view tree.
            kettleSwitch.isEnabled && !kettleSwitch.isChecked &&
                a.window.decorView.all(TextView::class.java).any { it.id == snack && it.text == "Couldn't switch the plug." }
        }
        assertEquals("Off", kettleState.text)
    }
}
