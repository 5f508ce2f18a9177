/*
 * Tests the WeChat plugin end to end: after registerApp, pay and share stay pending until a
 * response reaches the app's entry activities. answer sends that response through the WeChat SDK's
 * own message channel as WeChat would and then builds the started entry activity. keepRequests
 * wraps the plugin's API object so each outgoing request's transaction can be echoed back. Replies
 * are checked by their text form, such as "success -2", or by their error code.
 */
package com.cl.flutter_wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.cl.app.renrenyue.MainActivity;
import com.cl.app.renrenyue.wxapi.WXEntryActivity;
import com.cl.app.renrenyue.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class FlutterWechatPluginTest {
    private static final String CHANNEL = "flutter_wechat";

    /**
     * Every test starts from an engine on which registerApp has already answered true.
     */
    private DartExecutor startRegistered() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor();
        assertEquals("success true", dart.call(CHANNEL, "registerApp", "wx0123456789abcdef").toString());
        return dart;
    }

    /**
     * WeChat's answer as the SDK carries it: the response's bundle plus WeChat's token, sent with the
     * SDK's own message channel (which adds package and checksum), then the started entry activity.
     */
    private Activity answer(Class<? extends Activity> entry, BaseResp resp, boolean fromWeChat) {
        Bundle bundle = new Bundle();
        // The response is flattened into a bundle, the form the SDK carries between apps.
        resp.toBundle(bundle);
        // Only a bundle carrying this token key counts as coming from WeChat; the pay test sends
        // one without it to see it refused.
        if (fromWeChat) {
            bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        }
        // send adds package and checksum and starts an activity with this target, which
        // Robolectric records instead of launching.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.cl.app.renrenyue";
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // The started intent's target is checked, then the entry activity is built from it so that
        // its creation handles the response.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    /** Keeps each request the plugin sends; the rest goes on to the SDK's own API. */
    private static List<BaseReq> keepRequests() throws Exception {
        // Replaces the plugin's private wxapi field with a proxy that records each request passed
        // to sendReq and forwards every call, sendReq included, to the original API; it must run
        // after registerApp, so that API exists, and before the calls whose requests are wanted.
        final List<BaseReq> requests = new ArrayList<>();
        final IWXAPI api = FlutterWechatPlugin.getWXApi();
        Field field = FlutterWechatPlugin.class.getDeclaredField("wxapi");
        field.setAccessible(true);
        field.set(FlutterWechatPlugin.getPlugin(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("sendReq")) {
                            requests.add((BaseReq) args[0]);
                        }
                        return method.invoke(api, args);
                    }
                }));
        return requests;
    }

    /** registerApp answers true and registers the app once. */
    @Test
    public void registerAppAnswersTrue() {
        DartExecutor dart = startRegistered();
        Object api = FlutterWechatPlugin.getWXApi();
        // A second registerApp with another id still answers true and keeps the same API object.
        assertEquals("success true", dart.call(CHANNEL, "registerApp", "wxother").toString());
        assertSame(api, FlutterWechatPlugin.getWXApi());
    }

    /** pay stays pending until WeChat's pay response reaches WXPayEntryActivity; its errCode answers. */
    @Test
    public void payAnsweredByPayResponse() {
        DartExecutor dart = startRegistered();
        Map<String, Object> order = new HashMap<>();
        order.put("appID", "wx0123456789abcdef");
        order.put("partnerID", "1230000001");
        order.put("prepayID", "prepay-0001");
        order.put("package", "Sign=WXPay");
        order.put("nonceStr", "nonce-0001");
        order.put("timestamp", "1700000000");
        order.put("sign", "sign-0001");
        // The reply stays pending; only a pay response answers it.
        DartExecutor.Reply reply = dart.call(CHANNEL, "pay", order);
        assertFalse(reply.isDone());

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Without WeChat's token the entry activity does not finish and the pay stays unanswered.
        assertFalse(answer(WXPayEntryActivity.class, resp, false).isFinishing()); // not from WeChat: refused
        assertFalse(reply.isDone());
        Activity entry = answer(WXPayEntryActivity.class, resp, true);

        // ERR_USER_CANCEL, -2, is answered as a success carrying the code, not as an error; the
        // entry activity finishes.
        assertEquals("success -2", reply.toString());
        assertTrue(entry.isFinishing());
        // The pay is already answered; delivering the response again must not fail.
        answer(WXPayEntryActivity.class, resp, true); // a second response answers nothing again
    }

    /** share with its icon is answered by the share response; a missing icon answers ShareFailed. */
    @Test
    public void shareAnsweredByShareResponse() throws Exception {
        DartExecutor dart = startRegistered();
        // A real PNG is written so the icon can be decoded.
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(icon)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("icon", icon.getPath());
        args.put("pageURL", "https://example.com/page");
        args.put("title", "title");
        args.put("description", "description");
        args.put("scene", SendMessageToWX.Req.WXSceneSession);
        // Installed before share so both outgoing requests are recorded, in order.
        List<BaseReq> requests = keepRequests();
        DartExecutor.Reply reply = dart.call(CHANNEL, "share", args);
        // A second share while the first is pending gets its own transaction and reply.
        DartExecutor.Reply second = dart.call(CHANNEL, "share", args);
        assertFalse(reply.isDone());

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = "another";
        // A transaction matching no pending share answers nothing.
        answer(WXEntryActivity.class, resp, true); // for another share: ignored
        assertFalse(reply.isDone());
        // Echoing the first request's transaction answers only the first share, with 0.
        resp.transaction = requests.get(0).transaction; // WeChat hands the request's back
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(answer(WXEntryActivity.class, resp, true).isFinishing());
        assertEquals("success 0", reply.toString());
        assertFalse(second.isDone());
        // The second share is answered by its own response's code.
        resp.transaction = requests.get(1).transaction;
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXEntryActivity.class, resp, true);
        assertEquals("success -2", second.toString());

        // An icon path with no file behind it fails the call at once with ShareFailed.
        args.put("icon", new File(icon.getParent(), "missing.png").getPath());
        assertEquals("ShareFailed", dart.call(CHANNEL, "share", args).errorCode());
    }
}
