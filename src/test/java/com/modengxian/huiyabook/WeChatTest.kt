/*
 * Checks the whole path through WeChatApp. Each test installs it and registers app id wx1; then
 * every wx call sends a channel call and lets WeChatApp answer, so requests land in received and
 * login and pay results in toDart. Requests are read back by rebuilding SDK objects from the
 * received bundles.
 */
package com.modengxian.huiyabook

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import wechat.WeChatApp

@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val toDart = app.flutterEngine!!.dartExecutor.sentToDart

    init {
        WeChatApp.install(app.application)
        app.call("WxApiPlugin", "regToWx", mapOf("appId" to "wx1"))
    }

    private fun wx(method: String, arguments: Map<String, Any>) = app.call("WxApiPlugin", method, arguments).toString()
        .also { WeChatApp.answer(app.application) }

    @Test
    fun loginResultReachesDart() {
        // The auth request carries Dart's state, and WeChat's answer passes through
        // WXEntryActivity to reach Dart as onLoginResult.
        assertEquals("success success", wx("login", mapOf("scope" to "snsapi_userinfo", "state" to "s1")))
        assertEquals("s1", SendAuth.Req(WeChatApp.received.last()).state)
        val result = toDart.single().second
        assertEquals("onLoginResult", result.method)
        // errStr is empty because WXEntryActivity turns a null errStr into an empty string; wxCode
        // must equal the code WeChatApp sent.
        assertEquals(mapOf("errCode" to 0, "errStr" to "", "wxCode" to SendAuth.Resp(WeChatApp.sent.single()).code), result.arguments)
    }

    @Test
    fun payReachesWeChatAndItsResultReachesDart() {
        val pay = mapOf("appId" to "wx1", "partnerId" to "p1", "prepayId" to "i1", "nonceStr" to "n1", "timestamp" to "1700", "sign" to "s1")
        assertEquals("success success", wx("pay", pay))
        val req = PayReq().apply { fromBundle(WeChatApp.received.last()) }
        // packageValue is not among Dart's arguments, so the app sets it.
        assertEquals(listOf("p1", "i1", "n1", "1700", "s1", "Sign=WXPay"),
            listOf(req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.sign, req.packageValue))
        // The first pay was answered as cancelled; from here WeChatApp answers paid, so Dart gets
        // ERR_USER_CANCEL, then ERR_OK.
        WeChatApp.paid = true
        wx("pay", pay)
        assertEquals(listOf("onPayResult" to BaseResp.ErrCode.ERR_USER_CANCEL, "onPayResult" to BaseResp.ErrCode.ERR_OK),
            toDart.map { it.second.method to (it.second.arguments as Map<*, *>)["errCode"] })
    }

    @Test
    fun sharesReachWeChatInTheirScene() {
        val thumb = byteArrayOf(1, 2, 3)
        assertEquals("success ok", wx("shareText", mapOf("text" to "hi", "scene" to 1)))
        assertEquals("success ok", wx("shareUrl", mapOf("url" to "https://a.b", "title" to "t", "subtitle" to "d", "bitmap" to thumb, "scene" to 2)))
        wx("shareText", mapOf("text" to "hi", "scene" to 3))
        wx("shareUrl", mapOf("url" to "https://a.b", "title" to "t"))
        // Only bundles with a command type are SDK messages; provider queries carry just command
        // and args.
        val reqs = WeChatApp.received.filter { it.containsKey("_wxapi_command_type") }.map { SendMessageToWX.Req(it) }
        // Scene 1 gives timeline and 2 favorite, while 3 and a missing scene both give session.
        assertEquals(listOf(SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneFavorite,
            SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneSession), reqs.map { it.scene })
        assertEquals("hi", (reqs[0].message.mediaObject as WXTextObject).text)
        val url = reqs[1].message
        assertEquals(listOf("https://a.b", "t", "d"), listOf((url.mediaObject as WXWebpageObject).webpageUrl, url.title, url.description))
        assertArrayEquals(thumb, url.thumbData)
    }

    @Test
    fun miniProgramTypesAreMapped() {
        // Dart's miniProgramType 1 is sent as "2", 0 as "0" and a missing type as "1", right after
        // user name and path in args.
        for ((type, sent) in listOf(1 to "2", 0 to "0", null to "1")) {
            val arguments = mapOf("userName" to "gh_1", "path" to "pages/a") + (type?.let { mapOf("miniProgramType" to it) } ?: mapOf())
            assertEquals("success success", wx("launchMiniProgram", arguments))
            assertEquals(listOf("gh_1", "pages/a", sent), WeChatApp.received.last().getStringArray("args")!!.slice(1..3))
        }
    }

    @Test
    fun customerServiceChatReachesWeChat() {
        // This request goes out as a query to WeChat's provider, so it is read back as command and
        // args: the registered app id, then corpId and url.
        assertEquals("success ok", wx("openCustomerServiceChat", mapOf("corpId" to "c1", "url" to "https://k.f")))
        val received = WeChatApp.received.last()
        assertEquals("openCustomerServiceChat", received.getString("command"))
        assertEquals(listOf("wx1", "c1", "https://k.f"), received.getStringArray("args")!!.toList())
    }
}
