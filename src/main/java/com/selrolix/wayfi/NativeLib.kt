/*
 * Declares the JNI entry points of a native library, grouped by the handle they act on:
 * library-level calls that take no handle, then way finder, layer, route and route set calls.
 * Native objects travel as Long handles, and each call in a group takes its handle as the first
 * argument. The way finder, layer, route and route set groups each have a delete call that frees
 * its handle. The nested Exception class carries a type id and an error code beside the message.
 */
package com.selrolix.wayfi

import android.content.Context
import java.io.InputStream

/**
 * JNI bridge to the native WayFi library.
 */
internal object NativeLib {
    /**
     * Runs once, on first access to the object, so the native library is linked before any
     * external function below can be called; if the library cannot be found, System.loadLibrary
     * throws UnsatisfiedLinkError and the object fails to initialize.
     */
    init {
        System.loadLibrary("wayfi")
    }

    external fun gipsLibInit(context: Context?, path: String)
    external fun gipsLibGetAuthenticationKey(): ByteArray
    external fun gipsLibStoreActivation(activationKey: ByteArray): Long
    external fun gipsLibLoadActivation()
    external fun gipsLibGetActivationTime(): Long
    external fun gipsLibShutdown()

    /**
     * Returns the handle that every gipsWayFinder call below takes as phWayFinder;
     * gipsWayFinderDelete frees it.
     */
    external fun gipsWayFinderCreate(): Long
    external fun gipsWayFinderDelete(phWayFinder: Long)
    external fun gipsWayFinderSetMask(phWayFinder: Long, mask: Int)
    external fun gipsWayFinderSetDuplicateCheck(phWayFinder: Long, chk: Int)
    /**
     * The file and stream variants take the same layer name, CRS id and override flag and differ
     * only in where the layer data is read from.
     */
    external fun gipsWayFinderLoadLayer(phWayFinder: Long, layerName: String?, fileName: String?, crs: Int, crsOverride: Boolean): Int
    external fun gipsWayFinderLoadLayerFromStream(phWayFinder: Long, layerName: String?, inputStream: InputStream?, crs: Int, crsOverride: Boolean): Int
    external fun gipsWayFinderLinkLayers(phWayFinder: Long, skipMissingLayers: Boolean): Int
    /**
     * The numbered variants differ in how the target layer is given: 1 takes a layer id, 2 a layer
     * name, and gipsWayFinderAddDestinations3 takes only a category.
     */
    external fun gipsWayFinderAddSource1(phWayFinder: Long, idLayer: Int, x: Double, y: Double): Int
    external fun gipsWayFinderAddSource2(phWayFinder: Long, layerName: String?, x: Double, y: Double): Int
    external fun gipsWayFinderAddDestination1(phWayFinder: Long, idLayer: Int, x: Double, y: Double): Int
    external fun gipsWayFinderAddDestination2(phWayFinder: Long, layerName: String?, x: Double, y: Double): Int
    external fun gipsWayFinderAddDestinations1(phWayFinder: Long, idLayer: Int, category: String?)
    external fun gipsWayFinderAddDestinations2(phWayFinder: Long, layerName: String?, category: String?)
    external fun gipsWayFinderAddDestinations3(phWayFinder: Long, category: String?)
    external fun gipsWayFinderFindShortestPath(phWayFinder: Long): Long
    external fun gipsWayFinderFindShortestPaths(phWayFinder: Long, addEmpty: Boolean): Long
    external fun gipsWayFinderReset(phWayFinder: Long)
    external fun gipsWayFinderFindLayer(phWayFinder: Long, layerName: String?): Int
    external fun gipsWayFinderGetLayer(phWayFinder: Long, idLayer: Int): Long
    external fun gipsWayFinderGetLayerCount(phWayFinder: Long): Int
    external fun gipsWayFinderChangeCost1(phWayFinder: Long, newCost: Float, idNodeFrom: Int, idNodeTo: Int, mask: Int): Float
    external fun gipsWayFinderChangeCost2(phWayFinder: Long, newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int): Float

    external fun gipsLayerDelete(phLayer: Long)
    external fun gipsLayerGetCRS(phLayer: Long): Int
    external fun gipsLayerGetName(phLayer: Long): String?
    external fun gipsLayerGetPoiCount(phLayer: Long): Int
    external fun gipsLayerGetPoi(phLayer: Long, idPoi: Int, coords: DoubleArray?): String?
    external fun gipsLayerIsSnapEnabled(phLayer: Long): Boolean
    external fun gipsLayerSetSnapEnabled(phLayer: Long, value: Boolean)

    external fun gipsRouteDelete(phRoute: Long)
    external fun gipsRouteCount(phRoute: Long): Int
    external fun gipsRouteCost(phRoute: Long): Float
    external fun gipsRouteGetNode(phRoute: Long, i: Int, coords: DoubleArray?, ids: IntArray?)
    external fun gipsRouteExport(phRoute: Long, fileName: String?)

    external fun gipsRouteSetDelete(phRouteSet: Long)
    external fun gipsRouteSetCount(phRouteSet: Long): Int
    external fun gipsRouteSetGetRoute(phRouteSet: Long, i: Int): Long

    /**
     * Native exception passed from JNI layer.
     * @param type exception type id
     * @param code error code
     * @param message human-readable message
     */
    class Exception(val type: Int, val code: Int, message: String?) : java.lang.Exception(message)
}
