/*
 * Tracks one region's tax state: owner, accumulated debt, last charge time, when the debt began,
 * and status. Inputs are clamped at zero or given defaults, and addDebt and clearDebt change debt,
 * start time and status together.
 */
package org.bralevan.axoprotectionblock.tax;

import java.util.UUID;

public final class TaxRecord {

    private final UUID regionId;
    private UUID ownerId;
    private String ownerName;
    private double debt;
    private long lastChargeAt;
    private long debtStartedAt;
    private TaxStatus status;

    public TaxRecord(UUID regionId, UUID ownerId, String ownerName, double debt, long lastChargeAt, long debtStartedAt,
                     TaxStatus status) {
        this.regionId = regionId;
        this.ownerId = ownerId;
        // A null or blank name becomes "Unknown". The ownerName setter instead ignores such input
        // and keeps the current name.
        this.ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
        this.debt = Math.max(0.0, debt);
        this.lastChargeAt = Math.max(0L, lastChargeAt);
        this.debtStartedAt = Math.max(0L, debtStartedAt);
        this.status = status == null ? TaxStatus.CURRENT : status;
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

    public void ownerName(String ownerName) {
        if (ownerName != null && !ownerName.isBlank()) {
            this.ownerName = ownerName;
        }
    }

    public double debt() {
        return debt;
    }

    public void addDebt(double amount, long now) {
        if (amount <= 0.0) {
            return;
        }
        // The start time is set only when debt goes from zero to positive, so later charges keep
        // the original start; adding 5 then 3 keeps the first time and gives a debt of 8.
        if (debt <= 0.0) {
            debtStartedAt = now;
        }
        debt += amount;
        status = TaxStatus.DEBT;
    }

    public void clearDebt() {
        debt = 0.0;
        debtStartedAt = 0L;
        // A REMOVED record stays REMOVED after its debt is cleared.
        if (status != TaxStatus.REMOVED) {
            status = TaxStatus.CURRENT;
        }
    }

    public long lastChargeAt() {
        return lastChargeAt;
    }

    public void lastChargeAt(long lastChargeAt) {
        this.lastChargeAt = Math.max(0L, lastChargeAt);
    }

    public long debtStartedAt() {
        return debtStartedAt;
    }

    public void debtStartedAt(long debtStartedAt) {
        this.debtStartedAt = Math.max(0L, debtStartedAt);
    }

    public TaxStatus status() {
        return status;
    }

    public void status(TaxStatus status) {
        this.status = status == null ? TaxStatus.CURRENT : status;
    }

    public boolean hasDebt() {
        // The small tolerance makes leftover floating-point amounts such as 1e-9 count as no debt,
        // although debt() still returns them.
        return debt > 0.000001;
    }
}
