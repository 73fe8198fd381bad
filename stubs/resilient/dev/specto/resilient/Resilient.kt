// Stand-in for the maker's error-reporting library, which no registry serves. It holds only the
// members the plugin calls and is compiled into the plugin jar.
package dev.specto.resilient

object Resilient {
    enum class Level {
        DEBUG_NONE,
        DEBUG_CLIENT,
        DEBUG_ALL;

        /**
         * A report throws when its level is within [minimumLevelToThrow]; DEBUG_NONE never throws.
         */
        fun shouldThrow() = this != DEBUG_NONE && this <= minimumLevelToThrow

        fun throwException(message: String): Nothing = throw IllegalStateException(message)
    }

    var minimumLevelToThrow = Level.DEBUG_NONE

    var onErrorHandle: ((Level, Any) -> Unit)? = null
}

/**
 * Reports a client-side problem: throws when the level asks for it, else hands it to the handler.
 */
fun clientDebug(message: Any) {
    val level = Resilient.Level.DEBUG_CLIENT
    if (level.shouldThrow()) {
        level.throwException(message.toString())
    }
    Resilient.onErrorHandle?.invoke(level, message)
}
