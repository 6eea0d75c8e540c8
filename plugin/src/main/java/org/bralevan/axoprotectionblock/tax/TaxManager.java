/*
 * Charges a recurring tax on protection regions, taking it from the owner's Vault balance when
 * possible and otherwise recording debt that can end with the region being disabled or removed.
 * Per-region state lives in a concurrent map keyed by region id, filled from TaxStorage by load
 * and written back by save or saveAsync. load must run before start, and reload runs both. A
 * repeating async timer hands processDueTaxes to the global scheduler, which calls charge and then
 * applyDebtActionIfNeeded. Player and admin commands (pay, sendInfo, forgive, force,
 * sendAdminCheck) and the join listener read and change the same records.
 */
package org.bralevan.axoprotectionblock.tax;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.VaultHook;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class TaxManager implements Listener {

    /**
     * Sorts by owner name, then region name, both case-insensitive, and finally by id string, so
     * two regions with equal names still get a fixed order.
     */
    private static final Comparator<ProtectionRegion> REGION_ORDER = Comparator
            .comparing(ProtectionRegion::getOwnerName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(region -> region.getId().toString());

    private final JavaPlugin plugin;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;
    private final DiscordHook discordHook;
    private final TaxStorage storage;
    private final VaultHook vaultHook;
    /**
     * Regions that were never stored or charged may have no entry here; record(region, false)
     * hands back a detached default for them instead of inserting one.
     */
    private final ConcurrentMap<UUID, TaxRecord> records = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on load and read from scheduler threads and the join handler, hence
     * volatile.
     */
    private volatile TaxConfig config;
    private volatile SchedulerAdapter.ScheduledHandle task;
    /**
     * Wired after construction and may stay null, in which case rented regions are taxed like any
     * other.
     */
    private volatile RentManager rentManager;

    public TaxManager(JavaPlugin plugin, MessagesManager messagesManager, RegionManager regionManager,
                      ProtectionBlockManager protectionBlockManager, SchedulerAdapter schedulerAdapter,
                      DiscordHook discordHook) {
        this.plugin = plugin;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
        this.discordHook = discordHook;
        this.storage = new TaxStorage(plugin);
        this.vaultHook = new VaultHook(plugin);
        // Reading the config here as well means enabled() and taxFor work even before load has
        // run.
        this.config = TaxConfig.from(plugin.getConfig());
    }

    public void setRentManager(RentManager rentManager) {
        this.rentManager = rentManager;
    }

    /**
     * Clearing before putAll drops any record that is not in storage. synchronizeRecords then
     * refreshes owner data and turns stored DISABLED regions off again.
     */
    public void load() {
        this.config = TaxConfig.from(plugin.getConfig());
        vaultHook.reload();
        records.clear();
        records.putAll(storage.load());
        synchronizeRecords();
    }

    /**
     * Calling shutdown first cancels any running timer, so repeated starts never leave two timers
     * running; it also saves synchronously. The timer first fires after one minute, then every
     * ten. The async tick only forwards work to runGlobal, so the region scan runs on the global
     * scheduler. A charge is due per record after the configured interval, so it can land up to
     * ten minutes after it falls due.
     */
    public void start() {
        shutdown();
        if (!config.enabled()) {
            return;
        }
        task = schedulerAdapter.runAsyncAtFixedRate(
                () -> schedulerAdapter.runGlobal(this::processDueTaxes),
                1L,
                10L,
                TimeUnit.MINUTES
        );
    }

    public void reload() {
        load();
        start();
    }

    public void shutdown() {
        // The volatile field is read once, so the null check and the cancel use the same handle.
        SchedulerAdapter.ScheduledHandle currentTask = task;
        if (currentTask != null) {
            currentTask.cancel();
            task = null;
        }
        // This is the synchronous save, so records are written before the call returns.
        save();
    }

    public TaxConfig config() {
        return config;
    }

    public boolean enabled() {
        return config.enabled();
    }

    public VaultHook vault() {
        return vaultHook;
    }

    /**
     * Includes records whose region no longer exists; regionName then falls back to the UUID
     * string, so those sort by id text.
     */
    public List<TaxRecord> allRecords() {
        return records.values().stream()
                .sorted(Comparator.comparing(record -> regionName(record.regionId()), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public List<TaxRecord> debtRecords() {
        return allRecords().stream().filter(TaxRecord::hasDebt).toList();
    }

    /**
     * Built from live regions rather than from the map, so a region with no stored record appears
     * as a fresh zero-debt CURRENT record that is not added to the map.
     */
    public List<TaxRecord> recordsForOwner(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        return regionManager.getAllRegions().stream()
                .filter(region -> region.getOwnerUuid().equals(ownerId))
                .sorted(REGION_ORDER)
                .map(region -> record(region, false))
                .toList();
    }

    public List<TaxRecord> debtRecordsForOwner(UUID ownerId) {
        return recordsForOwner(ownerId).stream().filter(TaxRecord::hasDebt).toList();
    }

    /**
     * Prefers the live region so owner data is current; if the region is gone, the stored record
     * is returned, or null when there is none.
     */
    public TaxRecord recordFor(UUID regionId) {
        return regionManager.getRegionById(regionId)
                .map(region -> record(region, false))
                .orElseGet(() -> records.get(regionId));
    }

    /**
     * Base tax is looked up by type id, then by normalized alias when the id gives zero or less; a
     * region with no resolvable type costs nothing. Example: base 100 on a 16 by 16 footprint with
     * 0.001 per block gives a factor of 1.256, so 125.6. With priority 3 and 0.1 per level it then
     * becomes 125.6 × 1.3 = 163.28.
     */
    public double taxFor(ProtectionRegion region) {
        ProtectionBlockType type = protectionBlockManager.findType(region).orElse(null);
        if (type == null) {
            return 0.0;
        }
        double amount = config.baseTax(type.id());
        if (amount <= 0.0) {
            amount = config.baseTax(type.normalizedAlias());
        }
        if (amount <= 0.0) {
            return 0.0;
        }
        if (config.regionSizeMultiplierEnabled()) {
            // Casting the first factor to long makes the product a long multiplication, so very
            // wide regions cannot overflow int; both bounds are inclusive, hence the +1.
            long horizontalBlocks = (long) (region.getMaxX() - region.getMinX() + 1)
                    * (region.getMaxZ() - region.getMinZ() + 1);
            amount *= 1.0 + (horizontalBlocks * config.regionSizePerBlock());
        }
        if (config.protectionLevelMultiplierEnabled()) {
            amount *= 1.0 + (Math.max(0, type.shop().priority()) * config.protectionLevelPerLevel());
        }
        // Negative per-block or per-level settings could push the amount below zero, so it is
        // floored at 0.
        return Math.max(0.0, amount);
    }

    /**
     * The checks run in a fixed order so each failure gets its own message. The whole debt is paid
     * at once; there is no partial payment.
     */
    public boolean pay(Player player, String identifier) {
        if (!config.enabled()) {
            messagesManager.send(player, "tax-disabled");
            return false;
        }
        if (!config.allowManualPay()) {
            messagesManager.send(player, "tax-manual-pay-disabled");
            return false;
        }
        ProtectionRegion region = findOwnedRegion(player, identifier).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return false;
        }
        TaxRecord record = record(region, false);
        if (!record.hasDebt()) {
            messagesManager.send(player, "tax-no-debt", taxPlaceholders(region, record));
            return false;
        }
        if (!vaultHook.isAvailable()) {
            messagesManager.send(player, "shop-vault-unavailable");
            return false;
        }
        // Checking the balance before withdrawing lets a short balance get the insufficient-money
        // message, while a failed withdraw is reported as Vault being unavailable.
        if (!vaultHook.has(player, record.debt())) {
            messagesManager.send(player, "tax-insufficient-money", taxPlaceholders(region, record));
            return false;
        }
        if (!vaultHook.withdraw(player, record.debt())) {
            messagesManager.send(player, "shop-vault-unavailable");
            return false;
        }
        // The status must be captured before clearDebt. The region is reactivated only if it was
        // DISABLED and setRegionActive reports success; otherwise the stored status is left as it
        // was.
        boolean wasDisabled = record.status() == TaxStatus.DISABLED;
        record.clearDebt();
        if (wasDisabled && regionManager.setRegionActive(region, true)) {
            record.status(TaxStatus.CURRENT);
            regionManager.saveAsync();
        }
        saveAsync();
        messagesManager.send(player, "tax-paid", taxPlaceholders(region, record));
        return true;
    }

    public void sendInfo(CommandSender sender, String identifier) {
        if (!config.enabled()) {
            messagesManager.send(sender, "tax-disabled");
            return;
        }
        List<ProtectionRegion> regions = resolveRegionsForInfo(sender, identifier);
        if (regions.isEmpty()) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        for (ProtectionRegion region : regions) {
            TaxRecord record = record(region, false);
            Map<String, String> placeholders = taxPlaceholders(region, record);
            placeholders.put("tax_amount", vaultHook.plain(taxFor(region)));
            messagesManager.send(sender, "tax-info-entry", placeholders);
        }
    }

    /**
     * Works whether or not the tax system is enabled. For a region without a stored record,
     * record(region, false) is detached, so only the message results.
     */
    public boolean forgive(CommandSender sender, String ownerName, String identifier) {
        ProtectionRegion region = findOwnerRegion(ownerName, identifier).orElse(null);
        if (region == null) {
            messagesManager.send(sender, "region-not-found");
            return false;
        }
        TaxRecord record = record(region, false);
        boolean wasDisabled = record.status() == TaxStatus.DISABLED;
        record.clearDebt();
        if (wasDisabled && regionManager.setRegionActive(region, true)) {
            record.status(TaxStatus.CURRENT);
            regionManager.saveAsync();
        }
        saveAsync();
        messagesManager.send(sender, "tax-forgiven", taxPlaceholders(region, record));
        return true;
    }

    /**
     * Creates the record so the forced charge is kept, and charges immediately whatever the
     * interval; charge also resets lastChargeAt, so the next regular charge counts from now.
     */
    public boolean force(CommandSender sender, String ownerName, String identifier) {
        ProtectionRegion region = findOwnerRegion(ownerName, identifier).orElse(null);
        if (region == null) {
            messagesManager.send(sender, "region-not-found");
            return false;
        }
        TaxRecord record = record(region, true);
        double amount = taxFor(region);
        if (amount <= 0.0) {
            messagesManager.send(sender, "tax-no-configured-tax", taxPlaceholders(region, record));
            return false;
        }
        charge(region, record, amount, System.currentTimeMillis(), true);
        saveAsync();
        messagesManager.send(sender, "tax-forced", taxPlaceholders(region, record));
        return true;
    }

    /**
     * The records come from live regions, so the id lookup normally succeeds; an entry is skipped
     * only if the region vanished in between.
     */
    public void sendAdminCheck(CommandSender sender, String ownerName) {
        OfflinePlayer owner = resolveOfflinePlayer(ownerName);
        if (owner == null) {
            messagesManager.send(sender, "player-not-found", Map.of("player", ownerName));
            return;
        }
        List<TaxRecord> ownedRecords = recordsForOwner(owner.getUniqueId());
        if (ownedRecords.isEmpty()) {
            messagesManager.send(sender, "tax-admin-no-records", Map.of("player", ownerName));
            return;
        }
        for (TaxRecord record : ownedRecords) {
            regionManager.getRegionById(record.regionId()).ifPresent(region ->
                    messagesManager.send(sender, "tax-info-entry", taxPlaceholders(region, record)));
        }
    }

    /**
     * The debt list is built when the player joins; the delayed task only sums and sends it, and
     * checks isOnline because the player may leave before it runs.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.enabled() || !config.notifyOnJoin()) {
            return;
        }
        Player player = event.getPlayer();
        List<TaxRecord> debts = debtRecordsForOwner(player.getUniqueId());
        if (debts.isEmpty()) {
            return;
        }
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            if (!player.isOnline()) {
                return;
            }
            double totalDebt = debts.stream().mapToDouble(TaxRecord::debt).sum();
            messagesManager.send(player, "tax-join-debt-warning", Map.of(
                    "debt_amount", vaultHook.plain(totalDebt),
                    "count", Integer.toString(debts.size())
            ));
        }, 60L);
    }

    /**
     * Returns a mutable map so callers can add or override keys. A null record yields zero debt,
     * CURRENT status and zero days. The renter and rent keys are always present, holding blanks or
     * 0.
     */
    public Map<String, String> taxPlaceholders(ProtectionRegion region, TaxRecord record) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("protection_id", region.getShortId());
        values.put("protection_uuid", region.getId().toString());
        values.put("region", region.getName());
        values.put("owner", region.getOwnerName());
        values.put("renter", "");
        values.put("tax_amount", vaultHook.plain(taxFor(region)));
        values.put("debt_amount", vaultHook.plain(record == null ? 0.0 : record.debt()));
        values.put("rent_price", "0");
        values.put("rent_time_left", "");
        values.put("auto_renew", "");
        values.put("status", statusLabel(record));
        values.put("debt_days", Long.toString(debtDays(record)));
        return values;
    }

    /**
     * Inactive regions are skipped, so a disabled region gains no further debt. Rented regions are
     * skipped unless the rent config taxes them. A record with no lastChargeAt is only stamped;
     * with a 24-hour interval stamped at 12:00, the first charge happens at the first tick at or
     * after 12:00 the next day.
     */
    private void processDueTaxes() {
        if (!config.enabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;

        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (!region.isActive()) {
                continue;
            }
            // The volatile field is read once per region, so the null check and both calls use the
            // same manager.
            RentManager currentRentManager = rentManager;
            if (currentRentManager != null && currentRentManager.isRented(region.getId())
                    && !currentRentManager.config().taxRentedProtections()) {
                continue;
            }
            // Records are created for every active region that gets this far, including those
            // whose tax turns out to be zero.
            TaxRecord record = record(region, true);
            double amount = taxFor(region);
            if (amount <= 0.0) {
                continue;
            }
            if (record.lastChargeAt() <= 0L) {
                record.lastChargeAt(now);
                changed = true;
                continue;
            }
            if (now - record.lastChargeAt() < config.intervalMillis()) {
                continue;
            }
            charge(region, record, amount, now, false);
            changed = true;
        }

        if (changed) {
            saveAsync();
        }
    }

    /**
     * lastChargeAt is set before any payment attempt, so a failed payment still starts a new
     * interval, and debt grows by one amount per interval. The owner is looked up as an
     * OfflinePlayer, so offline owners are charged as well.
     */
    private void charge(ProtectionRegion region, TaxRecord record, double amount, long now, boolean forced) {
        record.lastChargeAt(now);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(region.getOwnerUuid());
        // Short-circuits in order: Vault unavailable, too little money or a failed withdraw each
        // lead to debt.
        boolean paid = vaultHook.isAvailable() && vaultHook.has(owner, amount) && vaultHook.withdraw(owner, amount);
        if (paid) {
            notifyOwner(region, "tax-charged", taxPlaceholders(region, record));
            return;
        }
        record.addDebt(amount, now);
        notifyOwner(region, forced ? "tax-forced-debt" : "tax-debt-added", taxPlaceholders(region, record));
        applyDebtActionIfNeeded(region, record, now);
    }

    /**
     * Called only from charge after debt is added, so an action fires at a failed charge, not on a
     * tick by itself. maxDebt falls back to the grace period, and if both are zero nothing
     * happens. Example: maxDebt 0, grace 3 days, debt started at day 0; the action runs at the
     * first failed charge at day 3 or later.
     */
    private void applyDebtActionIfNeeded(ProtectionRegion region, TaxRecord record, long now) {
        if (!record.hasDebt() || record.status() == TaxStatus.DISABLED || record.status() == TaxStatus.REMOVED) {
            return;
        }
        long maxDebtMillis = config.maxDebtMillis() > 0L ? config.maxDebtMillis() : config.gracePeriodMillis();
        if (maxDebtMillis <= 0L || record.debtStartedAt() <= 0L || now - record.debtStartedAt() < maxDebtMillis) {
            return;
        }
        switch (config.actionOnUnpaid()) {
            case DISABLE -> {
                // The status becomes DISABLED only if the region manager actually deactivated the
                // region.
                if (regionManager.setRegionActive(region, false)) {
                    record.status(TaxStatus.DISABLED);
                    regionManager.saveAsync();
                    notifyOwner(region, "tax-region-disabled", taxPlaceholders(region, record));
                }
            }
            case REMOVE -> {
                // The block is cleared and destroy events fired while the region is still
                // registered, then the region is removed. REMOVED is set before notifying so the
                // message shows it, and the record is dropped from the map so it is not saved.
                removeProtectorBlock(region);
                protectionBlockManager.executeRegionDestroyEvents(region, "Tax System");
                discordHook.regionRemoved("Tax System", region);
                regionManager.removeRegion(region);
                regionManager.saveAsync();
                record.status(TaxStatus.REMOVED);
                notifyOwner(region, "tax-region-removed", taxPlaceholders(region, record));
                records.remove(region.getId());
            }
            default -> {
                // Keep tracking debt only.
            }
        }
    }

    /**
     * Existing records get the region's current owner, so ownership changes carry over. With
     * create false a detached default is returned. With create true, putIfAbsent keeps whichever
     * record was stored first if two threads race.
     */
    private TaxRecord record(ProtectionRegion region, boolean create) {
        TaxRecord existing = records.get(region.getId());
        if (existing != null) {
            existing.ownerId(region.getOwnerUuid());
            existing.ownerName(region.getOwnerName());
            return existing;
        }
        if (!create) {
            return new TaxRecord(region.getId(), region.getOwnerUuid(), region.getOwnerName(), 0.0, 0L, 0L, TaxStatus.CURRENT);
        }
        TaxRecord created = new TaxRecord(region.getId(), region.getOwnerUuid(), region.getOwnerName(), 0.0, System.currentTimeMillis(), 0L, TaxStatus.CURRENT);
        TaxRecord previous = records.putIfAbsent(region.getId(), created);
        return previous == null ? created : previous;
    }

    /**
     * Regions without a record are skipped, and records whose region is gone stay in the map. A
     * stored DISABLED status wins over a region that is active, so debt-based disabling survives
     * reloads. Records are always saved afterwards.
     */
    private void synchronizeRecords() {
        boolean changed = false;
        for (ProtectionRegion region : regionManager.getAllRegions()) {
            TaxRecord record = records.get(region.getId());
            if (record == null) {
                continue;
            }
            record.ownerId(region.getOwnerUuid());
            record.ownerName(region.getOwnerName());
            if (record.status() == TaxStatus.DISABLED && region.isActive()) {
                regionManager.setRegionActive(region, false);
                changed = true;
            }
        }
        if (changed) {
            regionManager.saveAsync();
        }
        saveAsync();
    }

    /**
     * A blank identifier means the region at the player's position, allowed for its owner or an
     * admin. Otherwise the region manager's own lookup is tried, then a match among the player's
     * own regions, and for admins any region.
     */
    private Optional<ProtectionRegion> findOwnedRegion(Player player, String identifier) {
        if (identifier == null || identifier.isBlank()) {
            return regionManager.getRegionAt(player.getLocation())
                    .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()) || PermissionUtil.hasAdmin(player));
        }
        return regionManager.findOwnedRegion(player, identifier)
                .or(() -> findOwnerRegion(player.getName(), identifier))
                .or(() -> PermissionUtil.hasAdmin(player) ? regionManager.findRegion(identifier) : Optional.empty());
    }

    /**
     * Returns the first match in getAllRegions order, so duplicate names resolve to whichever
     * region comes first.
     */
    private Optional<ProtectionRegion> findOwnerRegion(String ownerName, String identifier) {
        OfflinePlayer owner = resolveOfflinePlayer(ownerName);
        if (owner == null || identifier == null || identifier.isBlank()) {
            return Optional.empty();
        }
        UUID ownerId = owner.getUniqueId();
        return regionManager.getAllRegions().stream()
                .filter(region -> region.getOwnerUuid().equals(ownerId))
                .filter(region -> matches(region, identifier))
                .findFirst();
    }

    /**
     * Players without an identifier get all their own regions. The console must name a region and
     * may name any region.
     */
    private List<ProtectionRegion> resolveRegionsForInfo(CommandSender sender, String identifier) {
        if (sender instanceof Player player) {
            if (identifier == null || identifier.isBlank()) {
                return regionManager.getAllRegions().stream()
                        .filter(region -> region.getOwnerUuid().equals(player.getUniqueId()))
                        .sorted(REGION_ORDER)
                        .toList();
            }
            return findOwnedRegion(player, identifier).map(List::of).orElseGet(List::of);
        }
        if (identifier == null || identifier.isBlank()) {
            return List.of();
        }
        return regionManager.findRegion(identifier).map(List::of).orElseGet(List::of);
    }

    /**
     * Accepts the full UUID, the short id or the name, all case-insensitive; underscores may stand
     * for spaces, so "my_base" matches a region named "My Base".
     */
    private boolean matches(ProtectionRegion region, String identifier) {
        return region.getId().toString().equalsIgnoreCase(identifier)
                || region.getShortId().equalsIgnoreCase(identifier)
                || region.getName().equalsIgnoreCase(identifier)
                || region.getName().equalsIgnoreCase(identifier.replace('_', ' '));
    }

    /**
     * An exact online name wins. Otherwise the offline lookup is accepted only if the player has
     * played before, so unknown names yield null.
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
     * Only online owners are told; messages to offline owners are dropped. Sending runs on the
     * owner's entity scheduler.
     */
    private void notifyOwner(ProtectionRegion region, String messageKey, Map<String, String> placeholders) {
        if (!config.notifyPlayer()) {
            return;
        }
        Player owner = Bukkit.getPlayer(region.getOwnerUuid());
        if (owner != null && owner.isOnline()) {
            schedulerAdapter.runAtEntity(owner, () -> messagesManager.send(owner, messageKey, placeholders));
        }
    }

    /**
     * Runs on the scheduler for that block's location, so it may finish after the region is
     * already removed. The block is cleared only if it still holds a protection material, and
     * false skips physics updates.
     */
    private void removeProtectorBlock(ProtectionRegion region) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            if (protectionBlockManager.isConfiguredProtectionMaterial(block.getType())
                    || block.getType() == region.getProtectionBlockMaterial()) {
                block.setType(Material.AIR, false);
            }
        });
    }

    /**
     * A CURRENT record that carries debt is shown as DEBT.
     */
    private String statusLabel(TaxRecord record) {
        if (record == null) {
            return TaxStatus.CURRENT.name();
        }
        if (record.hasDebt() && record.status() == TaxStatus.CURRENT) {
            return TaxStatus.DEBT.name();
        }
        return record.status().name();
    }

    private long debtDays(TaxRecord record) {
        if (record == null || record.debtStartedAt() <= 0L) {
            return 0L;
        }
        // Whole days, truncated: 36 hours of debt shows as 1.
        return Math.max(0L, Duration.ofMillis(System.currentTimeMillis() - record.debtStartedAt()).toDays());
    }

    private String regionName(UUID regionId) {
        return regionManager.getRegionById(regionId)
                .map(ProtectionRegion::getName)
                .orElse(regionId.toString());
    }

    /**
     * Writes off the calling thread; the snapshot is taken when the task runs, not when it is
     * scheduled.
     */
    private void saveAsync() {
        schedulerAdapter.runAsync(this::save);
    }

    private void save() {
        // Copying the values gives storage a fixed list rather than the live map view, though the
        // records in it are still shared and mutable.
        storage.save(new ArrayList<>(records.values()));
    }
}
