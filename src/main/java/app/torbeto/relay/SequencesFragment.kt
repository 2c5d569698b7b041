/*
 * Shows the home's sequences and sends every edit (create, add step, loop, play or stop, delete)
 * through SequencesClient. load checks sign-in. call then runs the request on the IO dispatcher
 * and, if the view still exists, render rebuilds every row from the list the server answers with.
 * The initial load and every change share that path. Reloads happen on each onResume and on each
 * SyncEvents.changed emission while the view lives. Step device names come from knownDevices,
 * which merges HomeDevices and WemoDevices entries.
 */
package app.torbeto.relay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.DialogAddStepBinding
import app.torbeto.relay.databinding.FragmentSequencesBinding
import app.torbeto.relay.databinding.ItemSequenceBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Sequences tab: the home's sequences as the relay server keeps them. Every change goes to
 * the server, and the list it answers with is what is shown.
 */
class SequencesFragment : Fragment() {

    private var _binding: FragmentSequencesBinding? = null
    /**
     * The getter throws between onDestroyView and the next onCreateView. Code that runs after an
     * async wait reads _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSequencesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnNewSequence.setOnClickListener { askNewSequence() }
        viewLifecycleOwner.lifecycleScope.launch {
            // The collector is tied to the view's lifecycle; the null check covers an emission
            // that arrives while the view is being torn down.
            SyncEvents.changed.collect { if (_binding != null) load() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows changes made elsewhere while the tab was hidden.
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not hold the destroyed view. Pending callbacks see null and
        // do nothing.
        _binding = null
    }

    private fun load() {
        val b = _binding ?: return
        // A non-blank token is what counts as signed in here.
        val signedIn = RelayConfig.load(requireContext()).token.isNotBlank()
        // Signed out there is nothing to load: only the sign-in note shows.
        b.seqNotSignedIn.visibility = if (signedIn) View.GONE else View.VISIBLE
        b.btnNewSequence.visibility = if (signedIn) View.VISIBLE else View.GONE
        b.seqScroll.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (!signedIn) {
            // Hidden so a note from an earlier load, empty or failed, does not linger behind the
            // sign-in note.
            b.seqEmpty.visibility = View.GONE
            return
        }
        call(isLoad = true) { SequencesClient.list(it) }
    }

    /**
     * Runs one server call off the main thread and renders the list it answers with. A failed
     * load empties the list and says so; a failed change keeps the list and shows the error.
     */
    private fun call(isLoad: Boolean = false, request: (RelayConfig) -> SeqResult) {
        // The config is read on the main thread when the call starts, so the request uses the
        // settings as they were at the click.
        val cfg = RelayConfig.load(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { request(cfg) }
            // If the view is gone by the time the answer arrives, the result is dropped.
            val b = _binding ?: return@launch
            when (result) {
                is SeqResult.Ok -> render(result.sequences)
                is SeqResult.Err -> if (isLoad) {
                    // The old rows are cleared so a stale list is not shown as current after a
                    // failed load.
                    b.seqContainer.removeAllViews()
                    b.seqEmpty.text = getString(R.string.seq_load_failed)
                    b.seqEmpty.visibility = View.VISIBLE
                } else {
                    Snackbar.make(
                        b.root, result.message.ifBlank { getString(R.string.seq_load_failed) },
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun render(sequences: List<Sequence>) {
        val b = _binding ?: return
        b.seqContainer.removeAllViews()
        // The text is reset because a failed load may have replaced it with the failure note.
        b.seqEmpty.text = getString(R.string.seq_empty)
        b.seqEmpty.visibility = if (sequences.isEmpty()) View.VISIBLE else View.GONE
        // Rows follow the order of the server's list.
        for (seq in sequences) b.seqContainer.addView(sequenceRow(seq))
    }

    private fun sequenceRow(seq: Sequence): View {
        // Reached only from render after its _binding check, so the throwing getter is safe here.
        val row = ItemSequenceBinding.inflate(layoutInflater, binding.seqContainer, false)
        row.seqName.text = seq.name

        row.seqSteps.removeAllViews()
        if (seq.steps.isEmpty()) row.seqSteps.addView(stepLine(getString(R.string.seq_no_steps)))
        for (step in seq.steps) {
            // A step's delay is waited before its switch.
            if (step.delayMs > 0) row.seqSteps.addView(stepLine(getString(R.string.seq_step_wait, step.delayMs)))
            // Any action other than "on" is shown as off.
            val verb = getString(if (step.action == "on") R.string.detail_on else R.string.detail_off)
            row.seqSteps.addView(
                stepLine(getString(R.string.seq_step_device, stepDeviceName(step), verb.lowercase()))
            )
        }

        // Set before the listener so showing the saved flag sends nothing.
        row.seqLoop.setOnCheckedChangeListener(null)
        row.seqLoop.isChecked = seq.loop
        // Each toggle sends the new flag, and the answered list re-renders the row.
        row.seqLoop.setOnCheckedChangeListener { _, checked ->
            call { SequencesClient.setLoop(it, seq.id, checked) }
        }

        row.seqRunning.visibility = if (seq.running) View.VISIBLE else View.GONE
        row.btnPlayStop.text = getString(if (seq.running) R.string.seq_stop else R.string.seq_play)
        // The choice uses seq.running as it was at render; the server's answer redraws the button
        // with the new state.
        row.btnPlayStop.setOnClickListener {
            if (seq.running) call { SequencesClient.stop(it, seq.id) }
            else call { SequencesClient.play(it, seq.id) }
        }
        row.btnAddStep.setOnClickListener { addStepDialog(seq) }
        row.btnDeleteSeq.setOnClickListener { confirmDelete(seq) }
        return row.root
    }

    /**
     * A plain TextView with default styling, one per step line.
     */
    private fun stepLine(text: String): TextView = TextView(requireContext()).apply { this.text = text }

    /** The name the step was saved with, else this phone's name for the device. */
    private fun stepDeviceName(step: SeqStep): String {
        // The saved name wins, then the name for the udn in knownDevices, then the udn itself.
        // With no udn, the generic devices label is shown.
        step.deviceName?.takeIf { it.isNotBlank() }?.let { return it }
        val udn = step.udn ?: return getString(R.string.devices)
        return knownDevices().firstOrNull { it.first == udn }?.second ?: udn
    }

    /**
     * Devices a step can switch, as (udn, name): the home's devices from the server, then the
     * plugs this phone knows. The custom name comes first, then the device's own name.
     */
    private fun knownDevices(): List<Pair<String, String>> {
        val ctx = requireContext()
        val cfg = RelayConfig.load(ctx)
        val out = linkedMapOf<String, String>()
        // Home devices come first, so a udn present in both lists takes its friendly_name from the
        // home entry. A custom name overrides either.
        for (d in HomeDevices.forHome(ctx, cfg.homeId) + WemoDevices.known()) {
            val udn = d["udn"]?.toString() ?: continue
            // Later duplicates of a udn are skipped, keeping the first entry's name.
            if (udn in out) continue
            out[udn] = DeviceMetaStore.get(ctx, udn).customName
                ?: d["friendly_name"]?.toString() ?: getString(R.string.torbeto)
        }
        return out.toList()
    }

    private fun askNewSequence() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = getString(R.string.seq_new_name)
            // The padding is in raw pixels, not dp.
            setPadding(48, 32, 48, 8)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.seq_new)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // A blank or all-space name closes the dialog without any call.
                if (name.isNotEmpty()) call { SequencesClient.create(it, name) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun addStepDialog(seq: Sequence) {
        val devices = knownDevices()
        // With no devices to pick, no dialog opens; only a snackbar shows.
        if (devices.isEmpty()) {
            Snackbar.make(binding.root, R.string.seq_no_devices, Snackbar.LENGTH_LONG).show()
            return
        }
        val ctx = requireContext()
        val d = DialogAddStepBinding.inflate(layoutInflater)
        d.stepDevice.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, devices.map { it.second })
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // New steps default to switching on.
        d.stepAction.check(R.id.stepOn)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.seq_add_step)
            .setView(d.root)
            .setPositiveButton(R.string.save) { _, _ ->
                val (udn, name) = devices[d.stepDevice.selectedItemPosition.coerceIn(0, devices.size - 1)]
                val action = if (d.stepAction.checkedButtonId == R.id.stepOff) "off" else "on"
                // A blank or unreadable delay means no wait.
                val delay = d.stepDelay.text.toString().trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
                // The chosen display name is sent as deviceName, so the step keeps it even if the
                // device later leaves knownDevices.
                call { SequencesClient.addStep(it, seq.id, udn, name, action, delay) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDelete(seq: Sequence) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.seq_delete_title)
            .setMessage(getString(R.string.seq_delete_msg, seq.name))
            .setPositiveButton(R.string.delete) { _, _ -> call { SequencesClient.delete(it, seq.id) } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
