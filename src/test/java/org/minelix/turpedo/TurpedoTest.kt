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
    private val server by lazy { Server(folder) { output += it } }

    /** Runs the lines and returns what the server printed for them. */
    private fun run(vararg lines: String): List<String> {
        output.clear()
        lines.forEach(server::handle)
        return output.toList()
    }

    @Test
    fun `tpahere is accepted by the player it asks, who moves to the requester`() {
        run("join A world 1 2 3", "join B", "reload", "A /tpahere B")
        assertEquals(listOf("[A] [Turpedo] You have no pending teleport requests"), run("A /tpaccept"))
        assertEquals(listOf("B -> world 1.0 2.0 3.0", "[B] [Turpedo] Teleport request accepted",
            "[A] [Turpedo] B accepted your teleport request"), run("B /tpaccept"))
    }
}
