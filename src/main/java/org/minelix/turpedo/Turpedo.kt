/*
 * Runs a Bukkit plugin that offers player-to-player teleport requests, named server warps and up
 * to three named homes per player. Warps and homes live in in-memory maps that are filled from
 * warps.yml and homes.yml in onEnable and written back on disable and after every create or
 * delete. The request commands share three collections: tpaRequests maps each requester to the
 * player asked, tpaHere marks requesters who want the target brought to them, and tpaEnabled holds
 * who accepts requests at all. A request starts with /tpa or /tpahere and ends when the target
 * runs /tpaccept or /tpdeny. Each executor is an inner class, so it reads and changes the plugin's
 * collections directly.
 */
package org.minelix.turpedo

import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Location
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.plugin.java.JavaPlugin

/**
 * Acts both as the plugin and as the event listener it registers for itself in onEnable.
 */
class Turpedo : JavaPlugin(), Listener {
    /**
     * Keyed by requester, so each player has at most one outgoing request and a new /tpa or
     * /tpahere replaces it; one target may be the value of several entries.
     */
    private val tpaRequests: HashMap<UUID, UUID> = HashMap()
    /**
     * Kept only in memory and never saved, so a player who turns requests off with /tpatoggle is
     * added back on their next join.
     */
    private val tpaEnabled: HashSet<UUID> = HashSet()
    /**
     * Holds requester UUIDs; it is read only when the target accepts, to decide who is moved.
     */
    private val tpaHere: HashSet<UUID> = HashSet()
    /**
     * Names made by /warp create are lowercase and every lookup lowercases its argument, so
     * lookups of those names ignore case.
     */
    private val warps: HashMap<String, Location> = HashMap()
    /**
     * Per player, a map from lowercased home name to location; /home creates an empty inner map on
     * a player's first use.
     */
    private val homes: HashMap<UUID, MutableMap<String, Location>> = HashMap()

    override fun onEnable() {
        loadWarps()
        loadHomes()
        // getCommand returns null for a command missing from plugin.yml, and the ?. then skips
        // that executor without error.
        getCommand("tpatoggle")?.setExecutor(TpaToggleCommand())
        getCommand("tpa")?.setExecutor(TpaCommand())
        getCommand("tpahere")?.setExecutor(TpaHereCommand())
        getCommand("tpaccept")?.setExecutor(TpAcceptCommand())
        getCommand("tpdeny")?.setExecutor(TpDenyCommand())
        getCommand("warp")?.setExecutor(WarpCommand())
        getCommand("home")?.setExecutor(HomeCommand())

        // Registrar todos los jugadores conectados como habilitados por defecto
        Bukkit.getOnlinePlayers().forEach { tpaEnabled.add(it.uniqueId) }
        // Needed for onPlayerJoin to be called; the plugin passes itself as both the listener and
        // its owner.
        Bukkit.getPluginManager().registerEvents(this, this)
    }

    /** Players who join later are enabled by default too. */
    @EventHandler
    fun onPlayerJoin(event: PlayerJoinEvent) {
        tpaEnabled.add(event.player.uniqueId)
    }

    override fun onDisable() {
        // Both files are rewritten in full from the maps, so the disk matches memory when the
        // plugin stops.
        saveWarps()
        saveHomes()
    }

    private fun loadWarps() {
        val file = File(dataFolder, "warps.yml")
        if (!file.exists()) {
            // saveResource copies the warps.yml bundled in the plugin jar into the data folder
            // and, with false, never overwrites an existing file.
            file.parentFile.mkdirs()
            saveResource("warps.yml", false)
        }

        // If the file has no "warps" section, the ?. chain below stops and no warps are loaded.
        val config = YamlConfiguration.loadConfiguration(file)
        // A name with a dot was saved as nested sections: getKeys(true) gives its whole path, and
        // the sections above it, which hold no location, are skipped.
        config.getConfigurationSection("warps")?.getKeys(true)?.forEach { warpName ->
            val location = config.getLocation("warps.$warpName") ?: return@forEach
            warps[warpName] = location
        }
    }

    private fun saveWarps() {
        val file = File(dataFolder, "warps.yml")
        // A fresh configuration, so the save replaces the whole file with only the "warps"
        // section, and a warp removed from the map disappears from disk.
        val config = YamlConfiguration()

        warps.forEach { (name, location) ->
            config.set("warps.$name", location)
        }

        // Called on disable and after each /warp create or delete, so a change is on disk before
        // the server stops.
        config.save(file)
    }

    private fun loadHomes() {
        val file = File(dataFolder, "homes.yml")
        if (!file.exists()) {
            file.parentFile.mkdirs()
            saveResource("homes.yml", false)
        }

        val config = YamlConfiguration.loadConfiguration(file)
        // getKeys(false) gives only the direct children, one per player UUID string.
        config.getConfigurationSection("homes")?.getKeys(false)?.forEach { playerUUID ->
            val uuid = UUID.fromString(playerUUID)
            // UUID.fromString above throws IllegalArgumentException on a key not in UUID form,
            // which ends loading there; otherwise every key gets a map, even one with no readable
            // location below it.
            homes[uuid] = HashMap()

            config.getConfigurationSection("homes.$playerUUID")?.getKeys(true)?.forEach { homeName ->
                val location = config.getLocation("homes.$playerUUID.$homeName") ?: return@forEach
                // The !! holds because a map was put for this uuid just above.
                homes[uuid]!![homeName] = location
            }
        }
    }

    /**
     * Paths are "homes.<uuid>.<name>", which loadHomes reads back below each uuid as loadWarps does.
     */
    private fun saveHomes() {
        val file = File(dataFolder, "homes.yml")
        // Players whose inner map is empty write no keys, so they are absent from the file after
        // this save.
        val config = YamlConfiguration()

        homes.forEach { (uuid, playerHomes) ->
            playerHomes.forEach { (name, location) ->
                config.set("homes.$uuid.$name", location)
            }
        }

        config.save(file)
    }

    /**
     * Flips the sender's membership in tpaEnabled; requests already sent to them stay in
     * tpaRequests and can still be accepted.
     */
    inner class TpaToggleCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                // Every executor returns true, even on errors, so Bukkit never prints the
                // command's usage text.
                return true
            }

            if (tpaEnabled.contains(sender.uniqueId)) {
                tpaEnabled.remove(sender.uniqueId)
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "TPA requests are now " + ChatColor.RED + "disabled")
            } else {
                tpaEnabled.add(sender.uniqueId)
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "TPA requests are now " + ChatColor.GREEN + "enabled")
            }
            return true
        }
    }

    /**
     * Asks the target to let the sender teleport to them.
     */
    inner class TpaCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }

            if (args.isEmpty()) {
                sender.sendMessage(ChatColor.RED.toString() + "Usage: /tpa <player>")
                return true
            }

            // getPlayer(String) looks only at online players and can match a name by its
            // beginning.
            val target = Bukkit.getPlayer(args[0])
            if (target == null) {
                sender.sendMessage(ChatColor.RED.toString() + "Player not found!")
                return true
            }

            // Only the target's setting is checked, and only now; a sender with their own requests
            // off can still send.
            if (!tpaEnabled.contains(target.uniqueId)) {
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "This player has TPA requests " + ChatColor.RED + "disabled")
                return true
            }

            // Overwrites any earlier request from this sender, whether it came from /tpa or
            // /tpahere.
            tpaRequests[sender.uniqueId] = target.uniqueId
            // Cleared so that a request replacing an earlier /tpahere moves the sender, not the
            // target.
            tpaHere.remove(sender.uniqueId)
            sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "TPA Request sent to " + ChatColor.GREEN + target.name)
            target.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.GREEN + sender.name + ChatColor.WHITE + " has sent you a teleport request")
            target.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Use " + ChatColor.GREEN + "/tpaccept" + ChatColor.WHITE + " or " + ChatColor.RED + "/tpdeny")
            return true
        }
    }

    /**
     * Asks the target to come to the sender; it differs from TpaCommand only in marking tpaHere
     * and in its wording.
     */
    inner class TpaHereCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }

            if (args.isEmpty()) {
                sender.sendMessage(ChatColor.RED.toString() + "Usage: /tpahere <player>")
                return true
            }

            val target = Bukkit.getPlayer(args[0])
            if (target == null) {
                sender.sendMessage(ChatColor.RED.toString() + "Player not found!")
                return true
            }

            if (!tpaEnabled.contains(target.uniqueId)) {
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "This player has TPA requests " + ChatColor.RED + "disabled")
                return true
            }

            // Keyed by the requester as /tpa is, and marked in tpaHere, so on accept the target is
            // the one moved, to the requester's location.
            tpaRequests[sender.uniqueId] = target.uniqueId
            tpaHere.add(sender.uniqueId)
            sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "TPA Here Request sent to " + ChatColor.GREEN + target.name)
            target.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.GREEN + sender.name + ChatColor.WHITE + " has requested you to teleport to them")
            target.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Use " + ChatColor.GREEN + "/tpaccept" + ChatColor.WHITE + " or " + ChatColor.RED + "/tpdeny")
            return true
        }
    }

    /**
     * Completes one request that names the sender as its target.
     */
    inner class TpAcceptCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }
            // A linear scan of all requests; when several players asked the same target, the one
            // found first follows HashMap iteration order, not arrival order, and the rest stay
            // pending for later /tpaccept calls.
            val request = tpaRequests.entries.find { it.value == sender.uniqueId }
            if (request == null) {
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "You have no pending teleport requests")
                return true
            }

            // The requester is looked up again because they may have left since asking.
            val requester = Bukkit.getPlayer(request.key)
            if (requester == null) {
                sender.sendMessage(ChatColor.RED.toString() + "The requesting player is no longer online!")
                // The dropped entry lets the next /tpaccept find another request for this player.
                tpaRequests.remove(request.key)
                return true
            }

            // The entry is removed whether or not the teleport succeeds. The requester is moved to
            // this player's location, or for /tpahere this player to the requester's.
            tpaRequests.remove(request.key)
            // For A's /tpahere to B, tpaHere holds A, so B, the sender, is teleported to A's
            // location; for a plain /tpa, A is moved to B.
            if (tpaHere.contains(request.key)) sender.teleport(requester.location) else requester.teleport(sender.location)
            sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Teleport request " + ChatColor.GREEN + "accepted")
            requester.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.GREEN + sender.name + ChatColor.WHITE + " accepted your teleport request")
            return true
        }
    }

    inner class TpDenyCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }

            // Uses the same scan as /tpaccept, so it denies whichever matching request is found
            // first.
            val request = tpaRequests.entries.find { it.value == sender.uniqueId }
            if (request == null) {
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "You have no pending teleport requests")
                return true
            }

            // Used only to tell the requester; it is null when they are offline, and the ?. below
            // then skips the message.
            val requester = Bukkit.getPlayer(request.key)
            // The request is dropped whether or not the requester is online.
            tpaRequests.remove(request.key)
            sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Teleport request " + ChatColor.RED + "denied")
            requester?.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + sender.name + ChatColor.WHITE + " denied your teleport request")
            return true
        }
    }

    /**
     * Chooses by the first argument between listing, creating, deleting and teleporting to warps.
     */
    inner class WarpCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }

            if (args.isEmpty()) {
                // Names come out in HashMap order; with no warps, nothing follows the label.
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Available warps: " +
                        ChatColor.GREEN + warps.keys.joinToString(", "))
                return true
            }

            when {
                // Permission is part of the condition: without it, or with no name, the else
                // branch treats "create" as a warp name, so /warp create spawn from a player
                // lacking teleport.warp.create answers "Warp not found!" unless a warp named
                // create exists.
                args[0] == "create" && args.size > 1 && sender.hasPermission("teleport.warp.create") -> {
                    val warpName = args[1].lowercase()
                    // An existing name is overwritten with the new location without a warning.
                    warps[warpName] = sender.location
                    saveWarps()
                    sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Warp " + ChatColor.GREEN + warpName + ChatColor.WHITE + " created")
                }
                args[0] == "delete" && args.size > 1 && sender.hasPermission("teleport.warp.delete") -> {
                    val warpName = args[1].lowercase()
                    // remove returns the old location or null, which tells whether the name
                    // existed.
                    if (warps.remove(warpName) != null) {
                        saveWarps()
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Warp " + ChatColor.RED + warpName + ChatColor.WHITE + " deleted")
                    } else {
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + "Warp not found!")
                    }
                }
                else -> {
                    // Arguments after the name are ignored.
                    val warpName = args[0].lowercase()
                    warps[warpName]?.let {
                        sender.teleport(it)
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Teleported to warp " + ChatColor.GREEN + warpName)
                    } ?: sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + "Warp not found!")
                }
            }
            return true
        }
    }

    /**
     * Works like WarpCommand, but per player, with no permission checks and a limit of three
     * homes.
     */
    inner class HomeCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage(ChatColor.RED.toString() + "This command can only be used by players!")
                return true
            }

            // Keeps an empty map even for a player with no homes; saveHomes writes nothing for
            // such a map.
            val playerHomes = homes.getOrPut(sender.uniqueId) { HashMap() }

            if (args.isEmpty()) {
                sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Your homes: " +
                        ChatColor.GREEN + playerHomes.keys.joinToString(", "))
                return true
            }

            when {
                // With no name, /home create falls to the else branch and teleports to a home
                // called create if there is one.
                args[0] == "create" && args.size > 1 -> {
                    val homeName = args[1].lowercase()
                    // At 3 homes only a new name is refused; an existing one is moved.
                    if (playerHomes.size >= 3 && homeName !in playerHomes) {
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + "You can only have 3 homes!")
                        return true
                    }
                    playerHomes[homeName] = sender.location
                    saveHomes()
                    sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Home " + ChatColor.GREEN + homeName + ChatColor.WHITE + " created")
                }
                args[0] == "delete" && args.size > 1 -> {
                    val homeName = args[1].lowercase()
                    // remove returns null when no home has that name, which selects the not-found
                    // message.
                    if (playerHomes.remove(homeName) != null) {
                        saveHomes()
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Home " + ChatColor.RED + homeName + ChatColor.WHITE + " deleted")
                    } else {
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + "Home not found!")
                    }
                }
                else -> {
                    // For /home Base the lookup uses base, which matches a home made with /home
                    // create BASE.
                    val homeName = args[0].lowercase()
                    playerHomes[homeName]?.let {
                        sender.teleport(it)
                        sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.WHITE + "Teleported to home " + ChatColor.GREEN + homeName)
                    } ?: sender.sendMessage(ChatColor.GOLD.toString() + "[Turpedo] " + ChatColor.RED + "Home not found!")
                }
            }
            return true
        }
    }
}
