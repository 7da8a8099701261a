// Stand-in for Flutter's engine (not served by any registry here): its method channels, with the
// engine's routing between the Dart side and the app played in memory, without a codec.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

/** The engine's messenger: routes Dart's calls to the app's channel handlers and keeps what the app sends to Dart. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each call that the app sent to Dart, with its channel name, in order. */
    val sentToDart = ArrayList<Pair<String, MethodCall>>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from Dart: with no handler set it answers notImplemented, a handler's exception answers error. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(call, reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, e.toString())
        }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * Only records the call; Flutter's channel encodes it and sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}
