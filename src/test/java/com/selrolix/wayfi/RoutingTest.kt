package com.selrolix.wayfi

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    private lateinit var wayFinder: WayFinder

    // Cost of the diagonal arc (mask 2) from node 1 to the stairs, node 3, of floor 0.
    private val diagonal = 14.142136f

    @Before
    fun setUp() {
        startBehindLicenceCheck()
        wayFinder = WayFinder()
        wayFinder.loadLayer("floor0", "src/test/resources/floor0.geojson", 4326, false)
        wayFinder.loadLayer("floor1", "src/test/resources/floor1.geojson", 4326, false)
        wayFinder.linkLayers(false)
    }

    @After
    fun tearDown() {
        runCatching { WayFi.shutdown() }
    }

    private fun cost() = wayFinder.findShortestPath()!!.getCost()

    @Test
    fun shortestPathCrossesTheFloorsAndIsExported() {
        wayFinder.addSource("floor0", 0.0, 0.0)
        wayFinder.addDestinations("floor1", "shop")
        val route = wayFinder.findShortestPath()!!
        val nodes = route.nodes.map { listOf(it.originalId, it.layerId, it.x, it.y) }
        assertEquals(
            listOf(listOf(1, 0, 0.0, 0.0), listOf(3, 0, 10.0, 10.0), listOf(1, 1, 10.0, 10.0), listOf(2, 1, 20.0, 10.0), listOf(3, 1, 20.0, 20.0)),
            nodes,
        )
        assertEquals(diagonal + 15, route.getCost(), 1e-4f)
        val file = File.createTempFile("route", ".geojson")
        route.export(file.path)
        val feature = Json.parseToJsonElement(file.readText()).jsonObject
        assertEquals(diagonal + 15, feature["properties"]!!.jsonObject["cost"]!!.jsonPrimitive.float, 1e-4f)
        assertEquals(5, feature["geometry"]!!.jsonObject["coordinates"]!!.jsonArray.size)
        assertThrows(WayFiException.IO.OpenFile::class.java) { route.export("/no/such/folder/route.geojson") }
    }

    @Test
    fun shortestPathsGivesARouteForEachDestination() {
        wayFinder.addSource(0, 0.0, 0.0)
        wayFinder.addDestination("floor1", 20.0, 20.0)
        wayFinder.addDestination(0, 0.0, 10.0)
        wayFinder.addDestination(1, 40.0, 40.0)
        val routes = wayFinder.findShortestPaths(true)
        assertEquals(listOf(diagonal + 15, 10f), routes.take(2).map { it!!.getCost() })
        assertNull(routes[2])
        assertEquals(2, wayFinder.findShortestPaths(false).size)
    }

    @Test
    fun destinationsByCategoryLeadToTheNearestPoi() {
        wayFinder.addSource(0, 0.0, 0.0)
        wayFinder.addDestinations("shop")
        assertEquals(listOf(0.0, 10.0), wayFinder.findShortestPath()!!.nodes.last().let { listOf(it.x, it.y) })
        wayFinder.reset()
        wayFinder.addSource(0, 0.0, 0.0)
        wayFinder.addDestinations(1, "toilet")
        assertEquals(diagonal + 10, cost(), 1e-4f)
        assertThrows(WayFiException.CategoryNotFound::class.java) { wayFinder.addDestinations("cinema") }
    }

    @Test
    fun pointsSnapToNodesUnlessTheLayerSnapIsOff() {
        assertEquals(0, wayFinder.addSource("floor0", 1.0, 2.0))
        wayFinder.getLayer(1).isSnapEnabled = false
        assertThrows(WayFiException.InvalidPoint::class.java) { wayFinder.addDestination(1, 21.0, 20.0) }
        assertThrows(WayFiException.LayerNotFound::class.java) { wayFinder.addDestination("floor9", 0.0, 0.0) }
    }

    @Test
    fun theMaskLeavesOutArcs() {
        wayFinder.addSource(0, 0.0, 0.0)
        wayFinder.addDestination(0, 10.0, 10.0)
        assertEquals(diagonal, cost(), 1e-4f)
        wayFinder.setMask(1)
        assertEquals(20f, cost(), 1e-4f)
    }

    @Test
    fun changedCostsAreFollowed() {
        wayFinder.addSource(0, 0.0, 0.0)
        wayFinder.addDestination(0, 10.0, 10.0)
        val nodes = wayFinder.findShortestPath()!!.nodes.toList()
        assertEquals(diagonal, wayFinder.changeCost(100f, nodes[0], nodes[1], -1), 1e-4f)
        assertEquals(20f, cost(), 1e-4f)
        assertEquals(100f, wayFinder.changeCost(1f, 0, 1, 0, 3, 2), 1e-4f)
        assertEquals(1f, cost(), 1e-4f)
        assertThrows(WayFiException.NodeNotFound::class.java) { wayFinder.changeCost(1f, 0, 1, 0, 3, 1) }
    }

    @Test
    fun oneSourceIsNeededAndResetClearsIt() {
        assertThrows(WayFiException.SourceNotSpecified::class.java) { wayFinder.findShortestPath() }
        wayFinder.addSource(0, 0.0, 0.0)
        assertThrows(WayFiException.SourceSpecified::class.java) { wayFinder.addSource(0, 10.0, 0.0) }
        assertThrows(WayFiException.MissingInput::class.java) { wayFinder.findShortestPath() }
        wayFinder.reset()
        wayFinder.addSource(0, 10.0, 0.0)
        wayFinder.addDestination(0, 20.0, 0.0)
        assertEquals(10f, cost(), 1e-4f)
    }
}
