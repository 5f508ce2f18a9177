/*
 * Drives the map plugin's four method channels through the engine of a Robolectric-built
 * MainActivity, checking each reply and each message pushed back to Dart. Calls go in through
 * dart.call, which returns a Reply whose value, error code or toString the tests compare. Location
 * fixes are injected by pulling the registered listener out of the executor's methodHandlers map
 * by reflection and calling onLocationChanged directly, so no real positioning runs. Search calls
 * answer asynchronously, so their tests poll with await, which idles the main looper between
 * checks.
 */
package com.cl.flutter.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.cl.app.renrenyue.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ClAmapFlutterPluginTest {
    /**
     * These names must match the channels the plugin registers; LOCATION is also the key under
     * which the location listener is found in methodHandlers.
     */
    private static final String MAIN = "com.cl.flutter.amap";
    private static final String LOCATION = "com.cl.flutter.amap.location";
    private static final String GEOCODE = "com.cl.flutter.amap.geocode";
    private static final String POI = "com.cl.flutter.amap.poiSearch";

    /**
     * Rebuilt before every test by start, so each test sees a freshly attached plugin and its own
     * installed packages and started intents.
     */
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, which attaches the engine;
        // getFlutterEngine is read only after that.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Arguments alternate key and value, so map("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws on the last key, a non-String key throws ClassCastException, and a repeated key keeps
     * its later value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Waits (bounded) for the search SDK to answer on the main looper. */
    private static void await(DartExecutor.Reply... replies) throws InterruptedException {
        // 500 rounds of a 20 ms sleep cap the wait at roughly ten seconds; on timeout it returns
        // quietly and the caller's assertion fails instead.
        for (int i = 0; i < 500; i++) {
            boolean done = true;
            for (DartExecutor.Reply reply : replies) {
                // One unfinished reply keeps done false; with no replies at all the loop returns
                // on its first pass.
                done &= reply.isDone();
            }
            if (done) {
                return;
            }
            // Sleeping first gives the SDK's worker threads time to post their results; idling the
            // main looper then runs those posts, where the replies are answered.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The location listener MainActivity registered, to hand it fixes as the SDK would. */
    private AMapLocationListener locationListener() throws Exception {
        // The private map is keyed by channel name; the handler stored under LOCATION is cast to
        // AMapLocationListener, so that handler must also be the listener, or this throws
        // ClassCastException.
        Field field = DartExecutor.class.getDeclaredField("methodHandlers");
        field.setAccessible(true);
        return (AMapLocationListener) ((Map<?, ?>) field.get(dart)).get(LOCATION);
    }

    /**
     * Error code 0 stands for a good fix in these tests and any other code for a failed one; the
     * coordinates and city are the values later assertions read back.
     */
    private static AMapLocation fix(int errorCode) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(errorCode);
        location.setErrorInfo("info");
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        location.setCity("Beijing");
        return location;
    }

    /**
     * Calls the plugin pushed to Dart on the location channel, oldest first, so tests read the
     * last element as the newest message.
     */
    private List<MethodCall> received() {
        return dart.received(LOCATION);
    }

    /** getMapApps lists exactly the installed map apps, Baidu first; setApiKey answers. */
    @Test
    public void getMapAppsListsInstalledMapApps() {
        // Two map apps and one unrelated package, so the expected list shows that only known map
        // apps are kept.
        for (String name : new String[]{"com.autonavi.minimap", "com.other.app", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }

        // The expected order differs from the install order, so the list follows the plugin's own
        // order rather than the package manager's.
        assertEquals(Arrays.asList("com.baidu.BaiduMap", "com.autonavi.minimap"),
                dart.call(MAIN, "amap#getMapApps", null).value());
        // toString puts outcome and value in one string, e.g. "success null", so one assertion
        // covers both.
        assertEquals("success null", dart.call(MAIN, "amap#setApiKey", "key").toString());
    }

    /** navigation opens Baidu or Gaode with the destination; another app answers false. */
    @Test
    public void openMapAppNaviStartsTheChosenApp() {
        // That intent is drained here so the next getNextStartedActivity returns the navigation
        // intent.
        shadowOf(activity).getNextStartedActivity(); // the battery-optimisation request
        // The map is mutable, so each later put of "app" replaces the previous target while the
        // destination stays the same.
        Map<String, Object> args = map("latitude", 39.9, "longitude", 116.4, "title", "Home",
                "address", "Street 1", "source", "src");

        args.put("app", "com.baidu.BaiduMap");
        assertEquals("success true", dart.call(MAIN, "amap#openMapAppNavi", args).toString());
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, baidu.getAction());
        assertTrue(baidu.getDataString(), baidu.getDataString().startsWith("baidumap://map/direction?"));
        // getQueryParameter decodes the value; the destination joins name, coordinates and address
        // as name:Home|latlng:39.9,116.4|addr:Street 1.
        assertEquals("name:Home|latlng:39.9,116.4|addr:Street 1", baidu.getData().getQueryParameter("destination"));

        args.put("app", "com.autonavi.minimap");
        assertEquals("success true", dart.call(MAIN, "amap#openMapAppNavi", args).toString());
        Intent gaode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gaode.getAction());
        // Only this intent is checked for an explicit package; the first one is identified by its
        // scheme.
        assertEquals("com.autonavi.minimap", gaode.getPackage());
        // Matched on the raw data string, so dlat must follow another parameter and dlon must come
        // right after it.
        assertTrue(gaode.getDataString(), gaode.getDataString().contains("&dlat=39.9&dlon=116.4"));
        assertEquals("Home", gaode.getData().getQueryParameter("dname"));

        args.put("app", "com.other.app");
        assertEquals("success false", dart.call(MAIN, "amap#openMapAppNavi", args).toString());
        // A null here shows that an unsupported app starts nothing at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** a failed fix answers getLocation with its code and reaches Dart as onLocationError. */
    @Test
    public void getLocationAnswersTheErrorCode() throws Exception {
        // The reply stays pending until a fix arrives through the listener.
        DartExecutor.Reply reply = dart.call(LOCATION, "amap#location#getLocation", null);
        locationListener().onLocationChanged(fix(12));

        // The reply carries the code as the string "12", while the message pushed to Dart carries
        // it as the integer 12.
        assertEquals("12", reply.errorCode());
        MethodCall error = received().get(received().size() - 1);
        assertEquals("amap#location#onLocationError", error.method);
        assertEquals(12, ((Map<?, ?>) error.arguments).get("errorCode"));
    }

    /** start, options and stop answer; fixes reach onLocation and the pending getLocation. */
    @Test
    public void fixesReachDartWhileSubscribed() throws Exception {
        // start and option calls answer null; the option values are only checked for being
        // accepted.
        assertEquals("success null", dart.call(LOCATION, "amap#location#startLocation", null).toString());
        assertEquals("success null", dart.call(LOCATION, "amap#location#setLocationOption", map(
                "locationInterval", 1000, "needAddress", false, "locationMode", 1, "geoLanguage", 2)).toString());
        DartExecutor.Reply reply = dart.call(LOCATION, "amap#location#getLocation", null);

        locationListener().onLocationChanged(fix(0));

        Map<?, ?> value = (Map<?, ?>) reply.value();
        assertEquals(39.9, value.get("latitude"));
        assertEquals(116.4, value.get("longitude"));
        assertEquals("Beijing", value.get("city"));
        MethodCall update = received().get(received().size() - 1);
        assertEquals("amap#location#onLocation", update.method);
        assertEquals(value, update.arguments);
        assertEquals("success null", dart.call(LOCATION, "amap#location#stopLocation", null).toString());
    }

    /** every pending getLocation is answered once by the next fix, and only by it. */
    @Test
    public void pendingGetLocationsAreAnsweredOnce() throws Exception {
        // Both requests are pending before any fix arrives.
        DartExecutor.Reply first = dart.call(LOCATION, "amap#location#getLocation", null);
        DartExecutor.Reply second = dart.call(LOCATION, "amap#location#getLocation", null);

        locationListener().onLocationChanged(fix(0));
        locationListener().onLocationChanged(fix(13));

        assertEquals(39.9, ((Map<?, ?>) first.value()).get("latitude"));
        assertEquals(first.value(), second.value());
    }

    /** geocode answers once, with the SDK's result code as the error code. */
    @Test
    public void geocodeAnswersTheResultCode() throws Exception {
        // The expected string is the error form: outcome, code 1804, and a null message.
        DartExecutor.Reply reply = dart.call(GEOCODE, "amap#geocode", map("address", "Street 1", "city", "Beijing"));
        await(reply);
        assertEquals("error 1804: null", reply.toString());
    }

    /** regeocode reads the point from the arguments and answers the SDK's result code. */
    @Test
    public void regeocodeAnswersTheResultCode() throws Exception {
        DartExecutor.Reply reply = dart.call(GEOCODE, "amap#regeocode",
                map("latitude", 39.9, "longitude", 116.4, "radius", 200, "poiType", "050000"));
        await(reply);
        assertEquals("error 1804: null", reply.toString());
    }

    /** input tips answer the SDK's result code. */
    @Test
    public void inputTipsAnswersTheResultCode() throws Exception {
        DartExecutor.Reply reply = dart.call(POI, "amap#inputTips",
                map("keyword", "cafe", "city", "Beijing", "cityLimit", true, "typeCode", "050000"));
        await(reply);
        assertEquals("error 1804: null", reply.toString());
    }

    /** POI by id answers the SDK's result code. */
    @Test
    public void idPoiSearchAnswersTheResultCode() throws Exception {
        // The id is sent as the bare argument, not inside a map.
        DartExecutor.Reply reply = dart.call(POI, "amap#idPosSearch", "B000A83M61");
        await(reply);
        assertEquals("error 1804: null", reply.toString());
    }

    /**
     * A fresh map on every call, with the point as a nested map, so concurrent searches never
     * share argument objects.
     */
    private Map<String, Object> keywords() {
        return map("keyword", "cafe", "city", "Beijing", "category", "", "pageNumber", 1, "pageSize", 20,
                "distanceSort", true, "location", map("latitude", 39.9, "longitude", 116.4));
    }

    /** keyword POI search around a point answers the SDK's result code. */
    @Test
    public void keywordsPoiSearchAnswersTheResultCode() throws Exception {
        DartExecutor.Reply reply = dart.call(POI, "amap#keywordsPoiSearch", keywords());
        await(reply);
        assertEquals("error 1804: null", reply.toString());
    }

    /** POI searches in flight together each get their own answer. */
    @Test
    public void poiSearchesInFlightAreEachAnswered() throws Exception {
        // All three searches are issued before any wait; if one answer went to the wrong reply or
        // was lost, a reply would stay pending and its assertion would fail.
        DartExecutor.Reply first = dart.call(POI, "amap#keywordsPoiSearch", keywords());
        DartExecutor.Reply second = dart.call(POI, "amap#keywordsPoiSearch", keywords());
        DartExecutor.Reply byId = dart.call(POI, "amap#idPosSearch", "B000A83M61");
        await(first, second, byId);
        assertEquals("error 1804: null", first.toString());
        assertEquals("error 1804: null", second.toString());
        assertEquals("error 1804: null", byId.toString());
    }

    /** the map view holds a MapView; disposing the view destroys its map. */
    @Test
    public void mapViewIsCreatedAndDestroyed() {
        // View id 1 with null creation arguments; the cast expects the factory to hand back a
        // MapView.
        MapView mapView = (MapView) activity.getFlutterEngine().getPlatformViewRegistry()
                .createView("com.cl.flutter.amap.view", 1, null).getView();
        AMap map = mapView.getMap();
        // Before disposal, repeated getMap calls return the same map object.
        assertSame(map, mapView.getMap());

        activity.getFlutterEngine().getPlatformViewRegistry().disposeView(1);

        // A different map object after dispose is what the test reads as the old map having been
        // destroyed.
        assertNotSame(map, mapView.getMap());
    }
}
