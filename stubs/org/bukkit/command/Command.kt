// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.command

interface CommandSender {
    val name: String

    fun sendMessage(message: String)
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

open class Command

/** A command that plugin.yml lists; it runs the executor that the plug-in sets. */
class PluginCommand : Command() {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    fun execute(sender: CommandSender, label: String, args: Array<String>): Boolean =
        executor?.onCommand(sender, this, label, args) ?: false
}
