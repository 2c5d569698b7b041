package app.torbeto.relay

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.FragmentHomeBinding
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home tab: the device list grouped into rooms, the home picker in the header,
 * the Wi-Fi pill and the presence line. The list renders straight from the
 * cached scan results; a silent scan on start refreshes it. Toggles go over the
 * LAN when the plug is reachable here, else through the server when it is up.
 */
class HomeFragment : Fragment() {

    internal var _binding: FragmentHomeBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding; code that can run after the view is gone
     * reads _binding and returns on null instead.
     */
    internal val binding get() = _binding!!

    /**
     * Set only by setBusy around a room burst; every render path checks it, so rows are not
     * rebuilt while a burst is running.
     */
    internal var busy = false
    /**
     * Guards against overlapping scans; cleared in the scan's finally block, so a failed scan
     * never leaves it stuck on.
     */
    private var scanning = false
    private var scanLoopJob: Job? = null
    private var presenceJob: Job? = null
    // Whether the server answered the last capabilities refresh; gates
    // server-relayed control of plugs that aren't reachable on this LAN.
    internal var serverReachable = false
    // True once a server device-status fetch has completed. Gates the
    // "managed elsewhere" banner so it doesn't show before server data landed.
    internal var serverPulled = false
    // Homes of the signed-in account. Drives the name in the header.
    internal var homes: List<HomeRef> = emptyList()
    // Rooms the user collapsed (by room label).
    private val collapsedRooms = mutableSetOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment object can outlive its view, so these flags are reset each time a new view
        // is created.
        busy = false
        scanning = false
        binding.btnScan.setOnClickListener { scan() }
        // Long-press Scan also shows the last scan report.
        binding.btnScan.setOnLongClickListener {
            scan(showReport = true)
            true
        }
        // The "open the gate" bar takes you to the You tab to log in.
        binding.unlockBar.setOnClickListener { (activity as? HomeActivity)?.selectYouTab() }
        // Entry points: automations need edit rights; family needs admin (see gateEntryPoints).
        binding.automationsCard.setOnClickListener {
            startActivity(AutomationsActivity.intent(requireContext()))
        }
        binding.familyButton.setOnClickListener {
            startActivity(Intent(requireContext(), FamilyActivity::class.java))
        }
        TeaglesFooter.bind(binding.root)
        // Tapping the battery note opens the battery-optimization exemption prompt.
        binding.tvBatteryWarning.setOnClickListener { BatteryExemption.request(requireContext()) }
        updateNetworkPill()
        updateBatteryWarning()
        gateEntryPoints()
        // Render the last-known device list immediately (no wait).
        render()
        // Refresh capabilities; renders again once they land (no-op when signed out).
        refreshCapabilities()
        // Load the account's homes for the header (signed-in only).
        loadHomes()
        // Presence: everyone online right now (see PresenceStore).
        refreshPresence()
        // Re-render on sync events.
        viewLifecycleOwner.lifecycleScope.launch {
            SyncEvents.changed.collect(HomeFragmentFlowCollector(this@HomeFragment))
        }
    }

    /**
     * Presence line: who is online right now. Names rotate every 3.2s among
     * everyone online; a single member shows without rotation; nobody online
     * hides the line.
     */
    internal fun refreshPresence() {
        val b = _binding ?: return
        val ctx = context ?: return
        // Cancels any rotation from an earlier call so that two loops never race to write the same
        // text view.
        presenceJob?.cancel()
        val relay = RelayConfig.load(ctx)
        // Presence is a signed-in-only signal.
        val online = if (relay.token.isBlank()) emptyList()
        else PresenceStore.onlinePhones(ctx, relay.homeId)
        if (online.isEmpty()) {
            b.presenceIndicator.visibility = View.GONE
            return
        }
        b.presenceIndicator.visibility = View.VISIBLE
        b.presenceIndicator.alpha = 1f
        b.presenceIndicator.text = getString(R.string.presence_online, online[0])
        // A single name is left static, and presenceJob stays cancelled from above.
        if (online.size == 1) return // one member — no rotation
        presenceJob = viewLifecycleOwner.lifecycleScope.launch {
            // Starts at 1 because online[0] is already showing. With three names the order is 1,
            // 2, 0, 1 and so on, via i % online.size.
            var i = 1
            while (true) {
                // One cycle is 3.2s of wait, then a 400ms fade out and a 400ms fade in. The next
                // wait starts as soon as the fade is queued, not after it ends.
                delay(3_200)
                val binding = _binding ?: break
                binding.presenceIndicator.animate().alpha(0f).setDuration(400).withEndAction {
                    // The fade's end action runs later, so the binding is looked up again in case
                    // the view went away during the animation.
                    val bb = _binding
                    if (bb != null) {
                        bb.presenceIndicator.text =
                            getString(R.string.presence_online, online[i % online.size])
                        bb.presenceIndicator.animate().alpha(1f).setDuration(400).start()
                    }
                    // Advanced even when the view is gone, so the order still holds if the loop
                    // keeps going.
                    i++
                }.start()
            }
        }
    }

    /**
     * Fetch the account's homes for the header. With no home selected yet,
     * switch to the first one; otherwise make sure a primary home is recorded.
     */
    private fun loadHomes() {
        val ctx = context ?: return
        if (RelayConfig.load(ctx).token.isBlank()) return // no account: nothing to load
        viewLifecycleOwner.lifecycleScope.launch {
            // The context is taken before launch and used on the IO thread. After suspending, the
            // code re-checks _binding before it touches any view.
            val canon = withContext(Dispatchers.IO) { fetchHomesForLoad(ctx) }
            // `canon` is null only on failure.
            if (_binding == null || canon == null) return@launch
            homes = canon
            val relay = RelayConfig.load(ctx)
            // switchHome rewrites the config, so the primary-home step below is left to that path.
            if (relay.homeId.isBlank() && homes.isNotEmpty()) {
                // No home selected yet: take the first one.
                val h = homes.first()
                Snackbar.make(binding.root, getString(R.string.home_joined, h.name), Snackbar.LENGTH_LONG).show()
                switchHome(h)
                return@launch // switchHome settles the rest
            }
            // Back-fills primaryHomeId from the selected home only when none is set. An existing
            // primary is never overwritten.
            if (relay.primaryHomeId.isBlank() && relay.homeId.isNotBlank()) {
                RelayConfig.save(ctx, relay.copy(primaryHomeId = relay.homeId))
            }
            updateHomeHeader()
        }
    }

    /** Point the header at the SELECTED home (relay.homeId) when it's one of
     *  ours, else the first one. Signed-out = a fixed "Home" on plain local
     *  control. Signed-in zero-home = "Create a Home" link. */
    internal fun updateHomeHeader() {
        val b = _binding ?: return
        val ctx = context ?: return
        val relay = RelayConfig.load(ctx)
        val signedIn = relay.token.isNotBlank()
        // An empty list also appears before loadHomes has answered, so a signed-in user may
        // briefly see the create prompt.
        if (signedIn && homes.isEmpty()) {
            // Signed in but no home at all: the header becomes a create-a-home link.
            binding.homeName.text = getString(R.string.home_create_prompt)
            binding.homeName.setOnClickListener { createPropertyDialog() }
            return
        }
        // If the saved homeId is not in the list, the header names the first home, but the saved
        // selection is not changed.
        val pick = homes.firstOrNull { it.id == relay.homeId } ?: homes.firstOrNull()
        val name = pick?.name ?: getString(R.string.home_default_name)
        if (relay.token.isNotBlank()) {
            // "+ Create a Property" lives inside the dropdown, not as its own strip.
            binding.homeName.text = "$name  ▾"
            binding.homeName.setOnClickListener { showHomePicker() }
        } else {
            binding.homeName.text = name
            binding.homeName.setOnClickListener(null)
        }
    }

    /** Selector for a signed-in member's properties. */
    private fun showHomePicker() {
        val relay = RelayConfig.load(requireContext())
        val active = homes.firstOrNull { it.id == relay.homeId }
        // One dropdown: properties to select, then create, then rename/delete of
        // the current one (admins only).
        val labels = mutableListOf<String>()
        // Kept in step with labels, so item i in the dialog runs actions[i].
        val actions = mutableListOf<() -> Unit>()
        for (h in homes) { labels.add(h.name); actions.add { switchHome(h) } }
        labels.add(getString(R.string.home_add_property)); actions.add { createPropertyDialog() }
        // The admin check uses the role of the home the header has selected. If no home matches
        // homeId, rename and delete are not offered.
        if (active?.role == "admin") {
            labels.add(getString(R.string.home_rename_action)); actions.add { renameHomeDialog(active) }
            labels.add(getString(R.string.home_delete_action)); actions.add { confirmDeleteHome(active) }
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_switch_title)
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .show()
    }

    /** ADMIN: rename the active home (field prefilled, cursor at the end). */
    private fun renameHomeDialog(home: HomeRef) {
        val ctx = requireContext()
        val field = EditText(ctx).apply {
            setText(home.name); setSelection(text.length); setPadding(48, 32, 48, 8)
        }
        AlertDialog.Builder(ctx).setTitle(R.string.home_rename_action).setView(field)
            .setPositiveButton(R.string.family_save) { _, _ ->
                val n = field.text.toString().trim()
                // An empty name or an unchanged name sends no request.
                if (n.isNotEmpty() && n != home.name) {
                    viewLifecycleOwner.lifecycleScope.launch { renameHomeDialog(ctx, home, n) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** ADMIN: destructive. Show what would be lost, require a second explicit
     *  confirmation, then delete. */
    private fun confirmDeleteHome(home: HomeRef) {
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // The preview counts are fetched before any dialog appears, and a failed preview stops
            // the delete flow.
            val p = withContext(Dispatchers.IO) { previewDeleteHome(ctx, home) }
            if (_binding == null) return@launch
            if (p == null) {
                Snackbar.make(binding.root, R.string.home_delete_failed, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.home_delete_title, home.name))
                .setMessage(getString(R.string.home_delete_warn1, p.members, p.scenes, p.schedules, p.plugs))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.home_delete_continue) { _, _ ->
                    AlertDialog.Builder(ctx).setTitle(R.string.home_delete_confirm_title)
                        .setMessage(getString(R.string.home_delete_warn2, home.name))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.home_delete_final) { _, _ -> doDeleteHome(home) }
                        .show()
                }.show()
        }
    }

    private fun doDeleteHome(home: HomeRef) {
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { performDeleteHome(ctx, home) }
            if (_binding == null) return@launch
            // A null response and deleted == false are both reported as a failure.
            if (res?.deleted != true) {
                Snackbar.make(binding.root, R.string.home_delete_failed, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            Snackbar.make(binding.root, R.string.home_deleted, Snackbar.LENGTH_LONG).show()
            // Land on whatever home remains, else clear the selection.
            val rest = withContext(Dispatchers.IO) { fetchHomesForDelete(ctx) }
            // If the re-fetch fails, the homes already listed, less the deleted one, remain.
            homes = rest ?: homes.filter { it.id != home.id }
            val next = homes.firstOrNull()
            if (next != null) {
                // An empty relayId tells applyHomeBinding to keep the current relay id.
                applyHomeBinding(next.id, "")
            } else {
                val r = RelayConfig.load(ctx)
                // Both ids are cleared so the primary-home back-fill in loadHomes cannot restore
                // the deleted home.
                RelayConfig.save(ctx, r.copy(homeId = "", primaryHomeId = ""))
                updateHomeHeader()
                if (!busy) render()
            }
        }
    }

    /** Create-a-property: name → server creates the home → switch to it. */
    private fun createPropertyDialog() {
        val ctx = requireContext()
        val field = EditText(ctx).apply {
            hint = getString(R.string.home_property_name_hint)
            setPadding(48, 32, 48, 8)
        }
        AlertDialog.Builder(ctx).setTitle(R.string.home_add_property).setView(field)
            .setPositiveButton(R.string.family_save) { _, _ ->
                val n = field.text.toString().trim()
                if (n.isEmpty()) return@setPositiveButton
                viewLifecycleOwner.lifecycleScope.launch { addHome(ctx, n) }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Switch to a selected home: resolve its relay, then bind to it. */
    private fun switchHome(home: HomeRef) {
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val bind = withContext(Dispatchers.IO) {
                bindHome(ctx, home)
            }
            if (_binding == null) return@launch
            // If bindHome fails, the home is still bound, with the old relay id kept.
            applyHomeBinding(home.id, bind?.relayId ?: "")
        }
    }

    /** Bind the phone to a home: persist the selection (keeping the old relay
     *  id when none is given), restart the relay and the sync channel, then
     *  refresh the home list and the home's data. */
    internal suspend fun applyHomeBinding(homeId: String, relayId: String) {
        val ctx = context ?: return
        val relay = RelayConfig.load(ctx)
        // The selection is saved before the relay and the sync channel restart, so both read the
        // new homeId.
        RelayConfig.save(
            ctx,
            relay.copy(relayId = relayId.ifBlank { relay.relayId }, homeId = homeId)
        )
        updateHomeHeader()
        RelayManager.ensureRunning(ctx.applicationContext)
        HomeSyncClient.connect(ctx.applicationContext)
        val freshHome = withContext(Dispatchers.IO) { fetchHomesForApply(ctx) }
        if (freshHome != null) homes = freshHome
        // Waits for the device sync so that the render below draws the new home's plugs.
        withContext(Dispatchers.IO) { pullOnlyResult(ctx) }
        if (_binding == null) return
        updateHomeHeader()
        gateEntryPoints() // Family/Automations depend on the selected home's role
        if (!busy) render()
        refreshPresence() // presence is per home
    }

    /**
     * Shows the Automations / Family entry points only where the role allows
     * them and no parental lock is on; the sign-in bar only when signed out.
     */
    internal fun gateEntryPoints() {
        val b = _binding ?: return
        val ctx = context ?: return
        val signedIn = RelayConfig.load(ctx).token.isNotBlank()
        val caps = Capabilities.load(ctx)
        val locked = ParentalLock.isLocked(ctx)
        // automations: need edit rights when signed in
        val showAutomations = !((signedIn && !caps.canEdit) || locked)
        // family: admin only when signed in
        val showFamily = !((signedIn && !caps.isAdmin) || locked)
        b.automationsCard.visibility = if (showAutomations) View.VISIBLE else View.GONE
        b.familyButton.visibility = if (showFamily) View.VISIBLE else View.GONE
        // Sign-in bar: hidden once signed in.
        b.unlockBar.visibility = if (signedIn) View.GONE else View.VISIBLE
    }

    /**
     * The battery note: shown only for a signed-in phone that is not exempt from
     * battery optimization. Tapping it opens the exemption prompt.
     */
    private fun updateBatteryWarning() {
        val b = _binding ?: return
        val ctx = context ?: return
        val enrolled = RelayConfig.load(ctx).token.isNotBlank()
        val needsFix = enrolled && !BatteryExemption.isExempt(ctx)
        b.tvBatteryWarning.visibility = if (needsFix) View.VISIBLE else View.GONE
    }

    /**
     * Refresh what the signed-in account may do and whether the server is up;
     * renders again when the answer lands. Signed out: nothing to fetch.
     */
    private fun refreshCapabilities() {
        val ctx = context ?: return
        if (RelayConfig.load(ctx).token.isBlank()) {
            serverReachable = false
            return
        }
        // Cleared before the fetch so rows do not offer server-relayed control while the answer is
        // pending.
        serverReachable = false
        if (!busy) render()
        viewLifecycleOwner.lifecycleScope.launch { refreshCapabilities(ctx) }
    }

    override fun onStart() {
        super.onStart()
        registerNetworkCallback()
        // Each start triggers one silent scan; the job is cancelled on stop.
        startScanLoop()
    }
    override fun onStop() {
        super.onStop()
        unregisterNetworkCallback()
        scanLoopJob?.cancel()
    }
    // Plain resume refresh: the cached list shows instantly either way.
    override fun onResume() {
        super.onResume()
        updateNetworkPill()
        updateBatteryWarning()
        if (!busy) render()
        refreshCapabilities()
    }

    /** Wi-Fi pill, transport-based: green dot on Wi-Fi, amber dot otherwise.
     *  Kept live by the network callback below. */
    private fun updateNetworkPill() {
        val b = _binding ?: return
        val ctx = context ?: return
        when {
            isOnWifi(ctx) -> {
                b.statusPill.setText(R.string.status_on_wifi)
                b.statusPill.setBackgroundResource(R.drawable.bg_status_pill_ok)
                b.statusPill.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.dot_green, 0, 0, 0)
                b.statusPill.setTextColor(ContextCompat.getColor(ctx, R.color.wev_green_dark))
            }
            else -> { // off Wi-Fi — amber dot
                b.statusPill.setText(R.string.status_off_wifi)
                b.statusPill.setBackgroundResource(R.drawable.bg_status_pill_warn)
                b.statusPill.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.dot_amber, 0, 0, 0)
                b.statusPill.setTextColor(ContextCompat.getColor(ctx, R.color.wev_amber))
            }
        }
    }

    /** True when any current network has the Wi-Fi transport. */
    private fun isOnWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // Looks at all networks, not only the default one, so a Wi-Fi link counts even when
        // another transport is the default.
        return cm.allNetworks.any { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    // Network callback: keeps the Wi-Fi pill and the presence line current.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkCallback() {
        val ctx = context ?: return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refresh()
            override fun onLost(network: Network) = refresh()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
            private fun refresh() {
                // Network callbacks arrive off the main thread. Posting to the view moves the UI
                // work onto it, and after the view is gone, view is null and nothing runs.
                view?.post {
                    updateNetworkPill()
                    refreshPresence()
                }
            }
        }
        networkCallback = cb
        // A registration failure is swallowed. The pill then updates only on resume.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cb != null) runCatching { cm?.unregisterNetworkCallback(cb) }
        networkCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presence loop is tied to the view lifecycle, but it is cancelled here explicitly
        // before the binding is cleared.
        presenceJob?.cancel()
        _binding = null
    }

    /** A scan runs only on Wi-Fi and one at a time; otherwise say so (unless silent). */
    private fun scan(silent: Boolean = false, showReport: Boolean = false) {
        if (scanning) {
            if (!silent) _binding?.let {
                Snackbar.make(it.root, "A scan is already running — give it a moment.", Snackbar.LENGTH_SHORT).show()
            }
            return
        }
        val ctx = context ?: return
        if (!isOnWifi(ctx)) {
            if (!silent) _binding?.let { Snackbar.make(it.root, "Not on Wi-Fi — the scan can only reach plugs on your Wi-Fi.", Snackbar.LENGTH_LONG).show() }
            return
        }
        val app = ctx.applicationContext
        // Set before launch so a second tap during this same frame is rejected.
        scanning = true
        // Silent scans never touch the spinner or the Scan button (no flicker).
        if (!silent) showScanSpinner(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val devices = withContext(Dispatchers.IO) { scanDevices(app, silent) }
                // The fragment's view may be gone by now (tab switch, rotation).
                if (_binding == null) return@launch
                // A silent scan still re-renders, but never while a room burst holds busy.
                if (!busy) render()
                // Signed-in: refresh the plugs' status from the server.
                refreshDeviceStatus(devices)
                // Signed-out: refresh which of the heard plugs are already claimed.
                refreshCurtain(devices)
                if (showReport) showScanReport()
            } finally {
                scanning = false
                if (!silent) showScanSpinner(false)
            }
        }
    }

    /** Long-press Scan: show the last scan's raw report. */
    private fun showScanReport() {
        if (_binding == null) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.home_scan_report_title))
            .setMessage(WemoDevices.lastScanReport.ifBlank { "No report produced yet — tap Scan first." })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Signed-out: explains the plugs already claimed by a home and offers
     *  sign-in or adding a plug. */
    private fun showCurtainDialog(count: Int) {
        if (_binding == null) return
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.home_curtain_title))
            .setMessage(getString(R.string.home_curtain_body, count))
            .setPositiveButton(getString(R.string.home_curtain_signin)) { _, _ ->
                startActivity(Intent(requireContext(), SignInActivity::class.java))
            }
            .setNeutralButton(getString(R.string.home_curtain_addwemo)) { _, _ ->
                startActivity(Intent(requireContext(), WemoOnboardingActivity::class.java))
            }
            .setNegativeButton(getString(R.string.home_curtain_dismiss), null)
            .show()
    }

    /** Show/hide the progress line. Hidden only when NOT scanning AND not busy
     *  (so the spinner never lingers after a scan/refresh ends). */
    private fun showScanSpinner(on: Boolean) {
        val bnd = _binding ?: return
        // Keeps the progress row visible while busy even after a scan ends.
        bnd.progressRow.visibility = if (on || busy) View.VISIBLE else View.GONE
        bnd.btnScan.isEnabled = !on
    }

    /** Runs one silent scan when the fragment starts (no periodic timer). */
    private fun startScanLoop() {
        scanLoopJob?.cancel()
        scanLoopJob = viewLifecycleOwner.lifecycleScope.launch {
            scan(silent = true, showReport = false)
        }
    }

    /**
     * Signed-out only: ask which of the plugs this scan heard are already
     * claimed by some home, store that set in ClaimedStore and re-render
     * (claimed plugs drop out of the signed-out list).
     */
    private fun refreshCurtain(devices: List<Map<String, Any?>>) {
        val ctx = context ?: return
        val relay = RelayConfig.load(ctx)
        if (relay.token.isNotBlank()) return
        val udns = devices
            .filter { it["reachable"] != false } // only plugs that answered this scan
            .mapNotNull { it["udn"]?.toString() }
        if (udns.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            val claimed = withContext(Dispatchers.IO) { refreshCurtainClaimed(relay, udns) }
            if (_binding == null) return@launch
            ClaimedStore.set(ctx.applicationContext, claimed)
            if (!busy) render()
        }
    }

    /**
     * Signed-in only: fetch the server's status for the plugs this scan heard
     * and re-render with it.
     */
    private fun refreshDeviceStatus(devices: List<Map<String, Any?>>) {
        val ctx = context ?: return
        val relay = RelayConfig.load(ctx)
        if (relay.token.isBlank()) return
        val reachable = devices.filter { it["reachable"] != false }
        val udns = reachable.mapNotNull { it["udn"]?.toString() }
        if (udns.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch {
            refreshDeviceStatus(ctx, relay, udns, reachable)
            // Set even when the view is gone, because the fragment outlives its view.
            serverPulled = true
            if (_binding != null && !busy) render()
        }
    }

    internal fun render() {
        val bnd = _binding ?: return
        val ctx = requireContext()
        // Each render rebuilds the whole list from scratch, which is why callers skip it while
        // busy so switches are not swapped out mid-burst.
        bnd.roomsContainer.removeAllViews()
        val relay = RelayConfig.load(ctx)
        val signedIn = relay.token.isNotBlank()
        val wifi = isOnWifi(ctx)
        // Live results of the last LAN scan, by UDN.
        val liveByUdn = WemoDevices.known().associateBy { it["udn"]?.toString() }

        // Reachability (and live on/signal/ip/port) comes only from this scan, and only on Wi-Fi.
        fun overlay(d: Map<String, Any?>): Map<String, Any?> {
            val live = liveByUdn[d["udn"]?.toString()]
            // Off Wi-Fi every row is unreachable, even if the last scan heard it.
            val reachable = wifi && live != null && live["reachable"] != false
            // Works on a copy, so the cached scan results keep their own reachable and live
            // fields.
            return HashMap(d).apply {
                put("reachable", reachable)
                if (reachable && live != null) {
                    live["on"]?.let { put("on", it) }
                    live["signal"]?.let { put("signal", it) }
                    live["ip"]?.let { put("ip", it) }
                    live["port"]?.let { put("port", it) }
                }
            }
        }

        val devices: List<Map<String, Any?>> = if (signedIn) {
            // Members of this home as the server lists them.
            val fromServer = HomeDevices.forHome(ctx, relay.homeId)
                .map { it.toMutableMap().apply { put("server_known", true) } }
            val serverUdns = fromServer.mapNotNull { it["udn"]?.toString() }.toSet()
            // Plugs known locally as this home's but not (yet) on the server's list.
            val ownHome = HomeScope.udnsFor(ctx, relay.homeId)
            val fromLanOwn: List<Map<String, Any?>> =
                WemoDevices.known().filter {
                    val u = it["udn"]?.toString()
                    u != null && u in ownHome && u !in serverUdns
                }.map { it.toMutableMap().apply { put("server_known", false) } }
            val fromLanOwnUdns = fromLanOwn.mapNotNull { it["udn"]?.toString() }.toSet()
            // Other plugs heard on this Wi-Fi that don't belong to another home.
            val fromLanOther: List<Map<String, Any?>> =
                WemoDevices.known().filter {
                    val u = it["udn"]?.toString()
                    // Unlike the own-home list, these plugs appear only while they are heard on
                    // Wi-Fi right now.
                    u != null && wifi && it["reachable"] != false &&
                        u !in serverUdns && u !in fromLanOwnUdns && !DeviceStatusStore.ownedByOtherHome(ctx, u, relay.homeId)
                }.map { it.toMutableMap().apply { put("server_known", false) } }
            (fromServer + fromLanOwn + fromLanOther).map { overlay(it) }
        } else {
            // Signed out: every plug this phone knows that no home has claimed;
            // reachable only when heard on this Wi-Fi.
            WemoDevices.known()
                .filter { !ClaimedStore.isClaimed(ctx, it["udn"]?.toString() ?: "") }
                .map { d ->
                    HashMap(d).apply { put("reachable", wifi && d["reachable"] != false) }
                }
        }

        val caps = Capabilities.load(ctx)
        val pcState = ParentalLock.state(ctx)
        val servedUdns = devices.mapNotNull { it["udn"]?.toString() }.toSet()
        // A restricted role or an enabled parental lock hides the signed-in managed-elsewhere
        // note.
        val restricted = caps.role == "restricted" || pcState.enabled

        // A device row is operable when the role allows it (signed-in) and no parental lock blocks it.
        fun allowedFor(udn: String) = (!signedIn || caps.canControl(udn)) && pcState.allows(udn)

        // Note above the list: signed out, the plugs heard here that a home
        // already claimed; signed in, the plugs heard here that belong to
        // another home (only once server data landed).
        val (managedForeign, managedText) = when {
            !signedIn && wifi -> {
                val n = WemoDevices.known().count { d ->
                    val u = d["udn"]?.toString()
                    u != null && d["reachable"] != false && ClaimedStore.isClaimed(ctx, u)
                }
                n to getString(R.string.home_curtain, n)
            }
            // Waits for serverPulled, so the note never counts plugs before the server's ownership
            // data has loaded.
            signedIn && wifi && !restricted && serverPulled -> {
                val n = WemoDevices.known().count { d ->
                    val u = d["udn"]?.toString()
                    u != null && d["reachable"] != false &&
                        u !in servedUdns && DeviceStatusStore.ownedByForeignHome(ctx, u)
                }
                n to getString(R.string.home_managed_elsewhere, n)
            }
            else -> 0 to ""
        }
        bnd.tvManagedElsewhere.visibility = if (managedForeign > 0) View.VISIBLE else View.GONE
        if (managedForeign > 0) {
            bnd.tvManagedElsewhere.text = managedText
        }
        // Signed out, the note is actionable: tapping opens the sign-in dialog.
        if (managedForeign > 0 && !signedIn) {
            bnd.tvManagedElsewhere.isClickable = true
            bnd.tvManagedElsewhere.setOnClickListener { showCurtainDialog(managedForeign) }
        } else {
            bnd.tvManagedElsewhere.isClickable = false
            bnd.tvManagedElsewhere.setOnClickListener(null)
        }

        bnd.tvEmpty.visibility =
            if (devices.isEmpty() && managedForeign == 0) View.VISIBLE else View.GONE
        if (devices.isEmpty()) return

        // Group the cards into rooms by each device's saved room; rooms sort by
        // name with "Unassigned" last.
        val unassignedLabel = getString(R.string.home_room_unassigned)
        val groups = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
        for (item in devices) {
            val udn = item["udn"]?.toString() ?: continue
            val room = DeviceMetaStore.get(ctx, udn).room?.takeIf { it.isNotBlank() } ?: unassignedLabel
            groups.getOrPut(room) { mutableListOf() }.add(item)
        }
        val rooms = groups.keys.sortedWith(compareBy<String>(
            { if (it == unassignedLabel) 1 else 0 }, { it.lowercase() }))
        rooms.forEachIndexed { index, name ->
            val items = groups.getValue(name)
            val isOpen = name !in collapsedRooms
            val card = layoutInflater.inflate(R.layout.item_room_card, bnd.roomsContainer, false)
            // Cards alternate green and blue by their position in the sorted list, not by room.
            card.setBackgroundResource(if (index % 2 == 0) R.drawable.room_card_green else R.drawable.room_card_blue)
            val cardGroup = card as ViewGroup
            val header = layoutInflater.inflate(R.layout.item_room_header, cardGroup, false)
            (header.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
            header.findViewById<TextView>(R.id.roomLabel).text = name
            header.findViewById<TextView>(R.id.roomCaret).text = if (isOpen) "▾" else "▸"
            // Room switch: one command to every operable plug in the room; it
            // reads on if any of them is on.
            val operable = items.filter { allowedFor(it["udn"]?.toString() ?: "") }
            val udnsInRoom = operable.mapNotNull { it["udn"]?.toString() }
            val roomSwitch = header.findViewById<SwitchMaterial>(R.id.roomSwitch).apply {
                // The listener is removed before setting isChecked so that restoring the state
                // does not send a command.
                setOnCheckedChangeListener(null)
                // The room switch reads on if any operable plug is on, so switching it off turns
                // the whole room off.
                isChecked = operable.any { it["on"] == true }
                isEnabled = udnsInRoom.isNotEmpty() && !busy
                if (udnsInRoom.isNotEmpty()) setOnCheckedChangeListener { _, on -> setRoomState(udnsInRoom, on) }
            }
            header.setOnClickListener {
                // Collapsed state is keyed by room label, so renaming a room opens it again.
                if (isOpen) collapsedRooms.add(name) else collapsedRooms.remove(name)
                render()
            }
            cardGroup.addView(header)
            if (isOpen) {
                items.forEach {
                    val udn = it["udn"]?.toString() ?: return@forEach
                    addDeviceRow(cardGroup, it, allowed = allowedFor(udn), signedIn = signedIn, onWifi = wifi)
                }
            }
            bnd.roomsContainer.addView(card)
        }
    }

    /** One-tap the whole room on/off; the device list re-renders afterwards. */
    private fun setRoomState(udns: List<String>, on: Boolean) {
        if (busy) return // one room burst at a time — the switch is disabled while busy
        val ctx = context ?: return
        val app = ctx.applicationContext
        val wifi = isOnWifi(ctx)
        setBusy(true)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The room command goes out once even if the view goes away, and the finally block
                // clears busy in either case.
                withContext(Dispatchers.IO) { setRoomDevices(app, udns, wifi, on, kotlin.jvm.internal.Ref.BooleanRef()) }
                // The view may be gone mid-await; the burst itself still landed.
                if (_binding != null) {
                    // Busy is cleared first, so every row and the room switch are drawn with their
                    // own operable state.
                    busy = false
                    render()
                }
            } finally {
                setBusy(false)
            }
        }
    }

    /** Busy: shows the progress line and disables Scan and the device switches
     *  (each switch keeps its own enable flag in its tag). */
    private fun setBusy(value: Boolean) {
        busy = value
        val bnd = _binding ?: return
        bnd.progressRow.visibility = if (value) View.VISIBLE else View.GONE
        bnd.btnScan.isEnabled = !value
        // These are the room cards; each holds its header, then one row per device, so every
        // row's deviceSwitch is reached.
        for (i in 0 until bnd.roomsContainer.childCount) {
            val card = bnd.roomsContainer.getChildAt(i) as? ViewGroup ?: continue
            for (j in 0 until card.childCount) {
                val sw = card.getChildAt(j).findViewById<SwitchMaterial>(R.id.deviceSwitch)
                // The tag holds a row's own operable flag, so clearing busy does not enable a locked
                // or pending row.
                if (sw != null) sw.isEnabled = !value && (sw.tag as? Boolean ?: true)
            }
        }
    }

    /**
     * A device card. Reachable on this Wi-Fi ⇒ LAN control; else, signed in with
     * a server-known plug and the server up ⇒ server-relayed ("away"); else
     * offline. A plug the user may not control shows a lock and stays inert.
     */
    private fun addDeviceRow(container: ViewGroup, item: Map<String, Any?>, allowed: Boolean, signedIn: Boolean, onWifi: Boolean) {
        val ctx = requireContext()
        val udn = item["udn"]?.toString() ?: return
        val deviceType = item["device_type"]?.toString() ?: "switch"

        var isOn = item["on"] == true
        val pending = item["pending"] == true
        val desiredOn = item["desired_on"] == true
        val serverKnown = item["server_known"] != false
        // This is checked against onWifi again here, so a row passed in as reachable is treated as
        // offline off Wi-Fi.
        val reachable = onWifi && item["reachable"] != false
        // Not reachable here: take the last state reported remotely.
        val remote = if (!reachable) RemoteState.get(ctx, udn) else null
        // Server relay is offered only when the plug is not reachable here, the user may control
        // it, the server is up and the server knows the plug.
        val viaServer = !reachable && signedIn && allowed && serverReachable && serverKnown
        val canControl = allowed && (reachable || viaServer)
        // When no remote state is stored, an unreachable plug shows off.
        if (!reachable) isOn = remote != null && remote.on

        // Saved name wins, then the plug's friendly name, then the brand.
        val meta = DeviceMetaStore.get(ctx, udn)
        val name = meta.customName?.takeIf { it.isNotBlank() }
            ?: item["friendly_name"]?.toString()
            ?: getString(R.string.torbeto)

        val row = layoutInflater.inflate(R.layout.item_home_device, container, false)
        // The whole row fades while controls are unavailable.
        row.alpha = if (canControl) 1.0f else 0.55f

        val ic = row.findViewById<TextView>(R.id.deviceIcon)
        ic.text = when {
            !allowed -> "🔒"
            deviceType == "dimmer" -> "💡"
            else -> "🔌"
        }

        row.findViewById<TextView>(R.id.deviceName).text = name
        row.findViewById<TextView>(R.id.deviceSub).text = when {
            !allowed -> getString(R.string.home_not_shared)
            pending -> getString(if (desiredOn) R.string.home_turning_on else R.string.home_turning_off)
            reachable -> subFor(isOn, deviceType, meta.brightness)
            viaServer -> "${subFor(isOn, deviceType, meta.brightness)} · ${getString(R.string.home_away)}"
            else -> getString(R.string.home_offline)
        }

        // Signal indicator: strong / good / weak / poor
        val sigIv = row.findViewById<ImageView>(R.id.signalIcon)
        val sig = item["signal"] as? Int
        if (reachable && sig != null) {
            val tint = when {
                // Signal bands: 66 and above is strong, 45 to 65 is good, 25 to 44 is weak, and
                // below 25 is poor.
                sig >= 66 -> R.color.signal_strong
                sig >= 45 -> R.color.signal_good
                sig >= 25 -> R.color.signal_weak
                else -> R.color.signal_poor
            }
            sigIv.setColorFilter(ContextCompat.getColor(ctx, tint))
            sigIv.visibility = View.VISIBLE
        } else {
            sigIv.visibility = View.GONE
        }

        val sw = row.findViewById<SwitchMaterial>(R.id.deviceSwitch)
        // The listener is removed first so that setting the initial checked state does not fire a
        // write.
        sw.setOnCheckedChangeListener(null)
        sw.isChecked = isOn
        sw.tag = canControl && !pending
        sw.isEnabled = canControl && !busy && !pending

        // Uses a click listener, not a checked-change listener, so only a user tap writes.
        // canControl and pending are read as they were at render time, not as they are now.
        sw.setOnClickListener(HomeFragmentOnClickListener(canControl, pending, this, row, udn, name, deviceType, meta, sw, reachable, serverKnown))
        row.setOnClickListener {
            if (allowed) startActivity(DeviceDetailActivity.intent(ctx, udn))
        }
        container.addView(row)
    }

    private fun subFor(isOn: Boolean, type: String, brightness: Int?): String {
        return if (isOn) {
            if (type == "dimmer" && brightness != null) {
                "${getString(R.string.detail_on).lowercase()} · $brightness%"
            } else {
                getString(R.string.detail_on).lowercase()
            }
        } else {
            getString(R.string.detail_off).lowercase()
        }
    }

    /**
     * One on/off write. With the server up and the plug known to it, the write
     * is relayed through the server and the row shows "turning on/off" until
     * the new state arrives; a refused write re-enables the switch and says so.
     * Otherwise the write goes over the LAN if the plug is reachable here, and
     * the switch shows the state the plug reports back.
     */
    internal fun setDeviceState(
        row: View, udn: String, name: String, type: String, brightness: Int?, sw: SwitchMaterial,
        reachable: Boolean, serverKnown: Boolean = true
    ) {
        val app = context?.applicationContext ?: return
        val target = sw.isChecked // the switch is already flipped to the DESIRED state
        val sub = row.findViewById<TextView>(R.id.deviceSub)
        // The server path is chosen before the LAN path, even for a plug reachable on this Wi-Fi.
        if (serverReachable && serverKnown) {
            // The switch is set back to the old state until the server pushes the new one. An
            // accepted write leaves the switch disabled until the next render.
            sw.isChecked = !target
            sw.isEnabled = false
            sub.text = getString(if (target) R.string.home_turning_on else R.string.home_turning_off)
            viewLifecycleOwner.lifecycleScope.launch {
                val accepted = withContext(Dispatchers.IO) { acceptDeviceState(app, udn, target) }
                // The view may be gone mid-await.
                if (_binding != null && !accepted) {
                    sw.isEnabled = true
                    sub.text = subFor(!target, type, brightness)
                    Snackbar.make(binding.root, getString(R.string.detail_toggle_failed, name), Snackbar.LENGTH_LONG).show()
                }
            }
            return
        }

        // Not reachable: send nothing, put the switch back and say so.
        if (!reachable) {
            // Only the visual state is reverted, because no command was sent.
            sw.isChecked = !target
            Snackbar.make(binding.root, getString(R.string.home_cant_reach_now, name), Snackbar.LENGTH_LONG).show()
            return
        }
        sw.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { WemoDevices.setState(app, udn, target) }
            if (_binding == null) return@launch // view gone mid-await
            if (result == null) {
                // A null result means the write failed, so the previous state is restored.
                sw.isChecked = !target
                sub.text = subFor(!target, type, brightness)
                Snackbar.make(binding.root, getString(R.string.detail_toggle_failed, name), Snackbar.LENGTH_LONG).show()
            } else {
                // Shows the state the plug reported, which may differ from the requested target.
                sw.isChecked = result
                sub.text = subFor(result, type, brightness)
            }
            sw.isEnabled = true
        }
    }
}
