/*
 * Record pairing a flag with its state, whether it is effectively allowed, and a source label.
 */
package org.bralevan.axoprotectionblock.api.model;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

public record FlagSnapshot(ProtectionFlag flag, FlagState state, boolean effectiveAllowed, String source) {
}
