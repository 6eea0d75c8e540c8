/*
 * Decides whether a configured message value means the message is switched off.
 */
package org.bralevan.axoprotectionblock.util;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MessageSilencer {
    /**
     * Compared after trimming and lowercasing, so " Off " or "MUTED" also count.
     */
    private static final Set<String> DISABLED_TEXTS = Set.of("", "none", "null", "false", "off", "disable", "disabled", "silent", "silence", "mute", "muted");

    private MessageSilencer() {
    }

    public static boolean isDisabledText(String text) {
        return text == null || DISABLED_TEXTS.contains(text.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The boolean false disables a message and true does not. A list counts as disabled when it is
     * empty or when every element is, checked recursively; for example ["", "off"] is disabled but
     * ["off", "Hi"] is not. A null value or any other type returns false.
     */
    public static boolean isDisabledValue(Object value) {
        if (value instanceof Boolean bool) {
            return !bool;
        }
        if (value instanceof String text) {
            return isDisabledText(text);
        }
        if (value instanceof List<?> list) {
            return list.isEmpty() || list.stream().allMatch(MessageSilencer::isDisabledValue);
        }
        return false;
    }
}
