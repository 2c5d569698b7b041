package app.torbeto.relay

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 8 and 9: the Automations screen's Scenes and Schedules tabs, their editors, the alarms and
 * ScheduleReceiver, on two plug stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class AutomationsTest {
    private val snack = com.google.android.material.R.id.snackbar_text
    private val app get() = TestSupport.app
    private val plugs = mutableListOf<WemoPlugStub>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @After
    fun stop() {
        plugs.forEach { it.stop() }
        TestSupport.tearDown()
    }

    private fun snacks(a: Activity) =
        a.window.decorView.all(TextView::class.java).filter { it.id == snack }.map { it.text.toString() }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    private fun pick(label: String) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.run {
        val at = (0 until adapter.count).first { adapter.getItem(it).toString() == label }
        performItemClick(null, at, at.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(started: Intent, editor: Class<out Activity>): Activity {
        assertEquals(editor.name, started.component?.className)
        return Robolectric.buildActivity(editor, started).setup().get()
    }

    private fun lanWithTwoPlugs(): Pair<WemoPlugStub, WemoPlugStub> {
        TestSupport.lanOnLoopback()
        return TestSupport.twoPlugs().also { plugs += it.toList(); WemoDevices.refresh(app) }
    }

    /** The scene editor's row for the plug named [name]. */
    private fun row(editor: Activity, name: String): View {
        val rows = editor.findViewById<ViewGroup>(R.id.deviceContainer)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.single { text(it, R.id.pickName) == name }
    }

    @Test
    fun sceneIsMadeAppliedToThePlugsEditedAndDeleted() {
        val (lamp, kettle) = lanWithTwoPlugs()
        kettle.isOn = true
        val list = Robolectric.buildActivity(AutomationsActivity::class.java, AutomationsActivity.intent(app)).setup()
        val a = list.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)

        a.findViewById<View>(R.id.btnNewScene).tap()
        val ed = open(shadowOf(a).nextStartedActivity, SceneEditorActivity::class.java)
        val save = ed.findViewById<View>(R.id.btnSaveScene)
        save.tap()
        waitFor("name check") { "Give the scene a name." in snacks(ed) }
        ed.findViewById<TextView>(R.id.sceneNameInput).text = "Evening"
        save.tap()
        waitFor("device check") { "Include at least one device." in snacks(ed) }
        // Moving a plug's switch includes it; ticking the kettle includes it as "off".
        row(ed, "Lamp").findViewById<SwitchMaterial>(R.id.pickSwitch).tap()
        assertTrue(row(ed, "Lamp").findViewById<MaterialCheckBox>(R.id.includeCheck).isChecked)
        row(ed, "Kettle").findViewById<MaterialCheckBox>(R.id.includeCheck).tap()
        assertEquals("Turn off", text(row(ed, "Kettle"), R.id.pickState))
        save.tap()
        assertTrue(ed.isFinishing)

        list.pause().resume()
        var rows = a.findViewById<ViewGroup>(R.id.scenesContainer)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)
        assertEquals("Evening", text(rows.getChildAt(0), R.id.sceneName))
        assertEquals("2 devices", text(rows.getChildAt(0), R.id.sceneSub))
        rows.getChildAt(0).findViewById<View>(R.id.btnApply).tap()
        waitFor("scene applied") { lamp.isOn && !kettle.isOn && "Evening: 2 of 2 actions applied." in snacks(a) }

        // Edit: the editor opens with the scene; leaving the kettle out and renaming replaces it.
        rows.getChildAt(0).tap()
        val ed2 = open(shadowOf(a).nextStartedActivity, SceneEditorActivity::class.java)
        assertEquals("Edit scene", text(ed2, R.id.editorTitle))
        assertEquals("Evening", text(ed2, R.id.sceneNameInput))
        assertTrue(row(ed2, "Lamp").findViewById<SwitchMaterial>(R.id.pickSwitch).isChecked)
        row(ed2, "Kettle").findViewById<MaterialCheckBox>(R.id.includeCheck).tap()
        ed2.findViewById<TextView>(R.id.sceneNameInput).text = "Lamp only"
        ed2.findViewById<View>(R.id.btnSaveScene).tap()
        list.pause().resume()
        assertEquals(1, rows.childCount)
        assertEquals("Lamp only", text(rows.getChildAt(0), R.id.sceneName))
        assertEquals("1 device", text(rows.getChildAt(0), R.id.sceneSub))

        // The view goes and comes back while an apply runs (the fragment kept): once that apply
        // has ended, Apply works again (taps while it runs are dropped).
        val scenes = a.supportFragmentManager.fragments.single()
        lamp.isOn = false
        rows.getChildAt(0).findViewById<View>(R.id.btnApply).tap()
        a.supportFragmentManager.beginTransaction().detach(scenes).commitNow()
        a.supportFragmentManager.beginTransaction().attach(scenes).commitNow()
        rows = a.findViewById(R.id.scenesContainer)
        waitFor("first apply at the plug") { lamp.isOn }
        lamp.isOn = false
        waitFor("apply after the view came back") {
            if (!lamp.isOn) rows.getChildAt(0).findViewById<View>(R.id.btnApply).tap()
            "Lamp only: 1 of 1 actions applied." in snacks(a)
        }

        // No plug answers: the scene says nothing was reached.
        lamp.isOn = false
        lamp.stop()
        rows.getChildAt(0).findViewById<View>(R.id.btnApply).tap()
        waitFor("nothing reached") { "Lamp only: no device could be reached." in snacks(a) }

        rows.getChildAt(0).tap(long = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)
        assertFalse(AutomationStore.scenes(app).any { it.name == "Lamp only" })
    }

    /** Fires the one armed alarm as the system would. */
    private fun fire() {
        alarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduleIsMadeArmedToggledFiredRetargetedAndDeleted() {
        val (lamp, kettle) = lanWithTwoPlugs()
        lamp.isOn = true
        AutomationStore.saveScene(app, null, "Evening", listOf(SceneAction(kettle.udn, true)))
        val list = Robolectric.buildActivity(AutomationsActivity::class.java,
            AutomationsActivity.intent(app, AutomationsActivity.TAB_SCHEDULES)).setup()
        val a = list.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvSchedulesEmpty).visibility)

        a.findViewById<View>(R.id.btnNewSchedule).tap()
        val ed = open(shadowOf(a).nextStartedActivity, ScheduleEditorActivity::class.java)
        val save = ed.findViewById<View>(R.id.btnSaveSchedule)
        save.tap()
        waitFor("target check") { "Choose a device or scene." in snacks(ed) }
        ed.findViewById<View>(R.id.rowTarget).tap()
        pick("Lamp")
        assertEquals("Lamp", text(ed, R.id.targetValue))
        ed.findViewById<View>(R.id.rowTime).tap()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).tap()
        }
        assertEquals("7:30 AM", text(ed, R.id.timeValue))
        val chips = ed.findViewById<ViewGroup>(R.id.daysGroup).all(Chip::class.java)
        chips.filter { it.isChecked }.forEach { it.tap() }
        save.tap()
        waitFor("days check") { "Pick at least one day." in snacks(ed) }
        chips.filter { it.text == "Mon" || it.text == "Wed" }.forEach { it.tap() }
        ed.findViewById<View>(R.id.actionOff).tap()
        save.tap()
        assertTrue(ed.isFinishing)

        // Armed for the next Monday or Wednesday at 7:30, ahead of now.
        val at = Calendar.getInstance().apply { timeInMillis = alarms.single().triggerAtTime }
        assertTrue(at.timeInMillis > System.currentTimeMillis())
        assertTrue(at.get(Calendar.DAY_OF_WEEK) in setOf(Calendar.MONDAY, Calendar.WEDNESDAY))
        assertEquals(listOf(7, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        list.pause().resume()
        assertEquals("7:30 AM · Lamp turns off", text(a, R.id.scheduleTime))
        assertEquals("Mon, Wed", text(a, R.id.scheduleSub))
        val armed = alarms.single().operation!!
        a.findViewById<SwitchMaterial>(R.id.scheduleEnabled).tap()
        assertFalse(AutomationStore.schedules(app).single().enabled)
        assertTrue(alarms.isEmpty())
        // An alarm already on its way when the schedule was switched off runs nothing.
        armed.send()
        TestSupport.idleFor(500)
        assertTrue(lamp.isOn && alarms.isEmpty())
        a.findViewById<SwitchMaterial>(R.id.scheduleEnabled).tap()
        assertTrue(AutomationStore.schedules(app).single().enabled)

        fire()
        waitFor("lamp switched off") { !lamp.isOn }
        waitFor("re-armed") { alarms.size == 1 }

        // The same schedule now runs the scene: no on/off choice, and firing applies the scene.
        a.findViewById<View>(R.id.scheduleTap).tap()
        val ed2 = open(shadowOf(a).nextStartedActivity, ScheduleEditorActivity::class.java)
        assertEquals("Edit schedule", text(ed2, R.id.editorTitle))
        ed2.findViewById<View>(R.id.rowTarget).tap()
        pick("Scene: Evening")
        assertEquals(View.GONE, ed2.findViewById<View>(R.id.rowAction).visibility)
        ed2.findViewById<View>(R.id.btnSaveSchedule).tap()
        assertEquals("apply", AutomationStore.schedules(app).single().action)
        list.pause().resume()
        assertEquals("7:30 AM · Runs scene Evening", text(a, R.id.scheduleTime))
        fire()
        waitFor("scene run") { kettle.isOn }

        a.findViewById<View>(R.id.btnDelete).tap()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvSchedulesEmpty).visibility)
        assertTrue(AutomationStore.schedules(app).isEmpty())
        assertTrue(alarms.isEmpty())
    }
}
