// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.event

interface Listener

/** Marks a method of a Listener that the server calls with each event of the type it takes. */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler
