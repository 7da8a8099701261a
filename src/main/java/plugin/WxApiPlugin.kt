/*
 * Bridges a Flutter method channel to the WeChat OpenSDK for app registration, login, payment,
 * text and link sharing, mini program launch and customer-service chat. Dart calls arrive in
 * onMethodCall, which reads arguments from a map, checks the required ones and calls the matching
 * helper. It replies with "ok", "success"/"fail" or a parameter-error string. All helpers share
 * the nullable wxApi, which only registerApp ("regToWx") creates, so that call must come first.
 * Outcomes going back to Dart travel through sendLoginResult and sendPayResult, which need the
 * channel created in onAttachedToEngine.
 */
package plugin

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import event.EventBus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WxApiPlugin(context: Activity) : FlutterPlugin,
    MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private val tag = "WxApiPlugin"
    private var activity: Activity = context
    /**
     * Stays null until registerApp runs; until then each ?.sendReq yields null, which the == true
     * checks turn into false.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Hands an incoming intent to the SDK so it can dispatch the response to handler. Returns
     * false when no API is registered or the SDK does not handle the intent.
     */
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean {
        return wxApi?.handleIntent(intent, handler) == true
    }

    /**
     * When wxApi is null or the client app is not installed, shows a toast saying the client is
     * missing and returns false. Otherwise returns whether sendReq accepted the request.
     */
    fun launchMiniProgram(userName: String?, path: String?, miniProgramType: Int): Boolean {
        if (wxApi != null && wxApi?.isWXAppInstalled == true) {
            val req = WXLaunchMiniProgram.Req()
            req.userName = userName
            req.path = path
            // Caller type 1 becomes preview, 0 release, and any other value test.
            req.miniprogramType = when (miniProgramType) {
                1 -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                0 -> WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                else -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
            }
            return wxApi?.sendReq(req) == true
        } else {
            Toast.makeText(activity, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * Sends an authorization request with the given scope and state, using the same install check
     * and toast as launchMiniProgram. The Boolean only says whether the request was sent, not
     * whether the user authorized.
     */
    fun login(scope: String?, state: String?): Boolean {
        if (wxApi != null && wxApi?.isWXAppInstalled == true) {
            val req = SendAuth.Req()
            req.scope = scope
            req.state = state
            return wxApi?.sendReq(req) == true
        } else {
            Toast.makeText(activity, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * Pushes a login outcome to Dart as "onLoginResult", a map with errCode, errStr and wxCode in
     * that order. channel is lateinit, so this must not be called before onAttachedToEngine.
     */
    fun sendLoginResult(errCode: Int, errStr: String, wxCode: String) {
        val map = LinkedHashMap<String, Any?>()
        map["errCode"] = errCode
        map["errStr"] = errStr
        map["wxCode"] = wxCode
        channel.invokeMethod("onLoginResult", map)
    }

    /**
     * Same as sendLoginResult but invokes "onPayResult" with only errCode and errStr, under the
     * same attach-first rule.
     */
    fun sendPayResult(errCode: Int, errStr: String) {
        val map = LinkedHashMap<String, Any?>()
        map["errCode"] = errCode
        map["errStr"] = errStr
        channel.invokeMethod("onPayResult", map)
    }

    fun openCustomerServiceChat(corpId: String?, url: String?) {
        val req = WXOpenCustomerServiceChat.Req()
        req.corpId = corpId
        req.url = url
        // Unlike the other senders, this one dereferences wxApi with !!, so registerApp must have
        // run first. The result of sendReq is not reported back.
        wxApi!!.sendReq(req)
    }

    fun pay(
        appId: String?,
        partnerId: String?,
        prepayId: String?,
        nonceStr: String?,
        timeStamp: String?,
        sign: String?
    ): Boolean {
        // Fills a PayReq with the caller's order fields plus a fixed package value. Returns false
        // when wxApi is null or sendReq rejects the request.
        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = "Sign=WXPay"
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        return wxApi?.sendReq(req) == true
    }

    /**
     * 注册微信
     */
    fun registerApp(appId: String?) {
        // Each call replaces wxApi with a new instance built with signature checking on, then
        // registers the app id with it.
        wxApi =
            WXAPIFactory.createWXAPI(activity, appId, true)
        wxApi?.registerApp(appId)
    }

    fun shareText(text: String?, scene: Int?) {
        val textObj = WXTextObject();
        textObj.text = text;
        val msg = WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;
        val req = SendMessageToWX.Req()
        // transaction is a time-based tag taken from the current milliseconds. Scene 1 maps to the
        // timeline, 2 to favorites, and null or any other value to a chat session.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene = when (scene) {
            1 -> {
                SendMessageToWX.Req.WXSceneTimeline
            }
            2 -> {
                SendMessageToWX.Req.WXSceneFavorite
            }
            else -> {
                SendMessageToWX.Req.WXSceneSession
            }
        }
        wxApi?.sendReq(req)
    }

    fun shareUrl(
        url: String?,
        title: String?,
        subtitle: String?,
        thumbImage: ByteArray?,
        scene: Int?
    ) {
        val webpage = WXWebpageObject().apply {
            webpageUrl = url
        }
        val msg = WXMediaMessage().apply {
            mediaObject = webpage
            this.title = title
            description = subtitle
            // thumbData is set only when image bytes were supplied, so a missing bitmap leaves the
            // message without a thumbnail.
            thumbImage?.let { thumbData = thumbImage }
        }
        val req = SendMessageToWX.Req()
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        // Uses the same scene mapping as shareText, so a null scene also goes to a chat session.
        req.scene = when (scene) {
            1 -> {
                SendMessageToWX.Req.WXSceneTimeline
            }
            2 -> {
                SendMessageToWX.Req.WXSceneFavorite
            }
            else -> {
                SendMessageToWX.Req.WXSceneSession
            }
        }
        wxApi?.sendReq(req)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Registers this instance with EventBus under the class's simple name.
        // onDetachedFromEngine unsubscribes with the same key, so the two calls must stay in step.
        EventBus.subscribe(WxApiPlugin::class.simpleName, this)

        channel =
            MethodChannel(
                binding.binaryMessenger,
                "com.modengxian.huiyabook.plugin.WxApiPlugin"
            )
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        EventBus.unsubscribe(WxApiPlugin::class.simpleName, this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if ("regToWx" == call.method) {
            // The cast with as String? throws ClassCastException if appId holds another type. The
            // pay, login and launchMiniProgram branches use as? instead, which turns such a value
            // into null and a parameter-error reply.
            val appId = (call.arguments as Map<String, Any>)["appId"] as String?
            if (appId != null) {
                registerApp(appId)
                result.success("ok")
            } else {
                result.success("参数错误")
            }
        } else if ("getPackageName" == call.method) {
            // Replies with the host app's package name; this needs no registration.
            result.success(activity.packageName)
        } else if ("openCustomerServiceChat" == call.method) {
            val corpId = (call.arguments as Map<String, Any>)["corpId"] as String?
            val url = (call.arguments as Map<String, Any>)["url"] as String?
            if ((corpId != null) && (url != null)) {
                openCustomerServiceChat(corpId, url)
                result.success("ok")
            } else {
                result.success("参数错误")
            }

        } else if ("shareUrl" == call.method) {
            val url = (call.arguments as Map<String, Any>)["url"] as String?
            val title = (call.arguments as Map<String, Any>)["title"] as String?
            val subtitle = (call.arguments as Map<String, Any>)["subtitle"] as String?
            val thumbImage = (call.arguments as Map<String, Any>)["bitmap"] as ByteArray?
            val scene = (call.arguments as Map<String, Any>)["scene"] as Int?
            if ((url != null) && (title != null)) {
                shareUrl(url, title, subtitle, thumbImage, scene)
                result.success("ok")
            } else {
                result.success("参数错误")
            }

        } else if ("shareText" == call.method) {
            val text = (call.arguments as Map<String, Any>)["text"] as String?
            val scene = (call.arguments as Map<String, Any>)["scene"] as Int?
            if (text != null) {
                shareText(text, scene)
                result.success("ok")
            } else {
                result.success("参数错误")
            }

        } else if ("pay" == call.method) {
            val appId = (call.arguments as Map<String, Any>)["appId"] as? String
            val partnerId = (call.arguments as Map<String, Any>)["partnerId"] as? String
            val prepayId = (call.arguments as Map<String, Any>)["prepayId"] as? String
            val nonceStr = (call.arguments as Map<String, Any>)["nonceStr"] as? String
            val timestamp = (call.arguments as Map<String, Any>)["timestamp"] as? String
            val sign = (call.arguments as Map<String, Any>)["sign"] as? String
            // All six fields must be present and non-empty strings. Note that the Dart key
            // "timestamp" feeds pay's timeStamp parameter. The reply is "success" if the request
            // was sent, and "fail" if wxApi is null or the SDK rejected it.
            if (appId?.isNotEmpty() == true && partnerId?.isNotEmpty() == true && prepayId?.isNotEmpty() == true && nonceStr?.isNotEmpty() == true && timestamp?.isNotEmpty() == true && sign?.isNotEmpty() == true) {
                result.success(
                    if (pay(
                            appId,
                            partnerId,
                            prepayId,
                            nonceStr,
                            timestamp,
                            sign
                        )
                    ) "success" else "fail"
                )
            } else {
                result.success("参数错误")
            }
        } else if ("login" == call.method) {
            val scope = (call.arguments as Map<String, Any>)["scope"] as? String
            val state = (call.arguments as Map<String, Any>)["state"] as? String
            // scope and state must both be non-empty strings. The "success"/"fail" reply reflects
            // only whether the request was sent.
            if (scope?.isNotEmpty() == true && state?.isNotEmpty() == true) {
                result.success(if (login(scope, state)) "success" else "fail")
            } else {
                result.success("参数错误")
            }
        } else if ("launchMiniProgram" == call.method) {
            val userName = (call.arguments as Map<String, Any>)["userName"] as? String
            val path = (call.arguments as Map<String, Any>)["path"] as? String
            val miniProgramType = (call.arguments as Map<String, Any>)["miniProgramType"] as? Int
            // userName and path must be non-empty. A type that is present but not an Int is also
            // treated as missing.
            if (userName?.isNotEmpty() == true && path?.isNotEmpty() == true) {
                // A missing miniProgramType defaults to 2, which launchMiniProgram sends as test.
                result.success(
                    if (launchMiniProgram(
                            userName,
                            path,
                            miniProgramType ?: 2
                        )
                    ) "success" else "fail"
                )
            } else {
                result.success("参数错误")
            }
        } else {
            // Unknown method names get notImplemented, which the Dart side sees as a
            // MissingPluginException.
            result.notImplemented()
        }
    }
}
