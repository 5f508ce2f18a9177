/*
 * Bridges the Flutter method channel named flutter_wechat to the WeChat open SDK. registerApp
 * creates and registers the IWXAPI. pay and share build SDK requests from the call's arguments and
 * keep the Flutter Result until a response arrives. Responses come back through onPayResp and
 * onShareResp, which other code reaches through the static getPlugin, and getWXApi exposes the
 * same API object. registerApp must run first, because pay and share use wxapi, which only
 * registerApp sets.
 */
package com.cl.flutter_wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;

public class FlutterWechatPlugin implements MethodCallHandler {

  /**
   * Each constructed plugin replaces this reference, so the accessors see the newest instance.
   * They return null once it has been garbage collected.
   */
  static WeakReference<FlutterWechatPlugin> wechatPlugin;
  static public FlutterWechatPlugin getPlugin() {
    if (wechatPlugin == null) {
      return null;
    }
    return wechatPlugin.get();
  }

   static public IWXAPI getWXApi() {
    if (wechatPlugin == null) {
      return null;
    }
    FlutterWechatPlugin plugin = wechatPlugin.get();
    if (plugin == null) {
      return null;
    }
    return plugin.wxapi;
  }

  /**
   * Stays null until the first registerApp call.
   */
  private IWXAPI wxapi;

  private Registrar registrar;
  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_wechat");
    channel.setMethodCallHandler(new FlutterWechatPlugin(registrar));
  }

  FlutterWechatPlugin(Registrar registrar) {
    this.registrar = registrar;
    wechatPlugin = new WeakReference<FlutterWechatPlugin>(this);
  }


  @Override
  public void onMethodCall(MethodCall call, Result result) {
    if (call.method.equals("registerApp")) {
      // The argument is the app ID string itself, not a map.
      final String appId = (String)call.arguments;
      registerApp(appId);
      result.success(true);
    } else if (call.method.equals("pay")) {
      // Only one pending pay result is kept: a second pay before a response replaces the first,
      // and the first is then never answered.
      this.payResult = result;
      pay(call);
    } else if (call.method.equals("share")) {
      try {
        String transaction = share(call);
        // The result is keyed by the request's transaction and answered by onShareResp when a
        // response carries the same transaction.
        shareResult.put(transaction, result);
      } catch (FileNotFoundException e) {
          result.error("ShareFailed", "Not found icon file", null);
      }
    } else {
      result.notImplemented();
    }
  }

  void registerApp(final String appId) {
    // Only the first call creates and registers the API, so later calls with another app ID change
    // nothing.
    if (this.wxapi == null) {
      this.wxapi = WXAPIFactory.createWXAPI(registrar.context(), null);
      this.wxapi.registerApp(appId);
    }
  }
  
  /**
   * Pending share results keyed by request transaction; entries leave only when onShareResp
   * removes them.
   */
  private HashMap<String,  Result> shareResult = new HashMap<>();

  String share(final MethodCall call) throws FileNotFoundException {
    final String icon = call.argument("icon");
    // A missing icon file, or one that is no image, throws FileNotFoundException, which
    // onMethodCall reports as ShareFailed.
    FileInputStream in = new FileInputStream(icon);
    // decodeStream returns null when the file is not a decodable image, which the check below
    // turns into FileNotFoundException.
    Bitmap bmp = BitmapFactory.decodeStream(in);
    try {
      in.close();
    } catch (IOException ignored) {
    }
    if (bmp == null) {
      throw new FileNotFoundException(icon);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The icon is re-encoded as PNG to serve as the message thumbnail bytes.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = call.argument("pageURL");
    WXMediaMessage wxMediaMessage = new WXMediaMessage(webpage);
    wxMediaMessage.title = call.argument("title");
    wxMediaMessage.thumbData = out.toByteArray();
    wxMediaMessage.description = call.argument("description");
    req.message = wxMediaMessage;
    // The scene argument is unboxed into the request's int field.
    req.scene = call.argument("scene");
    // WeChat hands the transaction back in its response, so each share gets its own.
    req.transaction = UUID.randomUUID().toString();
    this.wxapi.sendReq(req);
    return req.transaction;
  }

  void pay(final MethodCall call) {
    PayReq payRequest = new PayReq();
    // The channel's argument keys, such as appID and partnerID, map one to one onto PayReq fields.
    payRequest.appId = call.argument("appID");
    payRequest.partnerId = call.argument("partnerID");
    payRequest.prepayId = call.argument("prepayID");
    payRequest.packageValue = call.argument("package");
    payRequest.nonceStr = call.argument("nonceStr");
    payRequest.timeStamp = call.argument("timestamp");
    payRequest.sign = call.argument("sign");
    this.wxapi.sendReq(payRequest);
  }

  private MethodChannel.Result payResult;

    /**
     * Answers the pending pay call with the SDK error code and then clears it. A response that
     * arrives with no pay pending is dropped.
     */
    public void onPayResp(PayResp response) {
        if (payResult != null) {
            payResult.success(response.errCode);
            payResult = null;
        }
    }

    public void onShareResp(SendMessageToWX.Resp response) {
      if (this.shareResult.containsKey(response.transaction)) {
        // remove hands back the stored Result, so each share is answered at most once; responses
        // with an unknown transaction are ignored.
        this.shareResult.remove(response.transaction).success(response.errCode);
      }
    }
}
