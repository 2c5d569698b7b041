package app.torbeto.relay

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.appcompat.app.AppCompatActivity
import app.torbeto.relay.databinding.ActivitySafetyAckBinding

/**
 * Agreement screen for the safety disclaimer. The agree button is enabled
 * only when both checkboxes are ticked; pressing it records acceptance and
 * continues to [HomeActivity]. If the current version was already accepted,
 * the screen is skipped.
 */
class SafetyAckActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySafetyAckBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already accepted for this version: skip straight ahead before inflating any views.
        if (SafetyAck.isAccepted(this)) {
            proceed()
            return
        }
        binding = ActivitySafetyAckBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both boxes must stay ticked; unticking either disables the button again.
        fun updateAgreeButton() {
            binding.btnAgree.isEnabled =
                binding.cbAsIs.isChecked && binding.cbNotLifeSafety.isChecked
        }
        binding.cbAsIs.setOnCheckedChangeListener { _, _ -> updateAgreeButton() }
        binding.cbNotLifeSafety.setOnCheckedChangeListener { _, _ -> updateAgreeButton() }

        // LinkMovementMethod lets spans in the text be tapped; the click listener also opens the
        // disclaimer page.
        binding.tvAckReadDisclaimer.movementMethod = LinkMovementMethod.getInstance()
        binding.tvAckReadDisclaimer.setOnClickListener { openSafetyDisclaimer() }

        binding.btnAgree.setOnClickListener {
            SafetyAck.accept(this)
            proceed()
        }
    }

    // Leaving this screen without accepting exits the app.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // finishAffinity closes every activity in this task, not just this screen.
        finishAffinity()
    }

    private fun proceed() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes this screen from the back stack, so back from Home does not return
        // here.
        finish()
    }

    private fun openSafetyDisclaimer() {
        val cfg = RelayConfig.load(this)
        val url = "${cfg.httpBase()}/safety"
        // Any failure to start the viewer, such as no browser installed, is swallowed.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
