// Stand-in for another plug-in of a Paper server that the code only looks up by name (Vault, PlaceholderAPI, floodgate ...).
package standin.server;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plain plug-in with nothing of its own: the stand-in server enables one by name
 * ({@code --with Name} or {@code plugin enable Name}) when the other plug-in's stand-in needs no
 * class of its own, so that {@code getPlugin(name)} and {@code isPluginEnabled(name)} see it.
 */
public class StandInPlugin extends JavaPlugin {
}
