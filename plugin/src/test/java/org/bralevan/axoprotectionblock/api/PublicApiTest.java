/*
 * Acts as another plug-in would: it fetches AxoProtectionBlockApi from the Bukkit services
 * manager, registers a Watcher for the API's create, member, flag and remove events, and then
 * creates, queries, changes and removes a protection only through the API. Watcher cancels every
 * flag change, so the test also proves that a cancelled event leaves the region as it was and
 * returns the code EVENT_CANCELLED. The events Watcher saw are compared in firing order at the
 * end, and the service must be unregistered once the server stops.
 */
package org.bralevan.axoprotectionblock.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bralevan.axoprotectionblock.api.event.ProtectionFlagChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionMemberChangeEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionCreateEvent;
import org.bralevan.axoprotectionblock.api.event.ProtectionRegionRemoveEvent;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class PublicApiTest {
    @TempDir
    Path folder;

    /** What another plug-in listening to the API's events sees; it forbids PvP changes. */
    public static final class Watcher implements Listener {
        /**
         * Keeps the events in the order they fired, because the final assertEquals compares the
         * whole list.
         */
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onCreate(ProtectionRegionCreateEvent event) {
            seen.add("create");
        }

        @EventHandler
        public void onMember(ProtectionMemberChangeEvent event) {
            // Builds entries such as "MEMBER_ADD Alex" from the event's action and target name.
            seen.add(event.action() + " " + event.targetName());
        }

        @EventHandler
        public void onFlag(ProtectionFlagChangeEvent event) {
            seen.add("flag");
            // Cancelling makes setFlag return EVENT_CANCELLED, and the PvP flag then reads false.
            event.setCancelled(true);
        }

        @EventHandler
        public void onRemove(ProtectionRegionRemoveEvent event) {
            seen.add("remove " + event.region().name());
        }
    }

    @Test
    void anotherPluginFindsTheApiAndWorksThroughIt() throws Exception {
        try (StandInHarness server = StandInHarness.start(folder)) {
            server.run("join Steve", "join Alex").tick(1);
            AxoProtectionBlockApi api = Bukkit.getServicesManager().getRegistration(AxoProtectionBlockApi.class).getProvider();
            assertEquals("6.0.8", api.version());
            Player steve = Bukkit.getPlayerExact("Steve");
            Player alex = Bukkit.getPlayerExact("Alex");
            World world = steve.getWorld();
            Location inside = new Location(world, 5, 65, 5);
            Watcher watcher = new Watcher();
            // Registered before the first API call, so the first creation is already recorded.
            Bukkit.getPluginManager().registerEvents(watcher, server.plugin());

            // The API itself places the "iron" block at 0 65 0, which the next check confirms as
            // IRON_BLOCK.
            ProtectionMutationResult created = api.createProtection(steve, world.getBlockAt(0, 65, 0), "iron");
            assertTrue(created.success(), created.toString());
            UUID id = created.region().id();
            assertEquals(Material.IRON_BLOCK, world.getBlockAt(0, 65, 0).getType());
            // 5 65 5 lies inside the region around 0 65 0, so the lookup by location finds the
            // same id.
            assertEquals(id, api.regionAt(inside).orElseThrow().id());
            assertEquals(1, api.countOwnedRegions(steve.getUniqueId()));
            assertTrue(api.can(steve, inside, ProtectionFlag.BLOCK_BREAK));
            // Alex is neither owner nor member yet, so he is refused BLOCK_BREAK.
            assertFalse(api.can(alex, inside, ProtectionFlag.BLOCK_BREAK));

            assertTrue(api.addMember(id, alex.getUniqueId(), "Alex", steve).success());
            assertTrue(api.regionById(id).orElseThrow().members().containsKey(alex.getUniqueId()));
            // a listener that cancels keeps the protection as it was
            ProtectionMutationResult pvp = api.setFlag(id, ProtectionFlag.PVP, true, steve);
            assertEquals("EVENT_CANCELLED", pvp.code());
            assertFalse(api.regionById(id).orElseThrow().flags().get(ProtectionFlag.PVP));
            // Alex's protection at 10 65 10 would overlap Steve's and is refused with
            // REGION_OVERLAP. Its create event still fires, which is why "create" appears twice in
            // the expected list.
            assertEquals("REGION_OVERLAP", api.createProtection(alex, world.getBlockAt(10, 65, 10), "iron").code());

            assertTrue(api.removeRegion(id, steve, false).success());
            assertTrue(api.regionAt(inside).isEmpty());
            // Expected order: Steve's create, Alex added as member, the cancelled flag, Alex's
            // refused create, then the removal under the region's name.
            assertEquals(List.of("create", "MEMBER_ADD Alex", "flag", "create", "remove " + created.region().name()), watcher.seen);

            server.stop();
            // Read through server.server() after stop; a null registration means the API was
            // withdrawn on disable.
            assertTrue(server.server().getServicesManager().getRegistration(AxoProtectionBlockApi.class) == null, "unregistered on stop");
        }
    }
}
