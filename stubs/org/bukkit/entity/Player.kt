// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Location
import org.bukkit.command.CommandSender

interface Player : CommandSender {
    val uniqueId: UUID
    val location: Location

    fun teleport(location: Location): Boolean

    fun hasPermission(permission: String): Boolean
}
