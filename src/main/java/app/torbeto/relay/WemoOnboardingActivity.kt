/*
 * Drives a four-page setup wizard in a view flipper, where the current page index is also the
 * flipper child index, the step indicator number and the progress value. Button handlers change
 * pages only through goToStep, and back navigation moves down one page or closes the screen.
 * Detection and connection call WemoOnboarding on the IO dispatcher inside lifecycleScope, then
 * update views on the main thread. The working flag is set before each launch and cleared when the
 * result arrives, so back presses are ignored while a call is pending.
 */
package app.torbeto.relay

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivityWemoOnboardingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Guided first-time connect ("onboarding") for a brand-new WeMo smart plug.
 *
 *  1. **Setup**   — "Open Wi-Fi Settings" + "I've joined" (binds the app to the
 *                   plug's own Wi-Fi).
 *  2. **Detect**  — looks for the plug and shows its friendly name.
 *  3. **Wi-Fi**   — enter the home Wi-Fi SSID + password.
 *  4. **Connect** — hands the home Wi-Fi credentials to the plug and shows
 *                   the outcome.
 */
class WemoOnboardingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWemoOnboardingBinding

    /**
     * Mirrors the flipper's displayed child, so the companion constants must stay zero-based and
     * contiguous.
     */
    private var step = STEP_SETUP
    /**
     * True only between launching a detect or connect coroutine and receiving its result; goBack
     * reads it.
     */
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWemoOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { goBack() }
        // The callback stays enabled, so both the system back gesture and the toolbar arrow run
        // goBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })

        binding.btnOpenWifi.setOnClickListener {
            // Failure to open the settings screen, such as no app handling the action, is
            // swallowed and the user stays on the setup page.
            runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
        }
        binding.btnJoined.setOnClickListener {
            // Bind to the SoftAP now so the detect/connect steps reach the plug.
            WemoOnboarding.bindToWemoWifi(applicationContext)
            goToStep(STEP_DETECT)
        }
        binding.btnDetect.setOnClickListener { detect() }
        binding.btnDetectNext.setOnClickListener { goToStep(STEP_WIFI) }
        binding.btnConnect.setOnClickListener { connect() }
        binding.btnDone.setOnClickListener { finish() }

        // Nothing restores step from the bundle, so a recreated activity starts again at setup.
        goToStep(STEP_SETUP)
    }

    private fun goToStep(target: Int) {
        step = target
        binding.flipper.displayedChild = target
        // Converts the zero-based index for display: entering STEP_WIFI (2) shows step 3 of 4 and
        // sets progress to 3.
        binding.tvStepIndicator.text = getString(R.string.onboard_step_indicator, target + 1, STEP_COUNT)
        binding.stepProgress.setProgressCompat(target + 1, true)
        // Clears any earlier result on entering the detect page, including when coming back from
        // the Wi-Fi page, so a stale result and Next button are not shown.
        if (target == STEP_DETECT) resetDetectUi()
    }

    private fun goBack() {
        if (working) return // ignore back while detecting or connecting
        // From the connect page (3) this goes to the Wi-Fi page (2); from setup (0) it closes the
        // activity.
        if (step > STEP_SETUP) goToStep(step - 1) else finish()
    }

    private fun resetDetectUi() {
        binding.detectProgressRow.visibility = View.GONE
        binding.tvDetectResult.visibility = View.GONE
        binding.btnDetectNext.visibility = View.GONE
        binding.btnDetect.isEnabled = true
    }

    private fun detect() {
        binding.detectProgressRow.visibility = View.VISIBLE
        binding.tvDetectResult.visibility = View.GONE
        binding.btnDetectNext.visibility = View.GONE
        // Disabling the button before launching keeps a second detection from starting while one
        // is pending.
        binding.btnDetect.isEnabled = false
        working = true

        lifecycleScope.launch {
            val device = withContext(Dispatchers.IO) {
                // Any exception from locate becomes null, so an error and finding no device show
                // the same message.
                runCatching { WemoOnboarding.locate() }.getOrNull()
            }
            working = false
            binding.detectProgressRow.visibility = View.GONE
            binding.btnDetect.isEnabled = true
            binding.tvDetectResult.visibility = View.VISIBLE
            // Next is offered only when a device was found, so the Wi-Fi page is reachable from
            // here only after a detection succeeds.
            if (device != null) {
                binding.tvDetectResult.setTextColor(color(R.color.status_online))
                binding.tvDetectResult.text = getString(R.string.onboard_detect_found, device.friendlyName)
                binding.btnDetectNext.visibility = View.VISIBLE
            } else {
                binding.tvDetectResult.setTextColor(color(R.color.status_error))
                binding.tvDetectResult.text = getString(R.string.onboard_detect_none)
                binding.btnDetectNext.visibility = View.GONE
            }
        }
    }

    private fun connect() {
        // The SSID is trimmed but the password is taken exactly as typed, so an empty password is
        // passed through.
        val ssid = binding.etSsid.text.toString().trim()
        val pass = binding.etPassword.text.toString()
        if (ssid.isEmpty()) {
            binding.etSsid.error = getString(R.string.onboard_need_ssid)
            return
        }
        // The page switches before the coroutine starts, and working is set before launching, so
        // back is ignored until the result arrives.
        goToStep(STEP_CONNECT)
        binding.connectProgressRow.visibility = View.VISIBLE
        binding.tvResult.visibility = View.GONE
        binding.btnDone.visibility = View.GONE
        working = true

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // An exception from onboard is turned into Failed with its message, or fixed text
                // when it has none, so the when below only sees the two result kinds.
                runCatching { WemoOnboarding.onboard(ssid, pass) }
                    .getOrElse { WemoOnboarding.Result.Failed(it.message ?: "Unexpected error") }
            }
            working = false
            binding.connectProgressRow.visibility = View.GONE
            binding.tvResult.visibility = View.VISIBLE
            binding.btnDone.visibility = View.VISIBLE
            when (result) {
                is WemoOnboarding.Result.Success -> {
                    binding.tvResult.setTextColor(color(R.color.status_online))
                    binding.tvResult.text = getString(R.string.onboard_success)
                }
                is WemoOnboarding.Result.Failed -> {
                    // A Failed result shows the onboard_ambiguous text in the neutral ink color,
                    // not the error color used by detection.
                    binding.tvResult.setTextColor(color(R.color.wev_ink))
                    binding.tvResult.text = getString(R.string.onboard_ambiguous)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drop the binding to the plug's Wi-Fi.
        WemoOnboarding.unbind()
    }

    private fun color(resId: Int): Int = ContextCompat.getColor(this, resId)

    /**
     * The step values double as flipper child indexes; STEP_COUNT is the total shown in the
     * indicator.
     */
    private companion object {
        const val STEP_SETUP = 0
        const val STEP_DETECT = 1
        const val STEP_WIFI = 2
        const val STEP_CONNECT = 3
        const val STEP_COUNT = 4
    }
}
