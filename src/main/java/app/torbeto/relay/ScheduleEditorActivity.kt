/*
 * Screen for creating or editing one recurring timed schedule whose target is either a device or a
 * scene. On start it fills its target, time and day fields from a stored schedule or from defaults
 * and an optional preset device, and builds one checkable chip per day. The target picker, time
 * picker and day chips change those fields, and each change redraws its row. Saving checks the
 * fields, writes a Schedule to AutomationStore, arms it with ScheduleScheduler and requests a
 * sync. Deleting cancels the alarm, removes the stored schedule and requests a sync.
 */
package app.torbeto.relay

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.torbeto.relay.databinding.ActivityScheduleEditorBinding
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar

/**
 * Create or edit one recurring schedule.
 *
 * A schedule targets either a device (fixed on/off) or a scene (apply).
 */
class ScheduleEditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScheduleEditorBinding

    /**
     * Non-null only when the launching intent carried a non-blank id; save and delete both key off
     * it.
     */
    private var scheduleId: String? = null
    /**
     * Either "device" or "scene"; decides which of udn and sceneId is kept on save and whether the
     * on/off row shows.
     */
    private var targetType = "device"
    private var udn: String? = null
    private var sceneId: String? = null
    /**
     * New schedules start at 18:00 until the user picks a time.
     */
    private var hour = 18
    private var minute = 0
    /**
     * Day number to chip, kept in the order of Automations.DISPLAY_DAYS so the chips appear in
     * that order.
     */
    private val chips = linkedMapOf<Int, Chip>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScheduleEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The chips must exist before setDays runs, since setDays only checks chips already in the
        // map.
        buildDayChips()

        scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)?.takeIf { it.isNotBlank() }
        // If the id matches no stored schedule, existing is null and the new-schedule branch runs,
        // but scheduleId stays set.
        val existing = scheduleId?.let { id -> AutomationStore.schedule(this, id) }
        if (existing != null) {
            binding.editorTitle.setText(R.string.schedule_edit_title)
            binding.btnDeleteSchedule.visibility = View.VISIBLE
            targetType = existing.targetType
            udn = existing.udn
            sceneId = existing.sceneId
            hour = existing.hour
            minute = existing.minute
            setDays(existing.days)
            if (existing.action == "off") binding.actionToggle.check(R.id.actionOff)
            else binding.actionToggle.check(R.id.actionOn)
        } else {
            binding.editorTitle.setText(R.string.schedule_new_title)
            binding.actionToggle.check(R.id.actionOn)
            setDays(Automations.ALL_DAYS)
            // The preset device only applies to new schedules; an existing schedule keeps its
            // stored target.
            val presetUdn = intent.getStringExtra(EXTRA_UDN)?.takeIf { it.isNotBlank() }
            if (presetUdn != null) {
                targetType = "device"
                udn = presetUdn
            }
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.rowTarget.setOnClickListener { pickTarget() }
        binding.rowTime.setOnClickListener { pickTime() }
        binding.btnSaveSchedule.setOnClickListener { save() }
        binding.btnDeleteSchedule.setOnClickListener { confirmDelete() }

        renderTarget()
        renderTime()
    }

    private fun buildDayChips() {
        for ((day, label) in Automations.DISPLAY_DAYS) {
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                isCheckedIconVisible = false
                setChipBackgroundColorResource(R.color.wev_chip_bg)
                setTextColor(getColorStateList(R.color.wev_chip_text))
            }
            chips[day] = chip
            binding.daysGroup.addView(chip)
        }
    }

    private fun setDays(days: Set<Int>) {
        // Days in the set but without a chip are ignored, and every chip not in the set is
        // unchecked.
        chips.forEach { (day, chip) -> chip.isChecked = day in days }
    }

    private fun selectedDays(): Set<Int> = chips.filterValues { it.isChecked }.keys

    private fun pickTarget() {
        data class Option(val label: String, val type: String, val udn: String?, val sceneId: String?)

        val wemos = WemoDevices.known()
        val scenes = AutomationStore.scenes(this)
        val options = mutableListOf<Option>()
        for (d in wemos) {
            /**
             * Devices without a udn are skipped, because a device schedule needs one.
             */
            val u = d["udn"]?.toString() ?: continue
            /**
             * The label falls back from the custom name to the friendly name to the app name.
             */
            val name = DeviceMetaStore.get(this, u).customName ?: d["friendly_name"]?.toString() ?: getString(R.string.torbeto)
            options.add(Option(name, "device", u, null))
        }
        for (s in scenes) {
            options.add(Option(getString(R.string.schedule_scene_prefix, s.name), "scene", null, s.id))
        }
        // With no devices and no scenes there is nothing to pick, so the dialog is not shown.
        if (options.isEmpty()) {
            Snackbar.make(binding.root, R.string.scene_no_devices, Snackbar.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_pick_title)
            .setItems(options.map { it.label }.toTypedArray()) { _, which ->
                val opt = options[which]
                // The dialog index maps straight into options, whose order matches the labels
                // shown.
                targetType = opt.type
                udn = opt.udn
                sceneId = opt.sceneId
                renderTarget()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun renderTarget() {
        // The label is null when no target is set or the saved scene no longer exists, so the row
        // shows the choose-target prompt.
        val label = when {
            targetType == "scene" && sceneId != null ->
                AutomationStore.scene(this, sceneId!!)?.let { getString(R.string.schedule_scene_prefix, it.name) }
            targetType == "device" && udn != null ->
                DeviceMetaStore.get(this, udn!!).customName
                    ?: WemoDevices.known().firstOrNull { it["udn"] == udn }?.get("friendly_name")?.toString()
                    ?: getString(R.string.devices)
            else -> null
        }
        binding.targetValue.text = label ?: getString(R.string.schedule_choose_target)
        // A scene applies as a whole; the on/off action only applies to device targets.
        binding.rowAction.visibility = if (targetType == "scene") View.GONE else View.VISIBLE
    }

    private fun pickTime() {
        // The final false sets the 12-hour picker; the chosen time replaces hour and minute at
        // once.
        TimePickerDialog(this, { _, h, m ->
            hour = h; minute = m; renderTime()
        }, hour, minute, false).show()
    }

    private fun renderTime() {
        binding.timeValue.text = Automations.formatTime(hour, minute)
    }

    private fun save() {
        // Only the id matching targetType counts, so a device target with just a sceneId still
        // fails.
        val targetOk = (targetType == "scene" && sceneId != null) ||
            (targetType == "device" && udn != null)
        if (!targetOk) {
            Snackbar.make(binding.root, R.string.schedule_need_target, Snackbar.LENGTH_LONG).show()
            return
        }
        val days = selectedDays()
        if (days.isEmpty()) {
            Snackbar.make(binding.root, R.string.schedule_need_days, Snackbar.LENGTH_LONG).show()
            return
        }
        // A scene target always gets "apply" whatever the toggle shows; otherwise Off gives "off"
        // and anything else "on".
        val action = when {
            targetType == "scene" -> "apply"
            binding.actionToggle.checkedButtonId == R.id.actionOff -> "off"
            else -> "on"
        }
        // The stored schedule is read again only to keep its enabled flag; new schedules start
        // enabled.
        val existing = scheduleId?.let { AutomationStore.schedule(this, it) }
        val schedule = Schedule(
            id = scheduleId ?: "",
            targetType = targetType,
            udn = if (targetType == "device") udn else null,
            sceneId = if (targetType == "scene") sceneId else null,
            action = action,
            hour = hour,
            minute = minute,
            days = days,
            enabled = existing?.enabled ?: true,
        )
        val id = AutomationStore.saveSchedule(this, schedule)
        // Arming uses the id saveSchedule returns, not the one the schedule was built with.
        ScheduleScheduler.arm(this, schedule.copy(id = id))
        SyncClient.requestSync(this)
        finish()
    }

    private fun confirmDelete() {
        // With no id there is nothing stored to delete; the delete button stays hidden in that
        // case anyway.
        val id = scheduleId ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_delete_title)
            .setMessage(R.string.schedule_delete_msg)
            .setPositiveButton(R.string.delete) { _, _ ->
                ScheduleScheduler.cancel(this, id)
                AutomationStore.deleteSchedule(this, id)
                SyncClient.requestSync(this)
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        private const val EXTRA_SCHEDULE_ID = "schedule_id"
        private const val EXTRA_UDN = "udn"

        /**
         * Either argument may be null; onCreate treats null and blank extras alike.
         */
        fun intent(context: Context, scheduleId: String?, presetUdn: String?): Intent =
            Intent(context, ScheduleEditorActivity::class.java)
                .putExtra(EXTRA_SCHEDULE_ID, scheduleId)
                .putExtra(EXTRA_UDN, presetUdn)
    }
}
