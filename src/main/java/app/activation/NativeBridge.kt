/*
 * Wraps each NativeLib entry point in a top-level Kotlin function that runs it through
 * invokeNative, so a NativeLib.Exception reaches callers as the WayFiException built by
 * WayFiException.translate. Private native helpers forward their arguments unchanged to NativeLib,
 * and a public function of matching name wraps each one. initContext is the only code that reads
 * Android state: it fills the two fields and initialises the library with the app's external files
 * directory. The other functions take a Long handle and pass it straight through, so nothing here
 * checks that a handle is live or of the right kind.
 */
package app.activation

import android.content.Context
import android.provider.Settings
import com.selrolix.wayfi.NativeLib
import com.selrolix.wayfi.WayFiException
import java.io.File

@JvmField
var packageName: String? = null

/**
 * Set from the Settings.Secure.ANDROID_ID lookup in initContext, which can itself return null, so
 * this may be null even after init.
 */
@JvmField
var androidId: String? = null

/**
 * The native side gets the directory as a path string, not a File.
 */
private fun initLibrary(ctx: Context, basePath: File) = NativeLib.gipsLibInit(ctx, basePath.path)

private fun getAuthenticationKey() = NativeLib.gipsLibGetAuthenticationKey()

private fun storeActivation(activationKey: ByteArray) = NativeLib.gipsLibStoreActivation(activationKey)

private fun nativeLoadActivation() = NativeLib.gipsLibLoadActivation()

private fun nativeGetActivationTime() = NativeLib.gipsLibGetActivationTime()

private fun nativeShutdown() = NativeLib.gipsLibShutdown()

private fun nativeCreateWayFinder() = NativeLib.gipsWayFinderCreate()

private fun nativeDeleteWayFinder(handle: Long) = NativeLib.gipsWayFinderDelete(handle)

private fun nativeSetMask(handle: Long, flags: Int) = NativeLib.gipsWayFinderSetMask(handle, flags)

private fun nativeSetDuplicateCheck(handle: Long, enable: Int) = NativeLib.gipsWayFinderSetDuplicateCheck(handle, enable)

private fun nativeLoadLayer(handle: Long, layerName: String, fileName: String, crs: Int, crsOverride: Boolean) =
    NativeLib.gipsWayFinderLoadLayer(handle, layerName, fileName, crs, crsOverride)

private fun nativeLinkLayers(handle: Long, skipMissingLayers: Boolean) = NativeLib.gipsWayFinderLinkLayers(handle, skipMissingLayers)

private fun nativeAddSourceById(handle: Long, layerId: Int, x: Double, y: Double) =
    NativeLib.gipsWayFinderAddSource1(handle, layerId, x, y)

private fun nativeAddSourceByName(handle: Long, layerName: String, x: Double, y: Double) =
    NativeLib.gipsWayFinderAddSource2(handle, layerName, x, y)

private fun nativeAddDestinationById(handle: Long, layerId: Int, x: Double, y: Double) =
    NativeLib.gipsWayFinderAddDestination1(handle, layerId, x, y)

private fun nativeAddDestinationByName(handle: Long, layerName: String, x: Double, y: Double) =
    NativeLib.gipsWayFinderAddDestination2(handle, layerName, x, y)

private fun nativeAddDestinationsByLayerId(handle: Long, layerId: Int, category: String) =
    NativeLib.gipsWayFinderAddDestinations1(handle, layerId, category)

private fun nativeAddDestinationsByLayerName(handle: Long, layerName: String, category: String) =
    NativeLib.gipsWayFinderAddDestinations2(handle, layerName, category)

private fun nativeAddDestinationsByCategory(handle: Long, category: String) =
    NativeLib.gipsWayFinderAddDestinations3(handle, category)

private fun nativeFindShortestPath(handle: Long) = NativeLib.gipsWayFinderFindShortestPath(handle)

private fun nativeFindShortestPaths(handle: Long, addEmpty: Boolean) = NativeLib.gipsWayFinderFindShortestPaths(handle, addEmpty)

private fun nativeResetWayFinder(handle: Long) = NativeLib.gipsWayFinderReset(handle)

private fun nativeFindLayer(handle: Long, layerName: String) = NativeLib.gipsWayFinderFindLayer(handle, layerName)

private fun nativeGetLayer(handle: Long, layerId: Int) = NativeLib.gipsWayFinderGetLayer(handle, layerId)

private fun nativeGetLayerCount(handle: Long) = NativeLib.gipsWayFinderGetLayerCount(handle)

private fun nativeChangeCost(handle: Long, newCost: Float, idNodeFrom: Int, idNodeTo: Int, mask: Int) =
    NativeLib.gipsWayFinderChangeCost1(handle, newCost, idNodeFrom, idNodeTo, mask)

private fun nativeChangeCostExtended(
    handle: Long, newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int
) = NativeLib.gipsWayFinderChangeCost2(handle, newCost, layerFrom, oidNodeFrom, layerTo, oidNodeTo, mask)

private fun nativeDeleteLayer(handle: Long) = NativeLib.gipsLayerDelete(handle)

private fun nativeGetLayerCrs(handle: Long) = NativeLib.gipsLayerGetCRS(handle)

/**
 * The !! turns a null name into a NullPointerException, which invokeNative does not catch, so
 * callers see it untranslated.
 */
private fun nativeGetLayerName(handle: Long) = NativeLib.gipsLayerGetName(handle)!!

private fun nativeGetLayerPoiCount(handle: Long) = NativeLib.gipsLayerGetPoiCount(handle)

/**
 * Same !! rule as the layer name, and coords is the caller's array, so any writes the native call
 * makes are visible to the caller.
 */
private fun nativeGetLayerPoi(handle: Long, idPoi: Int, coords: DoubleArray) = NativeLib.gipsLayerGetPoi(handle, idPoi, coords)!!

private fun nativeIsLayerSnapEnabled(handle: Long) = NativeLib.gipsLayerIsSnapEnabled(handle)

private fun nativeSetLayerSnapEnabled(handle: Long, enabled: Boolean) = NativeLib.gipsLayerSetSnapEnabled(handle, enabled)

private fun nativeDeleteRoute(handle: Long) = NativeLib.gipsRouteDelete(handle)

private fun nativeGetRouteCount(handle: Long) = NativeLib.gipsRouteCount(handle)

private fun nativeGetRouteCost(handle: Long) = NativeLib.gipsRouteCost(handle)

/**
 * Neither array is allocated or size-checked here; the caller supplies both.
 */
private fun nativeGetRouteNode(handle: Long, index: Int, coords: DoubleArray, ids: IntArray) =
    NativeLib.gipsRouteGetNode(handle, index, coords, ids)

private fun nativeExportRoute(handle: Long, fileName: String) = NativeLib.gipsRouteExport(handle, fileName)

private fun nativeDeleteRouteSet(handle: Long) = NativeLib.gipsRouteSetDelete(handle)

private fun nativeGetRouteSetCount(handle: Long) = NativeLib.gipsRouteSetCount(handle)

private fun nativeGetRouteSetRoute(handle: Long, i: Int) = NativeLib.gipsRouteSetGetRoute(handle, i)

// Runs a native call and turns native errors into WayFiException.
fun <T> invokeNative(method: () -> T): T = try {
    method()
} catch (e: NativeLib.Exception) {
    // Only NativeLib.Exception is mapped, from its type, code and message; any other throwable,
    // such as a NullPointerException from a !! inside method, passes through unchanged.
    throw WayFiException.translate(e.type, e.code, e.message)
}

/**
 * ctx is typed Any? so callers need no Android types. A value that is not a Context, null included,
 * fails with InvalidContext before any native call, and both fields keep their previous values.
 */
fun initContext(ctx: Any?) {
    if (ctx is Context) {
        // Both fields are written before the native init runs, so if that init throws they keep
        // the new values although the library was not initialised.
        packageName = ctx.packageName
        androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        // getExternalFilesDir(null) returns null when shared storage is unavailable; the !! then
        // throws a NullPointerException that escapes invokeNative untranslated.
        invokeNative { initLibrary(ctx, ctx.getExternalFilesDir(null)!!) }
    } else {
        throw WayFiException.InvalidContext()
    }
}

fun fetchAuthenticationKey() = invokeNative { getAuthenticationKey() }

/**
 * A block body with no declared return type makes this return Unit, so the native result is
 * dropped, unlike fetchAuthenticationKey and loadActivation.
 */
fun storeActivationKey(activationKey: ByteArray) {
    invokeNative { storeActivation(activationKey) }
}

fun loadActivation() = invokeNative { nativeLoadActivation() }

fun getActivationTime() = invokeNative { nativeGetActivationTime() }

fun shutdown() = invokeNative { nativeShutdown() }

fun createWayFinder() = invokeNative { nativeCreateWayFinder() }

fun deleteWayFinder(handle: Long) = invokeNative { nativeDeleteWayFinder(handle) }

fun setMask(handle: Long, flags: Int) = invokeNative { nativeSetMask(handle, flags) }

/**
 * enable stays an Int all the way to the native call; no Boolean conversion happens here.
 */
fun setDuplicateCheck(handle: Long, enable: Int) = invokeNative { nativeSetDuplicateCheck(handle, enable) }

fun loadLayer(handle: Long, layerName: String, fileName: String, crs: Int, crsOverride: Boolean) = invokeNative { nativeLoadLayer(handle, layerName, fileName, crs, crsOverride) }

fun linkLayers(handle: Long, skipMissingLayers: Boolean) = invokeNative { nativeLinkLayers(handle, skipMissingLayers) }

/**
 * Id-based variants forward to the native entry points numbered 1 and name-based ones to those
 * numbered 2; addSource and addDestination follow the same split.
 */
fun addSourceById(handle: Long, layerId: Int, x: Double, y: Double) = invokeNative { nativeAddSourceById(handle, layerId, x, y) }

fun addSourceByName(handle: Long, layerName: String, x: Double, y: Double) = invokeNative { nativeAddSourceByName(handle, layerName, x, y) }

fun addDestinationById(handle: Long, layerId: Int, x: Double, y: Double) = invokeNative { nativeAddDestinationById(handle, layerId, x, y) }

fun addDestinationByName(handle: Long, layerName: String, x: Double, y: Double) = invokeNative { nativeAddDestinationByName(handle, layerName, x, y) }

/**
 * The three bulk adders pick a layer by id, by name, or not at all, forwarding to the native entry
 * points numbered 1, 2 and 3, each with the category string.
 */
fun addDestinationsByLayerId(handle: Long, layerId: Int, category: String) = invokeNative { nativeAddDestinationsByLayerId(handle, layerId, category) }

fun addDestinationsByLayerName(handle: Long, layerName: String, category: String) = invokeNative { nativeAddDestinationsByLayerName(handle, layerName, category) }

fun addDestinationsByCategory(handle: Long, category: String) = invokeNative { nativeAddDestinationsByCategory(handle, category) }

fun findShortestPath(handle: Long) = invokeNative { nativeFindShortestPath(handle) }

fun findShortestPaths(handle: Long, addEmpty: Boolean) = invokeNative { nativeFindShortestPaths(handle, addEmpty) }

fun resetWayFinder(handle: Long) = invokeNative { nativeResetWayFinder(handle) }

fun findLayer(handle: Long, layerName: String) = invokeNative { nativeFindLayer(handle, layerName) }

fun getLayer(handle: Long, layerId: Int) = invokeNative { nativeGetLayer(handle, layerId) }

fun getLayerCount(handle: Long) = invokeNative { nativeGetLayerCount(handle) }

/**
 * Forwards to the native entry point numbered 1, while changeCostExtended uses the one numbered 2;
 * newCost and mask pass through without range checks.
 */
fun changeCost(handle: Long, newCost: Float, idNodeFrom: Int, idNodeTo: Int, mask: Int) =
    invokeNative { nativeChangeCost(handle, newCost, idNodeFrom, idNodeTo, mask) }

/**
 * This matches changeCost, but names each node by its layer id and original id.
 */
fun changeCostExtended(
    handle: Long, newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int
) = invokeNative { nativeChangeCostExtended(handle, newCost, layerFrom, oidNodeFrom, layerTo, oidNodeTo, mask) }

/**
 * Layer functions take their handle as a plain Long, like the way-finder functions, so nothing in
 * Kotlin tells a layer handle from any other.
 */
fun deleteLayer(handle: Long) = invokeNative { nativeDeleteLayer(handle) }

fun getLayerCrs(handle: Long) = invokeNative { nativeGetLayerCrs(handle) }

fun getLayerName(handle: Long) = invokeNative { nativeGetLayerName(handle) }

fun getLayerPoiCount(handle: Long) = invokeNative { nativeGetLayerPoiCount(handle) }

fun getLayerPoi(handle: Long, idPoi: Int, coords: DoubleArray) = invokeNative { nativeGetLayerPoi(handle, idPoi, coords) }

fun isLayerSnapEnabled(handle: Long) = invokeNative { nativeIsLayerSnapEnabled(handle) }

fun setLayerSnapEnabled(handle: Long, enabled: Boolean) = invokeNative { nativeSetLayerSnapEnabled(handle, enabled) }

/**
 * Routes and route sets each have their own native delete call.
 */
fun deleteRoute(handle: Long) = invokeNative { nativeDeleteRoute(handle) }

fun getRouteCount(handle: Long) = invokeNative { nativeGetRouteCount(handle) }

fun getRouteCost(handle: Long) = invokeNative { nativeGetRouteCost(handle) }

/**
 * index is not checked against getRouteCount before the native call.
 */
fun getRouteNode(handle: Long, index: Int, coords: DoubleArray, ids: IntArray) =
    invokeNative { nativeGetRouteNode(handle, index, coords, ids) }

fun exportRoute(handle: Long, fileName: String) = invokeNative { nativeExportRoute(handle, fileName) }

fun deleteRouteSet(handle: Long) = invokeNative { nativeDeleteRouteSet(handle) }

fun getRouteSetCount(handle: Long) = invokeNative { nativeGetRouteSetCount(handle) }

/**
 * i is not checked against getRouteSetCount; the result is whatever the native lookup returns.
 */
fun getRouteSetRoute(handle: Long, i: Int) = invokeNative { nativeGetRouteSetRoute(handle, i) }
