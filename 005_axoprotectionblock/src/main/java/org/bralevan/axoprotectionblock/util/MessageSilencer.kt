package org.bralevan.axoprotectionblock.util

/**
 * Shared helper for silence indicators used by message toggles.
 * Enabled toggles use values like true, enabled, on, or an actual message.
 * Silence indicators use values like false, disabled, off, silent, none, or null.
 */
object MessageSilencer {
    private val disabledTexts: Set<String> = setOf(
        "",
        "none",
        "null",
        "false",
        "off",
        "disable",
        "disabled",
        "silent",
        "silence",
        "mute",
        "muted"
    )

    @JvmStatic
    fun isDisabledText(text: String?): Boolean {
        if (text == null) return true
        // Trim and lowercase so " OFF " matches "off".
        return text.trim().lowercase() in disabledTexts
    }

    @JvmStatic
    fun isDisabledValue(value: Any?): Boolean {
        // Null and other types count as enabled here, unlike isDisabledText; lists are disabled
        // when empty or all elements are.
        return when (value) {
            is Boolean -> !value
            is String -> isDisabledText(value)
            is List<*> -> value.isEmpty() || value.all { isDisabledValue(it) }
            else -> false
        }
    }
}
