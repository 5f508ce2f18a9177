/*
 * Empty subclass of the SDK push service, passed to initialize in "start".
 */
package com.cl.flutter_getui

class PushService : com.igexin.sdk.PushService()
