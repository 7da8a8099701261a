/*
 * Plays Dart's half of a method call: call sends through the messenger and returns a Reply
 * recording the answer.
 */
package com.modengxian.huiyabook

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Dart's side of a call: the reply that came back. */
class Reply : MethodChannel.Result {
    var kind = ""
    var value: Any? = null

    override fun success(result: Any?) {
        kind = "success"
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        kind = "error"
        value = "$errorCode: $errorMessage"
    }

    override fun notImplemented() {
        kind = "notImplemented"
    }

    /**
     * Gives "success ok" for success with "ok", and the bare kind when no value came, as for
     * notImplemented.
     */
    override fun toString() = if (value == null) kind else "$kind $value"
}

/** Sends a call as Dart would, on the channel of the plugin named by its class name. */
fun MainActivity.call(plugin: String, method: String, arguments: Any? = null) = Reply().also {
    // The messenger runs the handler at once, so the Reply is filled when call returns.
    flutterEngine!!.dartExecutor.send("com.modengxian.huiyabook.plugin.$plugin", MethodCall(method, arguments), it)
}
