/*
 * Passes WeChat's answer intent to the WxApiPlugin that EventBus holds, with this activity as the
 * handler, so login and pay answers come back through onResp and go on to that plugin. The
 * activity finishes at once and leaves no screen behind.
 */
package com.modengxian.huiyabook.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import event.EventBus
import plugin.WxApiPlugin

/**
 * WeChat starts this with its answer to a request; the answer is handed to WxApiPlugin, which
 * sends it to Dart.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var plugin: WxApiPlugin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when no WxApiPlugin is subscribed, as after the activity that owned it is
        // destroyed; then the intent is dropped.
        plugin = EventBus.find(WxApiPlugin::class.simpleName) as WxApiPlugin?
        plugin?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq?) {}

    /**
     * A null errStr or code becomes an empty string, so the plugin always gets strings; other
     * answer types are ignored.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp) {
            is SendAuth.Resp -> plugin?.sendLoginResult(resp.errCode, resp.errStr ?: "", resp.code ?: "")
            is PayResp -> plugin?.sendPayResult(resp.errCode, resp.errStr ?: "")
        }
    }
}
