package com.selrolix.wayfi

import app.activation.initContext
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library used as an app uses it; run with `mvn -B test -Dtest=WayFiExample`.
 */
@RunWith(RobolectricTestRunner::class)
class WayFiExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = LicenceServer.start(0)
        System.setProperty("wayfi.activation.url", "http://localhost:${server.address.port}/activate")
        try {
            runBlocking { WayFi.init("my-dev-key", app) }
        } catch (e: WayFiException) {
            println("WayFi.init refused: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            server.stop(0)
        }
        initContext(app)
        val wayFinder = WayFinder()
        wayFinder.loadLayer("floor0", "src/test/resources/floor0.geojson", 4326, false)
        wayFinder.loadLayer("floor1", "src/test/resources/floor1.geojson", 4326, false)
        wayFinder.linkLayers(false)
        wayFinder.addSource("floor0", 1.0, 1.0)
        wayFinder.addDestinations("floor1", "shop")
        val route = wayFinder.findShortestPath()!!
        for (node in route.nodes) {
            println("node ${node.originalId} of layer ${node.layerId} at (${node.x}, ${node.y})")
        }
        println("cost ${route.getCost()}")
        val file = File("target/route.geojson").absoluteFile
        route.export(file.path)
        println("route exported to $file")
        WayFi.shutdown()
    }
}
