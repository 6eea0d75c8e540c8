/*
 * Keeps protection regions that share a merge group ID consistent in membership, flags and
 * messages, and splits or re-forms those groups as regions change. The constructor hooks
 * RegionManager's removal, group-change and geometry-change callbacks and ProtectionRegion's sync
 * callback into this class, then repairs groups that were loaded from storage. Groups form in two
 * ways: automatically, when a same-owner region touches a neighbour, or through a request and
 * accept handshake between two owners, held in pendingRequests with a 60-second expiry.
 * Group-changing public methods are synchronized on this instance. syncGroupProperties is not
 * synchronized; it uses a per-group flag and a pending-source map to fold overlapping calls into
 * one loop.
 */
package org.bralevan.axoprotectionblock.merge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.entity.Player;

public class ProtectionMergeManager {

    /**
     * May be null. refreshRegionView then syncs WorldGuard inline instead of scheduling the work.
     */
    private final AxoProtectionBlock plugin;
    private final RegionManager regionManager;
    private final MessagesManager messagesManager;

    public ProtectionMergeManager(AxoProtectionBlock plugin,
                                  RegionManager regionManager,
                                  MessagesManager messagesManager) {
        this.plugin = plugin;
        this.regionManager = regionManager;
        this.messagesManager = messagesManager;

        // Register listeners
        regionManager.setRegionRemovedListener(this::handleRegionRemoval);
        regionManager.setMergeGroupChangedListener(this::handleGroupChanged);
        regionManager.setRegionGeometryChangedListener(this::handleGeometryChanged);
        ProtectionRegion.setSyncListener(this::syncGroupProperties);
        // Runs after every listener is registered, so that regions loaded before construction get
        // their groups normalised.
        repairLoadedGroups();
    }

    // -------------------------------------------------------------------------
    // AUTO-MERGE ON PLACEMENT
    // -------------------------------------------------------------------------

    public synchronized void handleAutoMergeOnPlace(ProtectionRegion newRegion, Player player) {
        // Regions that are not live, regions with auto-merge turned off, and chunk claims never
        // auto-merge.
        if (!regionManager.isLiveRegion(newRegion) || !newRegion.isAutoMergeEnabled() ||
                newRegion.isChunkClaim()) {
            return;
        }

        // Each candidate is active, has auto-merge on, is not a chunk claim, has the same world
        // and owner, and physically touches or overlaps newRegion.
        List<ProtectionRegion> candidates = findMergeableNeighbors(newRegion);
        if (candidates.isEmpty()) return;

        // Prefer an already merged neighbour as the template; join all candidates together.
        ProtectionRegion templateRegion = candidates.stream()
                .filter(ProtectionRegion::isMerged)
                .findFirst()
                .orElse(candidates.get(0));

        // joinRegions also pulls in every live member of each candidate's existing group, and it
        // reuses the template's group ID when there is one. For example, if the new region touches
        // A (in group G with two others) and B (ungrouped), all five regions end up in G.
        UUID targetGroupId = joinRegions(newRegion, templateRegion, candidates);

        if (player != null) {
            // Counted after the join, so the number includes the new region and everything
            // absorbed from the neighbours' groups.
            int totalBlocks = regionManager.getLiveRegionsInMergeGroup(targetGroupId).size();
            messagesManager.send(player, "merge-auto-joined",
                    Map.of("count", String.valueOf(totalBlocks)));
        }
    }

    /**
     * Returns an empty immutable list for a null region, a region with no world, or a region with
     * auto-merge off. In those cases no candidate lookup is done.
     */
    public List<ProtectionRegion> findMergeableNeighbors(ProtectionRegion region) {
        if (region == null || region.getWorldName() == null || !region.isAutoMergeEnabled()) {
            return List.of();
        }

        List<ProtectionRegion> result = new ArrayList<>();

        // getAdjacentCandidates serves only as a pre-filter. Each result is re-checked below, and
        // the exact test is isAdjacentOrOverlapping.
        for (ProtectionRegion other : regionManager.getAdjacentCandidates(region)) {
            if (!other.isActive()) continue;
            // Skips the region itself by ID, which covers the case where the candidate lookup
            // returns it.
            if (other.getId().equals(region.getId())) continue;
            if (other.isChunkClaim()) continue;
            if (!other.getWorldName().equals(region.getWorldName())) continue;
            if (!other.isAutoMergeEnabled()) continue;

            // Must share the identical owner
            if (!other.getOwnerUuid().equals(region.getOwnerUuid())) continue;

            // Must actually be adjacent or overlapping physically!
            if (!other.isAdjacentOrOverlapping(region)) continue;

            result.add(other);
        }

        return result;
    }

    /**
     * A null player always fails, so calls made without a player cannot separate a region or
     * toggle its auto-merge.
     */
    private boolean canManage(Player player, ProtectionRegion region) {
        return player != null && (region.isOwner(player.getUniqueId())
                || region.isCoOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin"));
    }

    /**
     * Runs the refresh on the scheduler at the region's protector block. The task checks liveness
     * again because the region may be removed before the task runs.
     */
    private void refreshRegionView(ProtectionRegion region) {
        if (plugin == null) {
            regionManager.syncWorldGuard(region);
            return;
        }
        plugin.schedulerAdapter().runAtBlock(region.getWorldName(), region.getProtectorX(),
                region.getProtectorZ(), () -> {
                    if (regionManager.isLiveRegion(region)) {
                        regionManager.syncWorldGuard(region);
                        if (plugin.hologramManager() != null) {
                            plugin.hologramManager().updateHologram(region);
                        }
                    }
                });
    }

    /**
     * Fuses regions together into a single merged territory :
     * a) They share a single group tag.
     * b) They use the settings, members, and rule list from the template host.
     * c) Players from all joined regions are automatically inherited.
     */
    private UUID joinRegions(ProtectionRegion joining,
                              ProtectionRegion template,
                              List<ProtectionRegion> neighbors) {
        // Keyed by region ID, so a region that is passed as joining and also appears in neighbors
        // is processed only once. repairLoadedGroups passes the template in both roles.
        Map<UUID, ProtectionRegion> affectedById = new HashMap<>();
        affectedById.put(joining.getId(), joining);
        for (ProtectionRegion neighbor : neighbors) {
            affectedById.put(neighbor.getId(), neighbor);
        }

        // Every joining region's existing group is also part of the resulting shared state.
        // Including it prevents dropping protectors from a previous merge group.
        for (ProtectionRegion affected : List.copyOf(affectedById.values())) {
            // Ungrouped regions contribute only themselves. Grouped ones bring in every live
            // member of their group, so no earlier group is left half-merged.
            if (affected.getMergeGroupId() == null) continue;
            for (ProtectionRegion groupMember :
                    regionManager.getLiveRegionsInMergeGroup(affected.getMergeGroupId())) {
                affectedById.put(groupMember.getId(), groupMember);
            }
        }

        // Group ID precedence is the template's, then the joining region's, then a fresh random
        // one. In acceptMerge the target region is the template, so the target's group survives.
        UUID groupId = template.getMergeGroupId() != null ? template.getMergeGroupId() :
                (joining.getMergeGroupId() != null ? joining.getMergeGroupId() : UUID.randomUUID());

        // Keyed by player UUID, so a player listed in several regions appears once. When names
        // differ, the last region visited in HashMap order decides which name is kept.
        Map<UUID, String> mergedOwners = new HashMap<>();
        Map<UUID, String> mergedCoOwners = new HashMap<>();
        Map<UUID, String> mergedMembers = new HashMap<>();
        Map<UUID, String> mergedGuests = new HashMap<>();
        Map<UUID, String> mergedBans = new HashMap<>();
        Map<UUID, Map<ProtectionFlag, Boolean>> mergedGuestFlags =
                new HashMap<>();
        Map<UUID, Boolean> mergedGuestFlight = new HashMap<>();

        // The template's guest settings are seeded first. The putIfAbsent calls below then only
        // fill gaps, so the template wins each conflict. For example, if the template has guest X
        // with BUILD=false and another region has X with BUILD=true and CHEST=true, the result for
        // X is BUILD=false and CHEST=true.
        template.getGuestFlags().forEach((id, flags) ->
                mergedGuestFlags.put(id, new HashMap<>(flags)));
        mergedGuestFlight.putAll(template.getGuestFlightAllowed());

        for (ProtectionRegion region : affectedById.values()) {
            mergedOwners.put(region.getOwnerUuid(), region.getOwnerName());
            mergedCoOwners.putAll(region.getCoOwners());
            mergedMembers.putAll(region.getMembers());
            mergedGuests.putAll(region.getGuests());
            mergedBans.putAll(region.getBannedPlayers());
            region.getGuestFlags().forEach((id, flags) -> {
                Map<ProtectionFlag, Boolean> combined =
                        mergedGuestFlags.computeIfAbsent(id, ignored -> new HashMap<>());
                flags.forEach(combined::putIfAbsent);
            });
            region.getGuestFlightAllowed().forEach(mergedGuestFlight::putIfAbsent);
        }

        // Every affected region loses its group tag before any region is rewritten. Each one is
        // re-tagged only after its own properties have been overwritten below.
        for (ProtectionRegion region : affectedById.values()) {
            region.setMergeGroupId(null);
        }

        for (ProtectionRegion region : affectedById.values()) {
            // The template's shared settings are applied first, and the unions collected above are
            // layered on top of them.
            region.copySharedPropertiesFrom(template);

            // The owner of every affected region becomes a co-owner in each region.
            // findConnectedComponents relies on this mutual co-ownership to keep regions with
            // different owners in one group.
            for (Map.Entry<UUID, String> entry : mergedOwners.entrySet()) {
                region.addCoOwner(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, String> entry : mergedCoOwners.entrySet()) {
                region.addCoOwner(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, String> entry : mergedMembers.entrySet()) {
                region.addMember(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, String> entry : mergedGuests.entrySet()) {
                region.addGuest(entry.getKey(), entry.getValue());
            }
            // A ban is dropped if it names anyone who owns or co-owns an affected region, so a ban
            // carried over from one region cannot lock out a partner manager.
            for (Map.Entry<UUID, String> entry : mergedBans.entrySet()) {
                if (!mergedOwners.containsKey(entry.getKey())
                        && !mergedCoOwners.containsKey(entry.getKey())) {
                    region.addBan(entry.getKey(), entry.getValue());
                }
            }
            mergedGuestFlags.forEach((id, flags) ->
                    flags.forEach((flag, allowed) ->
                            region.setGuestFlag(id, flag, allowed)));
            mergedGuestFlight.forEach(region::setGuestFlightAllowed);
            region.setMergeGroupId(groupId);
            refreshRegionView(region);
        }

        // One save covers the whole join, after all regions have been re-tagged.
        regionManager.saveAsync();

        return groupId;
    }

    /**
     * Removes a region from its merged group :
     * a) Removes the group tag from this single region and disables its auto-merge.
     * b) Recalculates the remaining members of the previous group.
     */
    public synchronized boolean separateFromMerge(ProtectionRegion region, Player player) {
        // Every failure cause, including missing permission or a dead region, gives the same
        // merge-not-merged message and returns false.
        if (!regionManager.isLiveRegion(region) || !canManage(player, region) || !region.isMerged()) {
            if (player != null) {
                messagesManager.send(player, "merge-not-merged");
            }
            return false;
        }

        // Only the group tag and the auto-merge switch change. The members, flags and messages
        // copied during the merge stay on the region.
        UUID oldGroupId = region.getMergeGroupId();
        region.setMergeGroupId(null);
        // With auto-merge off, handleAutoMergeOnPlace returns early, so a later geometry change
        // cannot pull this region straight back into a group.
        region.setAutoMergeEnabled(false);
        refreshRegionView(region);

        // Recalculate other fragments connected to that previous group
        recalculateGroup(oldGroupId);
        regionManager.saveAsync();

        if (player != null) {
            messagesManager.send(player, "merge-separated", Map.of("region", region.getName()));
        }
        return true;
    }

    /**
     * Switches automatic merge on or off.
     */
    public synchronized boolean toggleAutoMerge(ProtectionRegion region, Player player) {
        if (!regionManager.isLiveRegion(region) || !canManage(player, region)) {
            return false;
        }

        // Returns the new state, or false when the region is not live or the player cannot manage
        // it.
        boolean newState = !region.isAutoMergeEnabled();
        region.setAutoMergeEnabled(newState);

        // Turning the switch on for an unmerged region tries to join neighbours right away.
        if (newState && !region.isMerged()) {
            // Scan neighbours to auto-join immediately if possible
            handleAutoMergeOnPlace(region, player);
            regionManager.saveAsync();
            // If the join succeeded, handleAutoMergeOnPlace has already sent merge-auto-joined, so
            // the enabled message is only sent when no join happened.
            if (player != null && !region.isMerged()) {
                messagesManager.send(player, "merge-auto-enabled");
            }
        } else {
            regionManager.saveAsync();
            if (player != null) {
                messagesManager.send(player, newState ? "merge-auto-enabled" : "merge-auto-disabled");
            }
        }

        return newState;
    }

    // -------------------------------------------------------------------------
    // EVENT HANDLERS
    // -------------------------------------------------------------------------

    /**
     * Called when a region is removed.
     * Recalculates connected fragments to split islands.
     */
    public synchronized void handleRegionRemoval(ProtectionRegion removedRegion) {
        // Ungrouped regions need no regrouping.
        if (removedRegion == null || !removedRegion.isMerged()) return;

        // The ID is read from the removed region itself. recalculateGroup then regroups whichever
        // regions getLiveRegionsInMergeGroup still returns for it. For example, removing the
        // middle of a chain A–B–C leaves two single-region components, and both A and C lose their
        // tag.
        UUID groupId = removedRegion.getMergeGroupId();

        // Recalculate map fragments. This will check if removing this block split the group.
        recalculateGroup(groupId);
        regionManager.saveAsync();
    }

    /**
     * Called when a merge group changes.
     */
    private synchronized void handleGroupChanged(UUID groupId) {
        // Reached through RegionManager's merge-group callback, so it runs under this instance's
        // lock like the other entry points.
        recalculateGroup(groupId);
        regionManager.saveAsync();
    }

    /**
     * Called when a region's bounds change.
     * Rechecks its group and whether it can join neighbouring regions.
     */
    private synchronized void handleGeometryChanged(ProtectionRegion region) {
        // Chunk claims and regions that are not live are ignored.
        if (!regionManager.isLiveRegion(region) || region.isChunkClaim()) return;

        // The group is regrouped first, so a shrink that breaks contact splits the region off
        // before any re-join is attempted.
        UUID groupId = region.getMergeGroupId();
        if (groupId != null) {
            // Group internal checks
            recalculateGroup(groupId);
        }

        // See if the resized region now overlaps or touches neighbours
        if (region.isAutoMergeEnabled()) {
            // Passing a null player suppresses the join message.
            handleAutoMergeOnPlace(region, null);
        }

        regionManager.saveAsync();
    }

    public synchronized void repairLoadedGroups() {
        // The group IDs recorded before any changes are later compared against the final state to
        // decide whether to save.
        Set<UUID> groupIds = new HashSet<>();
        Map<UUID, UUID> before = new HashMap<>();
        for (ProtectionRegion region : regionManager.getAllRegions()) {
            if (region.getMergeGroupId() == null) continue;
            groupIds.add(region.getMergeGroupId());
            before.put(region.getId(), region.getMergeGroupId());
        }
        // Splitting runs before the property repair, so the repair loop below sees final group
        // membership.
        for (UUID groupId : groupIds) {
            recalculateGroup(groupId);
        }

        // Re-join groups whose members disagree on shared properties, using the
        // most recently active member as the template, so no surviving
        // protector silently loses access.
        Set<UUID> repairedGroups = new HashSet<>();
        for (ProtectionRegion region : regionManager.getAllRegions()) {
            UUID groupId = region.getMergeGroupId();
            // repairedGroups.add both skips groups that were already handled and marks this group
            // as handled.
            if (groupId == null || !repairedGroups.add(groupId)) continue;
            List<ProtectionRegion> members = regionManager.getLiveRegionsInMergeGroup(groupId);
            if (members.size() < 2) continue;
            // The template is the member with the latest activity. Ties are broken by the ID
            // string, so the choice is deterministic.
            ProtectionRegion template = members.stream()
                    .max(Comparator.comparingLong(ProtectionRegion::getLastActivity)
                            .thenComparing(member -> member.getId().toString()))
                    .orElseThrow();
            if (members.stream().anyMatch(member -> !sameSharedProperties(template, member))) {
                // The template is passed as both joining region and template, so its group ID is
                // kept and its settings win.
                joinRegions(template, template, members);
            }
        }

        // Only group ID changes are compared here. joinRegions already saves on its own when it
        // repairs properties.
        boolean changed = before.entrySet().stream().anyMatch(entry ->
                !Objects.equals(entry.getValue(),
                        regionManager.getRegionById(entry.getKey())
                                .map(ProtectionRegion::getMergeGroupId)
                                .orElse(null)));
        if (changed) {
            regionManager.saveAsync();
        }
    }

    /**
     * Owners and co-owners are compared as one set, because joinRegions makes every owner a
     * co-owner elsewhere. For example, region A owned by P with co-owner Q and region B owned by Q
     * with co-owner P both give {P, Q}.
     */
    private boolean sameSharedProperties(ProtectionRegion a, ProtectionRegion b) {
        Set<UUID> aManagers = new HashSet<>(a.getCoOwners().keySet());
        aManagers.add(a.getOwnerUuid());
        Set<UUID> bManagers = new HashSet<>(b.getCoOwners().keySet());
        bManagers.add(b.getOwnerUuid());
        return aManagers.equals(bManagers)
                && a.getFlags().equals(b.getFlags())
                && a.getConfiguredFlags().equals(b.getConfiguredFlags())
                && a.getUnlockedFlagUpgrades().equals(b.getUnlockedFlagUpgrades())
                && a.getMembers().equals(b.getMembers())
                && a.getGuests().equals(b.getGuests())
                && a.getGuestFlags().equals(b.getGuestFlags())
                && a.getGuestFlightAllowed().equals(b.getGuestFlightAllowed())
                && a.getBannedPlayers().equals(b.getBannedPlayers())
                && a.isFlightEnabled() == b.isFlightEnabled()
                && a.isEnterMessageEnabled() == b.isEnterMessageEnabled()
                && a.isLeaveMessageEnabled() == b.isLeaveMessageEnabled()
                && Objects.equals(a.getEnterMessage(), b.getEnterMessage())
                && Objects.equals(a.getLeaveMessage(), b.getLeaveMessage());
    }

    // -------------------------------------------------------------------------
    // GROUP REBINDING & AUTO-SPLITTING ALGORITHM
    // -------------------------------------------------------------------------

    /**
     * BFS group connectivity check.
     * Groups the live members by physical adjacency and owner compatibility
     * to separate disconnected structures.
     */
    public synchronized void recalculateGroup(UUID groupId) {
        // A null group is ignored, and so is a group with no live members.
        if (groupId == null) return;

        List<ProtectionRegion> members = regionManager.getLiveRegionsInMergeGroup(groupId);
        if (members.isEmpty()) {
            return;
        }

        // A group reduced to one region is dissolved rather than kept as a one-region group.
        if (members.size() == 1) {
            // Solitary region remaining. Remove group tag.
            members.get(0).setMergeGroupId(null);
            refreshRegionView(members.get(0));
            return;
        }

        // Cluster active components using spatial boundaries
        List<List<ProtectionRegion>> components = findConnectedComponents(members);

        // Resolve groups. Keep the largest cluster under the original UUID.
        // For split fragments, assign them independent new group IDs!
        components.sort(Comparator
                .comparingInt((List<ProtectionRegion> component) -> component.size())
                .reversed()
                .thenComparing(component -> component.stream()
                        .map(ProtectionRegion::getId)
                        .map(UUID::toString)
                        .min(String::compareTo)
                        .orElse("")));

        // Components are ordered largest first, with ties broken by the smallest member ID string.
        // Index 0 keeps the original ID and other multi-region components get fresh IDs. For
        // example, five members split 3/1/1 leave three in the original group and two untagged. A
        // 2/2 split keeps the ID for the pair containing the lexicographically smaller ID.
        for (int i = 0; i < components.size(); i++) {
            List<ProtectionRegion> comp = components.get(i);
            if (comp.size() == 1) {
                // Solitary fragment. Clear group field.
                comp.get(0).setMergeGroupId(null);
                refreshRegionView(comp.get(0));
            } else {
                // Assign new isolated unique group for this fragment if > 1 regions left
                UUID compGroupId = (i == 0) ? groupId : UUID.randomUUID();
                // Every member of the component is re-tagged and refreshed, including those whose
                // ID did not change.
                for (ProtectionRegion r : comp) {
                    r.setMergeGroupId(compGroupId);
                    refreshRegionView(r);
                }
            }
        }
    }

    /**
     * A breadth-first search that scans the whole list for every region it dequeues, so the cost
     * grows with the square of the group size.
     */
    private List<List<ProtectionRegion>> findConnectedComponents(List<ProtectionRegion> regions) {
        List<List<ProtectionRegion>> components = new ArrayList<>();
        Set<UUID> visited = new HashSet<>();

        for (ProtectionRegion root : regions) {
            if (visited.contains(root.getId())) continue;

            List<ProtectionRegion> component = new ArrayList<>();
            Queue<ProtectionRegion> queue = new ArrayDeque<>();
            queue.add(root);
            // Regions are marked as visited when they are enqueued rather than when dequeued, so
            // each region is enqueued only once and belongs to exactly one component.
            visited.add(root.getId());

            while (!queue.isEmpty()) {
                ProtectionRegion current = queue.poll();
                component.add(current);

                for (ProtectionRegion neighbor : regions) {
                    // Must share owner, or both owners must be co-owners of each other's region
                    boolean compatibleOwners = current.getOwnerUuid().equals(neighbor.getOwnerUuid())
                            || (current.isCoOwner(neighbor.getOwnerUuid()) && neighbor.isCoOwner(current.getOwnerUuid()));

                    // Owner compatibility is checked per edge. A and C with unrelated owners can
                    // still share a component if each links to B.
                    if (!visited.contains(neighbor.getId())
                            && compatibleOwners
                            && current.isAdjacentOrOverlapping(neighbor)) {
                        visited.add(neighbor.getId());
                        queue.add(neighbor);
                    }
                }
            }
            components.add(component);
        }

        return components;
    }

    // -------------------------------------------------------------------------
    // GROUP SHARED PROPERTY SYNCHRONIZER (Uses ProtectionRegion Hook!)
    // -------------------------------------------------------------------------

    private final Set<UUID> syncingGroups = ConcurrentHashMap.newKeySet();
    /**
     * Holds only the newest source waiting per group, since a later put overwrites an earlier one.
     * The syncingGroups set marks groups whose drain loop is currently running.
     */
    private final Map<UUID, ProtectionRegion> pendingSources = new ConcurrentHashMap<>();

    /**
     * Called through ProtectionRegion's sync listener.
     * Copies shared configurations from the changed region to all regions in its merged group.
     */
    public void syncGroupProperties(ProtectionRegion source) {
        // Regions that are ungrouped or not live have nothing to propagate.
        if (!regionManager.isLiveRegion(source) || !source.isMerged()) return;
        UUID groupId = source.getMergeGroupId();
        // The source is recorded before the running flag is claimed. A nested or concurrent call
        // for the same group then only leaves its source here and returns, and the running loop
        // picks it up.
        pendingSources.put(groupId, source);
        if (!syncingGroups.add(groupId)) return;
        // Each pass drains pendingSources until it is empty. After the flag is cleared, the loop
        // re-enters only if a new source arrived and this thread wins the flag again.
        do {
            try {
                ProtectionRegion next;
                while ((next = pendingSources.remove(groupId)) != null) {
                    // A source that has since died or moved to another group is discarded rather
                    // than synced into its old group.
                    if (!regionManager.isLiveRegion(next) || !groupId.equals(next.getMergeGroupId())) {
                        continue;
                    }
                    regionManager.syncMergedGroup(next);
                    regionManager.saveAsync();
                }
            } finally {
                // The flag is cleared even if a sync throws, so later calls for the group are not
                // blocked for good.
                syncingGroups.remove(groupId);
            }
            // A source may have been queued between the poll loop and clearing the flag.
        } while (pendingSources.containsKey(groupId) && syncingGroups.add(groupId));
    }

    // -------------------------------------------------------------------------
    // MERGE REQUESTS & NOTIFICATIONS
    // -------------------------------------------------------------------------

    public record MergeRequest(
            UUID senderUuid,
            String senderName,
            UUID senderRegionId,
            UUID targetRegionId,
            long expiresAt) {

        /**
         * expiresAt is in epoch milliseconds, and a request counts as expired from that exact
         * instant.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    /**
     * Keyed by the target player's UUID. Each list is in insertion order, so its last element is
     * the newest request.
     */
    private final Map<UUID, List<MergeRequest>> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Sends a merge invitation from sender to target.
     */
    public synchronized boolean requestMerge(Player sender, ProtectionRegion senderRegion, Player target) {
        // Null arguments return false without any message.
        if (sender == null || target == null || senderRegion == null) return false;
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            messagesManager.send(sender, "merge-cannot-merge-self");
            return false;
        }

        // The region is looked up again by ID, so the checks below use the registry's current
        // object rather than the one passed in.
        ProtectionRegion currentSender = regionManager.getRegionById(senderRegion.getId()).orElse(null);
        // Only the owner can send a request; co-owners cannot.
        if (!regionManager.isLiveRegion(currentSender) || currentSender.isChunkClaim()
                || !currentSender.isOwner(sender.getUniqueId())) {
            messagesManager.send(sender, "no-permission");
            return false;
        }
        senderRegion = currentSender;

        org.bukkit.Location loc = sender.getLocation();
        org.bukkit.World w = loc.getWorld();
        // The sender has to stand inside their own region, in the same world.
        if (!senderRegion.contains(w.getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
            messagesManager.send(sender, "merge-stand-in-region");
            return false;
        }

        // Find the target player's region physically touching the sender's region
        ProtectionRegion targetRegion = null;
        // The first matching region wins, so if the target owns several touching regions, only one
        // of them is used.
        for (ProtectionRegion r : regionManager.getAdjacentCandidates(senderRegion)) {
            if (!r.isActive() || r.isChunkClaim()) continue;
            if (r.isOwner(target.getUniqueId()) && r.isAdjacentOrOverlapping(senderRegion)) {
                targetRegion = r;
                break;
            }
        }

        if (targetRegion == null) {
            messagesManager.send(sender, "merge-not-adjacent", Map.of("target", target.getName()));
            return false;
        }

        // Expired requests are purged first, so an expired duplicate does not block a new request.
        cleanExpiredRequests(target.getUniqueId());
        List<MergeRequest> list = pendingRequests.computeIfAbsent(target.getUniqueId(),
                k -> new ArrayList<>());
        UUID senderRegionId = senderRegion.getId();
        UUID targetRegionId = targetRegion.getId();
        // A repeat of the same sender, region pair and target returns false without a message.
        if (list.stream().anyMatch(req -> req.senderUuid().equals(sender.getUniqueId())
                && req.senderRegionId().equals(senderRegionId)
                && req.targetRegionId().equals(targetRegionId))) {
            return false;
        }

        // Replace any earlier request from the same player
        list.removeIf(req -> req.senderUuid().equals(sender.getUniqueId()));
        // 60_000 ms gives a one-minute lifetime.
        list.add(new MergeRequest(
                sender.getUniqueId(),
                sender.getName(),
                senderRegion.getId(),
                targetRegion.getId(),
                System.currentTimeMillis() + 60_000L));
        UUID targetId = target.getUniqueId();
        // Cleanup runs 61 seconds later, after isExpired already holds. The task locks this
        // instance because it runs asynchronously while the lists are plain ArrayLists.
        plugin.schedulerAdapter().runAsyncLater(() -> {
            synchronized (this) {
                cleanExpiredRequests(targetId);
            }
        }, 61L, TimeUnit.SECONDS);

        messagesManager.send(sender, "merge-request-sent", Map.of("target", target.getName()));
        String requesterName = sender.getName();
        // The target's notice is sent on the target's own entity scheduler.
        plugin.schedulerAdapter().runAtEntity(target, () ->
                messagesManager.send(target, "merge-request-received", Map.of("sender", requesterName)));
        return true;
    }

    public synchronized boolean acceptMerge(Player target, String senderNameFilter) {
        if (target == null) return false;
        // Expired requests are purged first, so an expired request is never accepted.
        cleanExpiredRequests(target.getUniqueId());

        List<MergeRequest> list = pendingRequests.get(target.getUniqueId());
        if (list == null || list.isEmpty()) {
            messagesManager.send(target, "merge-no-pending-requests");
            return false;
        }

        MergeRequest match = null;
        // A name filter picks the first request whose sender name matches, ignoring case. With no
        // filter, the newest request is taken.
        if (senderNameFilter != null && !senderNameFilter.isBlank()) {
            for (MergeRequest req : list) {
                if (req.senderName().equalsIgnoreCase(senderNameFilter.trim())) {
                    match = req;
                    break;
                }
            }
        } else {
            // Retrieve last request
            match = list.get(list.size() - 1);
        }

        if (match == null) {
            messagesManager.send(target, "merge-no-pending-requests");
            return false;
        }

        // The request is consumed before validation, so an accept that later fails still uses up
        // the request.
        list.remove(match);
        // The two-argument remove drops the key only while it still maps to this same list.
        if (list.isEmpty()) pendingRequests.remove(target.getUniqueId(), list);

        // Resolve regions dynamically from registry
        Optional<ProtectionRegion> optSender = regionManager.getRegionById(match.senderRegionId());
        Optional<ProtectionRegion> optTarget = regionManager.getRegionById(match.targetRegionId());

        if (optSender.isEmpty() || optTarget.isEmpty()) {
            messagesManager.send(target, "region-not-found");
            return false;
        }

        ProtectionRegion senderRegion = optSender.get();
        ProtectionRegion targetRegion = optTarget.get();
        // Everything is checked again at accept time, because ownership, liveness or adjacency may
        // have changed during the waiting minute.
        if (!regionManager.isLiveRegion(senderRegion) || !regionManager.isLiveRegion(targetRegion)
                || senderRegion.isChunkClaim() || targetRegion.isChunkClaim()
                || !senderRegion.isOwner(match.senderUuid())
                || !targetRegion.isOwner(target.getUniqueId())
                || !senderRegion.isAdjacentOrOverlapping(targetRegion)) {
            messagesManager.send(target, "merge-not-adjacent",
                    Map.of("target", match.senderName()));
            return false;
        }
        // Regions that are already in one group are answered with the no-pending message.
        if (senderRegion.isSameMergeGroup(targetRegion)) {
            messagesManager.send(target, "merge-no-pending-requests");
            return false;
        }
        // Every region in either side's group has to belong to one of the two players. If a third
        // owner's region sits in either group, the merge is refused.
        Set<UUID> authorizedOwners = Set.of(match.senderUuid(), target.getUniqueId());
        for (ProtectionRegion endpoint : List.of(senderRegion, targetRegion)) {
            List<ProtectionRegion> participants = endpoint.getMergeGroupId() == null
                    ? List.of(endpoint)
                    : regionManager.getLiveRegionsInMergeGroup(endpoint.getMergeGroupId());
            if (participants.stream().anyMatch(member ->
                    !authorizedOwners.contains(member.getOwnerUuid()))) {
                messagesManager.send(target, "merge-group-requires-owner-consent");
                return false;
            }
        }

        UUID senderUuid = match.senderUuid();
        String senderName = match.senderName();
        UUID targetUuid = target.getUniqueId();
        String targetName = target.getName();
        // The sender's region joins and the target's region is the template, so the target's
        // settings win. The sender's whole group is pulled in through the group expansion in
        // joinRegions.
        joinRegions(senderRegion, targetRegion, List.of(targetRegion));

        messagesManager.send(target, "merge-success", Map.of("player", senderName));
        // Offline senders get no confirmation. Online ones are told on their own entity scheduler.
        Player senderPlayer = plugin.getServer().getPlayer(senderUuid);
        if (senderPlayer != null && senderPlayer.isOnline()) {
            plugin.schedulerAdapter().runAtEntity(
                    senderPlayer,
                    () -> messagesManager.send(senderPlayer, "merge-success",
                            Map.of("player", targetName)));
        }

        return true;
    }

    public synchronized boolean denyMerge(Player target, String senderNameFilter) {
        if (target == null) return false;
        // The purge and the selection below work the same way as in acceptMerge: a
        // case-insensitive name match, or else the newest request.
        cleanExpiredRequests(target.getUniqueId());

        List<MergeRequest> list = pendingRequests.get(target.getUniqueId());
        if (list == null || list.isEmpty()) {
            messagesManager.send(target, "merge-no-pending-requests");
            return false;
        }

        MergeRequest match = null;
        if (senderNameFilter != null && !senderNameFilter.isBlank()) {
            for (MergeRequest req : list) {
                if (req.senderName().equalsIgnoreCase(senderNameFilter.trim())) {
                    match = req;
                    break;
                }
            }
        } else {
            match = list.get(list.size() - 1);
        }

        if (match == null) {
            messagesManager.send(target, "merge-no-pending-requests");
            return false;
        }

        // Removal follows the same rule as in acceptMerge, so the map entry is dropped once the
        // list is empty.
        list.remove(match);
        if (list.isEmpty()) pendingRequests.remove(target.getUniqueId(), list);

        messagesManager.send(target, "merge-request-denied", Map.of("player", match.senderName()));

        Player senderPlayer = plugin.getServer().getPlayer(match.senderUuid());
        if (senderPlayer != null && senderPlayer.isOnline()) {
            String targetName = target.getName();
            plugin.schedulerAdapter().runAtEntity(
                    senderPlayer,
                    () -> messagesManager.send(senderPlayer, "merge-request-declined-by-target",
                            Map.of("player", targetName)));
        }
        return true;
    }

    /**
     * Drops expired requests and removes a target's entry once its list is empty, so
     * pendingRequests does not keep empty lists.
     */
    private void cleanExpiredRequests(UUID targetUuid) {
        List<MergeRequest> list = pendingRequests.get(targetUuid);
        if (list != null) {
            list.removeIf(MergeRequest::isExpired);
            if (list.isEmpty()) pendingRequests.remove(targetUuid);
        }
    }
}
