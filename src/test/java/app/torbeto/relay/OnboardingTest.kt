package app.torbeto.relay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.torbeto.stubs.WemoPlugStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14: adding a Wemo, against one plug stand-in in setup mode on 127.0.0.1:49153. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Nullable because the plug only starts partway through the test, after the first detect
     * fails.
     */
    private var plug: WemoPlugStub? = null

    @After
    fun stop() {
        plug?.stop()
        // setupHost outlives the test, so it is reset here or later tests would reach loopback
        // instead of 10.22.22.1.
        WemoOnboarding.setupHost = "10.22.22.1"
        TestSupport.tearDown()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).tap()

    /** Sends [password] for HomeWiFi and waits for the outcome on step 4. */
    private fun connect(a: Activity, password: String): String {
        a.findViewById<EditText>(R.id.etSsid).setText("HomeWiFi")
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        click(a, R.id.btnConnect)
        // Step 4 shows at once, before any outcome; the outcome arrives later.
        assertEquals("Step 4 of 4", text(a, R.id.tvStepIndicator))
        // The Done button becoming visible marks the end of the exchange; the wait is up to 40
        // seconds.
        TestSupport.idleUntil(40_000, "outcome") { a.findViewById<View>(R.id.btnDone).visibility == View.VISIBLE }
        return text(a, R.id.tvResult)
    }

    @Test
    fun detectsThePlugAndSendsTheHomeWifiWithEachOutcome() {
        // Setup traffic goes to loopback, where the plug listens once started.
        WemoOnboarding.setupHost = "127.0.0.1"
        val a = Robolectric.buildActivity(WemoOnboardingActivity::class.java).setup().get()
        assertEquals("Step 1 of 4", text(a, R.id.tvStepIndicator))
        click(a, R.id.btnJoined)
        assertEquals("Step 2 of 4", text(a, R.id.tvStepIndicator))

        // Not on the plug's network yet: nothing found, no way on.
        click(a, R.id.btnDetect)
        TestSupport.idleUntil(what = "no plug") { a.findViewById<View>(R.id.tvDetectResult).visibility == View.VISIBLE }
        assertEquals("No plug found. Make sure you joined its Wi-Fi.", text(a, R.id.tvDetectResult))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnDetectNext).visibility)

        val p = WemoPlugStub("127.0.0.1", name = "WeMo.Switch.E3C").start().also { plug = it }
        click(a, R.id.btnDetect)
        TestSupport.idleUntil(what = "plug found") { a.findViewById<View>(R.id.btnDetectNext).visibility == View.VISIBLE }
        assertEquals("Found WeMo.Switch.E3C.", text(a, R.id.tvDetectResult))
        click(a, R.id.btnDetectNext)
        assertEquals("Step 3 of 4", text(a, R.id.tvStepIndicator))
        // With the Wi-Fi name empty, connect is refused with a field error and the step stays on
        // 3.
        click(a, R.id.btnConnect)
        assertEquals("Enter the Wi-Fi name.", a.findViewById<EditText>(R.id.etSsid).error.toString())

        // A wrong password: the plug refuses it, setup is not marked done.
        val ambiguous = "The plug may have taken the settings. Check whether it appears on your Wi-Fi."
        assertEquals(ambiguous, connect(a, "wrong-horse"))
        // The plug decrypts what it received back to the typed value, which shows the password
        // went out encrypted and intact.
        assertEquals("wrong-horse", p.decryptPassword(p.lastConnect!!.password))
        assertFalse(p.setupDone)

        // Back to the Wi-Fi step; the right password, sent encrypted, joins.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals("Step 3 of 4", text(a, R.id.tvStepIndicator))
        assertEquals("The plug is joining your Wi-Fi.", connect(a, "correct-horse"))
        assertEquals("correct-horse", p.decryptPassword(p.lastConnect!!.password))
        assertTrue(p.setupClosed && p.setupDone)

        // The plug never confirms (it stays on status 0): the outcome is left open.
        p.networkStatus = "0"
        p.setupDone = false
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(ambiguous, connect(a, "correct-horse"))
        assertFalse(p.setupDone)

        click(a, R.id.btnDone)
        assertTrue(a.isFinishing)
        // Runs the main-looper work left after finish, so nothing is still pending when @After
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
