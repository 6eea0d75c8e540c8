/*
 * Looks up the plugin's published builds on Modrinth and tells the console and permitted players
 * when a newer compatible one exists. checkNow records the running plugin version, server loader
 * and Minecraft version, then runs performCheck asynchronously. That method requests the version
 * list, filters it with isCompatible, sorts it with VERSION_ORDER and compares the first entry
 * against the running version through ParsedVersion. The results live in volatile fields that the
 * join listener and the getters read from other threads, and checked is set only after the other
 * result fields are written.
 */
package org.bralevan.axoprotectionblock.util;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Checks the Modrinth API for newer compatible plugin builds.
 */
public final class UpdateChecker implements Listener {

    /**
     * Gates both the delayed join notice and the broadcast to online players when a check finds an
     * update.
     */
    public static final String UPDATE_NOTIFY_PERMISSION = "axoprotectionblock.update.notify";

    private static final String PROJECT_ID = "nmfnHRS1";
    private static final String API_URL = "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version";
    private static final String DOWNLOAD_URL = "https://modrinth.com/plugin/axoprotectionblock";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final long JOIN_NOTIFY_DELAY_TICKS = 40L;
    private static final Gson GSON = new Gson();
    /**
     * Newest publish date comes first because the date comparator is reversed; entries with equal
     * dates fall back to version number, ascending and case-insensitive. publishedAt turns missing
     * or unparseable dates into EPOCH, so those entries sort after every dated one.
     */
    private static final Comparator<ModrinthVersion> VERSION_ORDER = Comparator
            .comparing(UpdateChecker::publishedAt, Comparator.nullsLast(Comparator.naturalOrder()))
            .reversed()
            .thenComparing(version -> version.versionNumber == null ? "" : version.versionNumber, String.CASE_INSENSITIVE_ORDER);

    private final AxoProtectionBlock plugin;
    private final SchedulerAdapter schedulerAdapter;
    private final MessagesManager messagesManager;
    private final HttpClient httpClient;
    private final Predicate<String> classAvailable;

    /**
     * Stays false until performCheck finishes on any path, success or failure, so the join
     * listener never acts on a check that is still running.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String latestVersion = "";
    private volatile String latestVersionId = "";
    private volatile String latestVersionUrl = "";
    /**
     * This field and the two below are captured by checkNow before the async task starts, because
     * buildVersionsUri and isCompatible read them on the worker thread.
     */
    private volatile String currentVersion = "";
    private volatile String currentLoader = "";
    private volatile String currentMinecraftVersion = "";

    public UpdateChecker(
            AxoProtectionBlock plugin,
            SchedulerAdapter schedulerAdapter,
            MessagesManager messagesManager
    ) {
        this(
                plugin,
                schedulerAdapter,
                messagesManager,
                HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build(),
                UpdateChecker::classAvailable
        );
    }

    /**
     * Package-private so a different HttpClient and class-lookup predicate can be supplied; the
     * public constructor passes a client with a five-second connect timeout that follows normal
     * redirects.
     */
    UpdateChecker(
            AxoProtectionBlock plugin,
            SchedulerAdapter schedulerAdapter,
            MessagesManager messagesManager,
            HttpClient httpClient,
            Predicate<String> classAvailable
    ) {
        this.plugin = plugin;
        this.schedulerAdapter = schedulerAdapter;
        this.messagesManager = messagesManager;
        this.httpClient = httpClient;
        this.classAvailable = classAvailable;
    }

    /**
     * Starts an asynchronous update check against Modrinth.
     */
    public void checkNow() {
        // Clears the results of any earlier check, so a rerun never leaves a stale update flag
        // visible while the new request is in flight.
        checked = false;
        updateAvailable = false;
        latestVersion = "";
        latestVersionId = "";
        latestVersionUrl = "";
        currentVersion = plugin.getDescription().getVersion();
        // Must run before performCheck, since the loader picks which Modrinth loader tags are
        // queried and accepted.
        currentLoader = detectLoader();
        // Keep only the Minecraft version, dropping the "-R0.1-SNAPSHOT" style suffix
        currentMinecraftVersion = Bukkit.getBukkitVersion().split("-", 2)[0];

        // The HTTP call blocks for up to the request timeout, so it runs through the scheduler's
        // async path instead of on the calling thread.
        schedulerAdapter.runAsync(this::performCheck);
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getLatestVersionId() {
        return latestVersionId;
    }

    public String getLatestVersionUrl() {
        return latestVersionUrl;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Returns immediately if no check has completed or the last one found nothing newer.
        if (!checked || !updateAvailable) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission(UPDATE_NOTIFY_PERMISSION)) {
            return;
        }

        // The notice is sent 40 ticks after joining, which is two seconds at the normal 20 ticks
        // per second.
        schedulerAdapter.runDelayedAtEntity(player, () -> {
            // Rechecked when the task runs because the player may have left, lost the permission,
            // or a new checkNow may have cleared the flag during the delay.
            if (player.isOnline() && updateAvailable && player.hasPermission(UPDATE_NOTIFY_PERMISSION)) {
                messagesManager.send(player, "update-available-notify", placeholders());
            }
        }, JOIN_NOTIFY_DELAY_TICKS);
    }

    private void performCheck() {
        // The User-Agent is built from the plugin's name and version, for example
        // "AxoProtectionBlock/1.2.0".
        HttpRequest request = HttpRequest.newBuilder(buildVersionsUri())
                .header("Accept", "application/json")
                .header("User-Agent", plugin.getName() + "/" + plugin.getDescription().getVersion())
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );

            // Any status outside 2xx ends the check as finished with no update, and only a log
            // warning is written.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                checked = true;
                updateAvailable = false;
                plugin.getLogger().warning("UpdateChecker no pudo consultar Modrinth. HTTP " + response.statusCode());
                return;
            }

            // Gson fills only the fields declared on ModrinthVersion and ignores the rest of each
            // JSON object.
            ModrinthVersion[] parsed = GSON.fromJson(response.body(), ModrinthVersion[].class);
            // The query already filters by loader and game version, but each entry is filtered
            // again on the client, which also drops entries with no files or an unsupported
            // status.
            List<ModrinthVersion> compatibleVersions = parsed == null
                    ? List.of()
                    : java.util.Arrays.stream(parsed)
                    .filter(this::isCompatible)
                    .sorted(VERSION_ORDER)
                    .toList();

            if (compatibleVersions.isEmpty()) {
                checked = true;
                updateAvailable = false;
                schedulerAdapter.runGlobal(() -> messagesManager.send(
                        consoleSender(),
                        "update-no-compatible-version",
                        Map.of(
                                "loader", currentLoader,
                                "minecraft_version", currentMinecraftVersion
                        )
                ));
                return;
            }

            // The list is sorted by VERSION_ORDER, so the first entry is the most recently
            // published compatible build, not necessarily the one with the highest version number.
            ModrinthVersion latest = compatibleVersions.getFirst();
            latestVersion = safe(latest.versionNumber);
            latestVersionId = safe(latest.id);
            latestVersionUrl = DOWNLOAD_URL;
            // An update is flagged only when the running version compares strictly lower, so
            // running a build newer than the published one does not trigger a notice.
            updateAvailable = compareVersions(currentVersion, latestVersion) < 0;

            if (updateAvailable) {
                logUpdateAvailable();
            }

            // Set after the latest-version fields and the update flag, so a reader that sees
            // checked as true also sees those values.
            checked = true;

            // Console and player messages are queued through runGlobal instead of being sent from
            // the async worker thread.
            schedulerAdapter.runGlobal(() -> {
                if (updateAvailable) {
                    messagesManager.send(consoleSender(), "update-available-console", placeholders());
                    notifyOnlineAdmins();
                } else {
                    messagesManager.send(consoleSender(), "update-latest", placeholders());
                }
            });
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that HttpClient.send cleared, so code further up the
            // worker thread can still see the interruption.
            Thread.currentThread().interrupt();
            checked = true;
            updateAvailable = false;
            plugin.getLogger().warning("Error while checking updates: " + exception.getMessage());
        } catch (Exception exception) {
            checked = true;
            updateAvailable = false;
            plugin.getLogger().warning("Error while checking updates: " + exception.getMessage());
        }
    }

    private void logUpdateAvailable() {
        plugin.getLogger().warning(" ");
        plugin.getLogger().warning("========================================");
        plugin.getLogger().warning("A new update is available!");
        plugin.getLogger().warning("Current version: " + currentVersion);
        plugin.getLogger().warning("Latest version: " + latestVersion);
        plugin.getLogger().warning("Download:");
        plugin.getLogger().warning(latestVersionUrl);
        plugin.getLogger().warning("========================================");
        plugin.getLogger().warning(" ");
    }

    /**
     * For a Paper server on 1.21.4, the query carries loaders=["paper","spigot","bukkit"] and
     * game_versions=["1.21.4"], each URL-encoded as a JSON array.
     */
    private URI buildVersionsUri() {
        return URI.create(API_URL
                + "?loaders=" + encodedJsonArray(compatibleLoaders())
                + "&game_versions=" + encodedJsonArray(List.of(currentMinecraftVersion))
                + "&include_changelog=false");
    }

    /**
     * Gson serializes the list as a JSON array string, and URLEncoder escapes the brackets and
     * quotes so the array can go into a query parameter.
     */
    private String encodedJsonArray(List<String> values) {
        return URLEncoder.encode(GSON.toJson(values), StandardCharsets.UTF_8);
    }

    /**
     * Folia takes priority. Otherwise the presence of the Paper plugin-meta class separates Paper
     * from plain Spigot.
     */
    private String detectLoader() {
        if (schedulerAdapter.isFoliaAvailable()) {
            return "folia";
        }
        return classAvailable.test("io.papermc.paper.plugin.configuration.PluginMeta") ? "paper" : "spigot";
    }

    /**
     * Looks up the class without initializing it, so no static initializer runs. Both a missing
     * class and a linkage failure count as unavailable.
     */
    static boolean classAvailable(String name) {
        try {
            Class.forName(name, false, UpdateChecker.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Paper accepts Spigot and Bukkit builds and Spigot accepts Bukkit builds, but Folia accepts
     * only Folia builds. Any other loader string also falls back to Folia only.
     */
    private List<String> compatibleLoaders() {
        return switch (currentLoader) {
            case "folia" -> List.of("folia");
            case "paper" -> List.of("paper", "spigot", "bukkit");
            case "spigot" -> List.of("spigot", "bukkit");
            default -> List.of("folia");
        };
    }

    /**
     * A version qualifies only if it has a version number, at least one file and an accepted
     * status, lists one of the accepted loaders, and names the exact current Minecraft version.
     */
    private boolean isCompatible(ModrinthVersion version) {
        if (version == null || version.versionNumber == null || version.files == null || version.files.length == 0) {
            return false;
        }

        if (!isSupportedStatus(version.status)) {
            return false;
        }

        return compatibleLoaders().stream().anyMatch(loader -> containsIgnoreCase(version.loaders, loader))
                && containsIgnoreCase(version.gameVersions, currentMinecraftVersion);
    }

    /**
     * A missing or blank status is accepted. Otherwise only "listed" and "unlisted" pass, in any
     * letter case.
     */
    private boolean isSupportedStatus(String status) {
        if (status == null || status.isBlank()) {
            return true;
        }

        return switch (status.toLowerCase(Locale.ROOT)) {
            case "listed", "unlisted" -> true;
            default -> false;
        };
    }

    /**
     * A blank target always returns false, so an empty Minecraft version makes every entry
     * incompatible. Null elements in the array are skipped.
     */
    private boolean containsIgnoreCase(String[] values, String target) {
        if (values == null || target == null || target.isBlank()) {
            return false;
        }

        for (String value : values) {
            if (value != null && value.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    private void notifyOnlineAdmins() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(UPDATE_NOTIFY_PERMISSION)) {
                messagesManager.send(player, "update-available-notify", placeholders());
            }
        }
    }

    private CommandSender consoleSender() {
        return Bukkit.getConsoleSender();
    }

    private Map<String, String> placeholders() {
        return Map.of(
                "current_version", safe(currentVersion),
                "latest_version", safe(latestVersion),
                "latest_version_id", safe(latestVersionId),
                "update_url", safe(latestVersionUrl),
                "loader", safe(currentLoader),
                "minecraft_version", safe(currentMinecraftVersion)
        );
    }

    /**
     * Expects an ISO-8601 instant such as "2024-05-01T12:00:00Z". Anything missing or unparseable
     * becomes EPOCH, so this method never returns null.
     */
    private static Instant publishedAt(ModrinthVersion version) {
        if (version == null || version.datePublished == null || version.datePublished.isBlank()) {
            return Instant.EPOCH;
        }

        try {
            return Instant.parse(version.datePublished);
        } catch (RuntimeException ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * A negative result means current is older. For example, "1.4.0-beta2" is older than "1.4.0"
     * because the beta qualifier weighs less than a release.
     */
    private int compareVersions(String current, String latest) {
        ParsedVersion currentParsed = ParsedVersion.parse(current);
        ParsedVersion latestParsed = ParsedVersion.parse(latest);
        return currentParsed.compareTo(latestParsed);
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds only the fields of a Modrinth version object that the filtering, sorting and messages
     * use, and Gson populates it by reflection.
     */
    private static final class ModrinthVersion {

        private String id;

        @SerializedName("version_number")
        private String versionNumber;

        private String status;

        @SerializedName("date_published")
        private String datePublished;

        private String[] loaders;

        @SerializedName("game_versions")
        private String[] gameVersions;

        /**
         * Typed as Object[] because only the number of files matters, not their contents.
         */
        private Object[] files;
    }

    /**
     * Compares the numeric components first, then the qualifier's rank, then the qualifier's
     * number, then the qualifier's name.
     */
    private static final class ParsedVersion implements Comparable<ParsedVersion> {

        private final List<Integer> numbers;
        private final int qualifierWeight;
        private final int qualifierNumber;
        private final String qualifierName;

        private ParsedVersion(List<Integer> numbers, int qualifierWeight, int qualifierNumber, String qualifierName) {
            this.numbers = numbers;
            this.qualifierWeight = qualifierWeight;
            this.qualifierNumber = qualifierNumber;
            this.qualifierName = qualifierName;
        }

        /**
         * Trace for "v1.2.3-beta.2+build5": the leading v is dropped and everything after + is
         * cut, which gives numeric part "1.2.3" and qualifier "beta.2". That yields numbers [1, 2,
         * 3], name "beta", weight 4 and qualifier number 2.
         */
        static ParsedVersion parse(String raw) {
            String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("v")) {
                normalized = normalized.substring(1);
            }

            // Build metadata after + is discarded, so "1.0.0+abc" and "1.0.0+xyz" compare as
            // equal.
            String noBuildMetadata = normalized.split("\\+", 2)[0];
            String[] pieces = noBuildMetadata.split("-", 2);
            String numericPart = pieces.length == 0 ? "" : pieces[0];
            String qualifierPart = pieces.length >= 2 ? pieces[1] : "";

            // Any run of non-digits separates components, so "1_2.3" also gives [1, 2, 3]. A
            // component too large for an int becomes 0.
            List<Integer> numbers = Arrays.stream(numericPart.split("[^0-9]+"))
                    .filter(part -> !part.isBlank())
                    .map(part -> {
                        try {
                            return Integer.parseInt(part);
                        } catch (NumberFormatException ignored) {
                            return 0;
                        }
                    })
                    .toList();

            // Digits, dots and spaces are removed, so "rc.1" gives "rc". Other separators such as
            // "-" stay, so "beta-1" gives "beta-" and that name ranks as unknown.
            String qualifierName = qualifierPart.replaceAll("[0-9]", "").replace('.', ' ').trim().replace(" ", "");
            // All digits in the qualifier are joined together, so "rc.1.2" gives 12. A number too
            // large for an int becomes 0.
            String numberOnly = qualifierPart.replaceAll("[^0-9]", "");
            int qualifierNumber;
            try {
                qualifierNumber = numberOnly.isBlank() ? 0 : Integer.parseInt(numberOnly);
            } catch (NumberFormatException ignored) {
                qualifierNumber = 0;
            }

            return new ParsedVersion(numbers, qualifierWeight(qualifierName), qualifierNumber, qualifierName);
        }

        @Override
        public int compareTo(ParsedVersion other) {
            // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare as equal in
            // their numbers.
            int max = Math.max(numbers.size(), other.numbers.size());
            for (int index = 0; index < max; index++) {
                int left = index < numbers.size() ? numbers.get(index) : 0;
                int right = index < other.numbers.size() ? other.numbers.get(index) : 0;
                if (left != right) {
                    return Integer.compare(left, right);
                }
            }

            // Ranking runs release over rc/pre over beta over alpha over snapshot/dev. Unknown
            // qualifiers rank lowest, even below nightly.
            if (qualifierWeight != other.qualifierWeight) {
                return Integer.compare(qualifierWeight, other.qualifierWeight);
            }

            if (qualifierNumber != other.qualifierNumber) {
                return Integer.compare(qualifierNumber, other.qualifierNumber);
            }

            // The final tie-break is the plain string order of the qualifier names, which keeps
            // the ordering consistent when two unknown names share weight and number.
            return qualifierName.compareTo(other.qualifierName);
        }

        /**
         * A missing qualifier ranks the same as an explicit "release", "stable" or "final", so
         * "2.0" and "2.0-final" compare as equal here.
         */
        private static int qualifierWeight(String qualifierName) {
            if (qualifierName == null || qualifierName.isBlank()) {
                return 6;
            }

            return switch (qualifierName) {
                case "release", "stable", "final" -> 6;
                case "rc", "pre", "preview" -> 5;
                case "beta", "b" -> 4;
                case "alpha", "a" -> 3;
                case "snapshot", "dev", "nightly" -> 2;
                default -> 1;
            };
        }
    }

}
