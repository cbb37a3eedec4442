// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit

class Location(val world: String, val x: Double, val y: Double, val z: Double, val yaw: Float = 0f, val pitch: Float = 0f)
