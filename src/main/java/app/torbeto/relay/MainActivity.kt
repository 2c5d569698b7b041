/*
 * Main screen of the relay app, which edits the pairing settings, starts and stops RelayService,
 * and shows live relay state. The form holds server host, relay ID, demo switch and network mode,
 * and is written back through RelayConfig whenever the mode or demo switch changes, when the relay
 * is started and when a scanned QR is accepted. Three collectors on RelayState (status, running,
 * devices) redraw the status hero and the device list. The binding is inflated first in onCreate
 * because every listener, collector and render helper reads it.
 */
package app.torbeto.relay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.RelayConfig.NetworkMode
import app.torbeto.relay.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** Currently selected connection mode in the segmented control. */
    private var networkMode: NetworkMode = NetworkMode.IOT_SSID

    /**
     * Launchers are created as field initializers because androidx requires registration before
     * the activity is started; the permission result is ignored and the relay runs either way.
     */
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /**
     * contents is null when the scan is cancelled, so nothing is applied in that case.
     */
    private val scanQr =
        registerForActivityResult(ScanContract()) { result ->
            result.contents?.let { applyScannedConfig(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Prefill from saved config.
        val cfg = RelayConfig.load(this)
        binding.etHost.setText(cfg.serverHost)
        binding.etRelayId.setText(cfg.relayId)
        binding.swDemo.isChecked = cfg.demoMode
        networkMode = cfg.networkMode
        // The radio and demo-switch listeners are attached further down, so restoring their saved
        // state here does not trigger a save back to storage.
        checkNetworkRadio(networkMode)

        // Open the local control screen.
        binding.btnLocalControl.setOnClickListener {
            startActivity(Intent(this, LocalControlActivity::class.java))
        }
        // Sign in.
        binding.btnSignIn.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java))
        }

        // Scan pairing QR.
        binding.btnScan.setOnClickListener { launchScanner() }

        // Start/stop the relay service.
        binding.btnStart.setOnClickListener { startRelay() }
        binding.btnStop.setOnClickListener {
            // Only the stop button stops the service; the running flow then flips the enabled
            // buttons.
            stopService(Intent(this, RelayService::class.java))
        }
        binding.btnAddWemo.setOnClickListener {
            startActivity(Intent(this, WemoOnboardingActivity::class.java))
        }

        binding.btnManualToggle.setOnClickListener {
            binding.manualPanel.visibility = if (binding.manualPanel.visibility == View.VISIBLE)
                View.GONE else View.VISIBLE
        }

        // Segmented network control -> persist mode immediately.
        binding.rgNetwork.setOnCheckedChangeListener { _, id ->
            networkMode = when (id) {
                R.id.rbHotspot -> NetworkMode.HOTSPOT_CELLULAR
                R.id.rbStaAp -> NetworkMode.STA_AP
                else -> NetworkMode.IOT_SSID
            }
            // Saves the whole form, so any unsaved host or relay ID text is persisted at this
            // moment too.
            persistConfig()
        }
        binding.swDemo.setOnCheckedChangeListener { _, _ -> persistConfig() }

        // Live status -> status hero.
        lifecycleScope.launch {
            // Each collector reads the other flow's current value, so a change in either status or
            // running redraws with the latest of both.
            RelayState.status.collect { status -> renderStatus(status, RelayState.running.value) }
        }
        lifecycleScope.launch {
            RelayState.running.collect { running ->
                // Only one of start/stop is enabled, depending on whether the relay runs.
                binding.btnStart.isEnabled = !running
                binding.btnStop.isEnabled = running
                renderStatus(RelayState.status.value, running)
            }
        }
        lifecycleScope.launch {
            RelayState.devices.collect { renderDevices(it) }
        }
    }

    /**
     * Render the 3-state status hero: offline / connecting / online. Also
     * refresh the "paired with"/host summary from disk.
     */
    private fun renderStatus(status: String, running: Boolean) {
        // Branch order matters: not running wins over any status text, and online is tested before
        // error. Example: running with "Error: rejected" gives the offline title in the error
        // colour, while "Connected" with running false gives plain offline.
        val (title, colorRes) = when {
            !running -> getString(R.string.status_offline) to R.color.status_offline
            isOnline(status) -> getString(R.string.status_online) to R.color.status_online
            isError(status) -> getString(R.string.status_offline) to R.color.status_error
            else -> getString(R.string.status_connecting) to R.color.status_connecting
        }
        val color = ContextCompat.getColor(this, colorRes)
        binding.tvStatusTitle.text = title
        binding.tvStatusDetail.text = status
        // Tint the dot: a GradientDrawable background keeps its shape and only
        // gets a new solid colour; anything else falls back to a plain
        // background colour.
        val dotBg = binding.statusDot.background as? android.graphics.drawable.GradientDrawable
        if (dotBg != null) {
            dotBg.setColor(color)
        } else {
            binding.statusDot.setBackgroundColor(color)
        }

        // Reads storage on every render, so the summary shows the last saved host and ID, not
        // unsaved edits in the fields.
        val cfg = RelayConfig.load(this)
        binding.tvRelayName.text =
            if (cfg.relayId.isBlank()) getString(R.string.relay_unpaired)
            else shortId(cfg.relayId)
        binding.tvServerHost.text =
            if (cfg.serverHost.isBlank()) getString(R.string.server_none) else cfg.serverHost
    }

    /**
     * "Set " keeps its trailing space, so "Settings" does not count; the contains check also
     * covers "Relaying" anywhere, which includes the startsWith case.
     */
    private fun isOnline(status: String): Boolean =
        status.startsWith("Connected") || status.startsWith("Joined") ||
            status.startsWith("Relaying") || status.startsWith("Set ") ||
            status.contains("Relaying")

    /**
     * The "Error" prefix is case-sensitive, while "rejected" and "timed out" match in any case and
     * anywhere in the text.
     */
    private fun isError(status: String): Boolean =
        status.startsWith("Error") || status.contains("rejected", true) ||
            status.contains("timed out", true)

    /**
     * A 20-character ID becomes its first 8 characters, an ellipsis and its last 4 (13
     * characters); IDs of 12 or fewer are shown whole.
     */
    private fun shortId(id: String): String =
        if (id.length > 12) "${id.take(8)}…${id.takeLast(4)}" else id

    /**
     * Render the local Wemo devices into the devices section; when there are
     * none, show the empty hint instead.
     */
    private fun renderDevices(devices: List<Map<String, Any?>>) {
        // The list is rebuilt from scratch on every emission, so the rows always mirror the latest
        // device list.
        binding.devicesContainer.removeAllViews()
        binding.tvDevicesEmpty.visibility =
            if (devices.isEmpty()) View.VISIBLE else View.GONE

        val inflater = layoutInflater
        for (d in devices) {
            // Inflated with attachToRoot false so the container's layout params apply; the row is
            // added explicitly at the end of the loop.
            val row = inflater.inflate(R.layout.item_device, binding.devicesContainer, false)
            val name = d["friendly_name"]?.toString() ?: "Wemo"
            // Only a Boolean true counts as on; a missing key, null or any other type is shown as
            // off.
            val on = (d["on"] as? Boolean) == true
            row.findViewById<TextView>(R.id.deviceName).text = name
            val state = row.findViewById<TextView>(R.id.deviceState)
            state.text = getString(if (on) R.string.device_on else R.string.device_off)
            val color = ContextCompat.getColor(
                this,
                if (on) R.color.status_online else R.color.status_offline
            )
            // Text and dot share the colour; the dot is tinted only if its background is a
            // GradientDrawable, with no fallback as in renderStatus.
            state.setTextColor(color)
            (row.findViewById<View>(R.id.deviceDot).background as? GradientDrawable)
                ?.setColor(color)
            binding.devicesContainer.addView(row)
        }
    }

    /**
     * The when is exhaustive over NetworkMode, so a new mode needs a branch here and a matching id
     * in the radio listener, which maps unknown ids to IOT_SSID.
     */
    private fun checkNetworkRadio(mode: NetworkMode) {
        binding.rgNetwork.check(
            when (mode) {
                NetworkMode.HOTSPOT_CELLULAR -> R.id.rbHotspot
                NetworkMode.STA_AP -> R.id.rbStaAp
                NetworkMode.IOT_SSID -> R.id.rbIot
            }
        )
    }

    private fun launchScanner() {
        val opts = ScanOptions()
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        scanQr.launch(opts)
    }

    /** Apply a scanned enrollment URI: store it + prefill fields. */
    private fun applyScannedConfig(raw: String) {
        // The unsaved form values go along with the raw text; a null result means the text was not
        // accepted and nothing is stored or changed.
        val current = currentConfigFromFields()
        val parsed = RelayConfig.fromEnrollUri(raw, current)
        if (parsed == null) {
            Snackbar.make(binding.root, R.string.scan_bad, Snackbar.LENGTH_LONG).show()
            return
        }
        RelayConfig.save(this, parsed)
        binding.etHost.setText(parsed.serverHost)
        binding.etRelayId.setText(parsed.relayId)
        // Redrawn right away because the paired-with summary is read from storage, which was just
        // updated.
        renderStatus(RelayState.status.value, RelayState.running.value)
        Snackbar.make(binding.root, R.string.scanned_ok, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Build a RelayConfig from the current form fields (for saves / conversion); what the form
     * doesn't show (the account, auto-update, phone name) is kept from storage.
     */
    private fun currentConfigFromFields(): RelayConfig = RelayConfig.load(this).copy(
        serverHost = binding.etHost.text.toString().trim(),
        relayId = binding.etRelayId.text.toString().trim(),
        demoMode = binding.swDemo.isChecked,
        networkMode = networkMode,
    )

    /**
     * Called by the network-mode and demo listeners; startRelay and applyScannedConfig save
     * directly instead.
     */
    private fun persistConfig() = RelayConfig.save(this, currentConfigFromFields())

    private fun startRelay() {
        val cfg = currentConfigFromFields()
        // Fields are trimmed before this check, so whitespace-only input counts as blank; the
        // manual panel is opened so the user can see the empty fields.
        if (cfg.serverHost.isBlank() || cfg.relayId.isBlank()) {
            binding.manualPanel.visibility = View.VISIBLE
            Snackbar.make(
                binding.root,
                "Scan a QR or enter a server host and relay ID first",
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        // Storage is updated with the validated form before the service is started.
        RelayConfig.save(this, cfg)
        // The permission prompt is not awaited; the service start on the next line goes ahead
        // immediately.
        maybeRequestNotifications()
        ContextCompat.startForegroundService(this, Intent(this, RelayService::class.java))
    }

    private fun maybeRequestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only on API 33 and up, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
