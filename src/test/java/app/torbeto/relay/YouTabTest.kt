/*
 * Checks the You tab of HomeActivity against a RelayServer on loopback, with an admin account
 * already signed in. It covers phone naming from the popup, the auto-update switch, link and
 * button targets, account deletion, sign-out, the update check's outcomes, and the fallbacks when
 * the server cannot be reached. setUp puts the LAN on loopback and saves the signed-in config.
 * openYou waits for Home's own lookups to end, switches tabs and clears the activities Home
 * started, so each test's nextStartedActivity reads see only what its own taps caused.
 */
package app.torbeto.relay

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** Job 12: the You tab of HomeActivity against the relay server stand-in. */
@RunWith(RobolectricTestRunner::class)
class YouTabTest {

    /**
     * A field initialiser, so there is one server per test method; setUp seeds it afterwards.
     */
    private val server = RelayServer().start()
    private lateinit var homeId: String

    @Before
    fun setUp() {
        // Runs before signIn and before Home is built, so Home sees a Wi-Fi network with a
        // loopback address and WemoDevices starts empty.
        TestSupport.lanOnLoopback()
        homeId = server.addHome("Casa", adminEmail = "ada@example.com")
        // No relayId is passed, so it is saved empty. Home's identity lookup is what fills it, as
        // openYou checks.
        TestSupport.signIn(server, "ada@example.com", homeId)
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    /** Home, signed in, both identity lookups landed (the phone has its relay id); then the You tab. */
    private fun openYou(): HomeActivity {
        // settled waits up to 60 s until Home's lifecycleScope has no child jobs. Without that
        // wait, the relayId check below could run before the lookups stored it.
        val a = TestSupport.settled(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        assertTrue(RelayConfig.load(app).relayId.isNotBlank())
        a.selectYouTab()
        // The tab's views are polled for, using btnCheckUpdates as the sign that the tab is ready.
        idleUntil(what = "You tab") { a.findViewById<View>(R.id.btnCheckUpdates) != null }
        drainStarted(a)
        return a
    }

    /**
     * Pops every recorded start until none is left; later reads then see only new starts.
     */
    private fun drainStarted(a: HomeActivity) { while (shadowOf(a).nextStartedActivity != null) Unit }

    private fun text(a: HomeActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * Depth-first: returns the first EditText met, the view itself included, or null.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }

    /** A snackbar (or any text) saying [text] is on screen. */
    private fun shows(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.toString() == text
        is ViewGroup -> (0 until v.childCount).any { shows(v.getChildAt(it), text) }
        else -> false
    }

    /**
     * If the tap started nothing, the null from Robolectric fails at once against the non-null
     * Intent return type.
     */
    private fun clickedOpens(a: HomeActivity, id: Int): Intent {
        a.findViewById<View>(id).tap()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun youTabAccountNameSettingsLinksAndDelete() {
        val a = openYou()
        val relayId = RelayConfig.load(app).relayId
        assertEquals("ada@example.com", text(a, R.id.identityLine))
        assertEquals("Name this phone", text(a, R.id.phoneNamePicker))

        // Phone name: a preset, then a custom one; each is saved on the server.
        a.findViewById<View>(R.id.phoneNamePicker).tap()
        var popup = ShadowPopupMenu.getLatestPopupMenu()
        // Robolectric does not show the popup, so the click is delivered through its recorded
        // listener. Item 0 is expected to be the preset "Mom".
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        // Both the server's phone record and the picker must change, so the name went through
        // PATCH /api/app/phone and back to the screen.
        idleUntil(what = "preset name") { server.phone(relayId)?.name == "Mom" && text(a, R.id.phoneNamePicker) == "Mom" }
        a.findViewById<View>(R.id.phoneNamePicker).tap()
        popup = ShadowPopupMenu.getLatestPopupMenu()
        // The last item is expected to open the custom-name dialog.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(popup.menu.size() - 1))
        latestDialog().apply {
            firstEditText(window!!.decorView)!!.setText("Hall tablet")
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        idleUntil(what = "custom name") { server.phone(relayId)?.name == "Hall tablet" }
        // The custom name is also kept in the local config.
        assertEquals("Hall tablet", RelayConfig.load(app).phoneName)

        // Auto-update switch is persisted.
        assertTrue(RelayConfig.load(app).autoUpdate)
        // The switch writes through at once: the read on the next line needs no waiting.
        a.findViewById<View>(R.id.switchAutoUpdate).tap()
        assertFalse(RelayConfig.load(app).autoUpdate)

        // Links and buttons.
        clickedOpens(a, R.id.tvLegalLinks).apply {
            assertEquals(Intent.ACTION_VIEW, action)
            // The safety link is built from the configured server host, with plain http.
            assertEquals("http://${server.host}/safety", dataString)
        }
        assertEquals("https://teagles.example/", clickedOpens(a, R.id.teaglesCredit).dataString)
        assertEquals(FamilyActivity::class.java.name, clickedOpens(a, R.id.btnFamily).component?.className)
        assertEquals(ParentalLockActivity::class.java.name, clickedOpens(a, R.id.btnParentalLock).component?.className)

        // Delete account: the summary names the home that goes with it, then confirm.
        a.findViewById<View>(R.id.btnDeleteAccount).tap()
        // The summary needs the server's answer to GET /api/app/account/deletion, so the test
        // waits for the dialog to be showing.
        idleUntil(what = "deletion summary") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val summary = latestDialog()
        // No other admin shares the home, so the server puts it in homes_deleted, and the summary
        // lists it as a bullet.
        assertTrue(summary.findViewById<TextView>(android.R.id.message)!!.text.contains("• Casa"))
        assertTrue(server.accounts().contains("ada@example.com"))
        summary.getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // Confirming sends DELETE /api/app/account. The server drops the account and, being its
        // only admin, the home too, and the app must clear its token.
        idleUntil(what = "account deleted") { "ada@example.com" !in server.accounts() && RelayConfig.load(app).token.isBlank() }
        // No home left shows the whole home went with the account, not just the membership.
        assertTrue(server.homeIds().isEmpty())
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnDeleteAccount).visibility)
    }

    @Test
    fun signOutClearsTheAccountAndSignInOpensTheScreen() {
        val a = openYou()
        assertEquals("Sign out", text(a, R.id.btnSignIn))
        a.findViewById<View>(R.id.btnSignIn).tap()
        // Sign-out asks for confirmation first.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).tap()
        // A single idle, without polling: sign-out's effects are expected as soon as the main
        // looper drains.
        shadowOf(Looper.getMainLooper()).idle()
        RelayConfig.load(app).apply {
            // Every identity field, primaryHomeId included, is blanked.
            assertEquals("", token); assertEquals("", email); assertEquals("", homeId); assertEquals("", primaryHomeId)
        }
        assertEquals("Sign in", text(a, R.id.btnSignIn))
        assertEquals("Not signed in", text(a, R.id.statusLine))
        // Sign-out also stops RelayService, which is recorded on the application.
        assertEquals(RelayService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService?.component?.className)
        // The same button, now reading Sign in, opens SignInActivity.
        assertEquals(SignInActivity::class.java.name, clickedOpens(a, R.id.btnSignIn).component?.className)
    }

    @Test
    fun checkForUpdatesCompareDownloadInstall() {
        val a = openYou()
        val status = a.findViewById<TextView>(R.id.tvUpdateStatus)
        val check = a.findViewById<View>(R.id.btnCheckUpdates)

        // No release on the server: the check fails.
        check.tap()
        // Before setRelease the server answers GET /api/app/release with 404, which the app must
        // report as a failed check.
        idleUntil(what = "no release") { status.text.toString() == "Couldn't check for updates." }

        // Equal version code (the manifest's 85): up to date.
        server.setRelease("0.85", 85, byteArrayOf(1))
        check.tap()
        idleUntil(what = "up to date") { status.text.toString() == "You're up to date (version 0.85)." }
        // An equal version code must not start any activity.
        assertNull(shadowOf(a).nextStartedActivity)

        // Newer, installs not allowed: the settings screen that grants it.
        val apk = ByteArray(4096) { it.toByte() }
        server.setRelease("0.86", 86, apk)
        // With installs disallowed, a newer release must open the settings screen instead of the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        check.tap()
        idleUntil(what = "grant") { status.text.toString() == "Allow installs from this app, then check again." }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)

        // Newer, allowed: downloaded into the cache and handed to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        check.tap()
        // The download runs off the main thread, so the test polls with peek, which leaves the
        // intent queued for the next line to take.
        idleUntil(what = "install intent") { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file is named from the version code, 86 here, and exposed through the app's
        // FileProvider under an updates path.
        assertEquals("content://app.torbeto.relay.fileprovider/updates/torbeto-relay-86.apk", install.dataString)
        // The installer needs this read grant to open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "torbeto-relay-86.apk").readBytes())
        assertEquals("Version 0.86 is available.", status.text.toString())
    }

    @Test
    fun serverDownFallbacks() {
        val a = openYou()
        // The host changes after openYou, so Home's own lookups have already succeeded, and only
        // the tab's later requests hit the dead address.
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = "127.0.0.1:1"))

        // Update check: unreachable server.
        a.findViewById<View>(R.id.btnCheckUpdates).tap()
        idleUntil(what = "check failed") { text(a, R.id.tvUpdateStatus) == "Couldn't check for updates." }

        // Phone name: kept on the phone when the server can't save it.
        a.findViewById<View>(R.id.phoneNamePicker).tap()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 is expected to be the preset "Dad". With the server down, the name must still be
        // saved locally and shown.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        idleUntil(what = "local name") { RelayConfig.load(app).phoneName == "Dad" && text(a, R.id.phoneNamePicker) == "Dad" }

        // Delete account: no summary, nothing deleted, still signed in.
        val before = ShadowDialog.getLatestDialog()
        a.findViewById<View>(R.id.btnDeleteAccount).tap()
        // The failure text may sit in any TextView, so the whole window is searched.
        idleUntil(what = "delete failed") { shows(a.window.decorView, "Couldn't delete the account. Try again.") }
        assertTrue(ShadowDialog.getLatestDialog() === before)
        assertTrue("ada@example.com" in server.accounts())
        // The token stays, so the failed deletion did not sign the app out.
        assertTrue(RelayConfig.load(app).token.isNotBlank())
    }
}
