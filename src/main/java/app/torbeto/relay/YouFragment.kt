/*
 * Account screen that shows who is signed in, this phone's name, access expiry and update status,
 * and turns taps into sign-in or sign-out, account deletion, renaming, update checks and launches
 * of other screens. Settings live in RelayConfig, which is reloaded on each action and saved as a
 * copy with only the changed fields replaced, so values written elsewhere are kept.
 * updateSignInState redraws every status view from that config and Capabilities; it runs when the
 * view is created, on every resume, and after sign-out and rename. Server calls run on the IO
 * dispatcher inside the view's lifecycle scope, and several of them check the binding or context
 * afterwards because the view may be gone by then.
 */
package app.torbeto.relay

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.FragmentYouBinding
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class YouFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code that can run after the view is
     * gone checks this field or context instead of touching binding.
     */
    private var _binding: FragmentYouBinding? = null
    /**
     * Throws if read while the view is destroyed.
     */
    private val binding get() = _binding!!

    /* Suggestions only, the name is free text. */
    private val phonePresets =
        listOf("Mom", "Dad", "Brother", "Sister", "Kids", "Babysitter", "Grandma", "Grandpa", "Neighbor", "Guest", "Friend", "24/7 phone")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentYouBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The action is chosen from the stored token at tap time, not from the button's label.
        binding.btnSignIn.setOnClickListener {
            val ctx = requireContext()
            // Signed in -> this becomes a sign-out, never a second sign-in.
            if (RelayConfig.load(ctx).token.isNotBlank()) {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.you_sign_out)
                    .setMessage(R.string.you_sign_out_confirm)
                    .setPositiveButton(R.string.you_sign_out) { _, _ -> signOut() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                startActivity(Intent(ctx, SignInActivity::class.java))
            }
        }
        // Teagles credit: guarded so a failed launch cannot crash the app.
        binding.teaglesCredit.setOnClickListener {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.teagles_url))))
            }
        }

        // Auto-update preference.
        binding.switchAutoUpdate.isChecked = RelayConfig.load(requireContext()).autoUpdate
        // The listener is attached after the initial isChecked is set, so loading the saved value
        // does not trigger another save.
        binding.switchAutoUpdate.setOnCheckedChangeListener { _, isChecked ->
            val ctx = requireContext()
            // Reloads right before copying so a config changed elsewhere since the view was built
            // is not overwritten.
            RelayConfig.save(ctx, RelayConfig.load(ctx).copy(autoUpdate = isChecked))
        }

        binding.btnCheckUpdates.setOnClickListener { checkForUpdates() }

        binding.btnFamily.setOnClickListener {
            startActivity(Intent(requireContext(), FamilyActivity::class.java))
        }

        binding.phoneNamePicker.setOnClickListener { renamePhoneDialog() }

        binding.btnParentalLock.setOnClickListener {
            startActivity(Intent(requireContext(), ParentalLockActivity::class.java))
        }

        binding.btnDeleteAccount.setOnClickListener { deleteAccountFlow() }

        binding.tvLegalLinks.setOnClickListener { openLegal("/safety") }

        // Also called from onResume, which redraws the screen on return from SignInActivity or the
        // other launched screens.
        updateSignInState()
    }

    override fun onResume() {
        super.onResume()
        updateSignInState()
    }

    /* Refreshes the identity line, the phone-name chip, the access status and the sign-in button. */
    private fun updateSignInState() {
        // Returns silently when the fragment is detached.
        val ctx = context ?: return
        val cfg = RelayConfig.load(ctx)
        val b = binding
        val signedIn = cfg.token.isNotBlank()
        // The email is shown only for a signed-in session with a non-blank email; otherwise the
        // generic nav label.
        b.identityLine.text = if (signedIn && cfg.email.isNotBlank()) cfg.email else getString(R.string.nav_you)
        // Blank names and names starting with "New phone" count as unnamed and get the amber
        // prompt text instead of the name.
        val namePicked = !isDefaultName(cfg.phoneName)
        val pickerTint = ContextCompat.getColorStateList(
            ctx, if (namePicked) R.color.wev_green_ink else R.color.wev_amber,
        ) // an unnamed phone wears an amber prompt
        b.phoneNamePicker.text = if (namePicked) cfg.phoneName else getString(R.string.you_name_this_phone)
        b.phoneNamePicker.setTextColor(pickerTint)
        b.phoneNamePicker.iconTint = pickerTint
        b.phoneNamePicker.strokeColor = pickerTint
        val status = getString(if (signedIn) R.string.you_signed_in else R.string.you_not_signed_in)
        // An expiry date is added only when signed in and Capabilities holds a timestamp;
        // localDateLabel never fails, it returns the raw string at worst.
        val expiry = if (signedIn) Capabilities.load(ctx).expiresAtIso?.let { localDateLabel(it) } else null
        // Joins the status and the access-until label with a middle dot; without an expiry only
        // the status is shown.
        b.statusLine.text = if (expiry != null) "$status · ${getString(R.string.you_access_until, expiry)}" else status
        b.statusLine.setTextColor(
            ContextCompat.getColor(ctx, if (signedIn) R.color.wev_green_dark else R.color.wev_amber),
        )
        b.btnSignIn.text = getString(if (signedIn) R.string.you_signed_in_button else R.string.you_sign_in)
        // The destructive action is only meaningful on a signed-in session - gone from the surface
        // the moment there is nothing to sign out of.
        b.btnDeleteAccount.visibility = if (signedIn) View.VISIBLE else View.GONE
    }

    /* Delete account: preflight first, show exactly what will go, and only then confirm. */
    private fun deleteAccountFlow() {
        val ctx = context ?: return
        val cfg = RelayConfig.load(ctx)
        // Without a token there is nothing to ask the server about, so this stops before any
        // network call.
        if (cfg.token.isBlank()) { Snackbar.make(binding.root, R.string.account_delete_signin_first, Snackbar.LENGTH_LONG).show(); return }
        // The same device id is used for the preflight summary and for the delete itself.
        val deviceId = DeviceIdentity.get(ctx)
        Snackbar.make(binding.root, R.string.account_delete_checking, Snackbar.LENGTH_SHORT).show()
        viewLifecycleOwner.lifecycleScope.launch {
            val summary = withContext(Dispatchers.IO) { HomesClient.deletionSummary(cfg, deviceId) }
            // The view may have been destroyed during the network call; reading binding then would
            // throw.
            if (_binding == null) return@launch
            if (summary == null) {
                Snackbar.make(binding.root, R.string.account_delete_failed, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            AlertDialog.Builder(ctx)
                .setTitle(R.string.account_delete_title)
                .setMessage(deletionMessage(summary))
                .setPositiveButton(R.string.account_delete_confirm) { _, _ -> performDelete(cfg, deviceId) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Builds the confirmation text from the preflight summary. For example, two deleted homes and
     * devicesDeleted 3 give both bulleted names, "3 device records go with them." and the plural
     * "these homes"; an empty homesLeft skips the second section; the text always ends with the
     * plugs line.
     */
    private fun deletionMessage(s: HomesClient.DeletionSummary): String {
        val b = StringBuilder("This deletes your account immediately and permanently. It cannot be undone.\n")
        if (s.homesDeleted.isNotEmpty()) {
            val many = s.homesDeleted.size > 1
            b.append("\nThese homes will be deleted entirely, because you are their only admin:\n")
            s.homesDeleted.forEach { b.append("  • ").append(it).append("\n") }
            // The device count is reported only inside the deleted-homes section, so it is not
            // mentioned when homesDeleted is empty.
            if (s.devicesDeleted > 0) {
                b.append(if (s.devicesDeleted == 1) "1 device record goes" else "${s.devicesDeleted} device records go")
                b.append(if (many) " with them.\n" else " with it.\n")
            }
            b.append("Anyone you invited will lose access. If other people depend on ")
            b.append(if (many) "these homes" else "this home")
            b.append(", make someone else an admin before you delete.\n")
        }
        if (s.homesLeft.isNotEmpty()) {
            b.append("\nThese homes keep running without you — someone else admins them, so we just remove your access:\n")
            s.homesLeft.forEach { b.append("  • ").append(it).append("\n") }
        }
        return b.append("\nYour plugs themselves are not touched.").toString()
    }

    private fun performDelete(cfg: RelayConfig, deviceId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { HomesClient.deleteAccount(cfg, deviceId) }
            // When the fragment is detached nothing below runs, including the local sign-out.
            if (context == null) return@launch
            if (!ok) {
                if (_binding != null) Snackbar.make(binding.root, R.string.account_delete_failed, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            // Clear local auth exactly as sign-out does.
            signOut()
            if (_binding != null) Snackbar.make(binding.root, R.string.account_deleted, Snackbar.LENGTH_LONG).show()
        }
    }

    /* Opens a page of the configured server in the system browser, guarded so a missing browser
       cannot crash. */
    private fun openLegal(path: String) {
        val ctx = context ?: return
        // The path is appended directly to the base URL, so it must start with a slash, as
        // "/safety" does.
        val url = RelayConfig.load(ctx).httpBase() + path
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun signOut() {
        val ctx = context ?: return
        val cfg = RelayConfig.load(ctx)
        // Only the auth and home fields are cleared; the phone name, auto-update setting and other
        // fields survive sign-out.
        RelayConfig.save(
            ctx,
            cfg.copy(token = "", email = "", homeId = "", primaryHomeId = "")
        )
        // Resets stored capabilities to an empty state so no access expiry lingers on screen.
        Capabilities.save(ctx, null, false, false, emptySet(), null)
        // Stops the relay service; any failure while stopping is ignored so sign-out still
        // completes and redraws.
        runCatching { ctx.stopService(Intent(ctx, RelayService::class.java)) }
        updateSignInState()
    }

    /* Fetches the newest release and, if it is newer and installing is allowed, downloads and
       installs it, showing each step on this screen. */
    private fun checkForUpdates() {
        val ctx = requireContext()
        val cfg = RelayConfig.load(ctx)
        binding.tvUpdateStatus.text = getString(R.string.alwayson_checking)
        viewLifecycleOwner.lifecycleScope.launch {
            // A null release means the fetch failed.
            val release = withContext(Dispatchers.IO) { UpdateChecker.fetchLatest(cfg) }
            if (release == null) {
                binding.tvUpdateStatus.text = getString(R.string.alwayson_check_failed)
                return@launch
            }
            // The version check comes before the permission check, so an up-to-date phone is never
            // asked for install permission.
            if (!UpdateChecker.isNewer(ctx, release)) {
                binding.tvUpdateStatus.text = getString(R.string.alwayson_up_to_date, release.versionName)
                return@launch
            }
            if (!UpdateChecker.canInstall(ctx)) {
                binding.tvUpdateStatus.text = getString(R.string.alwayson_grant_install)
                // After asking for permission the flow stops; the user must tap the check button
                // again once it is granted.
                UpdateChecker.requestInstallPermission(ctx)
                return@launch
            }
            // Shown while the download runs on the IO dispatcher.
            binding.tvUpdateStatus.text = getString(R.string.alwayson_update_available, release.versionName)
            val apk = withContext(Dispatchers.IO) { UpdateChecker.download(ctx, release) }
            if (apk == null) {
                binding.tvUpdateStatus.text = getString(R.string.alwayson_download_failed)
                return@launch
            }
            UpdateChecker.install(ctx, apk)
        }
    }

    /**
     * For example "New phone 3" and "   " both count as unnamed.
     */
    private fun isDefaultName(name: String): Boolean = name.isBlank() || name.startsWith("New phone")

    /* Preset names plus a custom entry as the last item. */
    private fun renamePhoneDialog() {
        val popup = PopupMenu(requireContext(), binding.phoneNamePicker)
        // Each preset's item id is its index in phonePresets, which the click handler uses to look
        // it up again.
        phonePresets.forEachIndexed { i, label -> popup.menu.add(0, i, i, label) }
        // One past the last preset index (12 with the current list), so it cannot collide with a
        // preset id.
        val customId = phonePresets.size
        popup.menu.add(0, customId, customId, getString(R.string.you_phone_custom))
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == customId) customNameDialog() else setPhoneName(phonePresets[item.itemId])
            true
        }
        popup.show()
    }

    private fun customNameDialog() {
        val ctx = requireContext()
        // Prefills the field only with a name the user chose; a default name gives an empty field.
        val current = RelayConfig.load(ctx).phoneName.takeUnless { isDefaultName(it) }.orEmpty()
        val input = EditText(ctx).apply {
            setText(current)
            // Places the cursor at the end of the prefilled text.
            setSelection(text.length)
            hint = getString(R.string.you_phone_name_hint)
            // Padding values are raw pixels, not dp.
            setPadding(48, 32, 48, 8)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.you_rename_phone)
            .setView(input)
            .setPositiveButton(R.string.family_save) { _, _ ->
                val name = input.text.toString().trim()
                // The input is trimmed, and an empty or whitespace-only entry saves nothing.
                if (name.isNotEmpty()) setPhoneName(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun setPhoneName(name: String) {
        val ctx = requireContext()
        val cfg = RelayConfig.load(ctx)
        viewLifecycleOwner.lifecycleScope.launch {
            // Save on the server first; falls back to the chosen name locally if that fails.
            val saved = withContext(Dispatchers.IO) { HomesClient.rename(cfg, name) } ?: name
            // Reloads after the network call so fields changed meanwhile are kept and only
            // phoneName is replaced.
            RelayConfig.save(ctx, RelayConfig.load(ctx).copy(phoneName = saved))
            updateSignInState()
        }
    }

    /* Shows an ISO UTC timestamp as a date in the phone's own locale; falls back to the raw
       string when it cannot be parsed. */
    private fun localDateLabel(iso: String): String = runCatching {
        // The pattern requires whole seconds and a literal Z; any other shape, such as fractional
        // seconds, throws and falls through to the raw string.
        val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // A null parse result also returns the input unchanged.
        val date = parser.parse(iso) ?: return iso
        // Formats as month abbreviation, day and year in the phone's default locale.
        val fmt = java.text.SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        fmt.format(date)
    }.getOrDefault(iso)

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so views are not held after the view is destroyed.
        _binding = null
    }
}
