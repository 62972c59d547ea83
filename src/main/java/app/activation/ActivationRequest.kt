package app.activation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Activation request posted to the licence server.
 * @param devKey development key given to WayFi.init
 * @param key Base64 authentication key of this device
 * @param packageName package name of the app, set by initContext
 * @param androidId Android id of the device, set by initContext
 */
@Serializable
class ActivationRequest(
    val devKey: String,
    val key: String,
    val packageName: String? = null,
    val androidId: String? = null,
)

/**
 * Generated serializer of ActivationRequest, handed out by ActivationRequestSerializers.
 */
object ActivationRequestSerializer : KSerializer<ActivationRequest> by ActivationRequest.serializer()
