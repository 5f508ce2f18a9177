// Stand-in for the push SDK's (com.igexin.sdk) PushService: the service base the app's push service extends.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
