/*
 * Shows the automations library as three tabs, swapping a newly created fragment into the host
 * container whenever a tab is selected. The starting tab comes from the extra that intent() puts
 * on the launch intent. The first fragment is placed only on a fresh launch.
 */
package app.torbeto.relay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.torbeto.relay.databinding.ActivityAutomationsBinding
import com.google.android.material.tabs.TabLayout

/** Hosts the Automations library (Scenes / Schedules / Sequences tabs). */
class AutomationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAutomationsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAutomationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }

        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(fragmentFor(tab.position))
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        // Out-of-range extras are clamped to a valid tab, e.g. 5 becomes 2 (Sequences) and -1
        // becomes 0 (Scenes).
        val initialTab = intent.getIntExtra(EXTRA_TAB, TAB_SCENES).coerceIn(0, 2)
        // On recreation the fragment manager restores the shown fragment itself, so placing one
        // here is skipped.
        if (savedInstanceState == null) {
            binding.tabs.getTabAt(initialTab)?.select()
            show(fragmentFor(initialTab))
        }
    }

    /**
     * Any position other than Schedules or Sequences yields Scenes. Each call builds a new
     * instance, so a tab's fragment state is not kept when switching tabs.
     */
    private fun fragmentFor(position: Int): Fragment = when (position) {
        TAB_SCHEDULES -> SchedulesFragment()
        TAB_SEQUENCES -> SequencesFragment()
        else -> ScenesFragment()
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(binding.automationHost.id, fragment).commit()
    }

    companion object {
        private const val EXTRA_TAB = "tab"
        const val TAB_SCENES = 0
        const val TAB_SCHEDULES = 1
        const val TAB_SEQUENCES = 2

        /**
         * Omitting tab opens Scenes.
         */
        fun intent(context: Context, tab: Int = TAB_SCENES): Intent =
            Intent(context, AutomationsActivity::class.java).putExtra(EXTRA_TAB, tab)
    }
}
