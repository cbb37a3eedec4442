// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.event.player

import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)
