// Stand-in for the push SDK's (com.igexin.sdk) PushManager. A plain push service: once the app has
// initialised it and registered its intent service, it makes a client id for this install (once,
// then kept) and hands it to a new instance of the intent service on the main thread.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context context;
    private Class<? extends PushService> service;
    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, Class<? extends PushService> service) {
        this.context = context.getApplicationContext();
        this.service = service;
        deliverClientId();
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> intentService) {
        this.context = context.getApplicationContext();
        this.intentService = intentService;
        deliverClientId();
    }

    private void deliverClientId() {
        if (service == null || intentService == null) {
            return;
        }
        final Context app = context;
        final Class<? extends GTIntentService> target = intentService;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = app.getSharedPreferences("com.igexin.sdk", Context.MODE_PRIVATE);
                String clientId = prefs.getString("clientid", null);
                if (clientId == null) {
                    clientId = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("clientid", clientId).apply();
                }
                try {
                    target.getDeclaredConstructor().newInstance().onReceiveClientId(app, clientId);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
