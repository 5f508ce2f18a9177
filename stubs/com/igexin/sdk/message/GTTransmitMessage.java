// Stand-in for the push SDK's (com.igexin.sdk) GTTransmitMessage: a pass-through message handed to GTIntentService.
package com.igexin.sdk.message;

public class GTTransmitMessage {
}
