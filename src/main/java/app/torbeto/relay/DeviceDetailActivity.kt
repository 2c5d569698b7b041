package app.torbeto.relay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivityDeviceDetailBinding
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detailscherm van één apparaat: aan/uit schakelen, hernoemen, ruimte
 * kiezen, planning openen, helderheid voor dimmers en, met een account,
 * het apparaat naar een ander huis verplaatsen.
 */
class DeviceDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeviceDetailBinding
    private var busy = false
    private lateinit var udn: String
    /** Staat het apparaat in de lijst van lokaal ontdekte apparaten. */
    private var present = false
    /** Lokaal ontdekt en niet door de ontdekking als onbereikbaar gemeld. */
    private var reachable = false
    /** Er is een account-token; opdrachten gaan dan via de server. */
    private var signedIn = false
    /** Mag dit apparaat bediend worden; zie [computeAllowed]. */
    private var allowed = true
    private var friendlyName: String = ""
    /** Bepaalt of de helderheidsregelaar getoond wordt. */
    private var deviceType: String = "switch"
    /** Lokaal IP-adres van het apparaat; null als het niet ontdekt is. */
    private var deviceIp: String? = null
    private var devicePort: Int? = null
    /** Huizen waarin de gebruiker beheerder is. */
    private var adminHomes: List<HomeRef> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        TeaglesFooter.bind(binding.root)

        udn = intent.getStringExtra(EXTRA_UDN).orEmpty()
        // Without a UDN there is nothing to show or control, so the screen closes at once.
        if (udn.isBlank()) { finish(); return }

        val known = WemoDevices.known().firstOrNull { it["udn"] == udn }
        present = known != null
        // Alleen een lokaal ontdekt apparaat zonder expliciete `reachable=false` telt als bereikbaar.
        reachable = present && known?.get("reachable") != false
        // This is read once here. A sign-in or sign-out while the screen is open is not picked up
        // until it is reopened.
        signedIn = RelayConfig.load(this).token.isNotBlank()
        allowed = computeAllowed()
        friendlyName = known?.get("friendly_name")?.toString().orEmpty()
        deviceType = known?.get("device_type")?.toString() ?: "switch"
        deviceIp = known?.get("ip")?.toString()
        // The port may be stored as an Int or as text. A value that does not parse as a number
        // leaves devicePort null.
        devicePort = (known?.get("port") as? Int)
            ?: known?.get("port")?.toString()?.toIntOrNull()
        val currentOn = known?.get("on") == true

        binding.btnBack.setOnClickListener { finish() }
        binding.btnEditName.setOnClickListener { renameDialog() }
        binding.rowName.setOnClickListener { renameDialog() }
        binding.rowRoom.setOnClickListener { roomDialog() }
        binding.rowSchedule.setOnClickListener {
            startActivity(ScheduleEditorActivity.intent(this, null, udn))
        }

        // Huis wijzigen kan alleen met een account.
        if (RelayConfig.load(this).token.isNotBlank()) {
            binding.rowHouse.visibility = View.VISIBLE
            binding.rowHouseDivider.visibility = View.VISIBLE
            binding.rowHouse.setOnClickListener { houseDialog() }
            loadHouses()
        }

        binding.heroSwitch.isChecked = currentOn
        // Bedienbaar als het beleid het toestaat en het apparaat via de
        // server of lokaal te bereiken is.
        fun gateHero() {
            val open = allowed && (signedIn || reachable)
            binding.heroSwitch.isEnabled = open && !busy
        }
        gateHero()
        // Once the click lands, isChecked already holds the new position, so it is the target and
        // its negation is the state to fall back to.
        binding.heroSwitch.setOnClickListener { toggle(binding.heroSwitch.isChecked, !binding.heroSwitch.isChecked) }
        // Na elke synchronisatie de toestemming opnieuw bepalen.
        lifecycleScope.launch {
            SyncEvents.changed.collect {
                // This collects for as long as the activity's lifecycleScope lives. Every sync
                // event re-reads the config, capabilities and parental lock.
                allowed = computeAllowed()
                gateHero()
                if (!allowed) {
                    Snackbar.make(binding.root, getString(R.string.home_not_shared), Snackbar.LENGTH_LONG).show()
                }
            }
        }

        setHeroState(currentOn)
        setupBrightness()
        renderMeta()
    }

    private fun renderMeta() {
        val meta = DeviceMetaStore.get(this, udn)
        val name = meta.customName?.takeIf { it.isNotBlank() }
            ?: friendlyName.ifBlank { getString(R.string.torbeto) }
        binding.deviceName.text = name
        binding.rowNameValue.text = name
        binding.rowRoomValue.text =
            meta.room?.takeIf { it.isNotBlank() }
                ?: getString(R.string.detail_room_none)
    }

    private fun setHeroState(on: Boolean) {
        binding.heroState.text = getString(if (on) R.string.detail_on else R.string.detail_off)
    }

    /** Laadt de huizen van het account; alleen huizen waarin de gebruiker
     *  beheerder is worden aangeboden om het apparaat naartoe te verplaatsen. */
    private fun loadHouses() {
        lifecycleScope.launch {
            val homes = withContext(Dispatchers.IO) {
                HomesClient.list(RelayConfig.load(this@DeviceDetailActivity))
            } ?: return@launch
            adminHomes = homes.filter { it.role == "admin" }
            val config = RelayConfig.load(this@DeviceDetailActivity)
            // If the configured home is not in the list, the default home name is shown.
            binding.rowHouseValue.text = (homes.firstOrNull { it.id == config.homeId })?.name
                ?: getString(R.string.home_default_name)
        }
    }

    private fun houseDialog() {
        // Tapping the row does nothing until loadHouses has found at least one home where the user
        // is admin.
        if (adminHomes.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_house_pick)
            .setItems(adminHomes.map { it.name }.toTypedArray()) { _, pick ->
                moveToHouse(adminHomes[pick])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Verplaatst dit apparaat direct naar de gekozen thuis; er is geen
      * 'Opslaan'-stap. */
    private fun moveToHouse(home: HomeRef) {
        val label = DeviceMetaStore.get(this, udn).customName
            ?.takeIf { it.isNotBlank() }
            ?: friendlyName.ifBlank { "Wemo" }
        // UDN's van de apparaten die nu lokaal bereikbaar zijn.
        val knownUdns = WemoDevices.known().filter { it["reachable"] != false }
            .mapNotNull { it["udn"]?.toString() }
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                HomesClient.assignDevice(
                    RelayConfig.load(this@DeviceDetailActivity),
                    udn, home.id, label, deviceType, deviceIp, devicePort, knownUdns)
            }
            if (error == null) {
                binding.rowHouseValue.text = home.name
                Snackbar.make(
                    binding.root,
                    getString(R.string.detail_house_moved, home.name), Snackbar.LENGTH_SHORT,
                ).show()
                // A sync runs after a successful move, which also fires SyncEvents and so
                // re-evaluates `allowed`.
                SyncClient.requestSync(applicationContext)
            } else {
                Snackbar.make(binding.root, error, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** Mag dit apparaat bediend worden: met een account moeten de
      * capabilities het toestaan, en het kinderslot moet het apparaat
      * altijd toelaten. */
    fun computeAllowed(): Boolean {
        val context = this
        val control = RelayConfig.load(context).token.isBlank()
        val caps = Capabilities.load(context)
        // `control` is true when there is no token. Without an account the capabilities check is
        // skipped and only the parental lock decides. With an account both checks must pass.
        if (!control && !caps.canControl(udn)) return false
        return ParentalLock.state(context).allows(udn)
    }

    private fun toggle(target: Boolean, previous: Boolean) {
        // These guards stop a second command while one is still running. They also block one when
        // policy or reachability rules it out, since the click listener fires even if the switch
        // was meant to be blocked.
        if (busy || !allowed) return
        if (!signedIn && !reachable) return
        busy = true
        // Knop uitschakelen tot de opdracht klaar is.
        binding.heroSwitch.isEnabled = false
        lifecycleScope.launch {
            val confirmed = withContext(Dispatchers.IO) {
                if (signedIn) {
                    // Via de server; null als de opdracht niet bevestigd is.
                    if (HomesClient.command(RelayConfig.load(this@DeviceDetailActivity), udn, target)) {
                        target
                    } else null
                } else {
                    WemoDevices.setState(applicationContext, udn, target)
                }
            }
            // `busy` must be cleared before re-enabling; gateHero uses the same rule and checks
            // `!busy`.
            busy = false
            // Weer vrijgeven volgens beleid en bereikbaarheid.
            binding.heroSwitch.isEnabled = allowed && (signedIn || reachable)
            // A null result means the command was not confirmed, by the server or by the device.
            // The switch then springs back to `previous` rather than showing a state that was
            // never applied.
            val final = confirmed ?: run {
                Snackbar.make(
                    binding.root,
                    getString(R.string.detail_toggle_failed, binding.deviceName.text), Snackbar.LENGTH_LONG,
                ).show()
                previous
            }
            binding.heroSwitch.isChecked = final
            setHeroState(final)
        }
    }

    /** Helderheidsregelaar alleen voor dimmers (`device_type=dimmer`); de
      * stand komt uit de lokaal bewaarde waarde (standaard 60). */
    private fun setupBrightness() {
        if (deviceType != "dimmer") {
            binding.brightnessSection.visibility = View.GONE
            return
        }
        binding.brightnessSection.visibility = View.VISIBLE
        val known = DeviceMetaStore.get(this, udn).brightness ?: 60
        // Clamped to 0–100 so a stored value outside that range still gives a slider position. For
        // example, 150 becomes 100.
        binding.brightnessSlider.value = known.coerceIn(0, 100).toFloat()
        binding.brightnessSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStopTrackingTouch(slider: Slider) {
                // The value is saved only when the finger is lifted, not on every step of the
                // drag. It is only stored in DeviceMetaStore.
                DeviceMetaStore.setBrightness(this@DeviceDetailActivity, udn, slider.value.toInt())
            }
            override fun onStartTrackingTouch(slider: Slider) {}
        })
    }

    private fun renameDialog() {
        val input = EditText(this).apply {
            setText(binding.deviceName.text)
            setSelection(text.length)
            hint = friendlyName
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_rename_title)
            .setView(padded(input))
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // A blank name closes the dialog without changing anything.
                if (name.isBlank()) return@setPositiveButton
                // The local name is stored and shown before the remote update. If that update
                // fails, the new name stays local and only an error is shown.
                DeviceMetaStore.setName(this, udn, name)
                renderMeta()
                // Met een account de naam via de server bijwerken, anders
                // rechtstreeks naar het apparaat schrijven.
                val control = RelayConfig.load(this)
                if (control.token.isNotBlank()) {
                    lifecycleScope.launch {
                        val error = withContext(Dispatchers.IO) {
                            HomesClient.renameDevice(control, udn, name)
                        }
                        if (error != null) Snackbar.make(binding.root, error, Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    lifecycleScope.launch {
                        val wrote = withContext(Dispatchers.IO) {
                            WemoDevices.setName(applicationContext, udn, name)
                        }
                        // Alleen melden als de naam echt naar het apparaat geschreven is.
                        if (wrote) Snackbar.make(binding.root, R.string.detail_name_written, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun roomDialog() {
        val rooms = DeviceMetaStore.rooms(this)
        val options = rooms + getString(R.string.detail_room_new)
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_room_title)
            .setItems(options.toTypedArray()) { _, pick ->
                if (pick == rooms.size) newRoomDialog()
                else {
                    DeviceMetaStore.setRoom(this, udn, rooms[pick])
                    renderMeta()
                    SyncClient.requestSync(this)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun newRoomDialog() {
        val input = EditText(this).apply { hint = getString(R.string.detail_room_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.detail_room_new_title)
            .setView(padded(input))
            .setPositiveButton(R.string.save) { _, _ ->
                val room = input.text.toString().trim()
                // A blank room name is ignored and the current room stays.
                if (room.isNotBlank()) {
                    DeviceMetaStore.setRoom(this, udn, room)
                    renderMeta()
                    SyncClient.requestSync(this)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun padded(view: View): View {
        // This is 20dp in pixels. At density 2.0 that gives 40px on the sides and 20px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        return FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(view)
        }
    }

    companion object {
        private const val EXTRA_UDN = "udn"

        fun intent(context: Context, udn: String): Intent =
            Intent(context, DeviceDetailActivity::class.java).putExtra(EXTRA_UDN, udn)
    }
}
