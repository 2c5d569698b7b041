package app.torbeto.relay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.FragmentSchedulesBinding
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.launch

/**
 * The Schedules tab: time-of-day automations, each bound to one device or one scene.
 *
 * Shows a warning when an enabled schedule can only be armed inexactly.
 */
class SchedulesFragment : Fragment() {

    private var _binding: FragmentSchedulesBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSchedulesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnNewSchedule.setOnClickListener {
            startActivity(ScheduleEditorActivity.intent(requireContext(), null, null))
        }

        // The store can change elsewhere too. Re-render on change rather than holding a
        // stale list.
        viewLifecycleOwner.lifecycleScope.launch {
            // Events can arrive after onDestroyView has nulled the binding; the check skips
            // rendering then.
            SyncEvents.changed.collect { if (_binding != null) render() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the store on every resume so edits made in the editor show up on return.
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun render() {
        val b = _binding ?: return
        val ctx = requireContext()
        val schedules = AutomationStore.schedules(ctx)

        // Every render rebuilds all rows from scratch, so render() can be called repeatedly
        // without duplicating rows.
        b.schedulesContainer.removeAllViews()
        b.tvSchedulesEmpty.visibility = if (schedules.isEmpty()) View.VISIBLE else View.GONE

        // Only worth showing once something is enabled — otherwise there is no
        // approximation to warn about.
        val anyEnabled = schedules.any { it.enabled }
        // Exact access can be granted or revoked outside the app, so it is checked on each render
        // rather than cached.
        b.tvExactWarning.visibility =
            if (anyEnabled && !ScheduleScheduler.canScheduleExact(ctx)) View.VISIBLE else View.GONE

        for (schedule in schedules) addRow(schedule)
    }

    private fun addRow(schedule: Schedule) {
        val b = _binding ?: return
        val ctx = requireContext()
        val row = layoutInflater.inflate(R.layout.item_schedule, b.schedulesContainer, false)

        row.findViewById<TextView>(R.id.scheduleTime).text =
            Automations.formatTime(schedule.hour, schedule.minute) + " · " + targetSummary(schedule)

        row.findViewById<TextView>(R.id.scheduleSub).text = Automations.formatDays(schedule.days)

        // The switch flips in place and re-arms (or disarms) the schedule right away.
        // The listener is cleared before setting the initial state so it doesn't fire for it.
        val enabled = row.findViewById<SwitchMaterial>(R.id.scheduleEnabled)
        // A null listener means setting isChecked below triggers no store write or re-arm.
        enabled.setOnCheckedChangeListener(null)
        enabled.isChecked = schedule.enabled
        enabled.setOnCheckedChangeListener { _, isChecked ->
            AutomationStore.setScheduleEnabled(ctx, schedule.id, isChecked)
            // The row's schedule is the copy from render time, so the saved one is reloaded before
            // arming; if it was deleted meanwhile, nothing is armed.
            val updated = AutomationStore.schedule(ctx, schedule.id) ?: return@setOnCheckedChangeListener
            ScheduleScheduler.arm(ctx, updated)
            SyncClient.requestSync(ctx)
            // Redraws so the exact-alarm warning reflects the new enabled state.
            render()
        }

        // Tapping opens the editor.
        row.findViewById<View>(R.id.scheduleTap).setOnClickListener {
            startActivity(ScheduleEditorActivity.intent(ctx, schedule.id, null))
        }

        row.findViewById<ImageView>(R.id.btnDelete).setOnClickListener {
            confirmDelete(schedule)
        }

        b.schedulesContainer.addView(row)
    }

    /**
     * Resolve the bound target to a name we can show.
     *
     * A schedule carries only `udn` or `scene_id`. For a device the custom name comes first,
     * then the device's friendly name; for a scene it is the scene's current name. Anything
     * unresolvable falls back to a generic label.
     */
    private fun targetSummary(s: Schedule): String {
        val ctx = requireContext()
        // Any targetType other than "scene" is treated as a device.
        return if (s.targetType == "scene") {
            val name = s.sceneId?.let { AutomationStore.scene(ctx, it)?.name }
                ?: getString(R.string.tab_scenes)
            getString(R.string.schedule_summary_scene, name)
        } else {
            val udn = s.udn
            // customName is tried before the known-device list, so a custom name wins even when
            // the device is not currently known.
            val name = udn?.let { udnKey ->
                DeviceMetaStore.get(ctx, udnKey).customName
                    ?: WemoDevices.known().firstOrNull { it["udn"] == udnKey }?.get("friendly_name")?.toString()
            } ?: getString(R.string.devices)
            // Any action other than "on" shows as off.
            val verb = if (s.action == "on") R.string.detail_on else R.string.detail_off
            getString(R.string.schedule_summary_device, name, getString(verb).lowercase())
        }
    }

    private fun confirmDelete(schedule: Schedule) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.schedule_delete_title)
            .setMessage(R.string.schedule_delete_msg)
            .setPositiveButton(R.string.delete) { _, _ ->
                // Cancel the alarm before deleting the stored schedule.
                ScheduleScheduler.cancel(requireContext(), schedule.id)
                // The alarm only carries the id, so cancelling first leaves no armed alarm behind
                // for a schedule that no longer exists.
                AutomationStore.deleteSchedule(requireContext(), schedule.id)
                SyncClient.requestSync(requireContext())
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
