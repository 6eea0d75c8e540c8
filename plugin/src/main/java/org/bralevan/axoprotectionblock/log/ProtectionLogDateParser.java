package org.bralevan.axoprotectionblock.log;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Lee la fecha de un filtro de logs ({@code /apb logs date <fecha>} o el chat del menú).
 *
 * <p>Acepta el formato de fecha de {@code logs.date-format} (con o sin hora),
 * {@code dd/MM/yyyy} y {@code yyyy-MM-dd}. Una fecha sola abarca el día entero;
 * una fecha con hora empieza en esa hora y llega al final de ese día.
 * Se usa la zona horaria del servidor, igual que al mostrar las fechas.</p>
 */
public final class ProtectionLogDateParser {

    private static final List<String> DATE_PATTERNS = List.of("dd/MM/uuuu", "uuuu-MM-dd");

    private ProtectionLogDateParser() {
    }

    public static Optional<ProtectionLogDateRange> parse(String input, String configuredFormat) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        String value = input.trim();
        ZoneId zone = ZoneId.systemDefault();

        Optional<LocalDateTime> dateTime = parseDateTime(value, configuredFormat);
        if (dateTime.isPresent()) {
            LocalDateTime start = dateTime.get();
            long from = start.atZone(zone).toInstant().toEpochMilli();
            return Optional.of(new ProtectionLogDateRange(from, endOfDay(start.toLocalDate(), zone)));
        }

        for (DateTimeFormatter formatter : dateFormatters(configuredFormat)) {
            try {
                LocalDate date = LocalDate.parse(value, formatter);
                long from = date.atStartOfDay(zone).toInstant().toEpochMilli();
                return Optional.of(new ProtectionLogDateRange(from, endOfDay(date, zone)));
            } catch (DateTimeParseException ignored) {
                // Se prueba el siguiente formato.
            }
        }
        return Optional.empty();
    }

    private static Optional<LocalDateTime> parseDateTime(String value, String configuredFormat) {
        DateTimeFormatter formatter = formatter(configuredFormat);
        if (formatter == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(LocalDateTime.parse(value, formatter));
        } catch (DateTimeParseException ignored) {
            return Optional.empty();
        }
    }

    private static List<DateTimeFormatter> dateFormatters(String configuredFormat) {
        List<DateTimeFormatter> formatters = new ArrayList<>();
        DateTimeFormatter configured = formatter(configuredFormat);
        if (configured != null) {
            formatters.add(configured);
        }
        for (String pattern : DATE_PATTERNS) {
            formatters.add(DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT));
        }
        return formatters;
    }

    private static DateTimeFormatter formatter(String pattern) {
        if (pattern == null || pattern.isBlank()) {
            return null;
        }
        try {
            return DateTimeFormatter.ofPattern(pattern.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static long endOfDay(LocalDate date, ZoneId zone) {
        return date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
    }
}
