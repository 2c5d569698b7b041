/*
 * Tests syncing of scenes, device names and rooms, device addresses and schedules between the
 * local stores and the stub relay server. Everything runs for one home, Flat, with Ann as admin.
 * The first test pushes with requestSync, clears the local preference files, and pulls back with
 * pullOnlyBlocking to check the round trip. The second checks a server-side deletion against a
 * newer local edit. The third connects the live channel and expects a server change to cause both
 * a pull and an event on SyncEvents.changed.
 */
package app.torbeto.relay

import android.content.Context
import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeSyncTest {

    private val server = RelayServer().start()
    /**
     * Created along with the server, so every test starts with Flat present.
     */
    private val home = server.addHome("Flat", adminEmail = "ann@example.com")

    @After fun tearDown() {
        server.shutdown()
        TestSupport.tearDown()
    }

    /**
     * Null when no stored scene has that name.
     */
    private fun scene(name: String) = AutomationStore.scenes(app).firstOrNull { it.name == name }

    /**
     * Builds a schedule aimed at one device with an empty id. Pulled schedules are compared after
     * their ids are blanked too.
     */
    private fun schedule(udn: String, action: String, hour: Int, minute: Int, days: Set<Int>) =
        Schedule("", Schedule.TARGET_DEVICE, udn, null, action, hour, minute, days, true)

    @Test
    fun pushedScenesDevicesAndSchedulesComeBackAsSent() {
        server.addDevice(LAMP, "Lamp", home, ip = "127.0.0.2", port = 49153)
        server.addDevice(FAN, "Fan", home)
        TestSupport.signIn(server, "ann@example.com", home)
        DeviceMetaStore.setName(app, LAMP, "Reading lamp")
        DeviceMetaStore.setRoom(app, LAMP, "Den")
        AutomationStore.saveScene(app, null, "Evening", listOf(SceneAction(LAMP, true), SceneAction(FAN, false)))
        AutomationStore.saveSchedule(app, schedule(LAMP, Schedule.ACTION_ON, 7, 30, setOf(2, 3)))
        AutomationStore.saveSchedule(app, schedule(FAN, Schedule.ACTION_OFF, 22, 0, setOf(1)))

        SyncClient.requestSync(app)
        // requestSync does not finish the push inline, so the test waits until both schedules
        // reach the server before checking the rest.
        idleUntil(what = "push") { server.schedules(home).size == 2 }
        assertEquals(listOf(RelayServer.Action(LAMP, true), RelayServer.Action(FAN, false)), server.scenes(home).single().actions)
        assertEquals("Reading lamp" to "Den", server.device(LAMP)!!.let { it.name to it.room })
        // ACTION_ON and ACTION_OFF arrive on the server as on and off, the same strings the pull
        // check below uses.
        assertEquals(setOf(LAMP to "on", FAN to "off"), server.schedules(home).map { it.udn to it.action }.toSet())

        // Forget it all here, then pull it back.
        for (p in listOf("torbeto_automations", "torbeto_device_meta", "torbeto_home_devices")) {
            // commit() writes synchronously, so all three stores are empty before the pull starts.
            app.getSharedPreferences(p, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // From here on, every asserted value can only have come from the server, since the local
        // stores were cleared.
        assertTrue(SyncClient.pullOnlyBlocking(app))
        assertEquals(listOf(SceneAction(LAMP, true), SceneAction(FAN, false)), scene("Evening")?.actions)
        assertEquals(DeviceMeta("Reading lamp", "Den"), DeviceMetaStore.get(app, LAMP))
        val lamp = HomeDevices.forHome(app, home).single { it["udn"] == LAMP }
        assertEquals("127.0.0.2" to 49153, lamp["ip"] to lamp["port"])
        assertEquals("127.0.0.2", WemoDevices.known().single { it["udn"] == LAMP }["ip"])
        assertEquals(
            setOf(schedule(LAMP, "on", 7, 30, setOf(2, 3)), schedule(FAN, "off", 22, 0, setOf(1))),
            AutomationStore.schedules(app).map { it.copy(id = "") }.toSet(),
        )
    }

    @Test
    fun serverTombstoneRemovesASceneAndANewerLocalSceneIsKept() {
        // Both server scenes are stamped an hour ago, so the local edit of Mine made below is
        // newer than the server's copy.
        val hourAgo = RelayServer.iso(System.currentTimeMillis() - 3_600_000)
        server.addScene(home, "Old", listOf(RelayServer.Action(LAMP, true)), hourAgo)
        server.addScene(home, "Mine", listOf(RelayServer.Action(LAMP, true)), hourAgo)
        TestSupport.signIn(server, "ann@example.com", home)
        assertTrue(SyncClient.pullOnlyBlocking(app))
        assertEquals(listOf("Mine", "Old"), AutomationStore.scenes(app).map { it.name }.sorted())

        // Old is deleted on the server, and Mine is edited locally under its existing id so the
        // two copies match up.
        server.deleteScene(home, "Old")
        AutomationStore.saveScene(app, scene("Mine")!!.id, "Mine", listOf(SceneAction(LAMP, false)))
        assertTrue(SyncClient.pullOnlyBlocking(app))
        // The pull drops Old locally but keeps the local Mine with Lamp off, not the server's
        // older Lamp on.
        assertEquals(null, scene("Old"))
        assertEquals(listOf(SceneAction(LAMP, false)), scene("Mine")?.actions)
    }

    @Test
    fun configChangedMakesTheAppPullAndRefresh() {
        TestSupport.signIn(server, "ann@example.com", home)
        val events = AtomicInteger()
        // Dispatchers.Unconfined starts the collector at once on this thread, so it is collecting
        // before connect is called.
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { SyncEvents.changed.collect { events.incrementAndGet() } }
        try {
            HomeSyncClient.connect(app)
            // The scene is added only after the channel has joined, so the change can reach the
            // app over it.
            idleUntil(what = "joined") { joinedChannel()?.isJoined == true }
            server.addScene(home, "Night", listOf(RelayServer.Action(LAMP, false)))
            // The scene appearing locally proves a pull happened, and the counter proves an event
            // was emitted.
            idleUntil(what = "pulled") { scene("Night") != null && events.get() > 0 }
        } finally {
            // Cancelling stops the collector from outliving the test.
            collector.cancel()
        }
    }

    /**
     * Reads HomeSyncClient's private channel field by reflection, since the test has no other way
     * to see whether the channel joined.
     */
    private fun joinedChannel(): org.phoenixframework.Channel? =
        HomeSyncClient::class.java.getDeclaredField("channel").apply { isAccessible = true }.get(HomeSyncClient) as org.phoenixframework.Channel?

    private companion object {
        const val LAMP = "uuid:Socket-1_0-LAMP"
        const val FAN = "uuid:Socket-1_0-FAN"
    }
}
