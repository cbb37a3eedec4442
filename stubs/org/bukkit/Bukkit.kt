// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit

import java.util.UUID
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginManager

object Bukkit {
    /** The players online, kept by the server. */
    internal val players = LinkedHashMap<UUID, Player>()

    fun getOnlinePlayers(): Collection<Player> = players.values

    fun getPlayer(name: String): Player? = players.values.find { it.name.equals(name, ignoreCase = true) }

    fun getPlayer(id: UUID): Player? = players[id]

    private val pluginManager = PluginManager()

    fun getPluginManager() = pluginManager
}
