// Stand-in for the Baidu trace SDK's PushMessage; no pushes are sent here.
package com.baidu.trace.model;

public class PushMessage {
    public String getMessage() {
        return null;
    }
}
