// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.plugin

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    /** The listeners of the enabled plug-in; the server clears them before it enables it again. */
    internal val listeners = ArrayList<Listener>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        listeners += listener
    }

    /** Calls each @EventHandler method of the listeners that takes an event of this type. */
    internal fun callEvent(event: Any) = listeners.forEach { listener ->
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterTypes.singleOrNull()?.isInstance(event) == true }
            .forEach { it.invoke(listener, event) }
    }
}
