// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit

enum class ChatColor(private val code: Char) {
    RED('c'), GOLD('6'), WHITE('f'), GREEN('a');

    override fun toString() = "\u00A7$code"
}
