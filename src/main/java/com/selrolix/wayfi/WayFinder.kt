package com.selrolix.wayfi

import app.activation.addDestinationById
import app.activation.addDestinationByName
import app.activation.addDestinationsByCategory
import app.activation.addDestinationsByLayerId
import app.activation.addDestinationsByLayerName
import app.activation.addSourceById
import app.activation.addSourceByName
import app.activation.changeCost
import app.activation.changeCostExtended
import app.activation.createWayFinder
import app.activation.deleteWayFinder
import app.activation.findLayer
import app.activation.findShortestPath
import app.activation.findShortestPaths
import app.activation.getLayer
import app.activation.getLayerCount
import app.activation.linkLayers
import app.activation.loadLayer
import app.activation.resetWayFinder
import app.activation.setDuplicateCheck
import app.activation.setMask

/**
 * A way finder: a graph of loaded layers and the shortest paths through it.
 */
class WayFinder @Throws(WayFiException::class) constructor() : WayFiNative(createWayFinder()) {

    /**
     * Registering in list lets WayFi.releaseAll free this way finder when the library is shut down.
     */
    init {
        list.add(this)
    }

    /**
     * Releases the native resource.
     */
    override fun release() {
        if (ptr != 0L) {
            deleteWayFinder(ptr)
            ptr = 0
        }
    }

    /**
     * Number of loaded layers.
     */
    val layerCount: Int
        @Throws(WayFiException::class) get() = getLayerCount(ptr)

    /**
     * Sets the mask of the arcs to use: an arc is used when its mask shares a bit with this one.
     * @param mask arc mask
     */
    @Throws(WayFiException::class)
    fun setMask(mask: Int) = setMask(ptr, mask)

    /**
     * Turns the check for duplicate arcs on loading on (non-zero) or off (0).
     * @param chk check setting
     */
    @Throws(WayFiException::class)
    fun setDuplicateCheck(chk: Int) = setDuplicateCheck(ptr, chk)

    /**
     * Loads a layer from a GeoJSON file.
     * @param layerName layer name
     * @param fileName GeoJSON file name
     * @param crs coordinate reference system, used when crsOverride is set or the file names none
     * @param crsOverride whether crs overrides the file's
     * @return id of the new layer
     */
    @Throws(WayFiException::class)
    fun loadLayer(layerName: String, fileName: String, crs: Int, crsOverride: Boolean): Int =
        loadLayer(ptr, layerName, fileName, crs, crsOverride)

    /**
     * Links the loaded layers at their link nodes.
     * @param skipMissingLayers whether links to layers not loaded are skipped
     * @return number of links
     */
    @Throws(WayFiException::class)
    fun linkLayers(skipMissingLayers: Boolean): Int = linkLayers(ptr, skipMissingLayers)

    /**
     * Adds the source, snapped to the nearest node of a layer.
     * @param idLayer layer id
     * @param x x coordinate
     * @param y y coordinate
     * @return internal id of the source node
     */
    @Throws(WayFiException::class)
    fun addSource(idLayer: Int, x: Double, y: Double): Int = addSourceById(ptr, idLayer, x, y)

    /**
     * Adds the source, snapped to the nearest node of a layer.
     * @param layerName layer name
     * @param x x coordinate
     * @param y y coordinate
     * @return internal id of the source node
     */
    @Throws(WayFiException::class)
    fun addSource(layerName: String, x: Double, y: Double): Int = addSourceByName(ptr, layerName, x, y)

    /**
     * Adds a destination, snapped to the nearest node of a layer.
     * @param idLayer layer id
     * @param x x coordinate
     * @param y y coordinate
     * @return internal id of the destination node
     */
    @Throws(WayFiException::class)
    fun addDestination(idLayer: Int, x: Double, y: Double): Int = addDestinationById(ptr, idLayer, x, y)

    /**
     * Adds a destination, snapped to the nearest node of a layer.
     * @param layerName layer name
     * @param x x coordinate
     * @param y y coordinate
     * @return internal id of the destination node
     */
    @Throws(WayFiException::class)
    fun addDestination(layerName: String, x: Double, y: Double): Int = addDestinationByName(ptr, layerName, x, y)

    /**
     * Adds every POI of a category in a layer as a destination.
     * @param idLayer layer id
     * @param category POI category
     */
    @Throws(WayFiException::class)
    fun addDestinations(idLayer: Int, category: String) = addDestinationsByLayerId(ptr, idLayer, category)

    /**
     * Adds every POI of a category in a layer as a destination.
     * @param layerName layer name
     * @param category POI category
     */
    @Throws(WayFiException::class)
    fun addDestinations(layerName: String, category: String) = addDestinationsByLayerName(ptr, layerName, category)

    /**
     * Adds every POI of a category in all layers as a destination.
     * @param category POI category
     */
    @Throws(WayFiException::class)
    fun addDestinations(category: String) = addDestinationsByCategory(ptr, category)

    /**
     * Finds the shortest path from the source to the nearest destination.
     * @return the route, or null if no destination is reachable
     */
    @Throws(WayFiException::class)
    fun findShortestPath(): Route? {
        val route = findShortestPath(ptr)
        return if (route != 0L) Route(route) else null
    }

    /**
     * Finds the shortest path from the source to each destination, in the order they were added.
     * @param addEmpty whether an unreachable destination gives a null entry or is left out
     * @return the routes
     */
    @Throws(WayFiException::class)
    fun findShortestPaths(addEmpty: Boolean): List<Route?> =
        RouteSet(findShortestPaths(ptr, addEmpty)).use { it.routes.toList() }

    /**
     * Clears the source and the destinations.
     */
    @Throws(WayFiException::class)
    fun reset() = resetWayFinder(ptr)

    /**
     * Finds a layer by name.
     * @param layerName layer name
     * @return layer id, or -1 if there is none
     */
    @Throws(WayFiException::class)
    fun findLayer(layerName: String): Int = findLayer(ptr, layerName)

    /**
     * Returns a layer.
     * @param idLayer layer id
     * @return the layer
     */
    @Throws(WayFiException::class)
    fun getLayer(idLayer: Int): Layer = Layer(getLayer(ptr, idLayer))

    /**
     * Changes the cost of the arcs joining two route nodes.
     * @param newCost new cost
     * @param nodeFrom first node
     * @param nodeTo second node
     * @param mask arcs whose mask shares a bit with it are changed
     * @return the old cost
     */
    @Throws(WayFiException::class)
    fun changeCost(newCost: Float, nodeFrom: Route.Node, nodeTo: Route.Node, mask: Int): Float =
        changeCost(ptr, newCost, nodeFrom.idNode, nodeTo.idNode, mask)

    /**
     * Changes the cost of the arcs joining two nodes named by layer and original id.
     * @param newCost new cost
     * @param layerFrom layer id of the first node
     * @param oidNodeFrom original id of the first node
     * @param layerTo layer id of the second node
     * @param oidNodeTo original id of the second node
     * @param mask arcs whose mask shares a bit with it are changed
     * @return the old cost
     */
    @Throws(WayFiException::class)
    fun changeCost(newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int): Float =
        changeCostExtended(ptr, newCost, layerFrom, oidNodeFrom, layerTo, oidNodeTo, mask)
}
