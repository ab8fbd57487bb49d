/*
 * Drives the Mixpanel plugin wrapper as the game would and checks what reaches the Mixpanel SDK.
 * The first test sends well-formed, blank and malformed JSON property strings. It expects a
 * malformed string to drop its event and a blank one to still track. It also expects super
 * properties and the distinct id to appear on later events, and a timed event to carry a positive
 * $duration. The second test points the SDK's MPConfig server URL at a local HttpServer, flushes
 * with sendCachedData and waits for a /track request that holds the event.
 */
package com.renratia

import com.mixpanel.android.mpmetrics.MPConfig
import com.renratia.plugin.Mixpanel
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class MixpanelTest : AppTest() {
    @Test
    fun gameCallsAreTrackedWithTheirProperties() {
        Mixpanel.initializeMixPanelWithToken(app, "mp-test")
        Mixpanel.registerSuperProperties("""{"tier":"gold"}""")
        // A malformed super-properties string must leave the earlier tier in place, which the
        // "gold" check on Plain confirms.
        Mixpanel.registerSuperProperties("{tier")
        Mixpanel.distinctID = "player-1"
        assertEquals("player-1", Mixpanel.distinctID)
        Mixpanel.timeEvent("Timed")
        Mixpanel.trackEvent("Plain")
        Mixpanel.trackEventWithProperties("Json", """{"level":3}""")
        Mixpanel.trackEventWithProperties("Blank", " ")
        Mixpanel.trackEventWithProperties("Malformed", "{level")
        Mixpanel.trackEventWithPropertiesJSONObject("Object", JSONObject().put("a", 1))
        Mixpanel.trackEventWithPropertiesJSONObject("Empty", JSONObject())
        // The pause between timeEvent and the second Timed call makes $duration strictly greater
        // than zero.
        Thread.sleep(20)
        Mixpanel.trackEvent("Timed")

        val events = trackedEvents("Plain", "Json", "Blank", "Object", "Empty", "Timed")
        assertFalse(events.containsKey("Malformed"))
        assertEquals(3, events.getValue("Json").getJSONObject("properties").getInt("level"))
        assertEquals(1, events.getValue("Object").getJSONObject("properties").getInt("a"))
        assertEquals("gold", events.getValue("Plain").getJSONObject("properties").getString("tier"))
        assertEquals("player-1", events.getValue("Plain").getJSONObject("properties").getString("distinct_id"))
        assertTrue(events.getValue("Timed").getJSONObject("properties").getDouble("\$duration") > 0)
    }

    @Test
    fun sendCachedDataFlushesToTheServer() {
        val requests = ArrayBlockingQueue<String>(10)
        // Port 0 lets the OS choose a free port, which is read back later through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val form = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
            requests += exchange.requestURI.path + " " + String(Base64.getDecoder().decode(form.substringAfter("data=")))
            exchange.sendResponseHeaders(200, 1)
            exchange.responseBody.use { it.write('1'.code) }
        }
        server.start()
        try {
            MPConfig.getInstance(app).setServerURL("http://127.0.0.1:${server.address.port}")
            Mixpanel.initializeMixPanelWithToken(app, "mp-flush")
            Mixpanel.trackEvent("Flushed")
            trackedEvents("Flushed")
            Mixpanel.sendCachedData()
            // Each poll waits up to 10 seconds. A null ends the sequence, so first() throws and
            // fails the test if no request carrying the Flushed event arrives. Batches without it
            // are skipped.
            val flushed = generateSequence { requests.poll(10, TimeUnit.SECONDS) }.first { it.contains("\"event\":\"Flushed\"") }
            assertTrue(flushed.startsWith("/track"))
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0)
        }
    }
}
