/*
 * Keeps every rent record for protection regions in one in-memory map keyed by region id, and
 * drives each record from listing through purchase, renewal, cancellation and expiry. Records are
 * filled from RentStorage by load(), and every change is followed by saveAsync(), which writes a
 * snapshot back. Money moves through the Vault hook: the renter is charged first, then the owner
 * may be paid, and the renter is added as a region member. Call load() before start(). A repeating
 * task started by start() runs processExpirations, and shutdown() cancels that task and saves
 * synchronously.
 */
package org.bralevan.axoprotectionblock.rent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.VaultHook;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class RentManager implements Listener {
    /**
     * Accepts digits with an optional h or d suffix, in any case; parseDuration treats a missing
     * suffix as hours. So "12" is 12 hours and "3D" is 3 days, while "1h30" and "2w" are rejected.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(?i)^([0-9]+)([hd])?$");
    /**
     * Orders records by owner name, then by renter name, both ignoring case. The region id string
     * is the final tie-break, so records with the same names still come out in a fixed order.
     */
    private static final Comparator<RentRecord> RECORD_ORDER = Comparator
            .comparing((RentRecord record) -> record.ownerName(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(RentRecord::renterName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(record -> record.regionId().toString());

    private final JavaPlugin plugin;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final SchedulerAdapter schedulerAdapter;
    private final RentStorage storage;
    private final VaultHook vaultHook;
    /**
     * Holds at most one record per region, whether it is a listing or a rental. A concurrent map
     * is used because saveAsync copies the values on an async thread while commands and the
     * expiration task change the map.
     */
    private final ConcurrentMap<UUID, RentRecord> records = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole object on each load, so readers see either the old or the new config,
     * never a mix.
     */
    private volatile RentConfig config;
    /**
     * Holds the handle of the repeating expiration check; it is null whenever no check is
     * scheduled.
     */
    private volatile SchedulerAdapter.ScheduledHandle task;

    public RentManager(
            JavaPlugin plugin,
            MessagesManager messagesManager,
            RegionManager regionManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.schedulerAdapter = schedulerAdapter;
        this.storage = new RentStorage(plugin);
        this.vaultHook = new VaultHook(plugin);
        // Reads the config here as well, so enabled() and config() give answers before load() is
        // first called.
        this.config = RentConfig.from(plugin.getConfig());
    }

    /**
     * Order matters here: the config and Vault are refreshed first, then the map is replaced with
     * the stored records, and only then are records checked against the regions. That check also
     * runs an expiration pass.
     */
    public void load() {
        config = RentConfig.from(plugin.getConfig());
        vaultHook.reload();
        records.clear();
        records.putAll(storage.load());
        synchronizeRecords();
    }

    /**
     * Calls shutdown() first, so repeated start or reload calls never leave two repeating tasks;
     * as a side effect it also saves. The check first runs after 1 minute and then every 5
     * minutes. The async timer hands each run to runGlobal, so processExpirations runs on the
     * adapter's global context.
     */
    public void start() {
        shutdown();
        if (!config.enabled()) {
            return;
        }
        task = schedulerAdapter.runAsyncAtFixedRate(() -> schedulerAdapter.runGlobal(this::processExpirations), 1L, 5L, TimeUnit.MINUTES);
    }

    public void reload() {
        load();
        start();
    }

    /**
     * Reads the volatile handle once into a local variable, so the null check and the cancel act
     * on the same task. The save here runs synchronously, unlike saveAsync.
     */
    public void shutdown() {
        SchedulerAdapter.ScheduledHandle currentTask = task;
        if (currentTask != null) {
            currentTask.cancel();
            task = null;
        }
        save();
    }

    public RentConfig config() {
        return config;
    }

    public VaultHook vault() {
        return vaultHook;
    }

    public boolean enabled() {
        return config.enabled();
    }

    /**
     * Returns false both when the region has no record and when its record is not active(), for
     * example a plain listing.
     */
    public boolean isRented(UUID regionId) {
        RentRecord record = records.get(regionId);
        return record != null && record.active();
    }

    public RentRecord record(UUID regionId) {
        return records.get(regionId);
    }

    /**
     * Returns a sorted copy taken at call time; later changes to the map do not show in it.
     */
    public List<RentRecord> allRecords() {
        return records.values().stream().sorted(RECORD_ORDER).toList();
    }

    public List<RentRecord> availableRentals() {
        return allRecords().stream().filter(RentRecord::listed).toList();
    }

    /**
     * Counts listings and rentals alike. setListing uses this count for the per-owner limit.
     */
    public List<RentRecord> recordsForOwner(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        return allRecords().stream()
                .filter(record -> ownerId.equals(record.ownerId()))
                .toList();
    }

    public List<RentRecord> recordsForRenter(UUID renterId) {
        if (renterId == null) {
            return List.of();
        }
        return allRecords().stream()
                .filter(record -> renterId.equals(record.renterId()))
                .toList();
    }

    /**
     * Adds the owner's records first, then any renter record whose region id is not already
     * present. The merged list is sorted again so both groups follow RECORD_ORDER.
     */
    public List<RentRecord> visibleRecords(Player player) {
        List<RentRecord> values = new ArrayList<>();
        values.addAll(recordsForOwner(player.getUniqueId()));
        for (RentRecord record : recordsForRenter(player.getUniqueId())) {
            if (values.stream().noneMatch(existing -> existing.regionId().equals(record.regionId()))) {
                values.add(record);
            }
        }
        return values.stream().sorted(RECORD_ORDER).toList();
    }

    /**
     * Offers only active regions owned by the player that have no record at all. A region that is
     * already listed or rented is left out.
     */
    public List<ProtectionRegion> rentableRegions(Player player) {
        return regionManager.getAllRegions().stream()
                .filter(ProtectionRegion::isActive)
                .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()))
                .filter(region -> !records.containsKey(region.getId()))
                .sorted(Comparator.comparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Checks run in this order: enabled, region found, not currently rented, price range, duration
     * range, owner limit. The first check that fails sends its message and stops. If a listed
     * record already exists, it is replaced, so an owner can change the price or duration. If the
     * record is rented, the listing is refused.
     */
    public boolean setListing(Player owner, String identifier, double price, long durationMillis) {
        if (!config.enabled()) {
            messagesManager.send(owner, "rent-disabled");
            return false;
        }

        ProtectionRegion region = findOwnedRegion(owner, identifier).orElse(null);
        if (region == null) {
            messagesManager.send(owner, "region-not-found");
            return false;
        }
        RentRecord existing = records.get(region.getId());
        if (existing != null && !existing.listed()) {
            messagesManager.send(owner, "rent-not-available");
            return false;
        }
        if (!config.priceAllowed(price)) {
            messagesManager.send(owner, "rent-invalid-price", Map.of(
                    "min", vaultHook.plain(config.minPrice()),
                    "max", vaultHook.plain(config.maxPrice())
            ));
            return false;
        }
        if (!config.durationAllowed(durationMillis)) {
            messagesManager.send(owner, "rent-invalid-duration", Map.of(
                    "min", formatDuration(config.minDurationMillis()),
                    "max", formatDuration(config.maxDurationMillis())
            ));
            return false;
        }
        // The count includes the owner's existing listing for this same region. For example, with
        // a limit of 2 and two existing records, even an update of one of them is refused.
        if (recordsForOwner(owner.getUniqueId()).size() >= config.maxRentedProtectionsPerOwner()) {
            messagesManager.send(owner, "rent-owner-limit");
            return false;
        }

        // Builds a new listing from the region's current owner. It has a null renter id, no renter
        // name, zero for both long fields, false for the boolean and an empty set.
        RentRecord record = new RentRecord(
                region.getId(),
                region.getOwnerUuid(),
                region.getOwnerName(),
                null,
                "",
                price,
                durationMillis,
                0L,
                0L,
                false,
                Set.of()
        );
        records.put(region.getId(), record);
        saveAsync();
        messagesManager.send(owner, "rent-listed", rentPlaceholders(region, record));
        return true;
    }

    /**
     * Only records that are still listed can be removed here; rentals end through cancel or
     * adminCancel. Unlike setListing, this method does not check whether renting is enabled.
     */
    public boolean removeListing(Player owner, String identifier) {
        ProtectionRegion region = findOwnedRegion(owner, identifier).orElse(null);
        if (region == null) {
            messagesManager.send(owner, "region-not-found");
            return false;
        }
        RentRecord record = records.get(region.getId());
        if (record == null || !record.listed()) {
            messagesManager.send(owner, "rent-not-listed");
            return false;
        }
        records.remove(region.getId());
        saveAsync();
        messagesManager.send(owner, "rent-listing-removed", rentPlaceholders(region, record));
        return true;
    }

    /**
     * The record is looked up by identifier alone, so any listed region can be bought. If the
     * region has gone or is inactive, the stale record is dropped and saved.
     */
    public boolean buy(Player renter, String identifier) {
        if (!config.enabled()) {
            messagesManager.send(renter, "rent-disabled");
            return false;
        }

        RentRecord record = findRecord(identifier).orElse(null);
        if (record == null || !record.listed()) {
            messagesManager.send(renter, "rent-not-available");
            return false;
        }

        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        if (region == null || !region.isActive()) {
            records.remove(record.regionId());
            saveAsync();
            messagesManager.send(renter, "region-not-found");
            return false;
        }
        if (region.getOwnerUuid().equals(renter.getUniqueId())) {
            messagesManager.send(renter, "rent-owner-cannot-rent");
            return false;
        }
        // The limit counts every record that has this player as renter.
        if (recordsForRenter(renter.getUniqueId()).size() >= config.maxRentsPerPlayer()) {
            messagesManager.send(renter, "rent-player-limit");
            return false;
        }
        // The renter is charged before anything else changes, so a failed charge leaves the
        // record, the region and the owner's balance as they were.
        if (!chargeRenter(renter, record.price())) {
            messagesManager.send(renter, "rent-insufficient-money", rentPlaceholders(region, record));
            return false;
        }

        // The owner is paid only after the renter has been charged, and only when payOwner's
        // conditions hold. The start time is taken once and passed to record.start.
        payOwner(record);
        long now = System.currentTimeMillis();
        record.start(renter.getUniqueId(), renter.getName(), now);
        region.addMember(renter.getUniqueId(), renter.getName());
        regionManager.saveAsync();
        saveAsync();
        messagesManager.send(renter, "rent-started", rentPlaceholders(region, record));
        notifyOwner(region, "rent-owner-started", rentPlaceholders(region, record));
        return true;
    }

    /**
     * Finds the record by identifier, or by the region the actor stands in. A record that is still
     * only a listing can also be ended here.
     */
    public boolean cancel(Player actor, String identifier) {
        RentRecord record = findRecordForParticipant(actor, identifier).orElse(null);
        if (record == null) {
            messagesManager.send(actor, "rent-not-found");
            return false;
        }

        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        if (region == null) {
            records.remove(record.regionId());
            saveAsync();
            messagesManager.send(actor, "region-not-found");
            return false;
        }

        boolean owner = region.getOwnerUuid().equals(actor.getUniqueId());
        boolean renter = actor.getUniqueId().equals(record.renterId());
        // The owner and renter flags are checked before the admin check. An owner whose cancel is
        // turned off is refused even if they hold admin rights.
        if (owner && !config.allowOwnerCancel()) {
            messagesManager.send(actor, "rent-owner-cancel-disabled");
            return false;
        }
        if (renter && !config.allowRenterCancel()) {
            messagesManager.send(actor, "rent-renter-cancel-disabled");
            return false;
        }
        if (!owner && !renter && !PermissionUtil.hasAdmin(actor)) {
            messagesManager.send(actor, "no-permission");
            return false;
        }

        // Passing true marks this as a manual cancel, which is the only path on which endRent can
        // refund the renter.
        endRent(region, record, true);
        messagesManager.send(actor, "rent-cancelled", rentPlaceholders(region, record));
        return true;
    }

    /**
     * Only the current renter can renew. The full price is charged again, and record.renew is
     * given the current time.
     */
    public boolean renew(Player renter, String identifier) {
        RentRecord record = findRecordForParticipant(renter, identifier).orElse(null);
        if (record == null || !renter.getUniqueId().equals(record.renterId())) {
            messagesManager.send(renter, "rent-not-found");
            return false;
        }
        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        if (region == null) {
            messagesManager.send(renter, "region-not-found");
            return false;
        }
        if (!chargeRenter(renter, record.price())) {
            messagesManager.send(renter, "rent-insufficient-money", rentPlaceholders(region, record));
            return false;
        }

        payOwner(record);
        record.renew(System.currentTimeMillis());
        // Adds the renter as a member again, so membership holds even if it was changed by hand in
        // the meantime.
        region.addMember(renter.getUniqueId(), renter.getName());
        regionManager.saveAsync();
        saveAsync();
        messagesManager.send(renter, "rent-renewed", rentPlaceholders(region, record));
        notifyOwner(region, "rent-owner-renewed", rentPlaceholders(region, record));
        return true;
    }

    /**
     * The config gate comes first, so a renter gets the disabled message even for an unknown
     * record.
     */
    public boolean setAutoRenew(Player renter, String identifier, boolean enabled) {
        if (!config.allowAutoRenew()) {
            messagesManager.send(renter, "rent-autorenew-disabled");
            return false;
        }
        RentRecord record = findRecordForParticipant(renter, identifier).orElse(null);
        if (record == null || !renter.getUniqueId().equals(record.renterId())) {
            messagesManager.send(renter, "rent-not-found");
            return false;
        }
        // If the region has gone, the flag is still changed and saved; the reply then carries only
        // the auto_renew value.
        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        record.autoRenew(enabled);
        saveAsync();
        messagesManager.send(renter, "rent-autorenew-updated", region == null
                ? Map.of("auto_renew", Boolean.toString(enabled))
                : rentPlaceholders(region, record));
        return true;
    }

    /**
     * Looks up by identifier with no participant check, so any sender can view any record.
     */
    public void sendInfo(CommandSender sender, String identifier) {
        RentRecord record = findRecord(identifier).orElse(null);
        if (record == null) {
            messagesManager.send(sender, "rent-not-found");
            return;
        }
        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        if (region == null) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        messagesManager.send(sender, "rent-info-entry", rentPlaceholders(region, record));
    }

    /**
     * Lists records where the player is the owner or the renter. Records whose region no longer
     * exists are skipped without a message.
     */
    public void sendAdminCheck(CommandSender sender, String playerName) {
        OfflinePlayer player = resolveOfflinePlayer(playerName);
        if (player == null) {
            messagesManager.send(sender, "player-not-found", Map.of("player", playerName));
            return;
        }
        List<RentRecord> values = allRecords().stream()
                .filter(record -> player.getUniqueId().equals(record.ownerId()) || player.getUniqueId().equals(record.renterId()))
                .toList();
        if (values.isEmpty()) {
            messagesManager.send(sender, "rent-admin-no-records", Map.of("player", playerName));
            return;
        }
        for (RentRecord record : values) {
            regionManager.getRegionById(record.regionId())
                    .ifPresent(region -> messagesManager.send(sender, "rent-info-entry", rentPlaceholders(region, record)));
        }
    }

    /**
     * Takes the first match in RECORD_ORDER among the player's records. The rent is then ended as
     * non-manual, so there is no refund and the renter and owner get the expired messages.
     */
    public boolean adminCancel(CommandSender sender, String playerName, String identifier) {
        OfflinePlayer player = resolveOfflinePlayer(playerName);
        if (player == null) {
            messagesManager.send(sender, "player-not-found", Map.of("player", playerName));
            return false;
        }

        RentRecord record = allRecords().stream()
                .filter(candidate -> player.getUniqueId().equals(candidate.ownerId()) || player.getUniqueId().equals(candidate.renterId()))
                .filter(candidate -> matches(candidate, identifier))
                .findFirst()
                .orElse(null);
        if (record == null) {
            messagesManager.send(sender, "rent-not-found");
            return false;
        }

        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        if (region == null) {
            records.remove(record.regionId());
            saveAsync();
            messagesManager.send(sender, "region-not-found");
            return false;
        }

        endRent(region, record, false);
        messagesManager.send(sender, "rent-admin-cancelled", rentPlaceholders(region, record));
        return true;
    }

    public void promptSetListing(Player player) {
        messagesManager.send(player, "rent-chat-set", Map.of(
                "min", vaultHook.plain(config.minPrice()),
                "max", vaultHook.plain(config.maxPrice()),
                "min_duration", formatDuration(config.minDurationMillis()),
                "max_duration", formatDuration(config.maxDurationMillis())
        ));
    }

    /**
     * The active rents are collected when the join event fires, and the messages are sent later
     * through runDelayedAtEntity with a delay of 80. Only records that are still active() at join
     * are reported.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.enabled()) {
            return;
        }
        Player player = event.getPlayer();
        List<RentRecord> activeRents = recordsForRenter(player.getUniqueId()).stream()
                .filter(RentRecord::active)
                .toList();
        if (activeRents.isEmpty()) {
            return;
        }
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            for (RentRecord record : activeRents) {
                regionManager.getRegionById(record.regionId())
                        .ifPresent(region -> messagesManager.send(player, "rent-join-active", rentPlaceholders(region, record)));
            }
        }, 80L);
    }

    /**
     * The record may be null, in which case defaults such as "-" and a price of 0 are used, but
     * the region must not be null. The map keeps insertion order, and the tax and debt values are
     * always "0".
     */
    public Map<String, String> rentPlaceholders(ProtectionRegion region, RentRecord record) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("protection_id", region.getShortId());
        values.put("protection_uuid", region.getId().toString());
        values.put("region", region.getName());
        values.put("owner", region.getOwnerName());
        values.put("renter", record == null || record.renterName().isBlank() ? "-" : record.renterName());
        values.put("tax_amount", "0");
        values.put("debt_amount", "0");
        values.put("rent_price", vaultHook.plain(record == null ? 0.0D : record.price()));
        values.put("rent_time_left", record == null ? "-" : timeLeft(record));
        values.put("auto_renew", record != null && record.autoRenew()
                ? messagesManager.plain("common.enabled")
                : messagesManager.plain("common.disabled"));
        values.put("status", rentStatus(record));
        values.put("duration", record == null ? "-" : formatDuration(record.durationMillis()));
        return values;
    }

    /**
     * Returns empty for null, blank or malformed input, and for digit strings too long to fit a
     * long. Examples: "2d" gives 172800000 and "5" gives 18000000. Zero is accepted here; range
     * checks are left to RentConfig in setListing. TimeUnit.toMillis caps overflowing results at
     * Long.MAX_VALUE.
     */
    public static Optional<Long> parseDuration(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = DURATION_PATTERN.matcher(input.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        long amount;
        try {
            amount = Long.parseLong(matcher.group(1));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
        String unit = matcher.group(2);
        if (unit != null && unit.equalsIgnoreCase("d")) {
            return Optional.of(TimeUnit.DAYS.toMillis(amount));
        }
        return Optional.of(TimeUnit.HOURS.toMillis(amount));
    }

    /**
     * Works on a copy of the values so records can be removed during the loop. Records whose
     * region has gone are dropped, and listings are skipped. Every other record gets expiry
     * warnings; if it has expired, it is either renewed automatically or ended.
     */
    private void processExpirations() {
        if (!config.enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;

        for (RentRecord record : new ArrayList<>(records.values())) {
            ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
            if (region == null) {
                records.remove(record.regionId());
                changed = true;
                continue;
            }
            if (record.listed()) {
                continue;
            }

            notifyBeforeExpire(region, record, now);
            // Only records with expiresAt at or before now go on to renewal or ending.
            if (record.expiresAt() > now) {
                continue;
            }

            // If auto-renew fails, control falls through to endRent, so an unpaid rent ends in the
            // same pass.
            if (record.autoRenew() && config.allowAutoRenew() && renewAutomatically(region, record, now)) {
                changed = true;
                continue;
            }

            endRent(region, record, false);
            changed = true;
        }

        // endRent already saves on its own; this extra save covers removed orphans and automatic
        // renewals.
        if (changed) {
            saveAsync();
        }
    }

    /**
     * Checks each configured threshold on its own. For example, with thresholds 24 and 1 and 3
     * hours remaining, 3h is at most 24h, so the 24 threshold applies, but it is more than 1h, so
     * that one does not. A message goes out only when markNotified(hours) returns true, and each
     * message triggers its own save.
     */
    private void notifyBeforeExpire(ProtectionRegion region, RentRecord record, long now) {
        long remainingMillis = record.expiresAt() - now;
        if (remainingMillis <= 0L) {
            return;
        }
        for (int hours : config.notifyBeforeHours()) {
            if (remainingMillis <= TimeUnit.HOURS.toMillis(hours) && record.markNotified(hours)) {
                Map<String, String> placeholders = rentPlaceholders(region, record);
                notifyRenter(record, "rent-expiring-renter", placeholders);
                notifyOwner(region, "rent-expiring-owner", placeholders);
                saveAsync();
            }
        }
    }

    /**
     * Fails when there is no renter id, Vault is unavailable, the balance is too low, or the
     * withdrawal fails. On failure both parties are told and false is returned, so the caller ends
     * the rent.
     */
    private boolean renewAutomatically(ProtectionRegion region, RentRecord record, long now) {
        OfflinePlayer renter = record.renterId() == null ? null : Bukkit.getOfflinePlayer(record.renterId());
        if (renter == null || !vaultHook.isAvailable() || !vaultHook.has(renter, record.price()) || !vaultHook.withdraw(renter, record.price())) {
            notifyRenter(record, "rent-autorenew-failed", rentPlaceholders(region, record));
            notifyOwner(region, "rent-expired-owner", rentPlaceholders(region, record));
            return false;
        }
        payOwner(record);
        record.renew(now);
        region.addMember(record.renterId(), record.renterName());
        regionManager.saveAsync();
        notifyRenter(record, "rent-autorenewed", rentPlaceholders(region, record));
        notifyOwner(region, "rent-owner-renewed", rentPlaceholders(region, record));
        return true;
    }

    /**
     * Removes the renter's membership before dropping the record. The placeholders are built after
     * removal but from the record object itself, so they still show the renter and price.
     */
    private void endRent(ProtectionRegion region, RentRecord record, boolean manualCancel) {
        if (record.renterId() != null) {
            region.removeMember(record.renterId());
        }
        // A refund happens only for manual cancels with refundOnCancel set, and only once any
        // owner payment has been taken back. For example, with a price of 100 and an owner who now
        // has 40, the reclaim fails and the renter gets nothing.
        if (manualCancel && config.refundOnCancel() && record.renterId() != null && reclaimOwnerPayment(record)) {
            vaultHook.deposit(Bukkit.getOfflinePlayer(record.renterId()), record.price());
        }
        records.remove(record.regionId());
        regionManager.saveAsync();
        saveAsync();
        Map<String, String> placeholders = rentPlaceholders(region, record);
        notifyRenter(record, manualCancel ? "rent-cancelled-renter" : "rent-expired-renter", placeholders);
        notifyOwner(region, manualCancel ? "rent-cancelled-owner" : "rent-expired-owner", placeholders);
    }

    /**
     * A price of zero or less counts as paid without touching Vault. Otherwise the hook must be
     * available, the balance must be enough, and the withdrawal must succeed, all in that order.
     */
    private boolean chargeRenter(Player renter, double price) {
        if (price <= 0.0D) {
            return true;
        }
        return vaultHook.isAvailable() && vaultHook.has(renter, price) && vaultHook.withdraw(renter, price);
    }

    /**
     * Uses the same conditions as payOwner. When the owner was not paid, there is nothing to take
     * back, so the method returns true and the refund goes ahead.
     */
    private boolean reclaimOwnerPayment(RentRecord record) {
        if (!config.payOwnerOnRent() || record.ownerId() == null || record.price() <= 0.0D) {
            return true;
        }
        OfflinePlayer owner = Bukkit.getOfflinePlayer(record.ownerId());
        return vaultHook.has(owner, record.price()) && vaultHook.withdraw(owner, record.price());
    }

    private void payOwner(RentRecord record) {
        if (!config.payOwnerOnRent() || record.ownerId() == null || record.price() <= 0.0D) {
            return;
        }
        vaultHook.deposit(Bukkit.getOfflinePlayer(record.ownerId()), record.price());
    }

    /**
     * Refreshes each record's owner id and name from its region, so a change of ownership shows in
     * listings. Non-listed records have their renter added as a member again. The expiration pass
     * runs afterwards, so rents that expired while the plugin was off are handled during load.
     */
    private void synchronizeRecords() {
        boolean changed = false;
        for (RentRecord record : new ArrayList<>(records.values())) {
            ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
            if (region == null) {
                records.remove(record.regionId());
                changed = true;
                continue;
            }
            record.ownerId(region.getOwnerUuid());
            record.ownerName(region.getOwnerName());
            if (!record.listed()) {
                region.addMember(record.renterId(), record.renterName());
                changed = true;
            }
        }
        processExpirations();
        if (changed) {
            regionManager.saveAsync();
            saveAsync();
        }
    }

    /**
     * With a blank identifier, the region at the player's location is used, provided the player
     * owns it or is an admin. Otherwise an owned region is looked up first, and admins fall back
     * to any region with that identifier.
     */
    private Optional<ProtectionRegion> findOwnedRegion(Player player, String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return regionManager.getRegionAt(player.getLocation())
                    .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()) || PermissionUtil.hasAdmin(player));
        }
        return regionManager.findOwnedRegion(player, identifier)
                .or(() -> PermissionUtil.hasAdmin(player) ? regionManager.findRegion(identifier) : Optional.empty());
    }

    /**
     * Returns the first match in the map's iteration order, which ConcurrentHashMap does not
     * define.
     */
    private Optional<RentRecord> findRecord(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return Optional.empty();
        }
        return records.values().stream().filter(record -> matches(record, identifier)).findFirst();
    }

    /**
     * With a blank identifier, the record of the region the player stands in is returned without a
     * participant check, so callers must check roles themselves. If that region has no record,
     * Optional.map turns the null into an empty result.
     */
    private Optional<RentRecord> findRecordForParticipant(Player player, String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return regionManager.getRegionAt(player.getLocation())
                    .map(region -> records.get(region.getId()));
        }
        return findRecord(identifier).filter(record -> PermissionUtil.hasAdmin(player)
                || player.getUniqueId().equals(record.ownerId())
                || player.getUniqueId().equals(record.renterId()));
    }

    /**
     * A record matches its full region UUID, or its region's short id or name, all ignoring case.
     * Underscores also stand for spaces, so "my_base" matches a region named "my base".
     */
    private boolean matches(RentRecord record, String identifier) {
        if (record.regionId().toString().equalsIgnoreCase(identifier)) {
            return true;
        }
        ProtectionRegion region = regionManager.getRegionById(record.regionId()).orElse(null);
        return region != null && (region.getShortId().equalsIgnoreCase(identifier) || region.getName().equalsIgnoreCase(identifier)
                || region.getName().equalsIgnoreCase(identifier.replace('_', ' ')));
    }

    /**
     * An exact online name wins. Otherwise the offline lookup is accepted only if that player has
     * played before or is online, and null is returned for names the server has never seen.
     */
    private OfflinePlayer resolveOfflinePlayer(String playerName) {
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
            return offlinePlayer;
        }
        return null;
    }

    /**
     * Offline owners get nothing. The message is run on the owner's entity context through the
     * scheduler adapter.
     */
    private void notifyOwner(ProtectionRegion region, String key, Map<String, String> placeholders) {
        Player owner = Bukkit.getPlayer(region.getOwnerUuid());
        if (owner == null || !owner.isOnline()) {
            return;
        }
        schedulerAdapter.runAtEntity(owner, () -> messagesManager.send(owner, key, placeholders));
    }

    private void notifyRenter(RentRecord record, String key, Map<String, String> placeholders) {
        if (record.renterId() == null) {
            return;
        }
        Player renter = Bukkit.getPlayer(record.renterId());
        if (renter == null || !renter.isOnline()) {
            return;
        }
        schedulerAdapter.runAtEntity(renter, () -> messagesManager.send(renter, key, placeholders));
    }

    private String rentStatus(RentRecord record) {
        if (record == null) {
            return "NONE";
        }
        if (record.listed()) {
            return "AVAILABLE";
        }
        return record.active() ? "RENTED" : "EXPIRED";
    }

    /**
     * A listing shows its full offered duration. A rental shows the time left, clamped at zero
     * once it has expired.
     */
    private String timeLeft(RentRecord record) {
        if (record.listed()) {
            return formatDuration(record.durationMillis());
        }
        long remaining = Math.max(0L, record.expiresAt() - System.currentTimeMillis());
        return formatDuration(remaining);
    }

    /**
     * Truncates to whole hours and never shows less than 1h. Examples: 90,000,000 ms is 25h and
     * prints "1d 1h"; 48h prints "2d"; 30 minutes truncates to 0h and prints "1h".
     */
    public String formatDuration(long millis) {
        long hours = Math.max(0L, Duration.ofMillis(millis).toHours());
        long days = hours / 24L;
        long remainingHours = hours % 24L;
        if (days > 0L && remainingHours > 0L) {
            return days + "d " + remainingHours + "h";
        }
        if (days > 0L) {
            return days + "d";
        }
        return Math.max(1L, remainingHours) + "h";
    }

    private void saveAsync() {
        schedulerAdapter.runAsync(this::save);
    }

    /**
     * Passes storage a copy of the values, so it writes a fixed list even while the map keeps
     * changing.
     */
    private void save() {
        storage.save(new ArrayList<>(records.values()));
    }
}
