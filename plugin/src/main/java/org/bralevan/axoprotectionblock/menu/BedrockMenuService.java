/*
 * Replaces inventory menus with Bedrock forms for players whom the Floodgate or Geyser API reports
 * as Bedrock clients. When a MenuHolder inventory opens, the open is cancelled, and the player's
 * entity scheduler later turns its filled slots into a paged SimpleForm. A pressed button is
 * replayed through the click consumer as a cancelled InventoryClickEvent, or it first opens a
 * detail form for picking the click type. Each form gets a fresh per-player token in sessions, and
 * a response runs only while that token is still current. If building or sending a form fails, the
 * real inventory opens instead.
 */
package org.bralevan.axoprotectionblock.menu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.menu.model.MenuDefinition;
import org.bralevan.axoprotectionblock.menu.model.MenuItemDefinition;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;

public final class BedrockMenuService implements Listener {
    /**
     * Converts components back to section-sign legacy text, which is the form in which titles,
     * contents and button labels are handed to the forms.
     */
    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.legacySection();
    private final JavaPlugin plugin; private final ConfigManager config; private final MessagesManager messages;
    private final SchedulerAdapter scheduler; private final MenuConfigManager menuConfig;
    /**
     * Receives every replayed button click. The short constructor routes it to the MenuHolder of
     * the view's top inventory.
     */
    private final Consumer<InventoryClickEvent> menuClicks;
    /**
     * Holds, per player, the token of the form sent most recently. Any inventory open, quit,
     * fallback or handled response removes it, which makes older forms unanswerable.
     */
    private final Map<UUID, UUID> sessions = new ConcurrentHashMap<>();
    /**
     * Holds, per player, the menu id, context, title and page of the form on screen.
     */
    private final Map<UUID, MenuPosition> positions = new ConcurrentHashMap<>();
    /**
     * Filled from positions only while a form response runs, so that a menu reopened by that
     * response can keep its page.
     */
    private final Map<UUID, MenuPosition> responding = new ConcurrentHashMap<>();
    // Players currently being shown the Java inventory after a form failure; their open event is not intercepted.
    private final Set<UUID> javaFallback = ConcurrentHashMap.newKeySet();
    /**
     * Set by the first fallback, so the warning is logged once for each service instance.
     */
    private boolean warned;
    public BedrockMenuService(JavaPlugin plugin, ConfigManager config, MessagesManager messages, SchedulerAdapter scheduler){
        // With no MenuConfigManager, slots without Bedrock actions never become buttons from
        // configured commands or messages.
        this(plugin, config, messages, scheduler, null, event -> { if(event.getWhoClicked() instanceof Player p && event.getView().getTopInventory().getHolder() instanceof MenuHolder h) h.handleClick(p, event); });
    }
    public BedrockMenuService(JavaPlugin plugin, ConfigManager config, MessagesManager messages, SchedulerAdapter scheduler, MenuConfigManager menuConfig, Consumer<InventoryClickEvent> menuClicks){
        // menuClicks must be non-null, while menuConfig may be null.
        this.plugin=plugin; this.config=config; this.messages=messages; this.scheduler=scheduler; this.menuConfig=menuConfig; this.menuClicks=Objects.requireNonNull(menuClicks);
    }
    /**
     * True only when bedrock-forms.enabled (default true) is on, the Cumulus class loads without
     * being initialized, and the player is detected as Bedrock. A missing class or a linkage error
     * gives false instead of throwing.
     */
    public boolean enabled(Player p){if(!config.config().getBoolean("bedrock-forms.enabled",true))return false; try{Class.forName("org.geysermc.cumulus.form.SimpleForm",false,getClass().getClassLoader());return Forms.isBedrock(p);}catch(LinkageError|ClassNotFoundException e){return false;}}
    // Cliente Bedrock (Floodgate/Geyser), aunque los formularios estén desactivados.
    public static boolean isBedrockClient(Player p){if(p==null)return false; try{return Forms.isBedrock(p);}catch(LinkageError e){return false;}}

    /**
     * HIGHEST priority with ignoreCancelled means opens that another listener already cancelled
     * are left alone.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void onOpen(InventoryOpenEvent event){
        if(!(event.getPlayer() instanceof Player p))return;
        // Any open ends the pending form session, even for a non-menu inventory or a Java player,
        // so a late answer to an older form is dropped.
        sessions.remove(p.getUniqueId()); positions.remove(p.getUniqueId());
        // javaFallback lets the fallback's own openInventory reach the Java menu without being
        // intercepted again.
        if(javaFallback.contains(p.getUniqueId()) || !enabled(p) || !(event.getInventory().getHolder() instanceof MenuHolder h))return;
        InventoryView view=event.getView();
        MenuPosition remembered=responding.get(p.getUniqueId());
        // When the same menu (same id, navigation context and title) is reopened from inside a
        // form response, it keeps its page; otherwise it starts at page 0.
        int page=remembered!=null&&remembered.matches(h,view)?remembered.page():0;
        UUID session=begin(p);
        event.setCancelled(true);
        // The form is built later on the entity scheduler. The token check drops it if another
        // open or response has replaced the session in the meantime.
        scheduler.runAtEntity(p,()->{if(current(p,session))showMenu(p,view,h,page);});
    }
    /**
     * Overwrites any earlier token, so only the newest form for a player can be answered.
     */
    private UUID begin(Player p){UUID token=UUID.randomUUID(); sessions.put(p.getUniqueId(),token); return token;}
    private boolean current(Player p,UUID token){ return p.isOnline() && plugin.isEnabled() && token.equals(sessions.get(p.getUniqueId())); }
    /**
     * remove(key, token) consumes the session atomically, so a duplicate or stale callback does
     * nothing. During the response the position is published in responding. Afterwards that entry
     * is cleared, and the position is dropped unless the response started a new session, for
     * example by showing another page. The response itself is skipped if forms were disabled for
     * the player meanwhile.
     */
    private void respond(Player p,UUID token,Runnable response){ scheduler.runAtEntity(p,()->{ if(!current(p,token)||!sessions.remove(p.getUniqueId(),token))return; MenuPosition position=positions.get(p.getUniqueId()); if(position!=null)responding.put(p.getUniqueId(),position); try{ if(enabled(p))response.run(); }finally{ responding.remove(p.getUniqueId()); if(!sessions.containsKey(p.getUniqueId()))positions.remove(p.getUniqueId()); } }); }
    /**
     * Runs reopen and returns true only inside a response for the same menu id, while positions
     * still holds that exact object (identity check) and no new form has begun. Otherwise it
     * returns false without running it.
     */
    public boolean refreshAfterAction(Player p,String menuId,Runnable reopen){
        MenuPosition position=responding.get(p.getUniqueId());
        if(position==null||!position.id().equals(menuId)||position!=positions.get(p.getUniqueId())||sessions.containsKey(p.getUniqueId()))return false;
        reopen.run(); return true;
    }

    /**
     * Handles a closed or invalid form by ending the session only if the token is still current,
     * and clears the position together with it.
     */
    private void close(Player p,UUID token){ scheduler.runAtEntity(p,()->{ if(sessions.remove(p.getUniqueId(),token))positions.remove(p.getUniqueId()); }); }
    /**
     * Looks up the player's bedrock-forms.<key> message and returns it as legacy text.
     */
    private String label(Player p,String key){return TEXT.serialize(TextUtil.component(messages.plain(p,"bedrock-forms."+key)));}
    private String text(Component c){return c==null?"":TEXT.serialize(c);}
    /**
     * Scans the top inventory slot by slot and skips null or air items. When the holder gives a
     * slot no actions and a menu config exists, an enabled configured item with commands or
     * messages gets one LEFT action with a blank label. Action-less items whose material name ends
     * in GLASS_PANE are dropped, and other action-less items stay as text-only entries. A missing
     * display name or lore becomes an empty string, and lore lines are joined with newlines.
     */
    private List<Entry> entries(InventoryView view,MenuHolder h){
        List<Entry> out=new ArrayList<>(); for(int slot=0;slot<view.getTopInventory().getSize();slot++){ItemStack item=view.getTopInventory().getItem(slot); if(item==null||item.getType().isAir())continue; List<MenuHolder.BedrockAction> actions=h.bedrockActions(slot); if(actions.isEmpty()&&menuConfig!=null){MenuDefinition definition=menuConfig.getDefinition(h.getId());Optional<MenuItemDefinition>configured=definition==null?Optional.empty():definition.itemAtSlot(slot); if(configured.filter(MenuItemDefinition::enabled).filter(d->!d.commands().isEmpty()||!d.messages().isEmpty()).isPresent())actions=List.of(new MenuHolder.BedrockAction(ClickType.LEFT,""));} boolean actionable=!actions.isEmpty();
            if(!actionable&&item.getType().name().endsWith("GLASS_PANE"))continue; ItemMeta meta=item.getItemMeta(); out.add(new Entry(slot,meta!=null&&meta.hasDisplayName()?meta.getDisplayName():"",meta==null||meta.getLore()==null?"":String.join("\n",meta.getLore()),actions)); } return out;
    }

    /**
     * Cumulus runtime or linkage failures while building the form lead to the Java inventory
     * instead.
     */
    private void showMenu(Player p,InventoryView view,MenuHolder h,int requestedPage){ try{Forms.menu(this,p,view,h,requestedPage);}catch(RuntimeException|LinkageError e){fallback(p,view,e);} }
    /**
     * Clears the session first so that late responses are dropped, then opens the real inventory.
     * javaFallback marks the player only for that call and is removed in finally, even if the open
     * throws.
     */
    private void fallback(Player p,InventoryView view,Throwable e){sessions.remove(p.getUniqueId()); positions.remove(p.getUniqueId()); if(!warned){warned=true; plugin.getLogger().warning("No se pudo abrir el formulario Bedrock; se usará el menú Java. "+e.getClass().getSimpleName());} javaFallback.add(p.getUniqueId()); try{ p.openInventory(view.getTopInventory()); }finally{ javaFallback.remove(p.getUniqueId()); }}
    /**
     * Returns false, and removes the session begun for the form, when forms are off for the player
     * or the input form cannot be sent. When it returns true, the callback runs later from the
     * form response.
     */
    public boolean requestInput(Player p,BiConsumer<Player,String> callback){if(!enabled(p))return false; try{boolean sent=Forms.input(this,p,callback); if(!sent)sessions.remove(p.getUniqueId()); return sent;}catch(RuntimeException|LinkageError e){sessions.remove(p.getUniqueId());return false;}}
    /**
     * Drops all sessions and positions, so any form still on screen is ignored when it is
     * answered.
     */
    public void clear(){sessions.clear();positions.clear();responding.clear();}
    @EventHandler public void onQuit(PlayerQuitEvent event){UUID id=event.getPlayer().getUniqueId();sessions.remove(id);positions.remove(id);responding.remove(id);}
    /**
     * Matching compares id, navigation context and view title, but not the page.
     */
    private record MenuPosition(String id,String context,String title,int page){boolean matches(MenuHolder holder,InventoryView view){return id.equals(holder.getId())&&context.equals(holder.navigationContext())&&title.equals(view.getTitle());}}
    /**
     * actions is empty for text-only entries, and lore holds newline-joined lines or an empty
     * string.
     */
    private record Entry(int slot,String name,String lore,List<MenuHolder.BedrockAction> actions){}

    /**
     * Keeps the Geyser, Floodgate and Cumulus references in this nested class, so their absence
     * shows up as a LinkageError that callers catch.
     */
    private static final class Forms {
        static boolean isBedrock(Player p){
            // Floodgate is asked first, and any failure there moves on to the Geyser API.
            try{ org.geysermc.floodgate.api.FloodgateApi api=org.geysermc.floodgate.api.FloodgateApi.getInstance(); if(api!=null&&api.isFloodgatePlayer(p.getUniqueId()))return true; }catch(RuntimeException|LinkageError ignored){}
            try{
                // Geyser is reached only by reflection, and any failure in lookup or invocation
                // gives false.
                Class<?> apiClass=Class.forName("org.geysermc.geyser.api.GeyserApi"); Object api=apiClass.getMethod("api").invoke(null); return api!=null && Boolean.TRUE.equals(apiClass.getMethod("isBedrockPlayer",UUID.class).invoke(api,p.getUniqueId()));
            }catch(ReflectiveOperationException|RuntimeException|LinkageError ignored){return false;}
        }
        /**
         * Tries Floodgate's sendForm for Floodgate players, then the first public two-argument
         * Geyser sendForm that takes a UUID and a type the form is an instance of. Returns true
         * only if one of them reports success.
         */
        static boolean send(Player p,Form form){
            try{ org.geysermc.floodgate.api.FloodgateApi api=org.geysermc.floodgate.api.FloodgateApi.getInstance(); if(api!=null&&api.isFloodgatePlayer(p.getUniqueId())&&api.sendForm(p.getUniqueId(),form))return true; }catch(RuntimeException|LinkageError ignored){}
            try{
                Class<?> apiClass=Class.forName("org.geysermc.geyser.api.GeyserApi"); Object api=apiClass.getMethod("api").invoke(null); if(api==null)return false;
                Method send=Arrays.stream(apiClass.getMethods()).filter(m->m.getName().equals("sendForm")).filter(m->m.getParameterCount()==2).filter(m->m.getParameterTypes()[0]==UUID.class).filter(m->m.getParameterTypes()[1].isInstance(form)).findFirst().orElse(null);
                return send!=null && Boolean.TRUE.equals(send.invoke(api,p.getUniqueId(),form));
            }catch(ReflectiveOperationException|RuntimeException|LinkageError ignored){return false;}
        }
        static void menu(BedrockMenuService s,Player p,InventoryView view,MenuHolder h,int requestedPage){
            // Page size is buttons-per-page (default 12) clamped to 1..40, and the page is clamped
            // to the last page. With 25 entries and size 12, the last page is (25-1)/12 = 2, which
            // shows only entry 24. The position is recorded before the form is sent.
            List<Entry> all=s.entries(view,h); int size=Math.clamp(s.config.config().getInt("bedrock-forms.buttons-per-page",12),1,40); int page=Math.clamp(requestedPage,0,Math.max(0,(all.size()-1)/size)); s.positions.put(p.getUniqueId(),new MenuPosition(h.getId(),h.navigationContext(),view.getTitle(),page)); List<Entry> shown=all.subList(page*size,Math.min(all.size(),(page+1)*size));
            StringBuilder content=new StringBuilder(s.label(p,"choose"));
            // The content lists text-only entries and any entry with lore. Entries that have
            // actions but no lore appear only as buttons.
            for(Entry entry:shown)if(entry.actions().isEmpty()||!entry.lore().isBlank()){content.append("\n\n").append(entry.name());if(!entry.lore().isBlank())content.append('\n').append(entry.lore());}
            SimpleForm.Builder form=SimpleForm.builder().title(s.text(TextUtil.component(view.getTitle()))).content(content.toString()); List<Runnable> actions=new ArrayList<>();
            // Button ids line up with the actions list. An entry whose only action is LEFT runs it
            // directly, and any other entry opens a detail form.
            for(Entry entry:shown){if(entry.actions().isEmpty())continue; form.button(entry.name()); actions.add(()->{if(entry.actions().size()==1&&entry.actions().getFirst().click()==ClickType.LEFT)execute(s,view,entry.slot(),entry.actions().getFirst().click());else detail(s,p,view,h,entry,page);});}
            if(page>0){form.button(s.label(p,"previous"));actions.add(()->s.showMenu(p,view,h,page-1));}
            // A Next button is added only while entries remain past this page: with 12 per page
            // and 13 entries, page 0 gets one.
            if((page+1)*size<all.size()){form.button(s.label(p,"next"));actions.add(()->s.showMenu(p,view,h,page+1));}
            // The Close button gets a no-op action. The token is taken only after every button
            // exists.
            form.button(s.label(p,"close")); actions.add(()->{}); UUID token=s.begin(p);
            // Any button id outside the actions list is ignored.
            form.validResultHandler(response->s.respond(p,token,()->{int id=response.clickedButtonId();if(id>=0&&id<actions.size())actions.get(id).run();}));
            form.closedOrInvalidResultHandler(()->s.close(p,token));
            // If the form cannot be sent, the Java inventory opens instead.
            if(!send(p,form.build()))s.fallback(p,view,new IllegalStateException("sendForm returned false"));
        }
        /**
         * Adds buttons in the entry's action order, each labelled by its key or by its lowercase
         * click type name, then Back at index actions.size(). With two actions, button 2 shows the
         * menu again at the same page.
         */
        static void detail(BedrockMenuService s,Player p,InventoryView view,MenuHolder h,Entry entry,int page){
            try{
                SimpleForm.Builder form=SimpleForm.builder().title(entry.name()).content(entry.lore()); List<MenuHolder.BedrockAction> actions=entry.actions();
                for(MenuHolder.BedrockAction action:actions)form.button(action.labelKey().isBlank()?s.label(p,action.click().name().toLowerCase(Locale.ROOT)):s.label(p,action.labelKey()));
                form.button(s.label(p,"back")); UUID token=s.begin(p);
                form.validResultHandler(response->s.respond(p,token,()->{int id=response.clickedButtonId();if(id==actions.size())s.showMenu(p,view,h,page);else if(id>=0&&id<actions.size())execute(s,view,entry.slot(),actions.get(id).click());}));
                form.closedOrInvalidResultHandler(()->s.close(p,token));
                if(!send(p,form.build()))s.fallback(p,view,new IllegalStateException("sendForm returned false"));
            }catch(RuntimeException|LinkageError e){s.fallback(p,view,e);}
        }
        // Replays a form button as a synthetic, already-cancelled inventory click on the menu slot.
        private static void execute(BedrockMenuService s,InventoryView view,int slot,ClickType type){InventoryClickEvent event=new InventoryClickEvent(view,InventoryType.SlotType.CONTAINER,slot,type,InventoryAction.NOTHING);event.setCancelled(true);s.menuClicks.accept(event);}
        /**
         * Begins its own session before sending. The text is read right away and trimmed, and
         * "cancel" or "cancelar" in any letter case sends the cancellation message instead of
         * calling back. Closing the form sends the same message through respond, so a stale close
         * does nothing.
         */
        static boolean input(BedrockMenuService s,Player p,BiConsumer<Player,String> callback){
            UUID token=s.begin(p);
            CustomForm.Builder form=CustomForm.builder().title(s.label(p,"input-title")).input(s.label(p,"input-label"),s.label(p,"input-placeholder"));
            form.validResultHandler(response->{String value=response.asInput(0);s.respond(p,token,()->{String input=value==null?"":value.trim();if(input.equalsIgnoreCase("cancel")||input.equalsIgnoreCase("cancelar"))s.messages.send(p,"chat-input-cancelled");else callback.accept(p,input);});});
            form.closedOrInvalidResultHandler(()->s.respond(p,token,()->s.messages.send(p,"chat-input-cancelled"))); return send(p,form.build());
        }
    }
}
