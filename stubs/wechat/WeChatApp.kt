// Stand-in for the WeChat app (a host program with sign-in and billing that can't be had here),
// compiled with the tests only: under Robolectric it installs itself as package com.tencent.mm the
// way the real open SDK checks it, keeps each request that the SDK sends it, and answers login and
// pay the way WeChat does, by starting the app's wxapi entry activity.
package wechat

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChatApp {
    private const val PACKAGE = "com.tencent.mm"

    /** Each request received: a started activity's extras, or a provider query as "command" (its path) and "args". */
    val received = ArrayList<Bundle>()

    /** Each answer sent back to the app, as its extras. */
    val sent = ArrayList<Bundle>()

    /** Whether a payment is answered as paid rather than cancelled. */
    var paid = false

    fun install(app: Application) {
        received.clear()
        sent.clear()
        paid = false
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            signatures = arrayOf(Signature(certificate()))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply {
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "$PACKAGE.PayActivity")
                }
            }
        })
        Robolectric.setupContentProvider(Provider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /** WeChat's certificate, the hex string that the SDK holds in WXApiImplComm to compare with. */
    private fun certificate(): String {
        val bytes = javaClass.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        return Regex("3082[0-9a-f]{1000,}").find(String(bytes, Charsets.ISO_8859_1))!!.value
    }

    /**
     * Takes each activity started since: one started in WeChat is a request, kept and answered;
     * one started in the app (WeChat's answer) is created there.
     */
    fun answer(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: return
            val component = intent.component ?: continue
            if (component.packageName == PACKAGE) {
                val request = intent.extras!!
                received.add(request)
                respond(app, request)
            } else {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
            }
        }
    }

    private fun respond(app: Application, request: Bundle) {
        // Only login and pay get an answer here; WeChat also answers shares, with
        // SendMessageToWX.Resp.
        val resp: BaseResp = when (request.getInt("_wxapi_command_type")) {
            ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp().apply {
                val req = SendAuth.Req(request)
                // Derived from scope, state and transaction, whereas WeChat's login codes are
                // issued by its servers.
                code = "code-" + Integer.toHexString("${req.scope}/${req.state}/${req.transaction}".hashCode())
                state = req.state
            }
            ConstantsAPI.COMMAND_PAY_BY_WX -> PayResp().apply {
                errCode = if (paid) BaseResp.ErrCode.ERR_OK else BaseResp.ErrCode.ERR_USER_CANCEL
                prepayId = PayReq().also { it.fromBundle(request) }.prepayId
            }
            else -> return
        }
        resp.transaction = request.getString("_wxapi_basereq_transaction")
        val target = request.getString("_mmessage_appPackage")
        MMessageActV2.send(object : ContextWrapper(app) {
            override fun getPackageName() = PACKAGE
        }, MMessageActV2.Args().apply {
            targetPkgName = target
            if (resp is PayResp) targetClassName = "$target.wxapi.WXPayEntryActivity"
            bundle = Bundle().also {
                resp.toBundle(it)
                it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                sent.add(it)
            }
        })
    }

    /** Receives the requests that the SDK sends as queries to WeChat's provider. */
    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
            received.add(Bundle().apply { putString("command", uri.lastPathSegment); putStringArray("args", selectionArgs) })
            return null
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
