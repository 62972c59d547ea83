package app.activation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the single shared ActivationRequestSerializer instance rather than building one per
 * call.
 */
public final class ActivationRequestSerializers {
   @NotNull
   public final KSerializer<ActivationRequest> serializer() {
      return ActivationRequestSerializer.INSTANCE;
   }
}
