/*
 * Holds one region's subzones and the next number to hand out, as an immutable value. Lookups pick
 * a zone by position or ID, and each edit returns a new copy. The whole value is read from and
 * written to JSON with Gson.
 */
package org.bralevan.axoprotectionblock.subzone;

import com.google.gson.Gson;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public record SubzoneData(long nextNumber, List<Subzone> zones) {
    public static final SubzoneData EMPTY = new SubzoneData(1, List.of());
    private static final Gson GSON = new Gson();

    /**
     * List.copyOf keeps later changes to the caller's list out of this record. nextNumber is
     * clamped so that 0 or a negative value becomes 1. Two zones sharing an ID make construction
     * fail.
     */
    public SubzoneData {
        zones = List.copyOf(zones);
        nextNumber = Math.max(1, nextNumber);
        if (zones.stream().map(Subzone::id).distinct().count() != zones.size()) {
            throw new IllegalArgumentException("Duplicate subzone IDs");
        }
    }

    /**
     * Among enabled zones that contain the point, the highest priority wins, because of the
     * reversed comparator under min. Only the priority is reversed, so a tie goes to the smallest
     * ID string. With priorities 5 and 3, the zone with 5 is returned. The result is null when no
     * zone matches.
     */
    public Subzone at(int x, int y, int z) {
        return zones.stream()
                .filter(Subzone::enabled)
                .filter(s -> s.bounds().contains(x, y, z))
                .min(Comparator.comparingInt(Subzone::priority)
                        .reversed()
                        .thenComparing(s -> s.id().toString()))
                .orElse(null);
    }

    public Subzone get(UUID id) {
        return zones.stream()
                .filter(z -> z.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * The zone with a matching ID is swapped in place, so list order is kept. An unknown ID gives
     * an unchanged copy.
     */
    public SubzoneData replace(Subzone value) {
        return new SubzoneData(
                nextNumber,
                zones.stream()
                        .map(z -> z.id().equals(value.id()) ? value : z)
                        .toList()
        );
    }

    public SubzoneData remove(UUID id) {
        return new SubzoneData(
                nextNumber,
                zones.stream()
                        .filter(z -> !z.id().equals(id))
                        .toList()
        );
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Null or blank input, or a null parse result, yields EMPTY.
     */
    public static SubzoneData fromJson(String json) {
        if (json == null || json.isBlank()) return EMPTY;

        SubzoneData result = GSON.fromJson(json, SubzoneData.class);

        return result == null ? EMPTY : result;
    }
}
