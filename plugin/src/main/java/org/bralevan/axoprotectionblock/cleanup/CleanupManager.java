/*
 * Finds protection regions whose owner, and when configured every co-owner and member, has been
 * inactive for at least a given number of days, then either lists them or deletes them along with
 * their protector blocks. Commands and the daily CleanupTask both go through submit, which checks
 * the config, lets only one run proceed at a time through an atomic flag, and hands the work to
 * the scheduler's async runner. That run evaluates the regions, removes matches when the action
 * calls for it, optionally writes a CleanupReport file, logs a summary and messages the sender
 * back through the scheduler. The config is read once per submit and passed down, so a reload
 * during a run does not change that run.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.cleanup.PlayerActivityChecker.ActivitySnapshot;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CleanupManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;
    private final PlayerActivityChecker playerActivityChecker;
    private final CleanupTask cleanupTask;
    /**
     * Set by submit before the work is queued and cleared in execute's finally block; while it is
     * set, any further preview, removal or automatic run is refused.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Replaced by reload, possibly from another thread; readers copy it into a local first so a
     * single run sees one consistent config.
     */
    private volatile CleanupConfig cleanupConfig;

    public CleanupManager(JavaPlugin plugin, ConfigManager configManager, MessagesManager messagesManager,
                          RegionManager regionManager, ProtectionBlockManager protectionBlockManager,
                          SchedulerAdapter schedulerAdapter) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
        this.playerActivityChecker = new PlayerActivityChecker();
        // Read before the task is built, because the task's schedule reads it through
        // currentConfig once start is called.
        this.cleanupConfig = configManager.cleanupConfig();
        this.cleanupTask = new CleanupTask(plugin, schedulerAdapter, this);
    }

    public void start() {
        cleanupTask.start();
    }

    public void shutdown() {
        cleanupTask.stop();
    }

    public CleanupConfig currentConfig() {
        return cleanupConfig;
    }

    /**
     * Also reschedules the daily task, so a change to the enabled or automatic flags takes effect;
     * a run already in progress keeps the config it was submitted with.
     */
    public void reload() {
        cleanupConfig = configManager.cleanupConfig();
        cleanupTask.reload();
    }

    public void reloadConfiguration() {
        // The config files are reloaded first so that reload picks up the new cleanup settings.
        configManager.reload();
        reload();
    }

    public void preview(CommandSender sender, CleanupRequest request) {
        submit(sender, request, CleanupAction.PREVIEW, sender.getName());
    }

    public void remove(CommandSender sender, CleanupRequest request) {
        submit(sender, request, CleanupAction.REMOVE, sender.getName());
    }

    /**
     * Called by CleanupTask once a day and returns true only when a run was actually queued, which
     * is what makes the task record a new last-run time. It uses the configured inactive days with
     * no world or type filter and no sender, so all feedback goes to the log.
     */
    public boolean runAutomaticCleanup() {
        CleanupConfig current = cleanupConfig;
        if (!current.enabled() || !current.automaticEnabled()) {
            return false;
        }

        return submit(null, new CleanupRequest(current.inactiveDays(), null, null), CleanupAction.AUTOMATIC_REMOVE,
                "automatic-cleanup");
    }

    /**
     * Returns false without queuing anything when cleanup is disabled or another run holds the
     * flag; senders get a message, and a busy automatic run only gets a log line. The started
     * message is sent on the calling thread before the async work begins.
     */
    private boolean submit(CommandSender sender, CleanupRequest request, CleanupAction action, String actorName) {
        CleanupConfig current = cleanupConfig;
        if (!current.enabled()) {
            if (sender != null) {
                messagesManager.send(sender, "cleanup-disabled");
            }
            return false;
        }

        // compareAndSet checks and claims the flag in one step, so two commands racing here cannot
        // both start a run.
        if (!running.compareAndSet(false, true)) {
            if (sender != null) {
                messagesManager.send(sender, "cleanup-busy");
            } else {
                plugin.getLogger().info("[Cleanup] Revision automatica omitida: ya hay una limpieza en curso.");
            }
            return false;
        }

        if (sender != null) {
            messagesManager.send(sender, action.startedMessageKey());
        }

        // The config read above is passed along, so evaluation and report saving use the same
        // settings that passed the enabled check.
        schedulerAdapter.runAsync(() -> execute(sender, request, action, actorName, current));
        return true;
    }

    /**
     * Regions are removed only for actions that remove. The actor is passed as a Player when the
     * sender is one, so destroy events can run for that player; otherwise they run under the actor
     * name.
     */
    private void execute(CommandSender sender, CleanupRequest request, CleanupAction action, String actorName,
                         CleanupConfig current) {
        try {
            Evaluation evaluation = evaluate(request, current);
            int removedCount = action.removesRegions()
                    ? removeMatchingRegions(evaluation.candidates(), actorName, sender instanceof Player player ? player : null)
                    : 0;

            // If the report fails to save, the run still logs its summary and notifies the sender,
            // and the sender also gets a separate failure message.
            File reportFile = null;
            boolean reportSaveFailed = false;
            if (current.savePreviewFile()) {
                try {
                    reportFile = createReport(action, request, evaluation, removedCount, current);
                } catch (IOException exception) {
                    reportSaveFailed = true;
                    plugin.getLogger().warning("[Cleanup] No se pudo guardar el reporte: " + exception.getMessage());
                }
            }

            logSummary(action, request, evaluation.candidates().size(), removedCount, evaluation.errorCount(), reportFile);

            if (sender != null) {
                notifySender(sender, action, evaluation.candidates().size(), removedCount, evaluation.errorCount(),
                        reportFile, reportSaveFailed);
            }
        } catch (RuntimeException exception) {
            // Any runtime error outside the per-region handling aborts the whole run. The sender
            // is told through the scheduler because this code runs from the async task.
            plugin.getLogger().severe("[Cleanup] Error inesperado en la limpieza: " + exception.getMessage());
            if (sender != null) {
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "cleanup-error"));
            }
        } finally {
            // Cleared in finally, even after an error, so a failed run does not block later ones.
            running.set(false);
        }
    }

    /**
     * Walks all regions with a single clock reading, so every region is judged against the same
     * moment. One activity cache is shared by all lookups in the run. A region that throws is
     * counted in errorCount and skipped, and the remaining regions are still evaluated.
     */
    private Evaluation evaluate(CleanupRequest request, CleanupConfig current) {
        long nowMillis = System.currentTimeMillis();
        Map<UUID, ActivitySnapshot> activityCache = new HashMap<>();
        List<Candidate> matches = new ArrayList<>();
        int errorCount = 0;

        for (ProtectionRegion region : regionManager.getAllRegions()) {
            try {
                // Both filters are applied before any activity lookup, so excluded regions never
                // touch player data.
                if (!matchesWorld(region, request.worldFilter())) {
                    continue;
                }

                ResolvedType resolvedType = resolveType(region);
                if (!matchesType(resolvedType, request.typeFilter())) {
                    continue;
                }

                Candidate candidate = evaluateRegion(region, resolvedType, request.inactiveDays(), current, nowMillis, activityCache);
                if (candidate != null) {
                    matches.add(candidate);
                }
            } catch (RuntimeException exception) {
                errorCount++;
                plugin.getLogger().warning("[Cleanup] Region omitida por error (" + region.getId() + "): "
                        + exception.getMessage());
            }
        }

        // Sorting gives a repeatable report order: world, then owner name ignoring case, then
        // protector x and z, and finally the region id as a tiebreak so two regions at the same
        // spot still order the same way on each run.
        matches.sort(Comparator.comparing((Candidate candidate) -> candidate.entry().world(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(candidate -> candidate.entry().owner(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(candidate -> candidate.entry().x())
                .thenComparingInt(candidate -> candidate.entry().z())
                .thenComparing(candidate -> candidate.region().getId().toString()));

        return new Evaluation(matches, errorCount);
    }

    /**
     * Returns null as soon as the owner is active within inactiveDays, or, when member checks are
     * on, any co-owner or member is; a region qualifies only when every checked player passes. The
     * unknownPlayerInactive setting is passed to each check to decide how players without known
     * activity are treated.
     */
    private Candidate evaluateRegion(ProtectionRegion region, ResolvedType resolvedType, int inactiveDays,
                                     CleanupConfig current, long nowMillis,
                                     Map<UUID, ActivitySnapshot> activityCache) {
        ActivitySnapshot ownerActivity = playerActivityChecker.resolve(region.getOwnerUuid(), region.getOwnerName(), activityCache);
        if (!ownerActivity.isInactiveFor(inactiveDays, nowMillis, current.unknownPlayerInactive())) {
            return null;
        }

        boolean hasKnownActivity = ownerActivity.known();
        // Starts from the owner's figure and takes the smallest known value. An owner inactive 40
        // days with a member inactive 25 days ends as 25, the most recent activity among known
        // players.
        long detectedInactiveDays = ownerActivity.inactiveDays(nowMillis);

        if (current.shouldCheckMembersActivity()) {
            // Co-owners are copied first and members are put over them, so a player in both maps
            // is checked once, under the member name.
            Map<UUID, String> trustedPlayers = new HashMap<>(region.getCoOwners());
            trustedPlayers.putAll(region.getMembers());

            for (Map.Entry<UUID, String> memberEntry : trustedPlayers.entrySet()) {
                ActivitySnapshot memberActivity = playerActivityChecker.resolve(memberEntry.getKey(), memberEntry.getValue(), activityCache);
                if (!memberActivity.isInactiveFor(inactiveDays, nowMillis, current.unknownPlayerInactive())) {
                    return null;
                }

                if (memberActivity.known()) {
                    long memberInactiveDays = memberActivity.inactiveDays(nowMillis);
                    // When the owner has no known activity, the first known member sets the value
                    // instead of being compared with the owner's figure.
                    if (!hasKnownActivity) {
                        detectedInactiveDays = memberInactiveDays;
                        hasKnownActivity = true;
                    } else {
                        detectedInactiveDays = Math.min(detectedInactiveDays, memberInactiveDays);
                    }
                }
            }
        }

        // A value of -1 together with the unknown status marks a region where no checked player
        // had known activity.
        long reportInactiveDays = hasKnownActivity ? detectedInactiveDays : -1L;
        // The owner name comes from the activity snapshot rather than the region's stored name,
        // and the coordinates are those of the protector block.
        CleanupReport.Entry entry = new CleanupReport.Entry(
                region.getId(),
                region.getOwnerUuid(),
                ownerActivity.playerName(),
                region.getWorldName(),
                region.getProtectorX(),
                region.getProtectorY(),
                region.getProtectorZ(),
                reportInactiveDays,
                hasKnownActivity ? "inactive" : "unknown",
                resolvedType.typeId(),
                resolvedType.typeAlias()
        );

        return new Candidate(region, entry);
    }

    /**
     * Deletes candidates in sorted order. A region the region manager declines to remove is
     * skipped and not counted, and a failure on one candidate is logged without stopping the rest.
     * Region data is saved once at the end, and only if something was removed.
     */
    private int removeMatchingRegions(List<Candidate> candidates, String actorName, Player actorPlayer) {
        int removedCount = 0;

        for (Candidate candidate : candidates) {
            try {
                if (!regionManager.removeRegion(candidate.region().getId())) {
                    continue;
                }

                removedCount++;
                // Clearing the block is handed to the scheduler for the block's location, after
                // the region has already been removed from the manager.
                removeProtectorBlock(candidate.region());
                if (actorPlayer != null) {
                    protectionBlockManager.executeRegionDestroyEvents(actorPlayer, candidate.region());
                } else {
                    protectionBlockManager.executeRegionDestroyEvents(candidate.region(), actorName);
                }
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("[Cleanup] No se pudo eliminar la region " + candidate.region().getId()
                        + ": " + exception.getMessage());
            }
        }

        if (removedCount > 0) {
            regionManager.saveAsync();
        }
        return removedCount;
    }

    /**
     * Does nothing when the world is not loaded. The block is cleared only if it is still a
     * configured protection material or the region's own material, so a block replaced with
     * something else is left in place. Passing false to setType skips physics updates for the
     * change.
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
     * The report counts match the sender notice: total is the number of candidates and removed is
     * what removeMatchingRegions confirmed, so a preview always reports zero removed.
     */
    private File createReport(CleanupAction action, CleanupRequest request, Evaluation evaluation, int removedCount,
                              CleanupConfig current) throws IOException {
        CleanupReport report = new CleanupReport(
                Instant.now(),
                action.reportAction(),
                request.inactiveDays(),
                request.worldDisplay(),
                request.typeDisplay(),
                evaluation.candidates().size(),
                removedCount,
                evaluation.errorCount(),
                evaluation.candidates().stream().map(Candidate::entry).toList()
        );

        return report.save(plugin.getDataFolder(), current);
    }

    /**
     * For removing actions the count placeholder shows the regions actually removed; for a preview
     * it shows the matches. When no report was written, path is empty and the no-report message
     * key is used.
     */
    private void notifySender(CommandSender sender, CleanupAction action, int matchCount, int removedCount,
                              int errorCount, File reportFile, boolean reportSaveFailed) {
        schedulerAdapter.runAtSender(sender, () -> {
            Map<String, String> placeholders = Map.of(
                    "count", Integer.toString(action.removesRegions() ? removedCount : matchCount),
                    "path", reportFile == null ? "" : reportFile.getAbsolutePath()
            );

            if (reportFile != null) {
                messagesManager.send(sender, action.resultWithReportKey(), placeholders);
            } else {
                messagesManager.send(sender, action.resultWithoutReportKey(), placeholders);
            }

            if (reportSaveFailed) {
                messagesManager.send(sender, "cleanup-report-failed");
            }

            if (errorCount > 0) {
                messagesManager.send(sender, "cleanup-errors", Map.of("count", Integer.toString(errorCount)));
            }
        });
    }

    /**
     * Logged for each completed run, with or without a sender; the removed count is added only for
     * actions that remove.
     */
    private void logSummary(CleanupAction action, CleanupRequest request, int matchCount, int removedCount,
                            int errorCount, File reportFile) {
        StringBuilder builder = new StringBuilder("[Cleanup] ")
                .append(action.reportAction())
                .append(" días=").append(request.inactiveDays())
                .append(" world=").append(request.worldDisplay())
                .append(" type=").append(request.typeDisplay())
                .append(" encontrados=").append(matchCount);

        if (action.removesRegions()) {
            builder.append(" eliminados=").append(removedCount);
        }
        if (reportFile != null) {
            builder.append(" reporte=").append(reportFile.getAbsolutePath());
        }

        plugin.getLogger().info(builder.toString());
        if (errorCount > 0) {
            plugin.getLogger().warning("[Cleanup] Protecciones omitidas por errores: " + errorCount);
        }
    }

    private boolean matchesWorld(ProtectionRegion region, String worldFilter) {
        // A null filter means all worlds, and names are compared ignoring case.
        return worldFilter == null || region.getWorldName().equalsIgnoreCase(worldFilter);
    }

    /**
     * Matches the filter against either the type id or its alias, ignoring case, so a type with id
     * large and alias l is selected by either value.
     */
    private boolean matchesType(ResolvedType resolvedType, String typeFilter) {
        if (typeFilter == null) {
            return true;
        }
        return resolvedType.typeId().equalsIgnoreCase(typeFilter)
                || resolvedType.typeAlias().equalsIgnoreCase(typeFilter);
    }

    /**
     * Prefers the type the protection block manager finds for the region and falls back to data
     * stored on the region itself.
     */
    private ResolvedType resolveType(ProtectionRegion region) {
        return protectionBlockManager.findType(region)
                .map(type -> new ResolvedType(type.id(), type.alias()))
                .orElseGet(() -> fallbackType(region));
    }

    /**
     * A stored type id serves as both id and alias. Without one, the radius names the type: radius
     * 15 gives id custom-15 and alias 15, which a type filter must then match.
     */
    private ResolvedType fallbackType(ProtectionRegion region) {
        String typeId = region.getProtectionBlockTypeId();
        if (typeId != null && !typeId.isBlank()) {
            return new ResolvedType(typeId, typeId);
        }
        return new ResolvedType("custom-" + region.getRadius(), Integer.toString(region.getRadius()));
    }

    /**
     * Each action carries its message keys, whether it deletes regions, and the label used in logs
     * and reports. AUTOMATIC_REMOVE always runs with a null sender, so its message keys are never
     * sent.
     */
    private enum CleanupAction {
        PREVIEW("cleanup-preview-started", "cleanup-preview-result", "cleanup-preview-result-no-report", false, "preview"),
        REMOVE("cleanup-remove-started", "cleanup-remove-result", "cleanup-remove-result-no-report", true, "remove"),
        AUTOMATIC_REMOVE("", "", "", true, "automatic-remove");

        private final String startedMessageKey;
        private final String resultWithReportKey;
        private final String resultWithoutReportKey;
        private final boolean removesRegions;
        private final String reportAction;

        CleanupAction(String startedMessageKey, String resultWithReportKey, String resultWithoutReportKey,
                      boolean removesRegions, String reportAction) {
            this.startedMessageKey = startedMessageKey;
            this.resultWithReportKey = resultWithReportKey;
            this.resultWithoutReportKey = resultWithoutReportKey;
            this.removesRegions = removesRegions;
            this.reportAction = reportAction;
        }

        public String startedMessageKey() {
            return startedMessageKey;
        }

        public String resultWithReportKey() {
            return resultWithReportKey;
        }

        public String resultWithoutReportKey() {
            return resultWithoutReportKey;
        }

        public boolean removesRegions() {
            return removesRegions;
        }

        public String reportAction() {
            return reportAction;
        }
    }

    /**
     * Clamps negative days to 0 and trims the filters, turning null, empty or whitespace-only
     * filters into null, which the matching and display methods treat as all; for example, "
     * nether " becomes nether.
     */
    public record CleanupRequest(int inactiveDays, String worldFilter, String typeFilter) {
        public CleanupRequest {
            inactiveDays = Math.max(0, inactiveDays);
            worldFilter = normalize(worldFilter);
            typeFilter = normalize(typeFilter);
        }

        public String worldDisplay() {
            return worldFilter == null ? "all" : worldFilter;
        }

        public String typeDisplay() {
            return typeFilter == null ? "all" : typeFilter;
        }

        private static String normalize(String value) {
            if (value == null) {
                return null;
            }
            String normalized = value.trim();
            return normalized.isBlank() ? null : normalized;
        }
    }

    /**
     * Pairs the live region, which removal needs, with the report row built for it.
     */
    private record Candidate(ProtectionRegion region, CleanupReport.Entry entry) {
    }

    private record Evaluation(List<Candidate> candidates, int errorCount) {
    }

    private record ResolvedType(String typeId, String typeAlias) {
    }
}
