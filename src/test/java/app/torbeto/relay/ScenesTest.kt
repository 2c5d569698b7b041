package app.torbeto.relay

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.torbeto.stubs.WemoPlugStub
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import java.time.Duration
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

/** Job 8: the Scenes tab of Automations and the scene editor, applied to two plug stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    private val snack = com.google.android.material.R.id.snackbar_text
    private val app get() = TestSupport.app
    private val plugs = mutableListOf<WemoPlugStub>()

    @After
    fun stop() {
        plugs.forEach { it.stop() }
        TestSupport.tearDown()
    }

    private fun <T : View> View.all(cls: Class<T>): List<T> =
        listOfNotNull(cls.takeIf { it.isInstance(this) }?.cast(this)) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(cls) } } ?: emptyList())

    private fun snacks(a: Activity) =
        a.window.decorView.all(TextView::class.java).filter { it.id == snack }.map { it.text.toString() }

    private fun waitFor(what: String, cond: () -> Boolean) = TestSupport.idleUntil(what = what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); cond()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The editor's row for the plug named [name]. */
    private fun row(editor: Activity, name: String): View {
        val rows = editor.findViewById<ViewGroup>(R.id.deviceContainer)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.single { text(it, R.id.pickName) == name }
    }

    private fun editor(started: android.content.Intent): Activity {
        assertEquals(SceneEditorActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(SceneEditorActivity::class.java, started).setup().get()
    }

    @Test
    fun sceneIsMadeAppliedToThePlugsEditedAndDeleted() {
        TestSupport.lanOnLoopback()
        val (lamp, kettle) = TestSupport.twoPlugs().also { plugs += it.toList() }
        WemoDevices.refresh(app)
        kettle.isOn = true
        val list = Robolectric.buildActivity(AutomationsActivity::class.java, AutomationsActivity.intent(app)).setup()
        val a = list.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)

        a.findViewById<View>(R.id.btnNewScene).performClick()
        val ed = editor(shadowOf(a).nextStartedActivity)
        val save = ed.findViewById<View>(R.id.btnSaveScene)
        save.performClick()
        waitFor("name check") { "Give the scene a name." in snacks(ed) }
        ed.findViewById<TextView>(R.id.sceneNameInput).text = "Evening"
        save.performClick()
        waitFor("device check") { "Include at least one device." in snacks(ed) }
        // Moving a plug's switch includes it; ticking the kettle includes it as "off".
        row(ed, "Lamp").findViewById<SwitchMaterial>(R.id.pickSwitch).performClick()
        assertTrue(row(ed, "Lamp").findViewById<MaterialCheckBox>(R.id.includeCheck).isChecked)
        row(ed, "Kettle").findViewById<MaterialCheckBox>(R.id.includeCheck).performClick()
        assertEquals("Turn off", text(row(ed, "Kettle"), R.id.pickState))
        save.performClick()
        assertTrue(ed.isFinishing)

        list.pause().resume()
        val rows = a.findViewById<ViewGroup>(R.id.scenesContainer)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)
        assertEquals("Evening", text(rows.getChildAt(0), R.id.sceneName))
        assertEquals("2 devices", text(rows.getChildAt(0), R.id.sceneSub))
        rows.getChildAt(0).findViewById<View>(R.id.btnApply).performClick()
        waitFor("scene applied") { lamp.isOn && !kettle.isOn && "Evening: 2 of 2 actions applied." in snacks(a) }

        // Edit: the editor opens with the scene; leaving the kettle out and renaming replaces it.
        rows.getChildAt(0).performClick()
        val ed2 = editor(shadowOf(a).nextStartedActivity)
        assertEquals("Edit scene", text(ed2.window.decorView, R.id.editorTitle))
        assertEquals("Evening", text(ed2.window.decorView, R.id.sceneNameInput))
        assertTrue(row(ed2, "Lamp").findViewById<SwitchMaterial>(R.id.pickSwitch).isChecked)
        row(ed2, "Kettle").findViewById<MaterialCheckBox>(R.id.includeCheck).performClick()
        ed2.findViewById<TextView>(R.id.sceneNameInput).text = "Lamp only"
        ed2.findViewById<View>(R.id.btnSaveScene).performClick()
        list.pause().resume()
        assertEquals(1, rows.childCount)
        assertEquals("Lamp only", text(rows.getChildAt(0), R.id.sceneName))
        assertEquals("1 device", text(rows.getChildAt(0), R.id.sceneSub))

        // No plug answers: the scene says nothing was reached.
        lamp.isOn = false
        lamp.stop()
        rows.getChildAt(0).findViewById<View>(R.id.btnApply).performClick()
        waitFor("nothing reached") { "Lamp only: no device could be reached." in snacks(a) }

        rows.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, rows.childCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvScenesEmpty).visibility)
        assertFalse(AutomationStore.scenes(app).any { it.name == "Lamp only" })
    }
}
