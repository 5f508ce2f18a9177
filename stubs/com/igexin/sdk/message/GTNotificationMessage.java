// Stand-in for the push SDK's (com.igexin.sdk) GTNotificationMessage: a notification handed to GTIntentService.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
