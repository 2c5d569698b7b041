package app.torbeto.relay

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.torbeto.relay.databinding.ActivitySignInBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Email sign-in: the server mails a code, the code is verified, and the account it returns is
 * stored in [RelayConfig]. Then the first sync runs and the relay can be started.
 */
class SignInActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySignInBinding

    /** The address the last code was sent to; the code is verified against it. */
    private var codeEmail: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.etServer.setText(RelayConfig.load(this).serverHost)
        binding.btnServerToggle.setOnClickListener {
            binding.serverPanel.visibility =
                if (binding.serverPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        binding.btnSendCode.setOnClickListener { sendCode() }
        binding.btnVerify.setOnClickListener { verify() }
        binding.btnStartRelay.setOnClickListener { startRelay() }
    }

    /** The saved config with the server host from the form (a blank field keeps the saved host). */
    private fun formConfig(): RelayConfig {
        val cfg = RelayConfig.load(this)
        val host = binding.etServer.text?.toString()?.trim().orEmpty()
        return if (host.isBlank()) cfg else cfg.copy(serverHost = host)
    }

    private fun sendCode() {
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.etEmail.error = getString(R.string.sign_in_need_email)
            return
        }
        binding.etEmail.error = null
        val cfg = formConfig()
        setBusy(R.string.sign_in_sending)
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { SignInClient.requestCode(cfg, email) }
            setBusy(null)
            if (!ok) {
                Snackbar.make(binding.root, R.string.sign_in_network_error, Snackbar.LENGTH_LONG).show()
                return@launch
            }
            codeEmail = email
            binding.tvCodeSent.text = getString(R.string.sign_in_code_sent, email)
            binding.cardStep2.visibility = View.VISIBLE
            binding.etCode.requestFocus()
        }
    }

    private fun verify() {
        val code = binding.etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            binding.etCode.error = getString(R.string.sign_in_need_code)
            return
        }
        binding.etCode.error = null
        // Verified against the address the code went to, even if the field was edited since.
        val email = codeEmail ?: binding.etEmail.text?.toString()?.trim().orEmpty()
        val cfg = formConfig()
        val deviceId = DeviceIdentity.get(this)
        // An unnamed phone goes up under the placeholder that the You tab treats as "not named yet".
        val phoneName = cfg.phoneName.ifBlank { "New phone (${Build.MODEL})" }
        setBusy(R.string.sign_in_verifying)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                SignInClient.verify(cfg, email, code, deviceId, phoneName)
            }
            setBusy(null)
            when (result) {
                is SignInClient.Verify.Ok -> onSignedIn(cfg, result)
                SignInClient.Verify.BadCode ->
                    Snackbar.make(binding.root, R.string.sign_in_bad_code, Snackbar.LENGTH_LONG).show()
                SignInClient.Verify.NetworkError ->
                    Snackbar.make(binding.root, R.string.sign_in_network_error, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun onSignedIn(cfg: RelayConfig, ok: SignInClient.Verify.Ok) {
        // Reloaded so settings changed meanwhile are kept; the host is the one the code was
        // verified against.
        val saved = RelayConfig.load(this).copy(
            serverHost = cfg.serverHost,
            token = ok.token,
            email = ok.email,
            homeId = ok.homeId,
            relayId = ok.relayId,
        )
        RelayConfig.save(this, saved)

        binding.cardStep2.visibility = View.GONE
        binding.btnSendCode.isEnabled = false
        binding.cardSuccess.visibility = View.VISIBLE
        // Someone else's home (user or restricted) reads as a member; an admin, or an account
        // with no home yet, as its own.
        val member = ok.role == "user" || ok.role == "restricted"
        binding.tvConnected.text = getString(
            if (member) R.string.sign_in_connected_member else R.string.sign_in_connected,
            ok.email,
        )

        // First sync: push what this phone has, then apply the home the server answers with.
        binding.tvSyncStatus.text = getString(R.string.sign_in_syncing)
        val app = applicationContext
        lifecycleScope.launch {
            val synced = withContext(Dispatchers.IO) {
                runCatching { SyncClient.pushAndPull(app, saved) }.isSuccess
            }
            binding.tvSyncStatus.text =
                getString(if (synced) R.string.sign_in_synced else R.string.sign_in_sync_failed)
            if (synced) SyncEvents.notifyChanged()
        }
    }

    private fun startRelay() {
        RelayManager.ensureRunning(this)
        // A toast, as it outlives this screen.
        Toast.makeText(this, R.string.sign_in_relay_starting, Toast.LENGTH_SHORT).show()
        startActivity(
            Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    /** Shows [message] in the progress row and locks the buttons; null hides it again. */
    private fun setBusy(@StringRes message: Int?) {
        val busy = message != null
        binding.progressRow.visibility = if (busy) View.VISIBLE else View.GONE
        if (message != null) binding.tvProgress.text = getString(message)
        binding.btnSendCode.isEnabled = !busy
        binding.btnVerify.isEnabled = !busy
    }
}
