/*
 * Runs RelayService directly against a RelayServer and loopback plugs. startRelay saves the host
 * and relay id, asks RelayManager to start the relay, checks that the start was queued, and then
 * builds the service by hand. The tests check relaying, switching and renaming plugs, and
 * stopping, all through RelayState and the server's records. They also check that an unknown relay
 * id is rejected, and that a missing relay id makes the service stop itself.
 */
package app.torbeto.relay

import app.torbeto.relay.TestSupport.app
import app.torbeto.relay.TestSupport.idleUntil
import app.torbeto.stubs.RelayServer
import app.torbeto.stubs.WemoPlugStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RelayServiceTest {

    private val server = RelayServer().start()
    private val plugs = mutableListOf<WemoPlugStub>()

    @After fun tearDown() {
        plugs.forEach { it.stop() }
        server.shutdown()
        TestSupport.tearDown()
    }

    /** Starts the relay as the app does (RelayManager), with [relayId] on the stand-in. */
    private fun startRelay(relayId: String): ServiceController<RelayService> {
        // The relay id and host must be saved before the start request, because the service reads
        // them from RelayConfig.
        RelayConfig.save(app, RelayConfig.load(app).copy(serverHost = server.host, relayId = relayId))
        RelayManager.ensureRunning(app)
        // Consumes the queued start; a second queued start would not be checked.
        assertEquals(RelayService::class.java.name, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        // The start request is only recorded, so the service is created and its start command run
        // directly.
        return Robolectric.buildService(RelayService::class.java).create().startCommand(0, 0)
    }

    @Test
    fun relaysTheLanPlugsAndObeysSwitchAndRename() {
        TestSupport.lanOnLoopback()
        val (lamp, kettle) = TestSupport.twoPlugs().also { plugs += it.toList() }
        val relayId = server.addPhone("ann@example.com", "Pixel")
        val service = startRelay(relayId)
        assertTrue(RelayState.running.value)

        // Both plugs must be found on loopback and joined to the server, which can take up to 30
        // seconds.
        idleUntil(30_000, "relaying") { RelayState.status.value == "Relaying 2 device(s)" }
        idleUntil(what = "inventory") { server.device(kettle.udn)?.relayId == relayId }
        // The server stores the address the relay reported for the lamp plug.
        assertEquals("127.0.0.2", server.device(lamp.udn)?.ip)

        assertTrue(server.sendCommand(lamp.udn, "SetBinaryState", 1))
        idleUntil(what = "switched") { lamp.isOn && server.device(lamp.udn)?.on == true }

        // Rename travels the same way: the plug takes the new name and RelayState's device list
        // shows it.
        assertTrue(server.sendRename(kettle.udn, "Tea"))
        idleUntil(what = "renamed") {
            kettle.name == "Tea" && RelayState.devices.value.any { it["udn"] == kettle.udn && it["friendly_name"] == "Tea" }
        }

        service.destroy()
        // Destroying the service clears running and sets the status to "Stopped" straight away.
        assertFalse(RelayState.running.value)
        assertEquals("Stopped", RelayState.status.value)
        idleUntil(what = "relay left") { !server.relayConnected(relayId) }
    }

    @Test
    fun unknownOrMissingRelayIdDoesNotRelay() {
        // The server has no phone with this id, so the join is refused and the status says so.
        val rejected = startRelay("relay-unknown")
        idleUntil(what = "rejected") { RelayState.status.value.startsWith("Join rejected") }
        assertFalse(server.relayConnected("relay-unknown"))
        rejected.destroy()

        // No relay id saved: the service stops itself.
        RelayConfig.save(app, RelayConfig.load(app).copy(relayId = ""))
        val unpaired = Robolectric.buildService(RelayService::class.java).create().startCommand(0, 0)
        assertTrue(shadowOf(unpaired.get()).isStoppedBySelf)
        assertFalse(RelayState.running.value)
    }
}
