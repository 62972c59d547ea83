package com.selrolix.wayfi

import app.activation.deleteRoute
import app.activation.exportRoute
import app.activation.getRouteCost
import app.activation.getRouteCount
import app.activation.getRouteNode

/**
 * A route.
 */
class Route internal constructor(ptr: Long) : WayFiNative(ptr) {

    // accessor for route nodes
    val nodes = NodeAccessor()

    /**
     * A node of a route.
     * @param idNode internal node id
     * @param originalId original node id
     * @param layerId layer id
     * @param x x coordinate
     * @param y y coordinate
     */
    class Node(
        internal val idNode: Int = 0,
        val originalId: Int = 0,
        val layerId: Int = 0,
        val x: Double = 0.0,
        val y: Double = 0.0,
    )

    /**
     * Registering in list lets WayFi.releaseAll free this route when the library is shut down.
     */
    init {
        list.add(this)
    }

    /**
     * Releases the native resource.
     */
    override fun release() {
        // Zeroing ptr after the delete makes a second release a no-op, such as a manual release
        // followed by releaseAll.
        if (ptr != 0L) {
            deleteRoute(ptr)
            ptr = 0
        }
    }

    /**
     * Returns the cost of the route.
     * @return cost of the route
     */
    fun getCost(): Float {
        return getRouteCost(ptr)
    }

    /**
     * Exports the route to a file.
     * @param fileName output file name
     */
    @Throws(WayFiException::class)
    fun export(fileName: String) {
        exportRoute(ptr, fileName)
    }

    /**
     * Iterable accessor for route nodes.
     */
    inner class NodeAccessor : Iterable<Node> {
        val size: Int get() = getRouteCount(ptr)

        @Throws(WayFiException::class)
        operator fun get(index: Int): Node {
            // ids holds [original id, internal id, layer id] and center holds [x, y], filled by
            // native code.
            val ids = IntArray(3)
            val center = DoubleArray(2)
            getRouteNode(ptr, index, center, ids)
            // The order is remapped to the Node constructor order of idNode, originalId, layerId,
            // x, y.
            return Node(ids[1], ids[0], ids[2], center[0], center[1])
        }

        override fun iterator(): Iterator<Node> {
            // The node count is read once, when the iterator is created.
            val size = size
            return object : Iterator<Node> {
                private var index = 0
                override fun hasNext() = index < size
                override fun next(): Node = get(index++)
            }
        }
    }
}
