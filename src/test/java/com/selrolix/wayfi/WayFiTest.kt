package com.selrolix.wayfi

import app.activation.initContext
import app.activation.shutdown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WayFiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun initIsRefusedByTheLicenceStandInAndShutsTheLibraryDown() {
        val server = LicenceServer.start(0)
        System.setProperty("wayfi.activation.url", "http://localhost:${server.address.port}/activate")
        try {
            val e = assertThrows(WayFiException.Unauthorized::class.java) { runBlocking { WayFi.init("my-dev-key", app) } }
            assertEquals("Activation refused for package org.robolectric.default", e.message)
            assertThrows(WayFiException.NotInitialized::class.java) { WayFi.activationTime }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun initWithoutServerFallsBackToTheStoredActivation() {
        unreachableLicenceServer()
        assertThrows(WayFiException.Activation.Required::class.java) { runBlocking { WayFi.init("my-dev-key", app) } }
        assertThrows(WayFiException.NotInitialized::class.java) { WayFi.activationTime }
        assertThrows(WayFiException.InvalidContext::class.java) { runBlocking { WayFi.init("my-dev-key", "not a context") } }
        assertThrows(WayFiException.InvalidContext::class.java) { runBlocking { WayFi.init("my-dev-key") } }
    }

    @Test
    fun activationTimeNeedsAnActivationAndShutdownNeedsInit() {
        initContext(app)
        try {
            assertThrows(WayFiException.AlreadyInitialized::class.java) { initContext(app) }
            assertThrows(WayFiException.Activation.Required::class.java) { WayFi.activationTime }
        } finally {
            shutdown()
        }
        assertThrows(WayFiException.NotInitialized::class.java) { WayFi.shutdown() }
    }

    @Test
    fun translateMapsNativeErrorTypes() {
        assertTrue(WayFiException.translate(0, 1, "m") is WayFiException.NotInitialized)
        assertTrue(WayFiException.translate(0, 2, "m") is WayFiException.AlreadyInitialized)
        assertEquals(3, (WayFiException.translate(0, 3, "m") as WayFiException.Generic).code)
        assertTrue(WayFiException.translate(257, 0, "m") is WayFiException.Activation.Required)
        assertTrue(WayFiException.translate(263, 0, "m") is WayFiException.Activation.Load)
        val io = WayFiException.translate(513, 2, "m") as WayFiException.IO.FileNotFound
        assertEquals(2, io.code)
        assertTrue(WayFiException.translate(1294, 0, "m") is WayFiException.InvalidBorder)
        val generic = WayFiException.translate(264, 7, null) as WayFiException.Generic
        assertEquals(listOf(264, 7, "Unknown error"), listOf(generic.type, generic.code, generic.message))
    }
}
