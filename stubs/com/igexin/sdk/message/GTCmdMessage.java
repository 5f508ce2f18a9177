// Stand-in for the push SDK's (com.igexin.sdk) GTCmdMessage: a command result handed to GTIntentService.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
