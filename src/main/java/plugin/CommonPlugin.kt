/*
 * Serves a Flutter method channel that reports the device's physical screen diagonal in inches.
 * onAttachedToEngine opens the channel and makes this object its handler, and onDetachedFromEngine
 * clears that handler. In between, onMethodCall answers "getScreenInches" by reading the display's
 * pixel size and densityDpi and returning the diagonal.
 */
package plugin

import android.app.Activity
import android.content.Context.WINDOW_SERVICE
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.WindowMetrics
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.pow
import kotlin.math.sqrt

class CommonPlugin(context: Activity) : FlutterPlugin,
    MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var activity: Activity = context
    private val tag = "CommonPlugin"

    /**
     * Divides the width and height in pixels by densityDpi to get inches per axis, then takes the
     * hypotenuse. For example, 1080 x 2400 px at 440 dpi gives about 2.45 and 5.45 inches, so
     * sqrt(6.02 + 29.75) ≈ 5.98.
     */
    private fun getScreenInches(): Double {
        val dm: DisplayMetrics = activity.resources.displayMetrics
        val wm = activity.getSystemService(WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        var realwidth: Double // 精确的宽度像素
        var realheight: Int // 精确的高度像素
        // API 31 and up take the window bounds from currentWindowMetrics, API 30 fills dm through
        // getRealMetrics, and lower levels use getMetrics. Every branch still reads densityDpi
        // from dm afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //Android 12及以上
            val metrics: WindowMetrics =
                wm.currentWindowMetrics
            val bounds: Rect = metrics.bounds
            realwidth = bounds.width().toDouble()
            realheight = bounds.height()
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            display.getRealMetrics(dm)
            realwidth = dm.widthPixels.toDouble()
            realheight = dm.heightPixels
        } else {
            display.getMetrics(dm)
            realwidth = dm.widthPixels.toDouble()
            realheight = dm.heightPixels
        }
        //屏幕尺寸
        return sqrt(
            (realwidth / dm.densityDpi).pow(2.0) +
                    (realheight.toDouble() / dm.densityDpi).pow(2.0)
        )
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens, or calls never reach
        // onMethodCall.
        channel =
            MethodChannel(
                binding.binaryMessenger,
                "com.modengxian.huiyabook.plugin.CommonPlugin"
            )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getScreenInches") {
            val screenInches = getScreenInches()
            result.success(screenInches)
        }
    }
}
