/*
 * Provides a base for closeable wrappers around a Long handle, where a handle of zero counts as
 * not alive.
 */
package com.selrolix.wayfi

abstract class WayFiNative(protected var ptr: Long) : AutoCloseable {
    companion object {
        internal val list = ArrayList<WayFiNative>()
    }

    val isAlive: Boolean
        get() = ptr != 0L

    abstract fun release()

    override fun close() {
        release()
    }
}
