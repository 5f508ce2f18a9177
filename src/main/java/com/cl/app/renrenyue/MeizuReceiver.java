package com.cl.app.renrenyue;

import org.android.agoo.mezu.MeizuPushReceiver;

/**
 * 自定义接收魅族平台的消息,需要继承<code>MeizuPushReceiver</code>
 */
public class MeizuReceiver extends MeizuPushReceiver {

}
