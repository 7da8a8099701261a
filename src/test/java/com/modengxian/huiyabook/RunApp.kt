/*
 * For each script line it sends the call, lets WeChatApp answer, then prints only the WeChat
 * requests and Dart calls added since that line began.
 */
package com.modengxian.huiyabook

import android.content.Intent
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wechat.WeChatApp
import java.io.File

/**
 * Starts the app with the WeChat app stand-in and plays Dart's part: sends each call of the file
 * -Dcalls names, one a line as `<plugin> <method> [key=value ...]`, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        // An optional -Dqualifiers sets the device configuration before the activity is built.
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        WeChatApp.install(app.application)
        val toDart = app.flutterEngine!!.dartExecutor.sentToDart
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val words = line.trim().split(Regex("\\s+"))
            // "scene=1" gives scene to Int 1, "title=" gives an empty string, "url=a=b" splits at
            // the first = to give a=b, and a word without = maps to itself.
            val arguments = words.drop(2).associate {
                val value = it.substringAfter("=")
                it.substringBefore("=") to if (value.isNotEmpty() && value.all(Char::isDigit)) value.toInt() else value
            }
            val (dart, weChat) = toDart.size to WeChatApp.received.size
            println("> $line\n  reply: ${app.call(words[0], words[1], arguments)}")
            // Runs WeChat's side, which may start the entry activity and so add calls to Dart
            // before they are printed.
            WeChatApp.answer(app.application)
            WeChatApp.received.drop(weChat).forEach { println("  WeChat received: ${show(it)}") }
            toDart.drop(dart).forEach { println("  to Dart: ${it.second.method} ${it.second.arguments}") }
        }
    }

    /**
     * Keys are sorted, null values skipped, arrays listed and byte arrays shown only by size.
     */
    private fun show(bundle: Bundle) = bundle.keySet().sorted().mapNotNull { key ->
        when (val value = bundle.get(key)) {
            null -> null
            is Array<*> -> "$key=${value.toList()}"
            is ByteArray -> "$key=${value.size} bytes"
            else -> "$key=$value"
        }
    }.joinToString(" ")
}
