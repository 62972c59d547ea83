/*
 * Builds a hierarchy of exceptions that each carry an integer code next to the message, grouped
 * into sealed families for I/O, JSON, GeoJSON and activation errors, plus flat classes for graph,
 * input and border failures. The companion's translate takes a numeric type and code pair and
 * returns the matching subclass, so callers can catch a whole family or one exact class. Classes
 * built without a code argument pass 0 to the base constructor.
 */
package com.selrolix.wayfi

/**
 * The base is abstract, so every instance is one of the nested subclasses; code is a public val,
 * and message goes straight to Exception.
 */
abstract class WayFiException(val code: Int, message: String) : Exception(message) {
    /**
     * This class and AlreadyInitialized take only a message and store code 0, even though
     * translate picks them from codes 1 and 2, so the incoming code is not kept on these two.
     */
    class NotInitialized(message: String) : WayFiException(0, message)
    class AlreadyInitialized(message: String) : WayFiException(0, message)
    class Impossible(code: Int, message: String) : WayFiException(code, message)
    class NotImplemented(code: Int, message: String) : WayFiException(code, message)
    class InvalidArgument(code: Int, message: String) : WayFiException(code, message)
    class IndexOutOfRange(code: Int, message: String) : WayFiException(code, message)
    class NullPointer(code: Int, message: String) : WayFiException(code, message)
    class InvalidReference(code: Int, message: String) : WayFiException(code, message)
    /**
     * MemoryAllocation, InvalidContext and Unauthorized are never returned by translate; they can
     * only be created directly, always with code 0.
     */
    class MemoryAllocation : WayFiException(0, "Memory allocation failed")
    /**
     * Because the family is sealed, a when over an IO value can name all three subclasses and
     * needs no else branch; the Json, GeoJson and Activation families below work the same way.
     */
    sealed class IO(code: Int, message: String) : WayFiException(code, message) {
        class FileNotFound(code: Int, message: String) : IO(code, message)
        class OpenFile(code: Int, message: String) : IO(code, message)
        class EOF(code: Int, message: String) : IO(code, message)
    }

    sealed class Json(code: Int, message: String) : WayFiException(code, message) {
        class UnexpectedToken(code: Int, message: String) : Json(code, message)
        class UnexpectedValue(code: Int, message: String) : Json(code, message)
        class UnexpectedEof(code: Int, message: String) : Json(code, message)
        class InvalidValue(code: Int, message: String) : Json(code, message)
        class InvalidNumber(code: Int, message: String) : Json(code, message)
        class InvalidEscape(code: Int, message: String) : Json(code, message)
        class BracketMismatch(code: Int, message: String) : Json(code, message)
    }

    sealed class GeoJson(code: Int, message: String) : WayFiException(code, message) {
        class MissingProperty(code: Int, message: String) : GeoJson(code, message)
        class BadProperty(code: Int, message: String) : GeoJson(code, message)
        class BadGeometry(code: Int, message: String) : GeoJson(code, message)
        class InvalidGeometry(code: Int, message: String) : GeoJson(code, message)
    }

    /**
     * translate maps 262 to Store and 263 to Load, which is the reverse of the order declared
     * here, so keep the two in step when adding members.
     */
    sealed class Activation(code: Int, message: String) : WayFiException(code, message) {
        class InvalidKey(code: Int, message: String) : Activation(code, message)
        class Failed(code: Int, message: String) : Activation(code, message)
        class Error(code: Int, message: String) : Activation(code, message)
        class Required(code: Int, message: String) : Activation(code, message)
        class Expired(code: Int, message: String) : Activation(code, message)
        class Load(code: Int, message: String) : Activation(code, message)
        class Store(code: Int, message: String) : Activation(code, message)
    }

    /**
     * These flat classes are produced by translate for types 1281 to 1294, one type each, in the
     * same order as declared.
     */
    class SourceSpecified(code: Int, message: String) : WayFiException(code, message)
    class SourceNotSpecified(code: Int, message: String) : WayFiException(code, message)
    class InvalidPoint(code: Int, message: String) : WayFiException(code, message)
    class MissingInput(code: Int, message: String) : WayFiException(code, message)
    class NodeNotFound(code: Int, message: String) : WayFiException(code, message)
    class LayerNotFound(code: Int, message: String) : WayFiException(code, message)
    class CategoryNotFound(code: Int, message: String) : WayFiException(code, message)
    class GraphFinalized(code: Int, message: String) : WayFiException(code, message)
    class MissingLinkLayer(code: Int, message: String) : WayFiException(code, message)
    class DuplicateArc(code: Int, message: String) : WayFiException(code, message)
    class IllegalNode(code: Int, message: String) : WayFiException(code, message)
    class NodeOutOfBorder(code: Int, message: String) : WayFiException(code, message)
    class PointOutOfBorder(code: Int, message: String) : WayFiException(code, message)
    class InvalidBorder(code: Int, message: String) : WayFiException(code, message)

    class InvalidContext : WayFiException(0, "Invalid context")
    class Unauthorized(message: String) : WayFiException(0, message)
    /**
     * Generic is the fallback class and is the only one that keeps type, since its class alone
     * cannot show which type was received.
     */
    class Generic(val type: Int, code: Int, message: String) : WayFiException(code, message)

    companion object {
        // Maps a native error type (and, for type 0, its code) to the matching exception.
        internal fun translate(type: Int, code: Int, msg: String?): Exception {
            // A null message becomes "Unknown error", so every returned exception has a non-null
            // message.
            val message = msg ?: "Unknown error"
            // The declared return type is Exception, but every branch returns a WayFiException.
            return when (type) {
                // Type 0 is the only type where the code selects the class; for example,
                // translate(0, 7, "x") falls through to Generic with type 0 and code 7.
                0 -> {
                    when (code) {
                        1 -> NotInitialized(message)
                        2 -> AlreadyInitialized(message)
                        else -> Generic(type, code, message)
                    }
                }
                // For every other matched type, the code is passed through unchanged; for example,
                // translate(261, 42, "m") gives Activation.Expired with code 42.
                1 -> Impossible(code, message)
                2 -> NotImplemented(code, message)
                3 -> InvalidArgument(code, message)
                4 -> IndexOutOfRange(code, message)
                5 -> NullPointer(code, message)
                6 -> InvalidReference(code, message)

                257 -> Activation.Required(code, message)
                258 -> Activation.Failed(code, message)
                259 -> Activation.InvalidKey(code, message)
                260 -> Activation.Error(code, message)
                261 -> Activation.Expired(code, message)
                262 -> Activation.Store(code, message)
                263 -> Activation.Load(code, message)

                513 -> IO.FileNotFound(code, message)
                514 -> IO.OpenFile(code, message)
                515 -> IO.EOF(code, message)

                769 -> Json.UnexpectedToken(code, message)
                770 -> Json.UnexpectedValue(code, message)
                771 -> Json.UnexpectedEof(code, message)
                772 -> Json.InvalidValue(code, message)
                773 -> Json.InvalidNumber(code, message)
                774 -> Json.InvalidEscape(code, message)
                775 -> Json.BracketMismatch(code, message)

                1025 -> GeoJson.MissingProperty(code, message)
                1026 -> GeoJson.BadProperty(code, message)
                1027 -> GeoJson.BadGeometry(code, message)
                1028 -> GeoJson.InvalidGeometry(code, message)

                1281 -> SourceSpecified(code, message)
                1282 -> SourceNotSpecified(code, message)
                1283 -> InvalidPoint(code, message)
                1284 -> MissingInput(code, message)
                1285 -> NodeNotFound(code, message)
                1286 -> LayerNotFound(code, message)
                1287 -> CategoryNotFound(code, message)
                1288 -> GraphFinalized(code, message)
                1289 -> MissingLinkLayer(code, message)
                1290 -> DuplicateArc(code, message)
                1291 -> IllegalNode(code, message)
                1292 -> NodeOutOfBorder(code, message)
                1293 -> PointOutOfBorder(code, message)
                1294 -> InvalidBorder(code, message)

                else -> Generic(type, code, message)
            }
        }
    }
}
