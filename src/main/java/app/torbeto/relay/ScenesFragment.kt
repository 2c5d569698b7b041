/*
 * Shows the saved scenes as a list of rows built from AutomationStore and lets the user create,
 * open, apply or delete them. render clears and refills the list on resume and whenever
 * SyncEvents.changed emits, and does nothing once the view is gone. Applying a scene runs on the
 * IO dispatcher, and a flag blocks overlapping applies; the result then appears in a Snackbar.
 * Deleting a scene removes it, re-arms schedules and requests a sync before the list is rebuilt.
 */
package app.torbeto.relay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.FragmentScenesBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScenesFragment : Fragment() {

    private var _binding: FragmentScenesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so code that can run after
     * teardown reads _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * True while one scene is being applied; taps on any Apply button are ignored until it clears.
     */
    private var applying = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentScenesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnNewScene.setOnClickListener {
            startActivity(SceneEditorActivity.intent(requireContext(), null))
        }
        // Re-render whenever synced state changes.
        viewLifecycleOwner.lifecycleScope.launch {
            SyncEvents.changed.collect { if (_binding != null) render() }
        }
    }

    override fun onResume() {
        super.onResume()
        render() // pick up edits made in the editor
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun render() {
        val b = _binding ?: return
        val scenes = AutomationStore.scenes(requireContext())
        // Clearing first keeps repeated renders from stacking duplicate rows.
        b.scenesContainer.removeAllViews()
        b.tvScenesEmpty.visibility = if (scenes.isEmpty()) View.VISIBLE else View.GONE
        scenes.forEach { addSceneRow(it) }
    }

    private fun addSceneRow(scene: Scene) {
        val b = _binding ?: return
        val row = layoutInflater.inflate(R.layout.item_scene, b.scenesContainer, false)
        row.findViewById<TextView>(R.id.sceneName).text = scene.name
        // The plural form follows the action count, e.g. one action picks the singular string.
        row.findViewById<TextView>(R.id.sceneSub).text = resources.getQuantityString(
            R.plurals.scene_devices, scene.actions.size, scene.actions.size
        )
        row.findViewById<MaterialButton>(R.id.btnApply).setOnClickListener { apply(scene) }
        row.setOnClickListener {
            startActivity(SceneEditorActivity.intent(requireContext(), scene.id))
        }
        // Returning true consumes the long press, so the row's click handler does not also open
        // the editor.
        row.setOnLongClickListener { confirmDelete(scene); true }
        b.scenesContainer.addView(row)
    }

    private fun apply(scene: Scene) {
        if (applying) return
        applying = true
        viewLifecycleOwner.lifecycleScope.launch {
            // n is compared against zero and shown beside scene.actions.size in the result
            // message.
            val n = try {
                withContext(Dispatchers.IO) {
                    Automations.applyScene(requireContext().applicationContext, scene)
                }
            } finally {
                // Cleared even when the view's scope is cancelled mid-apply, so a later tap still
                // works after the view was destroyed and recreated.
                applying = false
            }
            // No Snackbar is shown without a view to attach it to.
            if (_binding == null) return@launch
            // For example, n = 0 gives scene_apply_none, while n = 2 for a scene with 3 actions
            // gives scene_applied with 2 and 3.
            val msg = if (n == 0) getString(R.string.scene_apply_none, scene.name)
            else getString(R.string.scene_applied, scene.name, n, scene.actions.size)
            Snackbar.make(binding.root, msg, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun confirmDelete(scene: Scene) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.scene_delete_title)
            .setMessage(getString(R.string.scene_delete_msg, scene.name))
            .setPositiveButton(R.string.delete) { _, _ ->
                val ctx = requireContext()
                // The scene is deleted first; render then rebuilds the list from the updated
                // store.
                AutomationStore.deleteScene(ctx, scene.id)
                ScheduleScheduler.armAll(ctx)
                SyncClient.requestSync(ctx)
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
