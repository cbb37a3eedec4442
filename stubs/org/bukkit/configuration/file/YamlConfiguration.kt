// Stand-in for the Minecraft server's Bukkit API: only the members that Turpedo calls.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.Location
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** Dotted paths name nested sections; a Location is kept as a map of its six values. */
class YamlConfiguration {
    private val root = LinkedHashMap<String, Any?>()

    private fun get(path: String): Any? = path.split('.').fold<String, Any?>(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun getConfigurationSection(path: String): ConfigurationSection? = (get(path) as? Map<*, *>)?.let(::ConfigurationSection)

    fun getLocation(path: String): Location? = (get(path) as? Map<*, *>)?.takeIf(::isLocation)?.let {
        fun number(key: String) = it[key] as Number
        Location(it["world"] as String, number("x").toDouble(), number("y").toDouble(), number("z").toDouble(),
            number("yaw").toFloat(), number("pitch").toFloat())
    }

    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var node: MutableMap<String, Any?> = root
        keys.dropLast(1).forEach { node = node.getOrPut(it) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?> }
        node[keys.last()] = if (value !is Location) value else with(value) {
            linkedMapOf("world" to world, "x" to x, "y" to y, "z" to z, "yaw" to yaw, "pitch" to pitch)
        }
    }

    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            (file.reader().use { Yaml().load<Any?>(it) } as? Map<String, Any?>)?.let(root::putAll)
        }
    }
}

private fun isLocation(map: Map<*, *>) = map["world"] is String

/** The map at one path of a configuration. */
class ConfigurationSection(private val map: Map<*, *>) {
    /** The keys of the children; when deep, also the paths below them, down to the locations. */
    fun getKeys(deep: Boolean): Set<String> = map.keys.flatMapTo(LinkedHashSet()) { key ->
        val section = (map[key] as? Map<*, *>)?.takeIf { deep && !isLocation(it) }
        listOf("$key") + (section?.let { ConfigurationSection(it).getKeys(true).map { "$key.$it" } } ?: emptyList())
    }
}
