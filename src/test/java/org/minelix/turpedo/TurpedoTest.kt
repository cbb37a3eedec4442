package org.minelix.turpedo

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.Server

/** Turpedo as the stand-in server loads it: from plugin.yml, in a new server folder, with typed lines. */
class TurpedoTest {
    @TempDir
    lateinit var folder: File
    private val output = ArrayList<String>()
    private var server = lazy { Server(folder) { output += it } }

    /** Runs the lines and returns what the server printed for them. */
    private fun run(vararg lines: String): List<String> {
        output.clear()
        lines.forEach(server.value::handle)
        return output.toList()
    }

    /**
     * Builds what the server prints for a prefixed plug-in message, e.g. turpedo("A", "x") gives
     * "[A] [Turpedo] x", with the colour codes already stripped by the server.
     */
    private fun turpedo(name: String, vararg texts: String) = texts.map { "[$name] [Turpedo] $it" }

    /**
     * A successful /tpa from A to B gives one line to A, then two to B.
     */
    private val requestSent = turpedo("A", "TPA Request sent to B") +
        turpedo("B", "A has sent you a teleport request", "Use /tpaccept or /tpdeny")

    @Test
    fun `start copies the bundled data files, registers the seven commands and enables the players online and joining`() {
        run("join B")
        for (name in listOf("warps", "homes")) {
            // On the first start each data file must match the bundled resource byte for byte.
            assertEquals(javaClass.getResource("/$name.yml")!!.readText(), File(folder, "plugins/Turpedo/$name.yml").readText())
        }
        val commands = listOf("tpatoggle", "tpa", "tpahere", "tpaccept", "tpdeny", "warp", "home")
        // Each of the seven must reach an executor: an unlisted name would print "Unknown
        // command", and a command with no executor would print nothing.
        assertEquals(List(7) { "[console] This command can only be used by players!" }, run(*commands.map { "console /$it" }.toTypedArray()))
        // The reload runs onEnable with B already online; A joins only afterwards.
        run("reload", "join A")
        assertEquals(requestSent, run("A /tpa B"))
        // Three lines mean A, who joined after the reload, can receive requests too.
        assertEquals(3, run("B /tpa A").size)
    }

    @Test
    fun `tpatoggle turns receiving off and on again`() {
        run("join A", "join B", "reload")
        assertEquals(turpedo("B", "TPA requests are now disabled"), run("B /tpatoggle"))
        assertEquals(turpedo("A", "This player has TPA requests disabled"), run("A /tpa B"))
        run("B /tpatoggle")
        assertEquals(requestSent, run("A /tpa B"))
    }

    @Test
    fun `tpa then tpaccept moves the requester to the one who accepts`() {
        // The teleport line from the server comes before either message, at B's coordinates.
        run("join A", "join B world 1 2 3", "reload", "A /tpa B")
        assertEquals(listOf("A -> world 1.0 2.0 3.0") + turpedo("B", "Teleport request accepted") +
            turpedo("A", "B accepted your teleport request"), run("B /tpaccept"))
    }

    @Test
    fun `tpdeny drops the request and tells the requester`() {
        run("join A", "join B", "reload", "A /tpa B")
        assertEquals(turpedo("B", "Teleport request denied") + turpedo("A", "B denied your teleport request"), run("B /tpdeny"))
        assertEquals(turpedo("B", "You have no pending teleport requests"), run("B /tpaccept"))
    }

    @Test
    fun `tpahere is accepted by the player it asks, who moves to the requester`() {
        run("join A world 1 2 3", "join B", "reload", "A /tpahere B")
        // The requester of a tpahere has nothing to accept; the request waits with B.
        assertEquals(turpedo("A", "You have no pending teleport requests"), run("A /tpaccept"))
        assertEquals(listOf("B -> world 1.0 2.0 3.0") + turpedo("B", "Teleport request accepted") +
            turpedo("A", "B accepted your teleport request"), run("B /tpaccept"))
    }

    @Test
    fun `ops create and delete warps, which players list and go to`() {
        // Joining A again at 4 5 6 moves A, and the op lets A create warps; names are typed as X
        // and y.
        run("join A world 1 2 3", "op A", "A /warp create X", "join A world 4 5 6", "A /warp create y", "join B")
        assertEquals(turpedo("B", "Available warps: x, y"), run("B /warp"))
        // The lookup ignores case: X finds the warp listed as x.
        assertEquals(listOf("B -> world 1.0 2.0 3.0") + turpedo("B", "Teleported to warp x"), run("B /warp X"))
        assertEquals(turpedo("A", "Warp y deleted"), run("A /warp delete y"))
        assertEquals(turpedo("A", "Warp not found!"), run("A /warp delete y"))
        assertEquals(turpedo("B", "Available warps: x"), run("B /warp"))
    }

    @Test
    fun `homes are created, listed, gone to and deleted`() {
        // No op is needed for homes.
        run("join A world 1 2 3", "A /home create X", "join A", "A /home create y")
        assertEquals(turpedo("A", "Your homes: x, y"), run("A /home"))
        assertEquals(listOf("A -> world 1.0 2.0 3.0") + turpedo("A", "Teleported to home x"), run("A /home X"))
        assertEquals(turpedo("A", "Home x deleted"), run("A /home delete x"))
        assertEquals(turpedo("A", "Home not found!"), run("A /home delete x"))
        assertEquals(turpedo("A", "Your homes: y"), run("A /home"))
    }

    @Test
    fun `at three homes a fourth name is refused and an existing one is moved`() {
        // a, b and c are made at the default spot before A moves to 1 2 3.
        run("join A", "A /home create a", "A /home create b", "A /home create c", "join A world 1 2 3")
        assertEquals(turpedo("A", "You can only have 3 homes!"), run("A /home create d"))
        // Reusing a held name is allowed at the limit and moves that home, as the teleport to 1 2
        // 3 shows.
        assertEquals(turpedo("A", "Home a created"), run("A /home create a"))
        assertEquals(listOf("A -> world 1.0 2.0 3.0") + turpedo("A", "Teleported to home a"), run("A /home a"))
    }

    @Test
    fun `warps and homes are there again after a restart`() {
        // Dotted names check that a name is not split into nested sections when saved and read
        // back.
        run("join A world 1 2 3", "op A", "A /warp create old.spawn", "A /home create my.base")
        server.value.stop()
        // A new Server clears the online players, so A must join again before the commands.
        server = lazy { Server(folder) { output += it } }
        assertEquals(turpedo("A", "Your homes: my.base", "Available warps: old.spawn"), run("join A", "A /home", "A /warp"))
        assertEquals(listOf("A -> world 1.0 2.0 3.0") + turpedo("A", "Teleported to home my.base"), run("A /home my.base"))
    }

    @Test
    fun `a missing argument gives the usage and an unknown or offline player is not found`() {
        // B is known but offline after the quit.
        run("join A", "join B", "quit B")
        assertEquals(listOf("[A] Usage: /tpa <player>", "[A] Usage: /tpahere <player>"), run("A /tpa", "A /tpahere"))
        // An offline player is reported just like one that never joined.
        assertEquals(List(2) { "[A] Player not found!" }, run("A /tpa Nobody", "A /tpahere B"))
    }

    @Test
    fun `tpaccept drops the request of a requester who went offline`() {
        run("join A", "join B", "reload", "A /tpa B", "quit A")
        assertEquals(listOf("[B] The requesting player is no longer online!"), run("B /tpaccept"))
        // The first failed accept has already dropped the request.
        assertEquals(turpedo("B", "You have no pending teleport requests"), run("B /tpaccept"))
    }

    @Test
    fun `without the permission warp create looks up a warp named create`() {
        // B has no op, so "create x" is read as a warp named create, which A made at 1 2 3.
        run("join A world 1 2 3", "op A", "A /warp create create", "join B")
        assertEquals(listOf("B -> world 1.0 2.0 3.0") + turpedo("B", "Teleported to warp create"), run("B /warp create x"))
    }
}
