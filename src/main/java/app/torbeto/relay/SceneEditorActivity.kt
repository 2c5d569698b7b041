package app.torbeto.relay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.torbeto.relay.databinding.ActivitySceneEditorBinding
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * 씬 만들기 / 편집 — 이름 입력 + 기기별 선택.
 *
 * 기기 목록은 로컬에서 아는 WEMO 로 그려지고,
 * 각 행에는 포함 여부 체크박스와 ON/OFF 스위치가 있다.
 *
 * 체크 해제된 WEMO 는 씬의 actions 에 아예 안 들어간다.
 */
class SceneEditorActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_SCENE_ID = "scene_id"

        /** 기존 씬을 편집할 때 넘기는 id. 값이 있으면 편집, 없으면 새로 만들기다. */
        fun intent(context: Context, sceneId: String?): Intent {
            return Intent(context, SceneEditorActivity::class.java)
                .putExtra(EXTRA_SCENE_ID, sceneId)
        }
    }

    private class Row(
        val udn: String,
        val view: View
    ) {
        val include: MaterialCheckBox = view.findViewById(R.id.includeCheck)
        val toggle: SwitchMaterial = view.findViewById(R.id.pickSwitch)

        /** 스위치 값에 따른 ON / OFF 표시 라벨. */
        val state: TextView = view.findViewById(R.id.pickState)
    }

    private lateinit var binding: ActivitySceneEditorBinding
    private var sceneId: String? = null
    private val rows = mutableListOf<Row>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySceneEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A blank id is treated as absent, so the screen opens in create mode.
        sceneId = intent.getStringExtra(EXTRA_SCENE_ID)?.takeIf { it.isNotBlank() }
        val existing = sceneId?.let { AutomationStore.scene(this, it) }
        // If the id names a scene that no longer exists, the screen behaves as create mode, but
        // saving still passes the stale sceneId.
        if (existing != null) {
            binding.editorTitle.setText(R.string.scene_edit_title)
            binding.sceneNameInput.setText(existing.name)
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnSaveScene.setOnClickListener { save(existing) }
        buildDeviceRows(existing)
    }

    private fun buildDeviceRows(existing: Scene?) {
        val devices = WemoDevices.known()
        binding.tvNoDevices.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE

        // 기존 씬에 이미 들어있는 WEMO 는 미리 체크하고 저장된 ON/OFF 로 세팅해 둔다.
        val existingByUdn = existing?.actions?.associateBy { it.udn } ?: emptyMap()

        for (dev in devices) {
            // A device without a udn can't be matched to a scene action, so it gets no row.
            val udn = dev["udn"]?.toString() ?: continue
            val name = DeviceMetaStore.get(this, udn).customName?.takeIf { it.isNotBlank() }
                ?: (dev["friendly_name"]?.toString() ?: getString(R.string.torbeto))
            val v = layoutInflater.inflate(R.layout.item_scene_device, binding.deviceContainer as ViewGroup, false)
            v.findViewById<TextView>(R.id.pickName).text = name

            val row = Row(udn, v)
            val prev = existingByUdn[udn]
            row.include.isChecked = prev != null
            // A device already in the scene restores its saved ON/OFF. Otherwise the switch starts
            // from the device's last known state, and anything but a literal true counts as OFF.
            row.toggle.isChecked = prev?.on ?: (dev["on"] == true)
            updateStateLabel(row)

            // 스위치를 직접 움직이면 "포함"으로 간주한다.
            // 포함을 해제했다가 다시 체크해도 스위치 값은 그대로 남는다.
            row.toggle.setOnCheckedChangeListener { _, _ ->
                if (!row.include.isChecked) row.include.isChecked = true
                updateStateLabel(row)
            }
            row.include.setOnCheckedChangeListener { _, _ -> updateStateLabel(row) }

            rows += row
            binding.deviceContainer.addView(v)
        }
    }

    /** "ON" / "OFF" + 포함 여부에 따른 흐려짐. */
    private fun updateStateLabel(row: Row) {
        row.state.text = getString(
            if (row.toggle.isChecked) R.string.scene_state_on else R.string.scene_state_off
        )
        row.state.alpha = if (row.include.isChecked) 1f else 0.4f
    }

    private fun save(existing: Scene?) {
        val name = binding.sceneNameInput.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) {
            Snackbar.make(binding.root, R.string.scene_need_name, Snackbar.LENGTH_LONG).show()
            return
        }

        // 기존 씬에 들어있던 WEMO 의 밝기는 이 화면에 노출되지 않지만 그대로 보존한다.
        val preservedBrightness =
            existing?.actions?.associate { it.udn to it.brightness } ?: emptyMap()

        // Only checked rows become actions, so an unchecked device is left out of the scene
        // entirely, not saved as OFF.
        val actions = rows
            .filter { it.include.isChecked }
            .map { row ->
                SceneAction(
                    udn = row.udn,
                    on = row.toggle.isChecked,
                    brightness = preservedBrightness[row.udn]
                )
            }
        // A scene must contain at least one device. The name was checked first, so an empty name
        // is reported before an empty selection.
        if (actions.isEmpty()) {
            Snackbar.make(binding.root, R.string.scene_need_device, Snackbar.LENGTH_LONG).show()
            return
        }

        AutomationStore.saveScene(this, sceneId, name, actions)
        // The sync is requested only after the scene has been stored locally.
        SyncClient.requestSync(this)
        finish()
    }
}
