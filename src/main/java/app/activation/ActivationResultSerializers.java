package app.activation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the single shared ActivationResultSerializer instance rather than building one per
 * call.
 */
public final class ActivationResultSerializers {
   @NotNull
   public final KSerializer<ActivationResult> serializer() {
      return ActivationResultSerializer.INSTANCE;
   }
}
