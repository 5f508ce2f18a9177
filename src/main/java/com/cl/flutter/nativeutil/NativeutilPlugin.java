/*
 * Plugin for app-level utilities over one method channel: it opens this app's system settings
 * page, moves the task to the back, answers badge and lock requests with plain success, and hands
 * any other method to a static delegate. It also tracks whether the app is in the foreground by
 * counting started activities through an ActivityLifecycleCallbacks observer, and tells Dart when
 * the app goes to or returns from the background. The channel, activity and background flag are
 * static, so sendMsgToFlutter, getActivity and appIsBackground can be used from other native code
 * without a plugin instance.
 */
package com.cl.flutter.nativeutil;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class NativeutilPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Shared by all instances and observers; changed only by LifeCycleObserver.
     */
    private static boolean isRunInBackground = false;
    private static Activity mActivity;
    private LifeCycleObserver mObserver;
    private Application mApplication;

    private static final String CHANNEL = "cl_flutter_native_util_app";

    public interface Delegate {
        void onMessage(MethodCall call, MethodChannel.Result result);
    }

    /**
     * Last channel created by either registration path; later registrations overwrite it, and
     * every Dart-bound call goes through it.
     */
    private static MethodChannel channel;
    /**
     * Receives method calls this plugin does not handle itself; with none set they are answered as
     * not implemented.
     */
    private static Delegate delegate;

    /**
     * Pushes a message to Dart on the UI thread, with or without an activity. Nothing is sent before
     * a channel has been created.
     */
    public static void sendMsgToFlutter(final Object msg) {
        if (channel != null) {
            // Channel calls must be made on the platform thread, so the send is posted to the main
            // looper; msg has to be a type the standard codec can encode.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod(CALL_ON_NATIVE_MESSAGE, msg);
                }
            });
        }
    }

    public static void setDelegate(Delegate newDelegate) {
        delegate = newDelegate;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static boolean appIsBackground() {
        return isRunInBackground;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Only the channel is set up here; the activity and lifecycle observer come from
        // onAttachedToActivity.
        channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);

        NativeutilPlugin plugin = new NativeutilPlugin();
        mActivity = registrar.activity();

        // The registrar path registers its observer here and does not ask about battery
        // optimization.
        plugin.mApplication = registrar.activity().getApplication();
        plugin.mObserver = plugin.new LifeCycleObserver();
        plugin.mApplication.registerActivityLifecycleCallbacks(plugin.mObserver);
        NativeutilPlugin.channel = channel;
        channel.setMethodCallHandler(plugin);
    }

    private static final String METHOD_OPEN_SETTING = "cl_flutter_native_util_open_setting";
    private static final String METHOD_SET_BADGE_NUMBER = "cl_flutter_native_util_set_badge_number";
    private static final String METHOD_MOVE_APP_TO_BACK = "cl_flutter_native_util_move_app_to_back";
    private static final String METHOD_LOCK_DEVICE = "cl_flutter_native_util_lock_device";
    private static final String CALL_ON_NATIVE_MESSAGE = "onNativeMessage";
    private static final String APP_DID_BECOME_ACTIVE = "applicationDidBecomeActive";
    private static final String APP_DID_ENTER_BACKGROUND = "applicationDidEnterBackground";

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (METHOD_OPEN_SETTING.equals(call.method)) {
            if (null != mActivity) {
                Intent intent = new Intent();
                // NEW_TASK opens the settings screen in its own task; the package Uri selects this
                // app's details page.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                intent.setData(uri);
                mActivity.startActivity(intent);
                result.success(null);
            } else {
                // Without an activity the call fails with code -1.
                result.error("-1", "无法打开设置", null);
            }
        } else if (METHOD_SET_BADGE_NUMBER.equals(call.method)) {
            result.success(null);
        } else if (METHOD_MOVE_APP_TO_BACK.equals(call.method)) {
            if (null != mActivity) {
                // Clearing these flags stops the window from showing over the lock screen,
                // dismissing the keyguard or keeping the screen on before the task is sent back.
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                );
                // Passing true moves the whole task back even when this activity is not its root.
                mActivity.moveTaskToBack(true);
            }
            // Success is returned even when there is no activity to move.
            result.success(null);
        } else if (METHOD_LOCK_DEVICE.equals(call.method)) {
            result.success(null);
        } else {
            // Unknown methods reach the delegate, which then answers the result.
            if (delegate != null) {
                delegate.onMessage(call, result);
            } else {
                result.notImplemented();
            }
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
        mApplication = mActivity.getApplication();
        // A fresh observer starts its count at zero each time an activity attaches.
        mObserver = new LifeCycleObserver();
        mApplication.registerActivityLifecycleCallbacks(mObserver);
        // isIgnoringBatteryOptimizations needs API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignoreBatteryOptimization();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        // Stops foreground tracking for the observer created at the last attach.
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mObserver);
        }
    }


    public void back2App() {
        if (null != channel) {
            channel.invokeMethod(APP_DID_BECOME_ACTIVE, null);
        }
    }

    public void leaveApp() {
        if (null != channel) {
            channel.invokeMethod(APP_DID_ENTER_BACKGROUND, null);
        }
    }

    private class LifeCycleObserver implements Application.ActivityLifecycleCallbacks {

        /**
         * Started minus stopped activities since registration.
         */
        private int activitiesCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            activitiesCount++;
            // On return from the background the flag clears first, then Dart gets
            // applicationDidBecomeActive once.
            if (isRunInBackground) {
                isRunInBackground = false;
                back2App();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activitiesCount--;
            // Example: one activity starts (1) and stops (0), so the app is marked background and
            // Dart gets applicationDidEnterBackground; a later start brings the count back to 1
            // and signals active again.
            if (activitiesCount == 0) {
                isRunInBackground = true;
                leaveApp();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Runs on every activity attach on API 23 and up, so the exemption prompt reappears on each
     * attach until the app is exempt.
     */
    public void ignoreBatteryOptimization() {
        if (null == mActivity) {
            return;
        }
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

        boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(mActivity.getPackageName());
        //  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
        if (!hasIgnored) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }
}
