/*
 * Handles Getui SDK callbacks in the service that the plugin's "start" call registers. Only the
 * client ID is forwarded to Dart, clicks are only logged, and the other callbacks do nothing.
 */
package com.cl.flutter_getui

import android.content.Context
import android.util.Log

import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class IntentService : GTIntentService() {
    override fun onReceiveServicePid(context: Context?, pid: Int) {}


    override fun onReceiveClientId(context: Context?, clientid: String?) {
        Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid)
        // This goes through the plugin's shared instance, so it needs registration to have set the
        // context first. A null ID is ignored there.
        FlutterGetuiPlugin.get().onReceiveClientId(clientid)
    }


    override fun onReceiveMessageData(context: Context?, message: GTTransmitMessage?) {}


    override fun onReceiveOnlineState(context: Context?, online: Boolean) {}


    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {}


    override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {}


    override fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?) {
        Log.e("GTIntentService", "onNotificationMessageClicked")
    }

}
