/*
 * Drives the plugins through the engine of a Robolectric-built MainActivity and checks the replies
 * Dart would get, including what changes once the activity is destroyed.
 */
package com.modengxian.huiyabook

import event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import plugin.WxApiPlugin

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup runs the activity through create, start and resume, so the engine and both plugins
     * exist before each test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val app = controller.get()

    @Test
    fun channelsAnswerWhileTheActivityLives() {
        assertEquals("success", app.call("CommonPlugin", "getScreenInches").kind)
        assertEquals("success ok", app.call("WxApiPlugin", "regToWx", mapOf("appId" to "wx1")).toString())
        assertSame(WxApiPlugin::class.java, EventBus.find("WxApiPlugin")?.javaClass)
        // Destroying detaches every plugin; afterwards the channels have no handler, so calls
        // answer notImplemented, and the EventBus entry is gone.
        controller.destroy()
        assertEquals("notImplemented", app.call("CommonPlugin", "getScreenInches").kind)
        assertEquals("notImplemented", app.call("WxApiPlugin", "regToWx", mapOf("appId" to "wx1")).kind)
        assertNull(EventBus.find("WxApiPlugin"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun screenInchesComeFromTheDisplay() {
        // 360x640 dp at xhdpi is 720x1280 px; that diagonal, about 1468.6 px, divided by 320 dpi
        // gives 4.589.
        assertEquals(4.589, app.call("CommonPlugin", "getScreenInches").value as Double, 0.001)
    }

    @Test
    fun packageNameIsTheApps() {
        assertEquals("com.modengxian.huiyabook", app.call("WxApiPlugin", "getPackageName").value)
    }

    @Test
    fun missingArgumentsAnswerParameterError() {
        // Each call omits or blanks one argument the method needs, for example pay without sign;
        // an empty scope or path counts as missing, and all answer success with the same error
        // text.
        for ((method, arguments) in listOf(
            "regToWx" to mapOf(),
            "login" to mapOf("scope" to "", "state" to "s"),
            "pay" to mapOf("appId" to "a", "partnerId" to "p", "prepayId" to "i", "nonceStr" to "n", "timestamp" to "1"),
            "launchMiniProgram" to mapOf("userName" to "u", "path" to ""),
            "shareText" to mapOf("scene" to 1),
            "shareUrl" to mapOf("url" to "https://example.com"),
            "openCustomerServiceChat" to mapOf("corpId" to "c"),
        )) assertEquals(method, "success 参数错误", app.call("WxApiPlugin", method, arguments).toString())
    }

    @Test
    fun withoutWeChatRequestsFail() {
        // Registration comes first and WeChatApp is never installed here, so login and mini
        // program launch fail for want of WeChat and show the toast.
        app.call("WxApiPlugin", "regToWx", mapOf("appId" to "wx1"))
        for ((method, arguments) in listOf(
            "login" to mapOf("scope" to "snsapi_userinfo", "state" to "s"),
            "launchMiniProgram" to mapOf("userName" to "u", "path" to "p"),
        )) {
            // Cleared so that the toast checked is this call's.
            ShadowToast.reset()
            assertEquals(method, "success fail", app.call("WxApiPlugin", method, arguments).toString())
            assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
        }
        // Pay also answers fail, but no toast is checked for it.
        val pay = mapOf("appId" to "a", "partnerId" to "p", "prepayId" to "i", "nonceStr" to "n", "timestamp" to "1", "sign" to "s")
        assertEquals("success fail", app.call("WxApiPlugin", "pay", pay).toString())
    }

    @Test
    fun unknownMethodsAndUnregisteredCallsAnswerErrors() {
        assertEquals("notImplemented", app.call("WxApiPlugin", "unknown").kind)
        // Without regToWx this call answers error, which the messenger gives when the handler
        // throws.
        assertEquals("error", app.call("WxApiPlugin", "openCustomerServiceChat", mapOf("corpId" to "c", "url" to "u")).kind)
    }
}
