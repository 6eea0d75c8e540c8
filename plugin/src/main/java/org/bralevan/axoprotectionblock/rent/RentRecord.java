/*
 * Keeps the mutable rent state of one region: owner, current renter, price, term length and the
 * epoch-millisecond window of the current rental. A record with no renter is a listing; start
 * fills in a renter and a term, renew extends the term, and clearRenter returns the record to a
 * listing. notifiedHours records which expiry warnings were already sent during the current term
 * and is emptied whenever the term changes.
 */
package org.bralevan.axoprotectionblock.rent;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class RentRecord {

    private final UUID regionId;
    private UUID ownerId;
    private String ownerName;
    private UUID renterId;
    private String renterName;
    private double price;
    private long durationMillis;
    private long startedAt;
    private long expiresAt;
    private boolean autoRenew;
    /**
     * Copied on input and on output, so outside code can change it only through markNotified and
     * the term methods.
     */
    private final Set<Integer> notifiedHours;

    public RentRecord(
            UUID regionId,
            UUID ownerId,
            String ownerName,
            UUID renterId,
            String renterName,
            double price,
            long durationMillis,
            long startedAt,
            long expiresAt,
            boolean autoRenew,
            Set<Integer> notifiedHours) {
        this.regionId = regionId;
        this.ownerId = ownerId;
        // Inputs are normalised rather than rejected: blank owner names become "Unknown", a null
        // renter name becomes "", and negative numbers are clamped to zero.
        this.ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
        this.renterId = renterId;
        this.renterName = renterName == null ? "" : renterName;
        this.price = Math.max(0.0D, price);
        this.durationMillis = Math.max(0L, durationMillis);
        this.startedAt = Math.max(0L, startedAt);
        this.expiresAt = Math.max(0L, expiresAt);
        this.autoRenew = autoRenew;
        this.notifiedHours = new LinkedHashSet<>(notifiedHours == null ? Set.of() : notifiedHours);
    }

    public UUID regionId() {
        return regionId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public void ownerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String ownerName() {
        return ownerName;
    }

    /**
     * Null or blank names are ignored, and the previous name is kept.
     */
    public void ownerName(String ownerName) {
        if (ownerName != null && !ownerName.isBlank()) {
            this.ownerName = ownerName;
        }
    }

    public UUID renterId() {
        return renterId;
    }

    public void renterId(UUID renterId) {
        this.renterId = renterId;
    }

    public String renterName() {
        return renterName;
    }

    public void renterName(String renterName) {
        this.renterName = renterName == null ? "" : renterName;
    }

    public double price() {
        return price;
    }

    public void price(double price) {
        this.price = Math.max(0.0D, price);
    }

    public long durationMillis() {
        return durationMillis;
    }

    public void durationMillis(long durationMillis) {
        this.durationMillis = Math.max(0L, durationMillis);
    }

    public long startedAt() {
        return startedAt;
    }

    public void startedAt(long startedAt) {
        this.startedAt = Math.max(0L, startedAt);
    }

    public long expiresAt() {
        return expiresAt;
    }

    public void expiresAt(long expiresAt) {
        this.expiresAt = Math.max(0L, expiresAt);
    }

    public boolean autoRenew() {
        return autoRenew;
    }

    public void autoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public boolean listed() {
        return renterId == null;
    }

    /**
     * Compares with the wall clock, so an expired record that still has a renter is neither listed
     * nor active until clearRenter runs.
     */
    public boolean active() {
        return renterId != null && expiresAt > System.currentTimeMillis();
    }

    public void start(UUID renterId, String renterName, long now) {
        this.renterId = renterId;
        this.renterName = renterName == null || renterName.isBlank() ? "Unknown" : renterName;
        this.startedAt = now;
        this.expiresAt = now + durationMillis;
        notifiedHours.clear();
    }

    public void renew(long now) {
        // Extends from whichever is later, the current expiry or now. With a 24h duration,
        // renewing 2h before expiry ends 26h from now, while renewing after expiry ends 24h from
        // now. startedAt still moves to now.
        long base = Math.max(now, expiresAt);
        startedAt = now;
        expiresAt = base + durationMillis;
        notifiedHours.clear();
    }

    public void clearRenter() {
        renterId = null;
        renterName = "";
        startedAt = 0L;
        expiresAt = 0L;
        autoRenew = false;
        notifiedHours.clear();
    }

    public Set<Integer> notifiedHours() {
        return new LinkedHashSet<>(notifiedHours);
    }

    /**
     * Returns true only the first time an hour value is added within a term, so callers can send
     * each warning once.
     */
    public boolean markNotified(int hours) {
        return notifiedHours.add(hours);
    }
}
