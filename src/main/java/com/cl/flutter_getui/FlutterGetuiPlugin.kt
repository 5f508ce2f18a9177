/*
 * Connects the Getui push SDK to Dart over the "flutter_getui" method channel. Both registration
 * paths store the app context and channel on one shared instance. Dart then calls "start" to set
 * up the SDK. IntentService later sends the client ID back to Dart through that same instance.
 */
package com.cl.flutter_getui

import android.content.Context
import android.os.Handler

import com.igexin.sdk.PushManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/** FlutterGetuiPlugin */
class FlutterGetuiPlugin: FlutterPlugin, MethodCallHandler {

  private var channel : MethodChannel? = null
  private var applicationContext : Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "flutter_getui")
    // The instance the engine created is left unused. State goes on the shared instance so that
    // IntentService, which reaches the plugin through get(), finds this channel and context.
    FlutterGetuiPlugin.get().apply {
        applicationContext = flutterPluginBinding.applicationContext
        this.channel = channel
    }.also { channel.setMethodCallHandler(it) }
  }

  companion object {

    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
        val channel = MethodChannel(registrar.messenger(), "flutter_getui")
        FlutterGetuiPlugin.get().apply {
            applicationContext = registrar.activity().applicationContext
            this.channel = channel
        }.also { channel.setMethodCallHandler(it) }
    }

    // Lazily created shared plugin instance
    private var instance: FlutterGetuiPlugin? = null
      get() {
          if (null == field) {
              field = FlutterGetuiPlugin()
          }
          return field
      }

    /**
     * get() never returns null, because the getter builds the instance on first read. The lock
     * keeps concurrent first calls from building two instances.
     */
    @Synchronized
    fun get() = instance!!
  }

  fun onReceiveClientId(clientID: String?) {
      clientID?.apply {
          // This is posted to the main looper because channel calls must run on the platform
          // thread. applicationContext must already be set by registration, or the !! throws. A
          // null clientID is dropped.
          Handler(applicationContext!!.mainLooper).post {
              channel?.apply {
                  invokeMethod("GeTuiSdkDidRegisterClient", clientID)
              }
          }
      }
  }


  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "start") {
        PushManager.getInstance().initialize(this.applicationContext, PushService::class.java)
        PushManager.getInstance().registerPushIntentService(this.applicationContext, IntentService::class.java)
        // Success is reported once the SDK is told to start. The client ID arrives later through
        // onReceiveClientId.
        result.success(true)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }
}
