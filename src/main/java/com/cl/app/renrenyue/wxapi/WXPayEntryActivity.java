/*
 * Handles WeChat's pay callback the same way: the plugin's API object parses the launching intent,
 * and the pay response is handed to the plugin.
 */
package com.cl.app.renrenyue.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.cl.flutter_wechat.FlutterWechatPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with its answer to a pay request; the answer goes on to the plugin.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterWechatPlugin.getWXApi().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        FlutterWechatPlugin.getPlugin().onPayResp((PayResp) resp);
        // Finishing at once keeps this screen, which never sets any content, from staying on the
        // back stack.
        finish();
    }
}
