package com.selrolix.wayfi

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WayFinderTest {
    private lateinit var wayFinder: WayFinder

    @Before
    fun setUp() {
        startBehindLicenceCheck()
        wayFinder = WayFinder()
    }

    @After
    fun tearDown() {
        runCatching { WayFi.shutdown() }
    }

    private fun layerFile(json: String) = File.createTempFile("layer", ".geojson").apply { writeText(json) }.path

    private fun point(id: String, x: Int, more: String = "") =
        """{"type": "Feature", "geometry": {"type": "Point", "coordinates": [$x, 0]}, "properties": {$id$more}}"""

    private val line = """{"type": "Feature", "geometry": {"type": "LineString", "coordinates": [[0, 0], [1, 0]]}}"""

    private fun layer(vararg features: String) = layerFile("""{"type": "FeatureCollection", "features": [${features.joinToString()}]}""")

    @Test
    fun loadsAndLinksTheSampleLayers() {
        assertEquals(0, wayFinder.loadLayer("floor0", "src/test/resources/floor0.geojson", 4326, false))
        assertEquals(1, wayFinder.loadLayer("floor1", "src/test/resources/floor1.geojson", 4326, false))
        assertEquals(2, wayFinder.loadLayer("copy", "src/test/resources/floor0.geojson", 4326, true))
        assertEquals(3, wayFinder.layerCount)
        assertEquals(listOf(1, -1), listOf(wayFinder.findLayer("floor1"), wayFinder.findLayer("floor9")))
        val floor0 = wayFinder.getLayer(0)
        assertEquals("floor0", floor0.name)
        assertEquals(listOf(3857, 4326, 4326), listOf(floor0.crs, wayFinder.getLayer(1).crs, wayFinder.getLayer(2).crs))
        assertEquals(2, floor0.poiCount)
        val kiosk = floor0.getPoi(0)
        assertEquals(listOf(0.0, 10.0), listOf(kiosk.x, kiosk.y))
        assertEquals("""{"id":4,"name":"Kiosk","category":"shop"}""", kiosk.data)
        assertThrows(WayFiException.IndexOutOfRange::class.java) { floor0.getPoi(2) }
        assertTrue(floor0.isSnapEnabled)
        floor0.isSnapEnabled = false
        assertFalse(wayFinder.getLayer(0).isSnapEnabled)
        assertEquals(2, wayFinder.linkLayers(false))
        assertThrows(WayFiException.GraphFinalized::class.java) {
            wayFinder.loadLayer("floor2", "src/test/resources/floor1.geojson", 4326, false)
        }
    }

    @Test
    fun loadingErrorsReachTheCallerAsTheirExceptions() {
        assertThrows(WayFiException.IO.FileNotFound::class.java) { wayFinder.loadLayer("a", "missing.geojson", 0, false) }
        assertThrows(WayFiException.Json.UnexpectedToken::class.java) { wayFinder.loadLayer("a", layerFile("{]"), 0, false) }
        assertThrows(WayFiException.Json.UnexpectedEof::class.java) { wayFinder.loadLayer("a", layerFile("{\"type\": "), 0, false) }
        assertThrows(WayFiException.GeoJson.MissingProperty::class.java) { wayFinder.loadLayer("a", layer(point("", 0)), 0, false) }
        assertThrows(WayFiException.GeoJson.BadProperty::class.java) { wayFinder.loadLayer("a", layer(point("\"id\": \"x\"", 0)), 0, false) }
        assertThrows(WayFiException.GeoJson.InvalidGeometry::class.java) { wayFinder.loadLayer("a", layer(point("\"id\": 1", 0), line), 0, false) }
        assertEquals(0, wayFinder.layerCount)
        val twoArcs = layer(point("\"id\": 1", 0), point("\"id\": 2", 1), line, line)
        wayFinder.setDuplicateCheck(1)
        assertThrows(WayFiException.DuplicateArc::class.java) { wayFinder.loadLayer("a", twoArcs, 0, false) }
        wayFinder.setDuplicateCheck(0)
        assertEquals(0, wayFinder.loadLayer("a", twoArcs, 0, false))
        assertEquals(1, wayFinder.loadLayer("floor0", "src/test/resources/floor0.geojson", 0, false))
        assertThrows(WayFiException.MissingLinkLayer::class.java) { wayFinder.linkLayers(false) }
        assertEquals(0, wayFinder.linkLayers(true))
    }

    @Test
    fun shutdownReleasesEveryRegisteredObject() {
        wayFinder.loadLayer("floor0", "src/test/resources/floor0.geojson", 0, false)
        val layer = wayFinder.getLayer(0)
        WayFi.shutdown()
        assertFalse(wayFinder.isAlive)
        assertFalse(layer.isAlive)
        assertThrows(WayFiException.NotInitialized::class.java) { WayFinder() }
        assertThrows(WayFiException.NotInitialized::class.java) { WayFi.shutdown() }
    }
}
