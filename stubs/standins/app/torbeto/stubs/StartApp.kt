// Host stand-in: the app's host here is Robolectric. This starts the relay server stand-in and two
// Wemo plug stand-ins on loopback, points the app at them, launches each activity that the
// manifest's launcher intent names (the safety disclaimer, then the relay console) and prints
// what its first screen shows. The README's start command runs it:
//   mvn -B -q surefire:test -Dtest=StartApp
package app.torbeto.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import app.torbeto.relay.RelayConfig
import app.torbeto.relay.TestSupport
import app.torbeto.relay.WemoOnboarding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = RelayServer().start()
        val (lamp, kettle) = TestSupport.twoPlugs()
        try {
            val app = TestSupport.app
            RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = server.host))
            TestSupport.lanOnLoopback()
            WemoOnboarding.setupHost = "127.0.0.1"
            println("Relay server stand-in on ${server.host}; Wemo plug stand-ins ${lamp.name} on ${lamp.host}:${lamp.port}, ${kettle.name} on ${kettle.host}:${kettle.port}")
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // The launcher entries in the manifest's order: the app's launcher activity first.
            val entries = app.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
            val order = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!.map { it.name }
            // A real launcher only lists these entries and starts the one tapped; this starts
            // every launcher activity in turn.
            for (name in entries.sortedBy { order.indexOf(it) }) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Activity>
                val activity = Robolectric.buildActivity(cls, Intent(launcher).setClassName(app, cls.name)).setup().get()
                TestSupport.idleFor(1500)
                println()
                println("== ${cls.simpleName} ==")
                ScreenText.of(activity.window.decorView).forEach(::println)
            }
        } finally {
            lamp.stop(); kettle.stop(); server.shutdown()
            TestSupport.tearDown()
        }
    }
}
