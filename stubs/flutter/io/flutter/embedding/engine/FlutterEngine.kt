// Stand-in for Flutter's engine: its messenger and its registry of attached plugins.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = BinaryMessenger()
    val plugins = PluginRegistry()

    inner class PluginRegistry {
        private val binding = FlutterPlugin.FlutterPluginBinding(dartExecutor)
        private val attached = ArrayList<FlutterPlugin>()

        // Adds duplicates too; Flutter's registry skips a plugin class already added.
        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
