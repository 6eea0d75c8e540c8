/*
 * Holds the purge settings read from the purge-system section of the plugin config. Missing or
 * unreadable entries fall back to defaults. from() builds the record, using small helpers that map
 * names to modes, boss bar colors, boss bar styles and sounds. disabledConfig() supplies a
 * turned-off record when the section is absent.
 */
package org.bralevan.axoprotectionblock.purge;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record PurgeConfig(
        boolean enabled,
        PurgeMode mode,
        Set<DayOfWeek> scheduleDays,
        LocalTime scheduleStartTime,
        long scheduleDurationMinutes,
        long intervalHours,
        long intervalDurationMinutes,
        boolean bossBarEnabled,
        BarColor bossBarColor,
        BarStyle bossBarStyle,
        String bossBarTitleActive,
        boolean titleStartEnabled,
        String titleStartTitle,
        String titleStartSubtitle,
        Sound titleStartSound,
        boolean titleEndEnabled,
        String titleEndTitle,
        String titleEndSubtitle,
        Sound titleEndSound,
        List<Integer> warningMinutes
) {
    public enum PurgeMode {
        SCHEDULE,
        INTERVAL,
        MANUAL;

        /**
         * Blank, missing or unknown names fall back to SCHEDULE. Matching ignores case and
         * surrounding spaces, so " interval " gives INTERVAL.
         */
        public static PurgeMode from(String value) {
            if (value == null || value.isBlank()) {
                return SCHEDULE;
            }
            try {
                return PurgeMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return SCHEDULE;
            }
        }
    }

    public static PurgeConfig from(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("purge-system");
        // Without the section, the whole system is off.
        if (section == null) {
            return disabledConfig();
        }

        boolean enabled = section.getBoolean("enabled", false);
        PurgeMode mode = PurgeMode.from(section.getString("mode", "SCHEDULE"));

        // Schedule parsing
        Set<DayOfWeek> scheduleDays = EnumSet.noneOf(DayOfWeek.class);
        List<String> rawDays = section.getStringList("schedule.days");
        // Unknown day names are skipped. If none remain, Friday and Saturday are used.
        for (String dayStr : rawDays) {
            try {
                scheduleDays.add(DayOfWeek.valueOf(dayStr.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (scheduleDays.isEmpty()) {
            scheduleDays = EnumSet.of(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY);
        }

        String rawStartTime = section.getString("schedule.start-time", "20:00");
        LocalTime scheduleStartTime;
        try {
            // The H:m pattern takes one or more digits per field, so "8:5" parses as 08:05.
            // Anything unparseable becomes 20:00.
            scheduleStartTime = LocalTime.parse(rawStartTime.trim(), DateTimeFormatter.ofPattern("H:m"));
        } catch (Exception ignored) {
            scheduleStartTime = LocalTime.of(20, 0);
        }

        // Durations and the interval are raised to at least 1, so 0 or a negative value becomes 1.
        long scheduleDuration = Math.max(1, section.getLong("schedule.duration-minutes", 120));

        // Interval parsing
        long intervalHours = Math.max(1, section.getLong("interval.interval-hours", 168));
        long intervalDuration = Math.max(1, section.getLong("interval.duration-minutes", 120));

        // Boss Bar parsing
        boolean bossBarEnabled = section.getBoolean("bossbar.enabled", true);
        BarColor bossBarColor = parseBarColor(section.getString("bossbar.color", "RED"));
        BarStyle bossBarStyle = parseBarStyle(section.getString("bossbar.style", "SOLID"));
        String bossBarTitleActive = section.getString("bossbar.title-active", "&c&l⚔️ PURGA EN CURSO &7| &fTiempo restante: &e%time_left%");

        // Effects parsing (Start)
        boolean titleStartEnabled = section.getBoolean("effects.title-on-start.enabled", true);
        String titleStartTitle = section.getString("effects.title-on-start.title", "&c&l⚔️ ¡LA PURGA HA COMENZADO!");
        String titleStartSubtitle = section.getString("effects.title-on-start.subtitle", "&7Todas las protecciones han sido desactivadas por %duration%m");
        Sound titleStartSound = parseSound(section.getString("effects.title-on-start.sound", "ENTITY_ENDER_DRAGON_GROWL"));

        // Effects parsing (End)
        boolean titleEndEnabled = section.getBoolean("effects.title-on-end.enabled", true);
        String titleEndTitle = section.getString("effects.title-on-end.title", "&a&l🛡️ LA PURGA HA FINALIZADO");
        String titleEndSubtitle = section.getString("effects.title-on-end.subtitle", "&7La seguridad de todas las protecciones ha sido restaurada");
        Sound titleEndSound = parseSound(section.getString("effects.title-on-end.sound", "UI_TOAST_CHALLENGE_COMPLETE"));

        // Warnings parsing
        List<Integer> warningMinutes = section.getIntegerList("notifications.warning-minutes");
        if (warningMinutes.isEmpty()) {
            warningMinutes = List.of(60, 30, 15, 5, 1);
        }

        return new PurgeConfig(
                enabled, mode, scheduleDays, scheduleStartTime, scheduleDuration,
                intervalHours, intervalDuration,
                bossBarEnabled, bossBarColor, bossBarStyle, bossBarTitleActive,
                titleStartEnabled, titleStartTitle, titleStartSubtitle, titleStartSound,
                titleEndEnabled, titleEndTitle, titleEndSubtitle, titleEndSound,
                warningMinutes
        );
    }

    public static PurgeConfig disabledConfig() {
        // All effects and the bar are off, both sounds are null and there are no warnings,
        // matching enabled=false.
        return new PurgeConfig(
                false, PurgeMode.SCHEDULE, Set.of(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY),
                LocalTime.of(20, 0), 120, 168, 120,
                false, BarColor.RED, BarStyle.SOLID, "&c&l⚔️ PURGA EN CURSO &7| &fTiempo restante: &e%time_left%",
                false, "", "", null,
                false, "", "", null,
                List.of()
        );
    }

    /**
     * Missing or unknown colors fall back to RED, and styles below fall back to SOLID in the same
     * way.
     */
    private static BarColor parseBarColor(String value) {
        if (value == null) return BarColor.RED;
        try {
            return BarColor.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return BarColor.RED;
        }
    }

    private static BarStyle parseBarStyle(String value) {
        if (value == null) return BarStyle.SOLID;
        try {
            return BarStyle.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return BarStyle.SOLID;
        }
    }

    /**
     * Tries the enum constant name first, such as ENTITY_ENDER_DRAGON_GROWL, then the lowercase
     * minecraft key. Blank input or a failed lookup returns null, which PurgeManager treats as no
     * sound.
     */
    private static Sound parseSound(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return Sound.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            // Fall back to a registry lookup by minecraft key, e.g. "entity.ender_dragon.growl"
            try {
                NamespacedKey key = NamespacedKey.minecraft(value.trim().toLowerCase(Locale.ROOT));
                return Registry.SOUNDS.get(key);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
