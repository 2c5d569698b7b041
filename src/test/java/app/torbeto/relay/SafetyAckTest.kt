/*
 * Drives the safety acknowledgement screen under Robolectric. The agree button must stay disabled
 * until both boxes are ticked. Tapping it must store the current acknowledgement version, start
 * Home and finish. Once accepted, a newly built screen forwards straight to Home, while Back on a
 * fresh one just closes it.
 */
package app.torbeto.relay

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyAckTest {

    @Test
    fun bothBoxesEnableAgreeWhichRecordsAndOpensHome() {
        val activity = Robolectric.buildActivity(SafetyAckActivity::class.java).setup().get()
        val agree = activity.findViewById<android.widget.Button>(R.id.btnAgree)
        val asIs = activity.findViewById<android.widget.CheckBox>(R.id.cbAsIs)
        val notLifeSafety = activity.findViewById<android.widget.CheckBox>(R.id.cbNotLifeSafety)
        assertFalse(agree.isEnabled)
        asIs.isChecked = true
        assertFalse(agree.isEnabled)
        notLifeSafety.isChecked = true
        assertTrue(agree.isEnabled)
        // Unticking either box disables the button again. The line after re-ticks it so the tap
        // below can run, since tap asserts the view is enabled.
        asIs.isChecked = false
        assertFalse(agree.isEnabled)
        asIs.isChecked = true

        agree.tap()
        assertTrue(SafetyAck.isAccepted(activity))
        assertEquals(SafetyAck.CURRENT_VERSION, SafetyAck.record(activity)?.version)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptedVersionSkipsTheScreenAndBackExits() {
        val fresh = Robolectric.buildActivity(SafetyAckActivity::class.java).setup().get()
        // Back before any acceptance must finish the screen without starting anything.
        @Suppress("DEPRECATION") fresh.onBackPressed()
        assertTrue(fresh.isFinishing)
        assertNull(shadowOf(fresh).nextStartedActivity)

        // Accepting through the application context shows that the stored state is not tied to one
        // activity. The next screen built must forward to Home during setup.
        SafetyAck.accept(RuntimeEnvironment.getApplication())
        val again = Robolectric.buildActivity(SafetyAckActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }
}
