// Stand-in for the Paper API type io.papermc.paper.plugin.configuration.PluginMeta: only the members this project calls.
package io.papermc.paper.plugin.configuration;

/** Paper's view of a plug-in's description; the project only looks for this type to tell Paper apart. */
public interface PluginMeta {
}
