package app.activation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Licence server's answer.
 * @param activation Base64 activation key, null when none is granted
 * @param message the server's message
 */
@Serializable
class ActivationResult(
    val activation: String? = null,
    val message: String? = null,
)

/**
 * Generated serializer of ActivationResult, handed out by ActivationResultSerializers.
 */
object ActivationResultSerializer : KSerializer<ActivationResult> by ActivationResult.serializer()
