/*
 * Wraps a native route-set handle and exposes its routes through an indexable, iterable accessor.
 * Each instance adds itself to the shared WayFiNative list, so WayFi.releaseAll can free it, and
 * release deletes the handle at most once by zeroing it.
 */
package com.selrolix.wayfi

import app.activation.deleteRouteSet
import app.activation.getRouteSetCount
import app.activation.getRouteSetRoute

/**
 * A collection of routes.
 */
internal class RouteSet(ptr: Long) : WayFiNative(ptr) {

    // accessor for routes in the set
    val routes = RouteAccessor()

    init {
        list.add(this)
    }

    /**
     * Releases the native resource.
     */
    override fun release() {
        if (ptr != 0L) {
            deleteRouteSet(ptr)
            ptr = 0
        }
    }

    /**
     * Iterable accessor for stored routes.
     */
    inner class RouteAccessor : Iterable<Route?> {
        val size: Int get() = getRouteSetCount(ptr)

        @Throws(WayFiException::class)
        operator fun get(index: Int): Route? {
            val route = getRouteSetRoute(ptr, index)
            // A zero handle yields null rather than a Route, so iteration can produce null
            // entries; each non-null Route also adds itself to the shared list.
            return if (route != 0L) Route(route) else null
        }

        override fun iterator(): Iterator<Route?> {
            // The count is read once when iteration starts, so the iterator's length stays fixed
            // for that pass.
            val size = size
            return object : Iterator<Route?> {
                private var index = 0
                override fun hasNext() = index < size
                override fun next(): Route? = get(index++)
            }
        }
    }
}
