// Stand-in for a Minecraft server, beside the Bukkit API stand-in: no world, network or game. It loads the plug-in
// that plugin.yml names, registers its commands, and takes typed lines (join, quit, op, NAME /COMMAND, reload, stop).
package standin

import java.io.File
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

class Server(private val folder: File, private val out: (String) -> Unit = ::println) {
    private val description: Map<String, Any?> = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load(it) }
    private val ops = HashSet<UUID>()
    private val console = Sender("console")
    private lateinit var plugin: JavaPlugin

    init {
        Bukkit.players.clear()
        enable()
    }

    private fun enable() {
        Bukkit.getPluginManager().listeners.clear()
        plugin = (Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin).apply {
            dataFolder = File(folder, "plugins/${description["name"]}")
            (description["commands"] as Map<*, *>).keys.forEach { commands[it as String] = PluginCommand() }
            onEnable()
        }
    }

    fun handle(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when {
            line.isBlank() -> {}
            words[0] == "join" && words.size > 1 -> {
                val at = words.drop(2)
                val location = if (at.size == 4) Location(at[0], at[1].toDouble(), at[2].toDouble(), at[3].toDouble())
                    else Location("world", 0.0, 64.0, 0.0)
                ServerPlayer(words[1], location).let {
                    Bukkit.players[it.uniqueId] = it
                    Bukkit.getPluginManager().callEvent(PlayerJoinEvent(it))
                }
            }
            words[0] == "quit" && words.size > 1 -> Bukkit.players.remove(uuid(words[1]))
            words[0] == "op" && words.size > 1 -> ops += uuid(words[1])
            words[0] == "reload" -> {
                plugin.onDisable()
                enable()
            }
            words.size > 1 && words[1].startsWith("/") -> {
                val sender = if (words[0] == "console") console else Bukkit.getPlayer(uuid(words[0])) ?: return out("${words[0]} is not online")
                val name = words[1].substring(1).lowercase()
                plugin.getCommand(name)?.execute(sender, name, words.drop(2).toTypedArray()) ?: sender.sendMessage("Unknown command")
            }
            else -> out("Unknown line: $line")
        }
    }

    fun stop() = plugin.onDisable()

    private open inner class Sender(override val name: String) : CommandSender {
        override fun sendMessage(message: String) = out("[$name] ${message.replace(Regex("\u00A7."), "")}")
    }

    private inner class ServerPlayer(name: String, override var location: Location) : Sender(name), Player {
        override val uniqueId = uuid(name)

        /**
         * Moves at once and always returns true, unlike Bukkit, where teleport returns false when
         * it fails.
         */
        override fun teleport(location: Location): Boolean {
            this.location = location
            out("$name -> ${location.world} ${location.x} ${location.y} ${location.z}")
            return true
        }

        /**
         * Grants every permission to ops and none to others, with no per-permission defaults,
         * unlike Bukkit.
         */
        override fun hasPermission(permission: String) = uniqueId in ops
    }
}

/** As a server in offline mode: the same name always has the same id. */
private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

/** Starts the server in the folder given (default: server) and reads its lines from standard input. */
fun main(args: Array<String>) {
    val server = Server(File(args.getOrElse(0) { "server" }))
    generateSequence(::readLine).takeWhile { it.trim() != "stop" }.forEach(server::handle)
    server.stop()
}
