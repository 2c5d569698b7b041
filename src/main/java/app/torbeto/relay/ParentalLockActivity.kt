/*
 * Shows either a PIN gate or a device checklist, depending on whether ParentalLock is already on.
 * A correct PIN moves from the gate into manage mode. With no lock, the screen opens straight into
 * setup mode. Both modes build the checklist from WemoDevices.known(), with each checkbox tagged
 * with its UDN. onPrimary reads those tags back and uses managingExisting to choose between
 * ParentalLock.setAllowed and ParentalLock.enable.
 */
package app.torbeto.relay

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.torbeto.relay.databinding.ActivityParentalLockBinding

/**
 * Manage the Parental-Lock. Enabling locks behind a PIN of 4–6 characters and asks which Wemos
 * stay visible. Returning later while on requires the PIN before you can change anything.
 */
class ParentalLockActivity : AppCompatActivity() {

    private lateinit var binding: ActivityParentalLockBinding

    /**
     * Set by enterSetupMode and enterManageMode. When true, onPrimary keeps the stored PIN hash
     * and replaces only the allowed set.
     */
    private var managingExisting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParentalLockBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnUnlock.setOnClickListener { tryUnlock() }
        binding.btnPrimary.setOnClickListener { onPrimary() }
        binding.btnDisable.setOnClickListener { onDisable() }

        // While locked, the manage panel stays hidden until tryUnlock passes checkPin.
        if (ParentalLock.isLocked(this)) {
            binding.pinGate.visibility = View.VISIBLE
            binding.managePanel.visibility = View.GONE
        } else {
            binding.pinGate.visibility = View.GONE
            enterSetupMode()
        }
    }

    private fun tryUnlock() {
        val pin = binding.pinEntry.text.toString()
        // checkPin returns false when no salt or hash is stored, so a wrong or missing lock keeps
        // the gate up.
        if (ParentalLock.checkPin(this, pin)) {
            binding.pinGate.visibility = View.GONE
            enterManageMode()
        } else {
            binding.pinError.text = getString(R.string.parental_wrong_pin)
            binding.pinError.visibility = View.VISIBLE
        }
    }

    private fun enterSetupMode() {
        managingExisting = false
        binding.managePanel.visibility = View.VISIBLE
        binding.pinSetup.visibility = View.VISIBLE
        binding.btnPrimary.setText(R.string.parental_enable)
        binding.btnDisable.visibility = View.GONE
        populateChecklist(preChecked = emptySet())
    }

    private fun enterManageMode() {
        managingExisting = true
        binding.managePanel.visibility = View.VISIBLE
        binding.pinSetup.visibility = View.GONE
        binding.btnPrimary.setText(R.string.parental_save)
        binding.btnDisable.visibility = View.VISIBLE
        populateChecklist(preChecked = ParentalLock.state(this).allowedUdns)
    }

    private fun onPrimary() {
        val allowed = checkedUdns()
        // Both modes reject an empty selection, so this screen never saves an empty allowed set.
        if (allowed.isEmpty()) {
            showError(getString(R.string.parental_pick_one))
            return
        }
        // In manage mode the PIN fields are hidden and ignored.
        if (managingExisting) {
            ParentalLock.setAllowed(this, allowed)
            toast(R.string.parental_enabled_toast)
            finish()
            return
        }
        val pin = binding.pinNew.text.toString()
        val confirm = binding.pinConfirm.text.toString()
        // Length counts characters, not digits. For example, "12345" passes, while "123" and
        // "1234567" fail. The length check runs before the match check, so a short PIN reports the
        // length error first.
        if (pin.length !in 4..6) {
            showError(getString(R.string.parental_pin_length)); return
        }
        if (pin != confirm) {
            showError(getString(R.string.parental_pin_mismatch)); return
        }
        ParentalLock.enable(this, pin, allowed)
        toast(R.string.parental_enabled_toast)
        finish()
    }

    /**
     * The disable button is only visible in manage mode. ParentalLock.disable removes the PIN,
     * salt and allowed list together.
     */
    private fun onDisable() {
        ParentalLock.disable(this)
        toast(R.string.parental_disabled_toast)
        finish()
    }

    private fun populateChecklist(preChecked: Set<String>) {
        val list = binding.deviceChecklist
        list.removeAllViews()
        val devices = WemoDevices.known()
        binding.tvNoDevices.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE

        for (device in devices) {
            // Entries without a "udn" are skipped. The label falls back from the custom name to
            // "friendly_name" to the UDN.
            val udn = device["udn"]?.toString() ?: continue
            val meta = DeviceMetaStore.get(this, udn)
            val label = meta.customName ?: (device["friendly_name"]?.toString() ?: udn)
            val cb = CheckBox(this).apply {
                text = label
                // checkedUdns reads the UDN from the tag, independent of the label text.
                tag = udn
                isChecked = udn in preChecked
            }
            list.addView(cb)
        }
    }

    private fun checkedUdns(): Set<String> {
        val list = binding.deviceChecklist
        val out = mutableListOf<String>()
        // Children that are not CheckBoxes, or whose tag is not a String, are skipped.
        for (i in 0 until list.childCount) {
            val cb = list.getChildAt(i) as? CheckBox ?: continue
            if (cb.isChecked) (cb.tag as? String)?.let { out.add(it) }
        }
        return out.toSet()
    }

    private fun showError(message: String) {
        binding.manageError.text = message
        binding.manageError.visibility = View.VISIBLE
    }

    private fun toast(resId: Int) {
        // A toast, not a snackbar: every caller finishes this activity right after.
        Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT).show()
    }
}
