// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.plugin.java

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.bukkit.command.PluginCommand

abstract class JavaPlugin {
    /** plugins/<name> under the server's folder, set by the server before onEnable. */
    lateinit var dataFolder: File
        internal set

    /** The commands that plugin.yml lists, registered by the server. */
    internal val commands = HashMap<String, PluginCommand>()

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = commands[name]

    /** Copies the bundled file of that name into dataFolder; an existing file stays unless replace. */
    fun saveResource(resourcePath: String, replace: Boolean) {
        val input = javaClass.classLoader.getResourceAsStream(resourcePath)
            ?: throw IllegalArgumentException("The embedded resource '$resourcePath' cannot be found")
        val file = File(dataFolder, resourcePath)
        input.use {
            if (replace || !file.exists()) {
                file.parentFile.mkdirs()
                Files.copy(it, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
