package app.activation

import com.selrolix.wayfi.WayFiException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Client of the licence server, whose address is the system property wayfi.activation.url.
 */
class ActivationClient {
    /**
     * Requests an activation for this device.
     * @param devKey development key
     * @param key Base64 authentication key of the device
     * @return Base64 activation key, or null when the server grants none or can't be reached
     * @throws WayFiException.Unauthorized if the server refuses the request
     */
    @Throws(WayFiException::class)
    suspend fun activate(devKey: String, key: String): String? = withContext(Dispatchers.IO) {
        val body = Json.encodeToString(ActivationRequestSerializers().serializer(), ActivationRequest(devKey, key, packageName, androidId))
        try {
            val url = System.getProperty("wayfi.activation.url", "http://localhost:8765/activate")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            fun result(stream: InputStream?) =
                stream?.use { Json.decodeFromString(ActivationResultSerializers().serializer(), it.readBytes().decodeToString()) }
            when (status) {
                HttpURLConnection.HTTP_OK -> result(connection.inputStream)?.activation
                in 400..499 -> throw WayFiException.Unauthorized(
                    result(connection.errorStream)?.message ?: "Activation refused ($status)"
                )
                else -> null
            }
        } catch (e: IOException) {
            null
        }
    }
}
