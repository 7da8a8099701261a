/*
 * Keeps one object per name in a process-wide map. Subscribing under a taken name replaces the
 * holder, and find gives null for an unknown name.
 */
package event

/**
 * Holds components under a name so that others can find them, such as the WeChat entry activities
 * finding WxApiPlugin.
 */
object EventBus {
    private val subscribers = HashMap<String?, Any>()

    fun subscribe(name: String?, subscriber: Any) {
        subscribers[name] = subscriber
    }

    /** Removes the name only while it still holds this subscriber. */
    fun unsubscribe(name: String?, subscriber: Any) {
        subscribers.remove(name, subscriber)
    }

    fun find(name: String?): Any? = subscribers[name]
}
