package app.torbeto.relay

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 7: the device detail screen, signed out (the plug itself) and signed in (the server). */
@RunWith(RobolectricTestRunner::class)
class DeviceDetailTest {
    private val snack = com.google.android.material.R.id.snackbar_text
    private val app get() = TestSupport.app
    private val plugs = mutableListOf<WemoPlugStub>()
    private var server: RelayServer? = null

    @After
    fun stop() {
        plugs.forEach { it.stop() }
        server?.shutdown()
        TestSupport.tearDown()
    }

    private fun open(udn: String): Activity =
        Robolectric.buildActivity(DeviceDetailActivity::class.java, DeviceDetailActivity.intent(app, udn)).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Texts of the snackbars on screen (an older one may still be sliding out). */
    private fun snacks(a: Activity): List<String> =
        a.window.decorView.all(TextView::class.java).filter { it.id == snack }.map { it.text.toString() }

    /** Waits for [cond], letting the main looper's clock run so snackbars can replace each other. */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [value] into the latest dialog's field and presses its positive button. */
    private fun answer(value: String) = dialog().run {
        window!!.decorView.all(EditText::class.java).single().setText(value)
        getButton(DialogInterface.BUTTON_POSITIVE).tap()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pick(label: String) = dialog().run {
        val list = listView
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, at, at.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signedOutSwitchesRenamesOnThePlugPicksRoomsAndOpensASchedule() {
        TestSupport.lanOnLoopback()
        val (lamp, kettle) = TestSupport.twoPlugs().also { plugs += it.toList() }
        WemoDevices.refresh(app)
        val a = open(lamp.udn)
        val hero = a.findViewById<SwitchMaterial>(R.id.heroSwitch)
        assertEquals(View.GONE, a.findViewById<View>(R.id.rowHouse).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.brightnessSection).visibility)
        assertTrue(hero.isEnabled)

        hero.tap()
        waitFor("lamp on") { lamp.isOn && hero.isEnabled }
        assertEquals("On", text(a, R.id.heroState))
        assertTrue(!kettle.isOn)

        a.findViewById<View>(R.id.btnEditName).tap()
        answer("Desk lamp")
        waitFor("name on the plug") { lamp.name == "Desk lamp" && "Name saved." in snacks(a) }
        assertEquals("Desk lamp", text(a, R.id.deviceName))

        assertEquals("No room", text(a, R.id.rowRoomValue))
        a.findViewById<View>(R.id.rowRoom).tap()
        pick("New room…")
        answer("Kitchen")
        assertEquals("Kitchen", text(a, R.id.rowRoomValue))
        val k = open(kettle.udn)
        k.findViewById<View>(R.id.rowRoom).tap()
        pick("Kitchen")
        assertEquals("Kitchen", text(k, R.id.rowRoomValue))

        a.findViewById<View>(R.id.rowSchedule).tap()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ScheduleEditorActivity::class.java.name, next.component?.className)
        assertEquals(lamp.udn, next.getStringExtra("udn"))

        // A plug that stopped answering: the switch goes back, and the screen says so.
        lamp.stop()
        hero.tap()
        waitFor("switch back") {
            hero.isEnabled && hero.isChecked && "Couldn't switch Desk lamp." in snacks(a)
        }
        assertEquals("On", text(a, R.id.heroState))
    }

    @Test
    fun signedInDimmerRenamesAndMovesThroughTheServer() {
        val s = RelayServer().start().also { server = it }
        val flat = s.addHome("Flat", "ann@example.com")
        s.addHome("Cabin", "ann@example.com")
        val office = s.addHome("Office", "bob@example.com")
        s.addMember(office, "ann@example.com", "user")
        TestSupport.lanOnLoopback()
        val dimmer = WemoPlugStub("127.0.0.4", name = "Hall", deviceType = "urn:Belkin:device:dimmer:1").start()
        plugs += dimmer
        WemoDevices.refresh(app)
        TestSupport.signIn(s, "ann@example.com", homeId = flat)

        val a = open(dimmer.udn)
        waitFor("home name") { text(a, R.id.rowHouseValue) == "Flat" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rowHouse).visibility)

        // Brightness: a dimmer shows the slider at the stored value (60 by default) and keeps where it is let go.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.brightnessSection).visibility)
        val slider = a.findViewById<Slider>(R.id.brightnessSlider)
        assertEquals(60f, slider.value)
        val x = slider.width * 0.9f
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        assertNotEquals(60f, slider.value)
        assertEquals(slider.value.toInt(), DeviceMetaStore.get(app, dimmer.udn).brightness)

        // The server does not know the plug yet: its refusal is shown, the name stays on the phone.
        a.findViewById<View>(R.id.rowName).tap()
        answer("Hall light")
        waitFor("refusal") { "unknown device" in snacks(a) }
        assertEquals("Hall light", text(a, R.id.deviceName))

        // Only the homes where Ann is admin are offered.
        a.findViewById<View>(R.id.rowHouse).tap()
        val items = dialog().listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
        assertEquals(listOf("Flat", "Cabin"), items)
        pick("Cabin")
        waitFor("move") { "Moved to Cabin." in snacks(a) }
        assertEquals("Cabin", text(a, R.id.rowHouseValue))
        assertEquals("Cabin", s.homeName(s.device(dimmer.udn)!!.homeId!!))
        assertEquals("Hall light", s.device(dimmer.udn)!!.name)

        a.findViewById<View>(R.id.btnEditName).tap()
        answer("Porch light")
        waitFor("server rename") { s.device(dimmer.udn)?.name == "Porch light" }

        s.shutdown()
        a.findViewById<View>(R.id.btnEditName).tap()
        answer("Back door")
        waitFor("server down") { "Server unreachable" in snacks(a) }
        assertEquals("Back door", text(a, R.id.deviceName))
    }
}
