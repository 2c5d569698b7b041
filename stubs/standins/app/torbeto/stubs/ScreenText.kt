// Part of the host stand-in (Robolectric is the host here): what a screen shows, for StartApp.
package app.torbeto.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

/**
 * Part of the host stand-in (the app's host here is Robolectric): lists what a screen shows a
 * person, in screen order: visible texts, fields, buttons and switches.
 */
object ScreenText {
    fun of(root: View): List<String> = mutableListOf<String>().also { walk(root, it) }

    private fun walk(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is CompoundButton -> {
                val kind = when (v) { is RadioButton -> "radio"; is CheckBox -> "box"; else -> "switch" }
                out += "[$kind ${if (v.isChecked) "on" else "off"}] ${v.text}".trimEnd()
            }
            is Button -> out += "[button${if (v.isEnabled) "" else ", disabled"}] ${v.text}"
            is EditText -> out += "[field] ${v.text.ifEmpty { v.hint ?: "" }}"
            is TextView -> if (v.text.isNotBlank()) out += v.text.toString()
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
    }
}
