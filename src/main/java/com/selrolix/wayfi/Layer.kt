package com.selrolix.wayfi

import app.activation.deleteLayer
import app.activation.getLayerCrs
import app.activation.getLayerName
import app.activation.getLayerPoi
import app.activation.getLayerPoiCount
import app.activation.isLayerSnapEnabled
import app.activation.setLayerSnapEnabled

/**
 * A layer loaded by a WayFinder.
 */
class Layer internal constructor(ptr: Long) : WayFiNative(ptr) {

    /**
     * A point of interest of a layer.
     * @param data the POI's properties as JSON text
     * @param x x coordinate
     * @param y y coordinate
     */
    class Poi(
        val data: String,
        val x: Double,
        val y: Double,
    )

    /**
     * Registering in list lets WayFi.releaseAll free this layer handle when the library is shut down.
     */
    init {
        list.add(this)
    }

    /**
     * Releases the native resource.
     */
    override fun release() {
        if (ptr != 0L) {
            deleteLayer(ptr)
            ptr = 0
        }
    }

    /**
     * Name of the layer.
     */
    val name: String
        @Throws(WayFiException::class) get() = getLayerName(ptr)

    /**
     * Coordinate reference system (EPSG code) of the layer.
     */
    val crs: Int
        @Throws(WayFiException::class) get() = getLayerCrs(ptr)

    /**
     * Number of POIs in the layer.
     */
    val poiCount: Int
        @Throws(WayFiException::class) get() = getLayerPoiCount(ptr)

    /**
     * Whether points added on this layer snap to its nearest node.
     */
    var isSnapEnabled: Boolean
        @Throws(WayFiException::class) get() = isLayerSnapEnabled(ptr)
        @Throws(WayFiException::class) set(value) = setLayerSnapEnabled(ptr, value)

    /**
     * Returns a POI of the layer.
     * @param idPoi index of the POI
     * @return the POI
     */
    @Throws(WayFiException::class)
    fun getPoi(idPoi: Int): Poi {
        // coords holds [x, y], filled by native code.
        val coords = DoubleArray(2)
        val data = getLayerPoi(ptr, idPoi, coords)
        return Poi(data, coords[0], coords[1])
    }
}
