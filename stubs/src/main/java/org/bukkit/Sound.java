// Stand-in for the Paper API type org.bukkit.Sound: only the members this project calls.
package org.bukkit;

/** Sounds a player can be played, each with its Minecraft key. */
public enum Sound implements Keyed {
    AMBIENT_CAVE("ambient.cave"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_BEACON_DEACTIVATE("block.beacon.deactivate"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_LEVER_CLICK("block.lever.click"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_STONE_BREAK("block.stone.break"),
    BLOCK_STONE_PLACE("block.stone.place"),
    BLOCK_WOODEN_BUTTON_CLICK_ON("block.wooden_button.click_on"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    UI_TOAST_IN("ui.toast.in"),
    UI_TOAST_OUT("ui.toast.out");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
