package app.torbeto.relay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivityHomeBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App shell once onboarding is done: a Home tab, a You tab, and a + tab that
 * opens the Wemo add flow.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Make sure the device list is populated before anything binds to it.
        runCatching { WemoDevices.load(applicationContext) }

        // After a rotation the fragment manager restores the current fragment itself, and adding
        // another here would replace it.
        if (savedInstanceState == null) showFragment(HomeFragment())

        // Re-arm any previously enabled schedules.
        runCatching { ScheduleScheduler.armAll(applicationContext) }

        // Only ask for notification permission once the user is signed in.
        if (RelayConfig.load(this).token.isNotBlank()) {
            maybeRequestNotifications()
        }

        // Background update check; never blocks the UI.
        maybeAutoUpdate()

        // Pull identity from the backend, start the relay and connect home sync.
        refreshIdentity()

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { showFragment(HomeFragment()); true }
                R.id.nav_you -> { showFragment(YouFragment()); true }
                R.id.nav_add -> {
                    // Opens the add flow without selecting the tab.
                    startActivity(Intent(this, WemoOnboardingActivity::class.java))
                    // Returning false keeps the previously selected tab highlighted.
                    false
                }
                else -> false
            }
        }
    }

    /**
     * onResume also runs right after onCreate, so a fresh launch calls refreshIdentity twice and
     * starts two overlapping lookups.
     */
    override fun onResume() {
        super.onResume()
        // Refresh identity on every return.
        refreshIdentity()
    }

    /** Pull identity from the backend and keep both the relay id and names correct. */
    private fun refreshIdentity() {
        val ctx = applicationContext
        // Returning here also skips starting the relay and home sync.
        if (RelayConfig.load(ctx).token.isBlank()) return // onboarding not done
        // Show whatever we already have immediately — never block launch on the network.
        lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                HomesClient.whoami(RelayConfig.load(ctx), DeviceIdentity.get(ctx))
            }
            if (resolved != null) {
                // Re-read rather than reuse the config sent to whoami, so the merge starts from
                // what is saved after the network call.
                val current = RelayConfig.load(ctx)
                // For example, if the saved primary home is A and the backend reports home B,
                // homeId becomes B and primaryHomeId stays A.
                val merged = current.copy(
                    // Backend values win when present; otherwise keep what is saved.
                    relayId = if (resolved.relayId.isNotBlank()) resolved.relayId else current.relayId,
                    homeId = if (resolved.homeId.isNotBlank()) resolved.homeId else current.homeId,
                    // Once set, the primary home stays; only fill it from the backend when empty.
                    primaryHomeId = if (current.primaryHomeId.isNotBlank()) current.primaryHomeId else resolved.homeId,
                    email = if (resolved.email.isNotBlank()) resolved.email else current.email,
                    // Keep the saved name; only fill it from the backend when empty.
                    phoneName = if (current.phoneName.isNotBlank()) current.phoneName else resolved.phoneName,
                )
                RelayConfig.save(ctx, merged)
                // Only push a real, user-visible name back — never the placeholder.
                val name = merged.phoneName
                if (name.isNotBlank() && !name.startsWith("New phone") && merged.relayId.isNotBlank()) {
                    withContext(Dispatchers.IO) { HomesClient.rename(merged, name) }
                }
            }
            // This runs even when whoami returns null, so a failed lookup still starts the relay
            // and home sync with the saved config.
            RelayManager.ensureRunning(ctx)
            HomeSyncClient.connect(ctx)
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(binding.navHost.id, fragment)
            .commit()
    }

    /** When auto-update is on and installs are allowed, check for a newer release
     *  in the background, download it and hand it to the installer. */
    private fun maybeAutoUpdate() {
        val config = RelayConfig.load(this)
        if (!config.autoUpdate || !UpdateChecker.canInstall(this)) return
        lifecycleScope.launch {
            // Any null step ends the check quietly, with no retry until the next onCreate.
            val source = withContext(Dispatchers.IO) { UpdateChecker.fetchLatest(config) } ?: return@launch
            if (!UpdateChecker.isNewer(this@HomeActivity, source)) return@launch
            val apk = withContext(Dispatchers.IO) { UpdateChecker.download(this@HomeActivity, source) } ?: return@launch
            UpdateChecker.install(this@HomeActivity, apk)
        }
    }

    private fun maybeRequestNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and older versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    /** Switch the bottom navigation to the You tab. */
    fun selectYouTab() {
        // Setting selectedItemId fires the bottom-nav listener, which swaps in a new YouFragment.
        binding.bottomNav.selectedItemId = R.id.nav_you
    }
}
