/*
 * Screen for a shared household roster: it loads members through FamilyClient, shows them as rows,
 * and lets an admin invite people by email or change a member's role, device subset and expiry
 * through a dialog. onCreate wires the controls, then either shows a sign-in notice when the
 * config token is blank or calls refresh, which fetches on the IO dispatcher and hands the roster
 * to render. Each successful invite, update or remove returns a new roster that render redraws
 * from scratch, so rows follow the server's reply, not local edits. Expiries move as UTC ISO
 * strings built by pickExpiry and shown through localDateLabel. A restricted role carries device
 * UDNs read back from checkboxes whose tag holds the UDN.
 */
package app.torbeto.relay

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivityFamilyBinding
import app.torbeto.relay.databinding.ItemMemberBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Family home-share: invite people by email, set their level (user / admin /
 * restricted w/ device subset), and set or clear an expiry for both the invite
 * and each member.
 */
class FamilyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine can read it.
     */
    private lateinit var binding: ActivityFamilyBinding

    /** Selected invite expiry (ISO, UTC) or null = never. */
    private var inviteExpiryIso: String? = null

    /**
     * A getter, not a stored value: every access calls RelayConfig.load again.
     */
    private val config: RelayConfig get() = RelayConfig.load(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnInvite.setOnClickListener { invite() }

        // inviteExpiryIso starts null, so the first label is the "never" text.
        binding.btnInviteExpiry.text = expiryLabel(inviteExpiryIso)
        binding.btnInviteExpiry.setOnClickListener {
            pickExpiry(inviteExpiryIso) { iso -> inviteExpiryIso = iso; binding.btnInviteExpiry.text = expiryLabel(iso) }
        }

        // The listener is added before check() so that the initial check fires onRoleChanged and
        // sets up the description and restricted box.
        binding.toggleRole.addOnButtonCheckedListener { _, _, _ -> onRoleChanged() }
        binding.toggleRole.check(R.id.btnRoleUser)

        TeaglesFooter.bind(binding.root)

        // With no token the invite card is hidden and refresh is skipped, so no roster request is
        // made.
        if (config.token.isBlank()) {
            binding.cardInvite.visibility = View.GONE
            binding.tvRosterEmpty.visibility = View.VISIBLE
            binding.tvRosterEmpty.text = getString(R.string.family_need_sign_in)
        } else {
            refresh()
        }
    }

    private fun refresh() {
        lifecycleScope.launch {
            val roster = withContext(Dispatchers.IO) { FamilyClient.list(config) }
            // A null roster counts as a load failure; rows from an earlier render stay in place.
            if (roster == null) {
                binding.tvRosterEmpty.visibility = View.VISIBLE
                binding.tvRosterEmpty.text = getString(R.string.family_load_failed)
            } else {
                render(roster)
            }
        }
    }

    private fun render(roster: Roster) {
        // Only an exact "admin" role gets the management controls; any other value is read-only.
        val isAdmin = roster.youRole == "admin"

        // Admins manage; others are read-only (no invite card, no Manage button).
        binding.cardInvite.visibility = if (isAdmin) View.VISIBLE else View.GONE
        binding.tvOwnerOnly.visibility = if (isAdmin) View.GONE else View.VISIBLE

        // Cleared first so repeated renders replace rows instead of appending duplicates.
        binding.rosterContainer.removeAllViews()
        for (m in roster.members) binding.rosterContainer.addView(memberRow(m, isAdmin))
        binding.tvRosterEmpty.visibility = View.GONE
    }

    private fun memberRow(m: Member, viewerIsAdmin: Boolean): View {
        val row = ItemMemberBinding.inflate(layoutInflater, binding.rosterContainer, false)
        row.tvMemberEmail.text = m.email
        row.tvMemberSub.text = subtitleFor(m)
        if (viewerIsAdmin) {
            // The remove button is relabelled as Manage and, like a tap on the row, opens the
            // manage dialog.
            row.btnRemoveMember.text = getString(R.string.family_manage)
            row.btnRemoveMember.visibility = View.VISIBLE
            row.btnRemoveMember.setOnClickListener { openManage(m) }
            row.root.setOnClickListener { openManage(m) }
        } else {
            row.btnRemoveMember.visibility = View.GONE
        }
        return row.root
    }

    /** Admin-only unified manage dialog: change role (+ restricted devices) and expiry. */
    private fun openManage(m: Member) {
        // The root is passed only for layout params; attachToRoot is false because AlertDialog
        // hosts the view.
        val view = layoutInflater.inflate(R.layout.dialog_member_manage, binding.root as? ViewGroup, false)
        val toggle = view.findViewById<MaterialButtonToggleGroup>(R.id.manageRole)
        val desc = view.findViewById<TextView>(R.id.manageRoleDesc)
        val box = view.findViewById<View>(R.id.manageRestrictedBox)
        val devices = view.findViewById<LinearLayout>(R.id.manageDevices)
        val btnExp = view.findViewById<MaterialButton>(R.id.manageExpiry)

        // Local copy changed by the picker; it reaches the server only on Save, so Cancel discards
        // it.
        var expiry: String? = m.expiresAt

        // This local helper shadows the activity-level selectedRole and reads the dialog's toggle,
        // not the invite card's.
        fun selectedRole() = when (toggle.checkedButtonId) {
            R.id.manageRoleAdmin -> "admin"
            R.id.manageRoleRestricted -> "restricted"
            else -> "user"
        }

        btnExp.text = expiryLabel(expiry)
        btnExp.setOnClickListener {
            pickExpiry(expiry) { iso -> expiry = iso; btnExp.text = expiryLabel(iso) }
        }

        fun refreshRoleUi() {
            val role = selectedRole()
            desc.setText(roleDescRes(role))
            box.visibility = if (role == "restricted") View.VISIBLE else View.GONE
            // Filled only the first time restricted is shown, so switching roles back and forth
            // keeps the boxes the admin already ticked.
            if (role == "restricted" && devices.childCount == 0) {
                populateDeviceChecklist(devices, m.deviceUdns)
            }
        }
        // Registered before check() so the preselection runs refreshRoleUi once; a role other than
        // admin or restricted is preselected as user.
        toggle.addOnButtonCheckedListener { _, _, _ -> refreshRoleUi() }
        toggle.check(
            when (m.role) {
                "admin" -> R.id.manageRoleAdmin
                "restricted" -> R.id.manageRoleRestricted
                else -> R.id.manageRoleUser
            },
        )

        AlertDialog.Builder(this)
            .setTitle(m.email)
            .setView(view)
            .setPositiveButton(R.string.family_save) { _, _ ->
                val role = selectedRole()
                // Non-restricted roles send an empty device list.
                val udns = if (role == "restricted") checkedUdnsIn(devices) else emptyList()
                lifecycleScope.launch {
                    when (
                        val res = withContext(Dispatchers.IO) {
                            // A null expiry is sent as is, which is the picker's "no expiry"
                            // value.
                            FamilyClient.updateRole(config, m.id, role, udns, expiry)
                        }
                    ) {
                        is FamilyResult.Ok -> render(res.roster)
                        is FamilyResult.Err -> Snackbar.make(binding.root, res.message, Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
            .setNeutralButton(R.string.family_remove) { _, _ -> confirmRemove(m) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Any unrecognised role falls back to the user description.
     */
    private fun roleDescRes(role: String) = when (role) {
        "admin" -> R.string.family_level_admin_desc
        "restricted" -> R.string.family_level_restricted_desc
        else -> R.string.family_level_user_desc
    }

    private fun subtitleFor(m: Member): String {
        val level = when (m.role) {
            "admin" -> getString(R.string.family_level_admin)
            "restricted" -> getString(R.string.family_level_restricted)
            else -> getString(R.string.family_level_user)
        }
        // Expired is checked first, so an expired member shows as expired even if also active;
        // neither flag means still invited.
        val status = when {
            m.expired -> getString(R.string.family_status_expired)
            m.active -> getString(R.string.family_status_active)
            else -> getString(R.string.family_status_invited)
        }
        // The until-suffix appears only for unexpired members with an expiry, giving "level ·
        // status · until-text".
        val expiry = m.expiresAt?.takeIf { !m.expired }
            ?.let { " · " + getString(R.string.family_expiry_member_until, localDateLabel(it)) }.orEmpty()
        return "$level · $status$expiry"
    }

    // ---- expiry helpers ----

    /** Parse server ISO instant → Date at the same absolute instant (nulls if unparseable). */
    private fun isoToDate(iso: String?): Date? = iso?.let {
        // The pattern needs whole seconds and a literal Z; fractional seconds or a numeric offset
        // raise a parse error, which runCatching turns into null.
        runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it) }.getOrNull()
    }

    /**
     * Same pattern and zone as isoToDate, so strings it formats parse back there to the same
     * instant.
     */
    private fun utcFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Local display of an ISO instant, e.g. "Mar 2, 2026". */
    private fun localDateLabel(iso: String): String =
        isoToDate(iso)?.let { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(it) } ?: iso

    /**
     * Null means no expiry and gets the "never" label.
     */
    private fun expiryLabel(iso: String?): String =
        if (iso == null) getString(R.string.family_expiry_never) else getString(R.string.family_expiry_until, localDateLabel(iso))

    /**
     * Local one-day picker. The value handed to [onPicked] is the picked calendar
     * day's end of day (23:59:59 local) as a UTC ISO instant, or null when
     * "no expiry" is chosen.
     */
    private fun pickExpiry(currentIso: String?, onPicked: (String?) -> Unit) {
        val cal = Calendar.getInstance()
        // The picker opens on the current expiry's local day, or on today when the value is null
        // or unparseable.
        isoToDate(currentIso)?.let { cal.time = it }
        val dlg = DatePickerDialog(
            this,
            { _, y, m, d -> onPicked(isoEndOfLocalDay(y, m, d)) },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
        )
        // Set to the current instant, so today stays selectable while earlier days do not.
        dlg.datePicker.minDate = System.currentTimeMillis() // no past dates
        // The neutral button reports null, which clears the expiry.
        dlg.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.family_expiry_no_expiry)) { _, _ -> onPicked(null) }
        dlg.show()
    }

    /** UTC ISO of end-of-day (23:59:59.000) in the local zone for the given local y/m/d. */
    private fun isoEndOfLocalDay(year: Int, month: Int, day: Int): String {
        // Uses the device's local zone, and month is zero-based as DatePickerDialog supplies it.
        // At UTC+2 the picked day's 23:59:59 becomes 21:59:59Z that day; at UTC-5 it becomes
        // 04:59:59Z the next day.
        val end = Calendar.getInstance().apply {
            set(year, month, day, 23, 59, 59)
            set(Calendar.MILLISECOND, 0)
        }
        return utcFormat().format(end.time)
    }

    /**
     * Reads the invite card's toggle; no checked button counts as user.
     */
    private fun selectedRole(): String = when (binding.toggleRole.checkedButtonId) {
        R.id.btnRoleAdmin -> "admin"
        R.id.btnRoleRestricted -> "restricted"
        else -> "user"
    }

    private fun onRoleChanged() {
        val role = selectedRole()
        binding.tvRoleDesc.setText(roleDescRes(role))
        binding.restrictedBox.visibility = if (role == "restricted") View.VISIBLE else View.GONE
        // Rebuilds the list with nothing ticked each time restricted is selected on the invite
        // card.
        if (role == "restricted") populateRestrictedDevices()
    }

    private fun populateRestrictedDevices() = populateDeviceChecklist(binding.restrictedDevices, emptyList())

    /** Fill [box] with a checkbox per known device, optionally pre-checking [preChecked] UDNs. */
    private fun populateDeviceChecklist(box: LinearLayout, preChecked: List<String>) {
        // Cleared first so repeated calls don't stack duplicate rows.
        box.removeAllViews()
        val known = WemoDevices.known()
        // With no known devices only a muted note is added, so checkedUdnsIn returns an empty
        // list.
        if (known.isEmpty()) {
            box.addView(TextView(this).apply {
                text = getString(R.string.family_restricted_none)
                setTextColor(getColor(R.color.wev_muted)); textSize = 13f
            })
            return
        }
        for (d in known) {
            // Entries without a udn are skipped. The label prefers the stored custom name, then
            // friendly_name, then the UDN itself.
            val udn = d["udn"]?.toString() ?: continue
            val name = DeviceMetaStore.get(this, udn).customName
                ?: (d["friendly_name"]?.toString() ?: udn)
            box.addView(CheckBox(this).apply {
                text = name
                // checkedUdnsIn reads the UDN back from this tag.
                tag = udn
                isChecked = preChecked.contains(udn)
            })
        }
    }

    private fun checkedUdns(): List<String> = checkedUdnsIn(binding.restrictedDevices)

    /**
     * Children that are not CheckBoxes, such as the empty-list note, and unchecked boxes are
     * dropped.
     */
    private fun checkedUdnsIn(box: LinearLayout): List<String> =
        (0 until box.childCount).mapNotNull { idx -> (box.getChildAt(idx) as? CheckBox)?.takeIf { it.isChecked }?.tag as? String }

    private fun invite() {
        // Null text becomes an empty string, which isValidEmail rejects.
        val email = binding.etInviteEmail.text?.toString()?.trim().orEmpty()
        if (!email.isValidEmail()) {
            binding.etInviteEmail.error = getString(R.string.family_bad_email)
            return
        }
        val role = selectedRole()
        val udns = if (role == "restricted") checkedUdns() else emptyList()
        // Disabled while the request runs so it can't be sent twice; both result branches enable
        // it again.
        binding.btnInvite.isEnabled = false
        setStatus(getString(R.string.family_inviting))
        // Captured before launching so the request uses the expiry chosen at tap time.
        val expiry = inviteExpiryIso
        lifecycleScope.launch {
            when (val res = withContext(Dispatchers.IO) { FamilyClient.invite(config, email, role, udns, expiry) }) {
                is FamilyResult.Ok -> {
                    binding.btnInvite.isEnabled = true
                    setStatus(getString(R.string.family_invited, email))
                    binding.etInviteEmail.text?.clear()
                    // After a successful invite the expiry returns to never; the email field is
                    // cleared, but the role and device ticks stay as they were.
                    inviteExpiryIso = null
                    binding.btnInviteExpiry.text = expiryLabel(null)
                    render(res.roster)
                }
                is FamilyResult.Err -> {
                    binding.btnInvite.isEnabled = true
                    // Server errors appear in the same status line as progress text.
                    setStatus(res.message)
                }
            }
        }
    }

    private fun confirmRemove(m: Member) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.family_remove_title))
            .setMessage(getString(R.string.family_remove_confirm, m.email))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.family_remove) { _, _ -> doRemove(m) }
            .show()
    }

    private fun doRemove(m: Member) {
        lifecycleScope.launch {
            // Removal is by member id; on success the returned roster replaces the rows.
            when (val res = withContext(Dispatchers.IO) { FamilyClient.remove(config, m.id) }) {
                is FamilyResult.Ok -> render(res.roster)
                is FamilyResult.Err -> Snackbar.make(binding.root, res.message, Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun setStatus(text: String) {
        binding.tvInviteStatus.visibility = View.VISIBLE
        binding.tvInviteStatus.text = text
    }

    /**
     * Blank input fails before the pattern is tried.
     */
    private fun String.isValidEmail() = isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
