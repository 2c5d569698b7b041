package app.torbeto.relay

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivityLocalControlBinding
import app.torbeto.relay.databinding.ItemLocalDeviceBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Switch the Wemo plugs on this Wi-Fi directly over the LAN, with no account: scan, then one
 * row per reachable plug.
 */
class LocalControlActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLocalControlBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocalControlBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnScan.setOnClickListener { scan() }

        // Plugs already reached in this run show straight away; the empty note waits for a scan.
        runCatching { WemoDevices.load(applicationContext) }
        WemoDevices.inventory().takeIf { it.isNotEmpty() }?.let { render(it) }
    }

    private fun scan() {
        binding.btnScan.isEnabled = false
        binding.progressRow.visibility = View.VISIBLE
        // The application context is captured so the IO work holds no reference to the activity.
        val app = applicationContext
        // lifecycleScope cancels the scan with the activity, so the views are never touched after
        // it is destroyed.
        lifecycleScope.launch {
            val reachable = withContext(Dispatchers.IO) {
                // Only plugs explicitly marked reachable = false are dropped; entries without the
                // key stay.
                scanDevices(app, silent = false).filter { it["reachable"] != false }
            }
            // The button stays disabled for the whole scan, so scans never overlap.
            binding.btnScan.isEnabled = true
            binding.progressRow.visibility = View.GONE
            render(reachable)
        }
    }

    private fun render(devices: List<Map<String, Any?>>) {
        binding.devicesContainer.removeAllViews()
        // The empty note is only set here, so it stays hidden until a scan or a cached inventory
        // renders.
        binding.tvEmpty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        for (d in devices) {
            // Entries without a udn get no row; they cannot be switched.
            val udn = d["udn"]?.toString() ?: continue
            val row = ItemLocalDeviceBinding.inflate(layoutInflater, binding.devicesContainer, false)
            // A custom name set on this phone wins over the plug's own name; "Wemo" is the last
            // fallback.
            row.deviceName.text = DeviceMetaStore.get(this, udn).customName
                ?: d["friendly_name"]?.toString() ?: "Wemo"
            // Anything but a Boolean true in "on" shows as off.
            showState(row, udn, (d["on"] as? Boolean) == true)
            binding.devicesContainer.addView(row.root)
        }
    }

    private fun toggle(row: ItemLocalDeviceBinding, udn: String, on: Boolean) {
        // Disabled until the plug answers, so a second tap cannot send an overlapping command.
        row.deviceSwitch.isEnabled = false
        val app = applicationContext
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { WemoDevices.setState(app, udn, on) }
            row.deviceSwitch.isEnabled = true
            if (result == null) {
                // The plug did not take it: the switch goes back to what it was.
                showState(row, udn, !on)
                Snackbar.make(binding.root, R.string.local_toggle_failed, Snackbar.LENGTH_LONG).show()
            } else {
                // The plug's reported state is shown, which may differ from the one asked for.
                showState(row, udn, result)
            }
        }
    }

    /** Switch, state text and dot for [on], as the relay console's device rows show them. */
    private fun showState(row: ItemLocalDeviceBinding, udn: String, on: Boolean) {
        // Detached while set, so showing a state sends nothing to the plug.
        row.deviceSwitch.setOnCheckedChangeListener(null)
        row.deviceSwitch.isChecked = on
        row.deviceSwitch.setOnCheckedChangeListener { _, checked -> toggle(row, udn, checked) }
        row.deviceState.text = getString(if (on) R.string.device_on else R.string.device_off)
        val color = ContextCompat.getColor(this, if (on) R.color.status_online else R.color.status_offline)
        row.deviceState.setTextColor(color)
        // Mutated so each row's dot keeps its own colour.
        (row.deviceDot.background?.mutate() as? GradientDrawable)?.setColor(color)
    }
}
