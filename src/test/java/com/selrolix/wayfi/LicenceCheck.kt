package com.selrolix.wayfi

import app.activation.initContext
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/**
 * Points WayFi.init at a licence server address where nothing listens, and returns it.
 */
fun unreachableLicenceServer(): String {
    val server = LicenceServer.start(0)
    val url = "http://localhost:${server.address.port}/activate"
    server.stop(0)
    System.setProperty("wayfi.activation.url", url)
    return url
}

/**
 * Starts the native library behind the licence check, as an app without activation does:
 * WayFi.init is refused, then initContext brings the native library up.
 */
fun startBehindLicenceCheck() {
    unreachableLicenceServer()
    runCatching { runBlocking { WayFi.init("test-dev-key", RuntimeEnvironment.getApplication()) } }
    initContext(RuntimeEnvironment.getApplication())
}
