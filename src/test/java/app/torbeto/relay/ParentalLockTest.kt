/*
 * Checks the parental lock from setup through to disabling. Each open goes through openFromYouTab,
 * which selects the You tab on a HomeActivity, taps its button and builds ParentalLockActivity
 * from the captured intent. The test sets a PIN with one plug allowed and checks that Home leaves
 * only that plug usable. It then unlocks with the PIN to allow both plugs, and finally disables
 * the lock. Lock state persists between activities through ParentalLock, which the assertions read
 * directly.
 */
package app.torbeto.relay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: the parental lock, from the You tab's button, leaving only the chosen plug usable on Home. */
@RunWith(RobolectricTestRunner::class)
class ParentalLockTest {
    /**
     * A getter, so every use reads TestSupport.app as it is at that moment.
     */
    private val app get() = TestSupport.app
    private val plugs = mutableListOf<WemoPlugStub>()

    @After
    fun stop() {
        plugs.forEach { it.stop() }
        TestSupport.tearDown()
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun type(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).tap()
    /**
     * Finds exactly one checkbox in the checklist by its label; it fails if none or several match.
     */
    private fun box(a: Activity, label: String) = a.findViewById<ViewGroup>(R.id.deviceChecklist).all(CheckBox::class.java).single { it.text == label }
    private fun error(a: Activity) = a.findViewById<TextView>(R.id.manageError).text.toString()

    /** Opens the lock screen the way the You tab's button does. */
    private fun openFromYouTab(): Activity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Selecting the You tab and idling the looper lets its content, with the lock button, be
        // laid out before the tap.
        home.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_you
        shadowOf(Looper.getMainLooper()).idle()
        click(home, R.id.btnParentalLock)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(ParentalLockActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(ParentalLockActivity::class.java, started).setup().get()
    }

    /** The Home tab's card for [name]: its switch, icon and sub line. */
    private fun card(home: Activity, name: String): View =
        home.window.decorView.all(View::class.java).single {
            it.id == R.id.deviceRow && it.findViewById<TextView>(R.id.deviceName).text == name
        }

    @Test
    fun lockKeepsOnlyTheChosenPlugUsableUntilUnlockedAndDisabled() {
        TestSupport.lanOnLoopback()
        val (lamp, kettle) = TestSupport.twoPlugs().also { plugs += it.toList() }
        // Refreshes the plug list so the lock screen has plugs to offer.
        WemoDevices.refresh(app)

        val setup = openFromYouTab()
        // With no lock set, the setup panel shows instead of the PIN gate.
        assertTrue(shown(setup, R.id.pinSetup))
        assertFalse(shown(setup, R.id.pinGate))
        // The checks run in a fixed order, with plug choice first, then PIN length, then a
        // matching confirmation, so each error appears only once the earlier ones pass.
        click(setup, R.id.btnPrimary)
        assertEquals("Pick at least one plug.", error(setup))
        box(setup, "Lamp").isChecked = true
        type(setup, R.id.pinNew, "123"); type(setup, R.id.pinConfirm, "123")
        click(setup, R.id.btnPrimary)
        // "123" has 3 characters, below the lower bound of 4.
        assertEquals("The PIN needs 4 to 6 characters.", error(setup))
        // Letters are accepted in the PIN; here only the confirmation differs.
        type(setup, R.id.pinNew, "a1b2"); type(setup, R.id.pinConfirm, "a1b3")
        click(setup, R.id.btnPrimary)
        assertEquals("The PINs don't match.", error(setup))
        type(setup, R.id.pinConfirm, "a1b2")
        click(setup, R.id.btnPrimary)
        assertTrue(setup.isFinishing)

        // Home: the lamp stays usable and switches; the kettle is locked and inert.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // card throws while a card is missing, so runCatching turns that into false; the wait also
        // needs the lamp switch to be enabled.
        TestSupport.idleUntil(what = "two cards") {
            runCatching { card(home, "Lamp"); card(home, "Kettle") }.isSuccess &&
                card(home, "Lamp").findViewById<SwitchMaterial>(R.id.deviceSwitch).isEnabled
        }
        val kettleCard = card(home, "Kettle")
        assertFalse(kettleCard.findViewById<SwitchMaterial>(R.id.deviceSwitch).isEnabled)
        // A locked plug shows a padlock icon, a disabled switch and a sub line saying it is not
        // shared.
        assertEquals("🔒", kettleCard.findViewById<TextView>(R.id.deviceIcon).text)
        assertEquals("Not shared with you", kettleCard.findViewById<TextView>(R.id.deviceSub).text)
        kettleCard.tap()
        // Tapping a locked card opens nothing.
        assertEquals(null, shadowOf(home).nextStartedActivity)
        // The automations card is hidden while the lock is on.
        assertFalse(shown(home, R.id.automationsCard))
        card(home, "Lamp").findViewById<SwitchMaterial>(R.id.deviceSwitch).tap()
        TestSupport.idleUntil(what = "lamp on") { lamp.isOn }
        assertFalse(kettle.isOn)

        // Locked: the PIN gate first; a wrong PIN is refused, the right one opens the list.
        val manage = openFromYouTab()
        assertTrue(shown(manage, R.id.pinGate))
        assertFalse(shown(manage, R.id.managePanel))
        // "1234" is a valid length but not the PIN, so only the PIN error shows and the panel
        // stays hidden.
        type(manage, R.id.pinEntry, "1234")
        click(manage, R.id.btnUnlock)
        assertEquals("Wrong PIN.", manage.findViewById<TextView>(R.id.pinError).text)
        assertFalse(shown(manage, R.id.managePanel))
        type(manage, R.id.pinEntry, "a1b2")
        click(manage, R.id.btnUnlock)
        assertTrue(shown(manage, R.id.managePanel))
        assertFalse(shown(manage, R.id.pinSetup))
        // The earlier choice is kept: the lamp is pre-checked.
        assertTrue(box(manage, "Lamp").isChecked)
        box(manage, "Kettle").isChecked = true
        click(manage, R.id.btnPrimary)
        assertTrue(manage.isFinishing)
        // Saving stores the allowed plugs by their udn.
        assertEquals(setOf(lamp.udn, kettle.udn), ParentalLock.state(app).allowedUdns)

        val off = openFromYouTab()
        type(off, R.id.pinEntry, "a1b2")
        click(off, R.id.btnUnlock)
        // After unlocking, disable removes the lock outright.
        click(off, R.id.btnDisable)
        assertTrue(off.isFinishing)
        assertFalse(ParentalLock.isLocked(app))
        // With no lock left, opening again shows setup rather than the gate.
        assertTrue(shown(openFromYouTab(), R.id.pinSetup))
    }
}
