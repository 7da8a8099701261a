/*
 * Hands the Flutter engine a CommonPlugin and a WxApiPlugin, each given this activity, when the
 * engine is configured.
 */
package com.modengxian.huiyabook

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import plugin.CommonPlugin
import plugin.WxApiPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(CommonPlugin(this))
        flutterEngine.plugins.add(WxApiPlugin(this))
    }
}
