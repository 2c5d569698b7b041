/*
 * Covers SignInActivity's two-step email sign-in against a RelayServer on loopback. An empty email
 * is refused locally, and a wrong code shows the bad-code message. The right code saves the token,
 * host, home and role and reports the sync. The start button then launches RelayService and Home.
 * The second test points the server field at an address with nothing serving, both before the code
 * request and between request and verify, and expects the network-error snackbar with nothing
 * saved.
 */
package app.torbeto.relay

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: RelayServer

    @Before fun setUp() { server = RelayServer().start() }

    @After fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    /**
     * The server field sits behind a toggle. open reveals it and checks that the panel became
     * visible before typing, so a broken toggle fails here rather than later.
     */
    private fun open(host: String): Activity {
        val a = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnServerToggle).tap()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.serverPanel).visibility)
        a.findViewById<EditText>(R.id.etServer).setText(host)
        return a
    }

    private fun snack(a: Activity): String? =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    private fun sendCode(a: Activity, email: String) {
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.findViewById<Button>(R.id.btnSendCode).tap()
    }

    private fun verify(a: Activity, code: String) {
        a.findViewById<EditText>(R.id.etCode).setText(code)
        a.findViewById<Button>(R.id.btnVerify).tap()
    }

    @Test
    fun emailThenCodeSignsInSyncsAndStartsTheRelay() {
        val homeId = server.addHome("Flat", adminEmail = "ann@example.com")
        val a = open(server.host)

        // An empty email is refused on the spot: no code is issued.
        sendCode(a, "")
        assertEquals(a.getString(R.string.sign_in_need_email), a.findViewById<EditText>(R.id.etEmail).error)
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardStep2).visibility)
        // Gives any started network work 300 ms to report back. idleFor swallows its own timeout,
        // and a null snackbar afterwards means no request reported anything.
        TestSupport.idleFor(300)
        assertNull(snack(a))

        sendCode(a, "ann@example.com")
        idleUntil(what = "code step") { a.findViewById<View>(R.id.cardStep2).visibility == View.VISIBLE }
        // Reads the code the server issued for that address; the server removes it once it is
        // verified.
        val code = server.lastCode("ann@example.com")!!

        // Codes run from 100000 to 999999. Choosing 111111, or 222222 when the real code is
        // 111111, always gives a wrong one.
        verify(a, if (code == "111111") "222222" else "111111")
        idleUntil(what = "bad code") { snack(a) == a.getString(R.string.sign_in_bad_code) }
        // A failed verify must leave the saved token empty.
        assertEquals("", RelayConfig.load(app).token)

        verify(a, code)
        val status = a.findViewById<TextView>(R.id.tvSyncStatus)
        // The status text reaching sign_in_synced marks the end of the work after verify. Only
        // then are the saved config and the server records checked.
        idleUntil(what = "synced") { status.text.toString() == a.getString(R.string.sign_in_synced) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardSuccess).visibility)
        assertEquals(a.getString(R.string.sign_in_connected, "ann@example.com"), a.findViewById<TextView>(R.id.tvConnected).text.toString())
        val cfg = RelayConfig.load(app)
        assertEquals(server.token("ann@example.com"), cfg.token)
        assertEquals(server.host, cfg.serverHost)
        assertEquals(homeId, cfg.homeId)
        // verify registers the phone under the device id it was sent and binds it to the account's
        // first home. The phone record for the saved relayId must therefore name the same home.
        assertEquals(homeId, server.phone(cfg.relayId)?.homeId)
        // The seeded home made this account its admin, and verify returns that role.
        assertEquals("admin", Capabilities.load(app).role)

        a.findViewById<Button>(R.id.btnStartRelay).tap()
        // Robolectric records starts instead of running them: the service is recorded on the
        // application, Home on the activity.
        assertEquals(RelayService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component?.className)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun unreachableServerIsANetworkError() {
        // Requesting the code.
        val down = open("127.0.0.1:1")
        sendCode(down, "bob@example.com")
        idleUntil(what = "network error") { snack(down) == down.getString(R.string.sign_in_network_error) }
        assertEquals(View.GONE, down.findViewById<View>(R.id.cardStep2).visibility)

        // Verifying, after the server went away.
        val a = open(server.host)
        sendCode(a, "bob@example.com")
        idleUntil(what = "code step") { a.findViewById<View>(R.id.cardStep2).visibility == View.VISIBLE }
        val code = server.lastCode("bob@example.com")!!
        // The code step has already passed against the live server. Changing the field now makes
        // verify alone go to the dead address, which relies on verify reading the field again.
        a.findViewById<EditText>(R.id.etServer).setText("127.0.0.1:1")
        verify(a, code)
        idleUntil(what = "network error") { snack(a) == a.getString(R.string.sign_in_network_error) }
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardSuccess).visibility)
        assertEquals("", RelayConfig.load(app).token)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
