/*
 * Runs the player-facing lifecycle of subzones, meaning named boxes drawn inside a protection
 * region. A player picks two corners with a tagged wand, and the points are kept per player in a
 * concurrent map. Create, update, redefine and delete then check permissions and validate names
 * and bounds inside the region manager's mutateSubzones callback, and each one calls saveAsync
 * afterwards. An optional physical marker block can be bound to a subzone. World changes to that
 * block and its hologram are deferred to the block's scheduler thread, and each deferred task
 * re-reads the live subzone first. Errors are IllegalArgumentExceptions whose message is a message
 * key, which safely turns into chat output.
 */
package org.bralevan.axoprotectionblock.subzone;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;

public final class SubzoneService {
    /**
     * Action names such as "create", "wand" or "block" are appended to this prefix to form the
     * permission that require checks.
     */
    public static final String PERMISSION = "axoprotectionblock.subzone.";
    private final AxoProtectionBlock plugin;
    private final NamespacedKey itemKey;
    /**
     * Keyed by player UUID. Entries are added only by mode and select and removed by clear.
     * Readers fall back to a default Selection without storing it.
     */
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();

    /**
     * The same key tags both kinds of item: the wand with the value "wand", and marker items with
     * "parentId:zoneId".
     */
    public SubzoneService(AxoProtectionBlock plugin) { this.plugin = plugin; this.itemKey = new NamespacedKey(plugin,"subzone_item"); }
    public FileConfiguration config() { return plugin.configManager().config(); }
    public boolean enabled() { return config().getBoolean("subzones.enabled", true); }
    /**
     * Marker blocks need both the subzone feature and the block feature switched on.
     */
    public boolean blocksEnabled() { return enabled() && config().getBoolean("subzones.block.enabled", true); }
    /**
     * The admin permission bypasses everything. Otherwise the player needs the action permission,
     * and must also manage the parent when one is given. A null parent skips the manager check,
     * which suits actions like wand or mode that have no region.
     */
    public void require(Player p, ProtectionRegion parent, String action) {
        if (!enabled()) throw new IllegalArgumentException("subzone-disabled");
        boolean allowed = p.hasPermission("axoprotectionblock.admin") ||
                (p.hasPermission(PERMISSION + action) && (parent == null || parent.isManager(p.getUniqueId())));
        if (!allowed) throw new IllegalArgumentException("no-permission");
    }
    public void message(Player p,String k,Map<String,String>v){plugin.messagesManager().send(p,k,v);}
    /**
     * Only IllegalArgumentException is caught, and its message is used as the message key. Any
     * other exception still propagates.
     */
    public void safely(Player p, Runnable task) { try { task.run(); } catch (IllegalArgumentException ex) { message(p, ex.getMessage(), Map.of()); } }
    public ProtectionRegion parentAt(Player player) {
        ProtectionRegion parent = plugin.regionManager().getRegionAt(player.getLocation()).orElseThrow(() -> new IllegalArgumentException("region-not-found"));
        require(player, parent, "list"); return parent;
    }
    /**
     * With no stored entry, the mode comes from config. Any value other than "3D", the default
     * "2D" included, gives fullHeight true.
     */
    public Selection selection(Player p){return selections.getOrDefault(p.getUniqueId(),new Selection(null,null,!config().getString("subzones.selection.default-mode","2D").equalsIgnoreCase("3D")));}
    /**
     * Keeps any existing corner points and only swaps the mode. The message reports full height as
     * "2D".
     */
    public void mode(Player p,boolean full){require(p,null,"mode"); selections.compute(p.getUniqueId(),(u,c)->new Selection(c==null?null:c.a(),c==null?null:c.b(),full));message(p,"subzone-mode",Map.of("mode",full?"2D":"3D"));}
    public void select(Player p,Block b,boolean first){require(p,null,"wand");Point pt=new Point(b.getWorld().getName(),b.getX(),b.getY(),b.getZ());
        // Replaces only the chosen corner. The other corner and the mode are carried over from the
        // stored or default selection.
        selections.compute(p.getUniqueId(),(u,c)->{Selection s=c==null?selection(p):c;return new Selection(first?pt:s.a(),first?s.b():pt,s.fullHeight());});
        message(p,"subzone-point",Map.of("point",first?"A":"B","x",String.valueOf(pt.x()),"y",String.valueOf(pt.y()),"z",String.valueOf(pt.z())));
        // A sound name from config that is not a valid Sound is silently skipped.
        try{p.playSound(p.getLocation(),Sound.valueOf(config().getString("subzones.selection.wand.sound","UI_BUTTON_CLICK")),1,1);}catch(IllegalArgumentException ignored){}
        p.spawnParticle(org.bukkit.Particle.END_ROD,b.getX()+.5,b.getY()+1.1,b.getZ()+.5,8,.1,.1,.1,0);
        // The preview only runs once both corners exist in the same world. bounds still throws if
        // the player stands in another world.
        Selection current = selection(p);
        if (current.a() != null && current.b() != null && current.a().world().equals(current.b().world()))
            preview(p, current.bounds(p.getWorld()), current.fullHeight());
    }
    /**
     * Gives nothing when a wand is already on the cursor or anywhere in the inventory. This
     * prevents duplicates.
     */
    public void giveWand(Player p){ require(p,null,"wand"); if("wand".equals(itemTag(p.getItemOnCursor()))) return;
        for(ItemStack i:p.getInventory().getContents()) if("wand".equals(itemTag(i))) return;
        if(p.getInventory().firstEmpty()<0) throw new IllegalArgumentException("subzone-inventory-full"); p.getInventory().addItem(wand(p));}
    /**
     * Builds a fresh wand each call. Lore lines go through the same component-to-legacy conversion
     * as the display name.
     */
    public ItemStack wand(Player p){require(p,null,"wand");ItemStack item=tagged(material("selection.wand.material",Material.BLAZE_ROD),"wand",config().getString("subzones.selection.wand.name","<gold>Wand de Subzonas")); ItemMeta m=item.getItemMeta();
        m.setLore(config().getStringList("subzones.selection.wand.lore").stream().map(x->org.bralevan.axoprotectionblock.util.TextUtil.legacy(org.bralevan.axoprotectionblock.util.TextUtil.component(x))).toList());
        // Custom model data is applied only for positive config values. The default 0 leaves it
        // unset.
        int cmd=config().getInt("subzones.selection.wand.custom-model-data",0); if(cmd>0)m.setCustomModelData(cmd); item.setItemMeta(m); return item;}
    /**
     * Returns null for null items, items without meta, and items lacking the tag. Any non-null
     * result marks a plugin item.
     */
    public String itemTag(ItemStack item){return item!=null&&item.hasItemMeta()?item.getItemMeta().getPersistentDataContainer().get(itemKey,PersistentDataType.STRING):null;}
    public boolean isItem(ItemStack item){return itemTag(item)!=null;}
    private ItemStack tagged(Material type,String tag,String name){ItemStack item=new ItemStack(type);ItemMeta m=item.getItemMeta();
        m.setDisplayName(org.bralevan.axoprotectionblock.util.TextUtil.legacy(org.bralevan.axoprotectionblock.util.TextUtil.component(name)));
        m.getPersistentDataContainer().set(itemKey,PersistentDataType.STRING,tag);item.setItemMeta(m);return item;}
    /**
     * Reads the material under "subzones." plus path. It falls back on unknown names, air, or
     * non-items. Paths starting with "block" also need a solid block that is not affected by
     * gravity, so the marker cannot fall.
     */
    public Material material(String path,Material fallback){Material m=Material.matchMaterial(config().getString("subzones."+path,fallback.name()));
        return m!=null&&!MaterialCompatibility.isAir(m)&&m.isItem()&&(!path.startsWith("block")||(m.isBlock()&&m.isSolid()&&!m.hasGravity()))?m:fallback;}
    /**
     * Bounds are computed before the mutation, so an incomplete selection fails before any region
     * data is touched. The array lets the lambda hand back the new zone.
     */
    public Subzone create(Player p,UUID parentId,String requestedName){Selection selection=selection(p);Subzone.Bounds bounds=selection.bounds(p.getWorld());Subzone[]created=new Subzone[1];
        plugin.regionManager().mutateSubzones(parentId,parent->{require(p,parent,"create");
            if(!parent.getWorldName().equals(selection.a().world())) throw new IllegalArgumentException("subzone-selection-invalid");
            // Bounds and the limit are checked against the parent as seen inside the mutation, not
            // against an earlier snapshot.
            validateBounds(parent,bounds,null); int limit=config().getInt("subzones.limits.default-max-per-protection",10);
            // The effective limit is the largest of the default and every granted
            // "axoprotectionblock.subzone.limit.N" permission. For example, a default of 10 plus
            // limit.25 gives 25. Non-numeric suffixes are ignored.
            for(PermissionAttachmentInfo attachment:p.getEffectivePermissions()){String prefix="axoprotectionblock.subzone.limit."; if(attachment.getValue()&&attachment.getPermission().startsWith(prefix))try{limit=Math.max(limit,Integer.parseInt(attachment.getPermission().substring(prefix.length())));}catch(NumberFormatException ignored){}}
            SubzoneData data=parent.getSubzones();if(data.zones().size()>=limit&&!p.hasPermission("axoprotectionblock.admin")) throw new IllegalArgumentException("subzone-limit");
            // nextNumber is the counter stored with the subzones. It is advanced past the number
            // used, even when the player gave a name.
            long number=data.nextNumber();String name=requestedName;
            // Without a requested name, try numbered default names until a free one is found (bounded attempts)
            if(name==null||name.isBlank()){do{name=defaultName(number++);if(!config().getString("subzones.naming.default-name","Subzona-%number%").contains("%number%"))name+="-"+(number-1);}while(hasName(data,name,null)&&number<data.nextNumber()+data.zones().size()+2);}
            else number++;name=validateName(data,name,null);Subzone zone=new Subzone(UUID.randomUUID(),name,"",bounds,selection.fullHeight(),true,0,Map.of(),Map.of(),Map.of(),null);
            // A new list is built and set on the parent rather than changing the existing zone
            // list in place.
            ArrayList<Subzone>zones=new ArrayList<>(data.zones());zones.add(zone);parent.setSubzones(new SubzoneData(number,zones));created[0]=zone;});
        plugin.regionManager().saveAsync();message(p,"subzone-created",Map.of("subzone_name",created[0].name()));
        // If the block under the player's feet is inside the new bounds, is air, is neither a
        // protector nor a marker, and the player may place there, the marker is placed directly.
        // Otherwise the player receives a marker item.
        if(blocksEnabled()){Block foot=p.getLocation().getBlock();Block candidate=foot.getRelative(0,-1,0);if(bounds.contains(candidate.getX(),candidate.getY(),candidate.getZ())&&MaterialCompatibility.isAir(candidate.getType())&&plugin.regionManager().getRegionByProtector(candidate).isEmpty()&&atMarker(candidate)==null&&plugin.flagManager().can(p,candidate.getLocation(),ProtectionFlag.BLOCK_PLACE))placeMarker(p,parentId,created[0].id(),candidate);else giveMarker(p,parentId,created[0].id());}
        return created[0];}
    /**
     * An invalid DecimalFormat pattern falls back to two zero-padded digits. For example, 7
     * becomes "07" under both the default pattern and the fallback.
     */
    public String defaultName(long number){String formatted;try{formatted=new DecimalFormat(config().getString("subzones.naming.number-format","00"),DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);}catch(IllegalArgumentException ex){formatted=String.format(Locale.ROOT,"%02d",number);}return config().getString("subzones.naming.default-name","Subzona-%number%").replace("%number%",formatted);}
    /**
     * Comparison ignores case. Passing a null exceptId matches no zone id, so every zone is
     * checked.
     */
    private boolean hasName(SubzoneData data,String wanted,UUID exceptId){return data.zones().stream().anyMatch(z->!z.id().equals(exceptId)&&z.name().equalsIgnoreCase(wanted));}
    /**
     * Returns the trimmed name. It rejects blank names, names over max-length (48 by default),
     * control characters, and the characters & § < > %.
     */
    private String validateName(SubzoneData data,String raw,UUID exceptId){String name=raw==null?"":raw.trim();if(name.isBlank()||name.length()>config().getInt("subzones.naming.max-length",48)||name.chars().anyMatch(c->Character.isISOControl(c)||c=='&'||c=='§'||c=='<'||c=='>'||c=='%')) throw new IllegalArgumentException("subzone-name-invalid");if(!config().getBoolean("subzones.naming.allow-duplicate-names",false)&&hasName(data,name,exceptId))throw new IllegalArgumentException("subzone-name-duplicate");return name;}
    /**
     * except excludes the zone being edited, so it does not collide with its own old bounds.
     */
    private void validateBounds(ProtectionRegion parent,Subzone.Bounds b,UUID except){if(!b.inside(parent))throw new IllegalArgumentException("subzone-outside");if(!config().getBoolean("subzones.limits.allow-overlap",false)&&parent.getSubzones().zones().stream().anyMatch(z->!z.id().equals(except)&&z.bounds().intersects(b)))throw new IllegalArgumentException("subzone-overlap");}
    /**
     * Matches by UUID string or by name, ignoring case. Anything other than exactly one match is
     * treated as not found, including duplicate names.
     */
    public Subzone find(ProtectionRegion parent,String identifier){List<Subzone>matches=parent.getSubzones().zones().stream().filter(z->z.id().toString().equalsIgnoreCase(identifier)||z.name().equalsIgnoreCase(identifier)).toList();if(matches.size()!=1)throw new IllegalArgumentException("subzone-not-found");return matches.getFirst();}
    public void update(Player p,UUID parentId,UUID zoneId,String action,UnaryOperator<Subzone> change){String[]renamed=new String[1];
        // The change must keep the zone id. A changed name is re-validated against the others and
        // stored trimmed. Bounds are re-validated on every update, even when they did not change.
        plugin.regionManager().mutateSubzones(parentId,parent->{require(p,parent,action);Subzone old=parent.getSubzones().get(zoneId);if(old==null)throw new IllegalArgumentException("subzone-not-found");Subzone next=change.apply(old);if(!old.id().equals(next.id()))throw new IllegalArgumentException("subzone-not-found");if(!old.name().equals(next.name())){if(!config().getBoolean("subzones.naming.allow-rename",true))throw new IllegalArgumentException("subzone-rename-disabled");next=next.rename(validateName(parent.getSubzones(),next.name(),zoneId));renamed[0]=next.name();}validateBounds(parent,next.bounds(),zoneId);parent.setSubzones(parent.getSubzones().replace(next));});
        // The marker is refreshed after every update, since the name or bounds shown by the
        // hologram may have changed.
        plugin.regionManager().saveAsync();refreshMarker(parentId,zoneId);
        if(renamed[0]!=null)message(p,"subzone-renamed",Map.of("subzone_name",renamed[0]));}
    public void redefine(Player p, UUID parentId, UUID zoneId) {
        Selection current = selection(p);
        Subzone.Bounds bounds = current.bounds(p.getWorld());
        // The world check runs before the update, against the parent's world rather than the
        // player's.
        ProtectionRegion parent = plugin.regionManager().getRegionById(parentId).orElseThrow(() -> new IllegalArgumentException("region-not-found"));
        if (!parent.getWorldName().equals(current.a().world())) throw new IllegalArgumentException("subzone-selection-invalid");
        update(p, parentId, zoneId, "redefine", old -> {
            // A bound marker block must stay inside the new box. Otherwise the redefine is
            // refused.
            if (old.marker() != null && !bounds.contains(old.marker().x(), old.marker().y(), old.marker().z()))
                throw new IllegalArgumentException("subzone-marker-outside");
            return old.edit(old.name(), old.description(), bounds, current.fullHeight(), old.enabled(), old.priority(), old.flags(), old.members(), old.memberFlags(), old.marker());
        });
    }

    /**
     * The zone is dropped from the data first, so by the time the scheduled block removal runs the
     * block no longer resolves as a marker.
     */
    public void delete(Player p,UUID parentId,UUID zoneId){plugin.regionManager().mutateSubzones(parentId,parent->{require(p,parent,"delete");Subzone zone=parent.getSubzones().get(zoneId);if(zone==null)throw new IllegalArgumentException("subzone-not-found");parent.setSubzones(parent.getSubzones().remove(zoneId));removePhysical(parent,zone);});plugin.regionManager().saveAsync();message(p,"subzone-deleted",Map.of());}
    /**
     * The block is cleared only when it no longer belongs to any subzone and still has the
     * recorded material. This leaves blocks alone that were replaced or rebound. The hologram is
     * removed either way.
     */
    public void removePhysical(ProtectionRegion parent,Subzone zone){Subzone.Marker mark=zone.marker();if(mark==null)return;plugin.schedulerAdapter().runAtBlock(parent.getWorldName(),mark.x(),mark.z(),()->{World w=Bukkit.getWorld(parent.getWorldName());if(w==null)return;Block b=w.getBlockAt(mark.x(),mark.y(),mark.z());if(atMarker(b)==null&&b.getType()==mark.material())b.setType(Material.AIR,false);plugin.hologramManager().removeSubzoneHologram(w,zone.id(),mark);});}
    /**
     * Fails when the zone is missing or already bound. The item is a BARRIER tagged
     * "parentId:zoneId" and named after the zone, so a later placement can find its subzone.
     */
    public void giveMarker(Player p,UUID parentId,UUID zoneId){ProtectionRegion parent=plugin.regionManager().getRegionById(parentId).orElseThrow(()->new IllegalArgumentException("region-not-found"));require(p,parent,"block");if(!blocksEnabled())throw new IllegalArgumentException("subzone-disabled");Subzone zone=parent.getSubzones().get(zoneId);if(zone==null||zone.marker()!=null)throw new IllegalArgumentException("subzone-marker-bound");ItemStack item=tagged(Material.BARRIER,parentId+":"+zoneId,zone.name());if(p.getInventory().firstEmpty()<0)throw new IllegalArgumentException("subzone-inventory-full");p.getInventory().addItem(item);message(p,"subzone-place-marker",Map.of("subzone_name",zone.name()));}
    /**
     * bindMarker runs first, so any validation failure leaves the block untouched. The extra
     * refresh follows because the one inside update may see the block before its type is set.
     */
    public void placeMarker(Player p,UUID parentId,UUID zoneId,Block placed){if(!MaterialCompatibility.isAir(placed.getType())||plugin.regionManager().getRegionByProtector(placed).isPresent())throw new IllegalArgumentException("subzone-marker-unsafe");bindMarker(p,parentId,zoneId,placed);placed.setType(material("block.material",Material.LODESTONE),false);refreshMarker(parentId,zoneId);}
    /**
     * Re-checks inside the mutation that the block is in the parent's world and inside the zone,
     * and is not a protector or another marker. The material recorded is the configured one.
     */
    public void bindMarker(Player p,UUID parentId,UUID zoneId,Block placed){if(!blocksEnabled())throw new IllegalArgumentException("subzone-disabled");update(p,parentId,zoneId,"block",zone->{if(zone.marker()!=null)throw new IllegalArgumentException("subzone-marker-bound");ProtectionRegion parent=plugin.regionManager().getRegionById(parentId).orElseThrow();if(!parent.getWorldName().equals(placed.getWorld().getName())||!zone.bounds().contains(placed.getX(),placed.getY(),placed.getZ())||plugin.regionManager().getRegionByProtector(placed).isPresent()||atMarker(placed)!=null)throw new IllegalArgumentException("subzone-marker-outside");return zone.withMarker(new Subzone.Marker(placed.getX(),placed.getY(),placed.getZ(),material("block.material",Material.LODESTONE)));});}
    /**
     * A zone without a marker gets a marker item instead. The actor id and admin flag are captured
     * now for the deferred re-check.
     */
    public void recoverMarker(Player actorPlayer,UUID protectionId,UUID zoneId){ProtectionRegion parent=plugin.regionManager().getRegionById(protectionId).orElseThrow(()->new IllegalArgumentException("region-not-found"));require(actorPlayer,parent,"block");Subzone snapshot=parent.getSubzones().get(zoneId);if(snapshot==null)throw new IllegalArgumentException("subzone-not-found");if(snapshot.marker()==null){giveMarker(actorPlayer,protectionId,zoneId);return;}Subzone.Marker mark=snapshot.marker();UUID actor=actorPlayer.getUniqueId();boolean admin=actorPlayer.hasPermission("axoprotectionblock.admin");
        // Runs on the block's thread against live data. It gives up if the zone or its marker
        // changed, the actor lost access, or blocks were disabled. Only an air block is restored.
        // Anything else stays, and the result is reported as unsafe.
        plugin.schedulerAdapter().runAtBlock(parent.getWorldName(),mark.x(),mark.z(),()->{World w=Bukkit.getWorld(parent.getWorldName());if(w==null)return;Block block=w.getBlockAt(mark.x(),mark.y(),mark.z());ProtectionRegion live=plugin.regionManager().getRegionById(protectionId).orElse(null);Subzone zone=live==null?null:live.getSubzones().get(zoneId);if(zone==null||!mark.equals(zone.marker())||(!live.isManager(actor)&&!admin)||!blocksEnabled())return;if(MaterialCompatibility.isAir(block.getType()))block.setType(mark.material(),false);boolean healthy=block.getType()==mark.material();refreshMarker(protectionId,zoneId);plugin.schedulerAdapter().runAtEntity(actorPlayer,()->message(actorPlayer,healthy?"subzone-marker-recovered":"subzone-marker-unsafe",Map.of("subzone_name",zone.name())));});}
    /**
     * Inventory space is checked before unbinding, so a full inventory never leaves a zone
     * stripped of its marker with no item to place.
     */
    public void manualMarker(Player p,UUID parentId,UUID zoneId){if(!blocksEnabled())throw new IllegalArgumentException("subzone-disabled");if(p.getInventory().firstEmpty()<0)throw new IllegalArgumentException("subzone-inventory-full");plugin.regionManager().mutateSubzones(parentId,parent->{require(p,parent,"block");Subzone zone=parent.getSubzones().get(zoneId);if(zone==null)throw new IllegalArgumentException("subzone-not-found");parent.setSubzones(parent.getSubzones().replace(zone.withMarker(null)));removePhysical(parent,zone);});plugin.regionManager().saveAsync();giveMarker(p,parentId,zoneId);}
    public MarkerRef atMarker(Block block){return plugin.regionManager().getSubzoneMarker(block).map(reference -> new MarkerRef(reference.parent(), reference.zone())).orElse(null);}
    /**
     * Skips work when the marker changed in the meantime or the chunk is not loaded. Chunk
     * coordinates come from shifting right by 4, so x = -1 falls in chunk -1. The hologram is
     * removed when blocks or holograms are off or the block type no longer matches.
     */
    public void refreshMarker(UUID protectionId,UUID zoneId){ProtectionRegion parent=plugin.regionManager().getRegionById(protectionId).orElse(null);Subzone zone=parent==null?null:parent.getSubzones().get(zoneId);if(zone==null||zone.marker()==null)return;Subzone.Marker mark=zone.marker();plugin.schedulerAdapter().runAtBlock(parent.getWorldName(),mark.x(),mark.z(),()->{ProtectionRegion live=plugin.regionManager().getRegionById(protectionId).orElse(null);Subzone current=live==null?null:live.getSubzones().get(zoneId);World w=Bukkit.getWorld(parent.getWorldName());if(current==null||!mark.equals(current.marker())||w==null||!w.isChunkLoaded(mark.x()>>4,mark.z()>>4))return;if(!blocksEnabled()||!config().getBoolean("subzones.block.hologram.enabled",true)||w.getBlockAt(mark.x(),mark.y(),mark.z()).getType()!=mark.material())plugin.hologramManager().removeSubzoneHologram(w,zoneId,mark);else plugin.hologramManager().updateSubzoneHologram(w,current,config().getString("subzones.block.hologram.format","<aqua>%subzone_name%").replace("%subzone_name%",current.name()));});
    }
    /**
     * The point budget is clamped to 16..512 and split into total/12 steps. For example, 240 gives
     * 20 steps, and t runs from 0 to 1 in 19 equal parts. Full-height mode draws 4 points per step
     * in one ring at the player's clamped y, which is 80 for that budget. Otherwise it draws top
     * and bottom rings plus 4 corner pillars, 12 per step, which is 240. Max edges use +1 so the
     * outer block faces are outlined.
     */
    public void preview(Player p,Subzone.Bounds b,boolean full){if(!config().getBoolean("subzones.visualization.enabled",true))return;double y=Math.max(b.minY(),Math.min(p.getLocation().getY(),b.maxY()));int total=Math.max(16,Math.min(512,config().getInt("subzones.visualization.max-points",240)));for(int i=0;i<total/12;i++){double t=i/(double)Math.max(1,total/12-1),x=b.minX()+(b.maxX()+1-b.minX())*t,z=b.minZ()+(b.maxZ()+1-b.minZ())*t;double[] ys=full?new double[]{y}:new double[]{b.minY(),b.maxY()+1.0};for(double py:ys){particle(p,x,py,b.minZ());particle(p,x,py,b.maxZ()+1);particle(p,b.minX(),py,z);particle(p,b.maxX()+1,py,z);}if(!full){for (int px : new int[]{b.minX(), b.maxX() + 1}) for (int pz : new int[]{b.minZ(), b.maxZ() + 1}) particle(p, px, b.minY() + (b.maxY() + 1 - b.minY()) * t, pz);}}}
    /**
     * Unknown names, and particles that need extra data, fall back to END_ROD because
     * spawnParticle here passes no data.
     */
    private void particle(Player p,double x,double y,double z){Particle configured;try{configured=Particle.valueOf(config().getString("subzones.visualization.particle","END_ROD"));}catch(IllegalArgumentException ignored){configured=Particle.END_ROD;}if(configured.getDataType()!=Void.class)configured=Particle.END_ROD;p.spawnParticle(configured,x,y,z,1,0,0,0,0);}
    public void clear(Player p){selections.remove(p.getUniqueId());}
    public void toggleView(Player p, UUID parentId, UUID zoneId) {
        ProtectionRegion parent = plugin.regionManager().getRegionById(parentId).orElseThrow(() -> new IllegalArgumentException("region-not-found"));
        require(p, parent, "view");
        if (parent.getSubzones().get(zoneId) == null) throw new IllegalArgumentException("subzone-not-found");
        // Viewing needs the player in the parent's world. The zone must still exist when
        // visualization is switched off, but then nothing is toggled.
        if (!parent.getWorldName().equals(p.getWorld().getName())) throw new IllegalArgumentException("subzone-selection-invalid");
        if (config().getBoolean("subzones.visualization.enabled", true)) plugin.regionVisualizer().toggleSubzone(p, parent, zoneId);
    }
    public record MarkerRef(ProtectionRegion parent, Subzone zone) {}
    public record Point(String world,int x,int y,int z){}
    /**
     * Needs both corners in the given world. Corners are ordered per axis, so A(10,64,5) and
     * B(3,70,20) give min (3,64,5) and max (10,70,20). Full height instead spans the world's min
     * height to max height minus 1.
     */
    public record Selection(Point a,Point b,boolean fullHeight){public Subzone.Bounds bounds(World w){if(a==null||b==null||!a.world().equals(b.world())||!a.world().equals(w.getName()))throw new IllegalArgumentException("subzone-selection-invalid");return new Subzone.Bounds(Math.min(a.x(),b.x()),fullHeight?w.getMinHeight():Math.min(a.y(),b.y()),Math.min(a.z(),b.z()),Math.max(a.x(),b.x()),fullHeight?w.getMaxHeight()-1:Math.max(a.y(),b.y()),Math.max(a.z(),b.z()));}}
}
