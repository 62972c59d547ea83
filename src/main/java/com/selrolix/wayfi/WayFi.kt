package com.selrolix.wayfi

import app.activation.ActivationClient
import app.activation.fetchAuthenticationKey
import app.activation.getActivationTime
import app.activation.initContext
import app.activation.loadActivation
import app.activation.storeActivationKey
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * WayFi context.
 */
object WayFi {
    private var initialized: Boolean = false
    private var activated: Boolean = false

    /**
     * Library name.
     */
    val libName: String get() = "Acme Way-Fi"

    /**
     * Library version.
     */
    val libVersion: String get() = "1.0.0"

    /**
     * Activation time of the current activation key.
     */
    val activationTime: Long get() {
        return getActivationTime()
    }

    /**
     * Init the library.
     * @param devKey development key.
     * @param context optional context (e.g. android.content.Context).
     * @throws WayFiException if initialization failed
     */
    @OptIn(ExperimentalEncodingApi::class)
    @Throws(WayFiException::class)
    suspend fun init(devKey: String, context: Any? = null) {
        initContext(context)
        initialized = true
        try {
            // A fresh activation is requested only until one succeeds in this process; later
            // calls, or a null response, fall through to loadActivation.
            if (!activated) {
                val key = fetchAuthenticationKey()
                // The key is sent Base64-encoded, and the response is Base64-decoded before it is
                // stored.
                val activation = ActivationClient().activate(devKey, Base64.encode(key))
                if (activation!=null) {
                    storeActivationKey(Base64.decode(activation))
                    activated = true
                    // Returning here skips loadActivation once a new activation has just been
                    // stored.
                    return
                }
            }
            loadActivation()
        } catch (e: Exception) {
            // Any failure shuts down the native library before the exception is rethrown.
            app.activation.shutdown()
            throw e
        }
    }

    fun releaseAll() {
        for (wfn in WayFiNative.list) {
            wfn.release()
        }
        WayFiNative.list.clear()
    }

    /**
     * Shutdown the library and release all resources.
     * @throws WayFiException if not initialized
     */
    @Throws(WayFiException::class)
    fun shutdown() {
        if (initialized) {
            // Wrapped objects are freed before shutdown, so every delete call runs while the
            // library is still initialized.
            releaseAll()
            app.activation.shutdown()
            initialized = false
        } else {
            // Calling shutdown a second time, or calling it before init, throws.
            throw WayFiException.NotInitialized("Library not initialized")
        }
    }
}
