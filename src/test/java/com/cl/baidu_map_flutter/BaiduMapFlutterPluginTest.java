/*
 * Drives the map plugin through the Flutter engine that MainActivity sets up. Calls go to the
 * "baidu_map_flutter" channel, location updates come back on baidu_map_location_callback, and each
 * map platform view has its own call and event channels suffixed with its view id. Every call
 * helper idles the main looper once so replies and posted events are in place before asserting,
 * while longer idles advance the clock for periodic work. Location comes from a last-known GPS fix
 * set on the shadow LocationManager, and permission is granted explicitly, so tests that skip
 * grantLocation hit the no-permission path. Search, geocode and trace answers are compared with
 * exact names, uids and coordinates.
 */
package com.cl.baidu_map_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.cl.app.renrenyue.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapFlutterPluginTest {
    /**
     * Channel of the plugin's own calls; map views use BMapView_<id> and BMapViewEvent_<id>
     * instead.
     */
    private static final String CHANNEL = "baidu_map_flutter";
    /**
     * Dart-side channel where location updates arrive as onUpdatedLocation calls, counted by the
     * location test.
     */
    private static final String CALLBACK = "baidu_map_location_callback";
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Runs the looper with a zero idle right after sending, so a reply or event the plugin posts
     * is already delivered when the caller asserts.
     */
    private DartExecutor.Reply call(String channel, String method, Object args) {
        DartExecutor.Reply reply = dart.call(channel, method, args);
        idle(Duration.ZERO);
        return reply;
    }

    private DartExecutor.Reply call(String method, Object args) {
        return call(CHANNEL, method, args);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Alternating key and value arguments; an odd count throws, and a later duplicate key wins.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> pluck(Object list, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) list) {
            values.add(item.get(key));
        }
        return values;
    }

    /**
     * Grants both fine and coarse location, which the plugin's location and trace paths check
     * before they start.
     */
    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The fix becomes the GPS provider's last known location; calling it again replaces it, which
     * the trace and map tests use to move the device.
     */
    private void setFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> value(DartExecutor.Reply reply) {
        assertTrue(reply.toString(), reply.isDone() && reply.errorCode() == null);
        return (Map<String, Object>) reply.value();
    }

    /** MainActivity initialises the SDK and registers the plugin; getPlatformVersion answers. */
    @Test
    public void initialiseAndPlatformVersion() {
        assertSame(activity.getApplicationContext(), SDKInitializer.getContext());
        // Reply text is "success <value>", "error <code>: <message>" or "notImplemented", as the
        // assertions here and below rely on.
        assertEquals("success Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null).toString());
        assertEquals("notImplemented", call("noSuchMethod", null).toString());
    }

    /** getLocation, startLocation, stopLocation and restart(); updates reach Dart. */
    @Test
    public void locationOnceContinuousAndRestart() {
        grantLocation();
        // With permission but no fix the one-off request fails, and nothing is sent on the
        // callback channel.
        assertEquals("error failed: 定位失败", call("getLocation", null).toString());
        assertTrue(dart.received(CALLBACK).isEmpty());

        setFix(39.9040, 116.3990);
        Map<String, Object> fix = value(call("getLocation", null));
        assertEquals(39.9040, (double) fix.get("latitude"), 1e-9);
        assertEquals("北京市", fix.get("city"));
        assertEquals("北京市东城区东长安街1号", fix.get("address"));
        assertEquals("110101", fix.get("adCode"));
        // Ten seconds with only one update shows the client stopped after answering once.
        idle(Duration.ofSeconds(10)); // a one-off request stops the client
        assertEquals(1, dart.received(CALLBACK).size());

        assertEquals("success true", call("startLocation", null).toString());
        idle(Duration.ofSeconds(5));
        // Three entries: the earlier one-off update plus two from the continuous run within 5 s.
        assertEquals(Arrays.asList("onUpdatedLocation", "onUpdatedLocation", "onUpdatedLocation"),
                dart.receivedMethods(CALLBACK));
        assertEquals("success true", call("stopLocation", null).toString());
        // After stopLocation, ten further seconds bring no update, so the count stays at 3.
        idle(Duration.ofSeconds(10));
        assertEquals(3, dart.received(CALLBACK).size());

        // restart() yields exactly one more update, taking the count from 3 to 4.
        BaiduMapFlutterPlugin.restart();
        idle(Duration.ofSeconds(10));
        assertEquals(4, dart.received(CALLBACK).size());
    }

    /** geocode finds the address in the city; an address that is nowhere fails. */
    @Test
    public void geocode() {
        Map<String, Object> found = value(call("geocode", map("city", "北京", "address", "景山前街4号")));
        assertEquals(39.916345, (double) found.get("latitude"), 1e-9);
        assertEquals(116.397155, (double) found.get("longitude"), 1e-9);
        assertEquals("error failed: 获取地址坐标失败",
                call("geocode", map("city", "北京", "address", "火星路1号")).toString());
        // The same street address looked up in another city fails, so the lookup is bound to the
        // city, and the error code is "failed".
        assertEquals("failed", call("geocode", map("city", "上海", "address", "景山前街4号")).errorCode());
    }

    /** reverseGeocode gives the nearest place's address and the places within 500 m. */
    @Test
    public void reverseGeocode() {
        Map<String, Object> found = value(call("reverseGeocode", map("latitude", 39.9040, "longitude", 116.3990)));
        assertEquals("北京市东城区东长安街1号", found.get("address"));
        assertEquals("东城区", found.get("district"));
        assertEquals("131", found.get("cityCode"));
        assertEquals(Arrays.asList("天安门广场", "国家博物馆"), pluck(found.get("poiList"), "name"));
        // A point far from any known place fails instead of answering an empty result.
        assertEquals("error failed: 获取地址失败",
                call("reverseGeocode", map("latitude", 30.0, "longitude", 100.0)).toString());
    }

    /** suggestions are the city's places whose names hold the keyword. */
    @Test
    public void searchSuggestions() {
        DartExecutor.Reply reply = call("searchSuggestions", map("city", "北京", "keyword", "北京",
                "latitude", 39.8950, "longitude", 116.3220));
        assertEquals(Arrays.asList("北京西站", "北京南站"), pluck(reply.value(), "key"));
        assertEquals(Arrays.asList("bj006", "bj005"), pluck(reply.value(), "uid"));
        // A keyword no place name in the city contains fails rather than answering an empty list.
        assertEquals("failed", call("searchSuggestions", map("city", "北京", "keyword", "机场")).errorCode());
    }

    /**
     * Puts the paging keys after the other pairs, so they override any pageNum or pageCapacity in
     * more.
     */
    private static Map<String, Object> page(int pageNum, int pageCapacity, Object... more) {
        Map<String, Object> args = map(more);
        args.put("pageNum", pageNum);
        args.put("pageCapacity", pageCapacity);
        return args;
    }

    /** searchInCity by keyword or tag. */
    @Test
    public void searchInCity() {
        Map<String, Object> found = value(call("searchInCity", page(0, 10, "city", "北京", "keyword", "博物")));
        assertEquals(Arrays.asList("国家博物馆", "故宫博物院"), pluck(found.get("datas"), "name"));
        assertEquals(1, found.get("totalPage"));
        // An empty keyword with a tag searches by the tag instead.
        found = value(call("searchInCity", page(0, 10, "city", "杭州", "keyword", "", "tag", "旅游景点")));
        assertEquals(Arrays.asList("西湖", "灵隐寺"), pluck(found.get("datas"), "name"));
        assertEquals("error failed: 查询失败",
                call("searchInCity", page(0, 10, "city", "上海", "keyword", "博物")).toString());
    }

    /** searchNearby within the radius, nearest first, distance filled, paged. */
    @Test
    public void searchNearbyPages() {
        Object[] near = {"latitude", 39.9040, "longitude", 116.3990, "keyword", "旅游景点", "radius", 2000};
        // near is passed as the varargs array itself, so its pairs become the call's arguments.
        Map<String, Object> first = value(call("searchNearby", page(0, 2, near)));
        assertEquals(Arrays.asList("天安门广场", "国家博物馆"), pluck(first.get("datas"), "name"));
        List<Object> distances = pluck(first.get("datas"), "distance");
        assertTrue(distances.toString(), (int) distances.get(0) > 0 && (int) distances.get(0) < (int) distances.get(1));
        assertEquals(0, first.get("pageNum"));
        // Three places within 2000 m at two per page make ceil(3 / 2) = 2 pages; page 1 holds the
        // third.
        assertEquals(2, first.get("totalPage"));
        Map<String, Object> second = value(call("searchNearby", page(1, 2, near)));
        assertEquals(Collections.singletonList("故宫博物院"), pluck(second.get("datas"), "name"));
        assertEquals(1, second.get("pageNum"));
        assertEquals("failed", call("searchNearby", page(0, 10, "latitude", 39.9040, "longitude", 116.3990,
                "keyword", "火车站", "radius", 2000)).errorCode());
    }

    /** searchInBounds keeps the places inside the box, corners in either order. */
    @Test
    public void searchInBounds() {
        // Corner a is the north-west one and b the south-east, given as separate latitude and
        // longitude pairs.
        Map<String, Object> found = value(call("searchInBounds", page(0, 10, "aLatitude", 31.25, "aLongitude", 121.48,
                "bLatitude", 31.22, "bLongitude", 121.51, "keyword", "")));
        assertEquals(Arrays.asList("外滩", "东方明珠", "豫园"), pluck(found.get("datas"), "name"));
        assertEquals("failed", call("searchInBounds", page(0, 10, "aLatitude", 31.25, "aLongitude", 121.48,
                "bLatitude", 31.22, "bLongitude", 121.51, "keyword", "火车站")).errorCode());
    }

    /** poiDetail by uid. */
    @Test
    public void poiDetail() {
        // uids are joined by commas, and answers come back in the order the uids were given.
        DartExecutor.Reply reply = call("poiDetail", "bj003,sh002");
        assertEquals(Arrays.asList("故宫博物院", "东方明珠"), pluck(reply.value(), "name"));
        assertEquals(Arrays.asList("010-85007421", "021-58791888"), pluck(reply.value(), "telephone"));
        assertEquals(Arrays.asList(4.9, 4.7), pluck(reply.value(), "overallRating"));
        assertEquals("error failed: 查询失败", call("poiDetail", "nowhere").toString());
    }

    /** setKey, setTrackEntity, startTrack gathers the device's location, stopTrack stops. */
    @Test
    public void traceGathersUntilStopped() {
        assertEquals("success true", call("setKey", map("trackKey", 10)).toString());
        assertEquals("success true", call("setTrackEntity", "car1").toString());
        // Key and entity are accepted, but without location permission startTrack answers false.
        assertEquals("success false", call("startTrack", null).toString()); // no location permission

        grantLocation();
        setFix(31.2400, 121.4905);
        assertEquals("success true", call("startTrack", null).toString());
        idle(Duration.ofSeconds(5));
        DartExecutor.Reply reply = call("queryEntityList", Collections.singletonList("car1"));
        assertEquals(Collections.singletonList(31.2400), pluck(reply.value(), "latitude"));

        assertEquals("success true", call("stopTrack", null).toString());
        // After stopTrack a new fix is not gathered; the entity keeps its last latitude, 31.2400.
        setFix(31.2270, 121.4920);
        idle(Duration.ofSeconds(10));
        reply = call("queryEntityList", Collections.singletonList("car1"));
        assertEquals(Collections.singletonList(31.2400), pluck(reply.value(), "latitude"));
    }

    /** queryEntityList answers the named entities' latest locations. */
    @Test
    public void queryEntityList() {
        grantLocation();
        call("setKey", map("trackKey", 11));
        String[][] cars = {{"car1", "39.9040"}, {"car2", "39.9163"}};
        for (String[] car : cars) {
            // setTrackEntity switches which entity is tracked, so car1 keeps 39.9040 while car2
            // gathers the next fix.
            call("setTrackEntity", car[0]);
            setFix(Double.parseDouble(car[1]), 116.3972);
            assertEquals("success true", call("startTrack", null).toString());
            idle(Duration.ofSeconds(5));
        }
        // Entities never tracked, such as car3, are left out; a list holding only such names fails
        // with code "3".
        DartExecutor.Reply reply = call("queryEntityList", Arrays.asList("car1", "car2", "car3"));
        assertEquals(Arrays.asList("car1", "car2"), pluck(reply.value(), "entityName"));
        assertEquals(Arrays.asList(39.9040, 39.9163), pluck(reply.value(), "latitude"));
        assertTrue((long) pluck(reply.value(), "locationTime").get(0) > 0);
        assertEquals("3", call("queryEntityList", Collections.singletonList("ghost")).errorCode());
    }

    /** getMapApps lists the installed map apps; openMapAppNavi starts the chosen one. */
    @Test
    public void mapAppsAndNavigation() {
        // With no map apps installed the list is empty.
        assertEquals("success []", call("getMapApps", null).toString());
        for (String pkg : new String[]{"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // Listed in this order whatever the installation order.
        assertEquals("success [com.baidu.BaiduMap, com.autonavi.minimap]", call("getMapApps", null).toString());

        // Empties the started-activity queue so the next one taken is the intent openMapAppNavi
        // started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what other plugins started
        }
        Map<String, Object> args = map("latitude", 39.9163, "longitude", 116.3972, "title", "故宫",
                "address", "景山前街4号", "source", "renrenyue");
        args.put("app", "com.baidu.BaiduMap");
        assertEquals("success true", call("openMapAppNavi", args).toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The destination joins title, coordinates and address, and src carries the application's
        // package, not the source argument.
        assertEquals("name:故宫|latlng:39.9163,116.3972|addr:景山前街4号", intent.getData().getQueryParameter("destination"));
        assertEquals("com.cl.app.renrenyue", intent.getData().getQueryParameter("src"));
        args.put("app", "com.autonavi.minimap");
        assertEquals("success true", call("openMapAppNavi", args).toString());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", intent.getPackage());
        // This app gets an intent aimed at its package, with the coordinates in the query and the
        // title as poiname.
        assertTrue(intent.getDataString().contains("&lat=39.9163&lon=116.3972"));
        assertEquals("故宫", intent.getData().getQueryParameter("poiname"));
        args.put("app", "com.example.maps");
        // An unlisted package answers false and starts nothing.
        assertEquals("success false", call("openMapAppNavi", args).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void tap(MapView view, float x, float y) {
        // A down then an up at the same point and time is taken as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> last(DartExecutor.Events events) {
        return (Map<String, Object>) events.values.get(events.values.size() - 1);
    }

    /** the BMapView view: my location, padding, logo, status, taps, markers, clear, visible rect. */
    @Test
    public void mapView() {
        PlatformView platformView = activity.getFlutterEngine().getPlatformViewRegistry().createView("BMapView", 3, null);
        // The 400 x 800 layout gives the map a size, which the tap and bounds checks below depend
        // on.
        MapView view = (MapView) platformView.getView();
        view.layout(0, 0, 400, 800);
        com.baidu.mapapi.map.BaiduMap map = view.getMap();
        DartExecutor.Events events = dart.listen("BMapViewEvent_3", null);
        String channel = "BMapView_3";

        grantLocation();
        assertEquals("success true", call(channel, "setMyLocationEnabled", map("enable", true)).toString());
        assertTrue(map.isMyLocationEnabled());
        // With no fix, nothing is shown, the camera stays where it was, and no event is sent.
        assertNull(map.getLocationData()); // no fix yet: nothing shown, the camera stays
        assertTrue(events.values.isEmpty());
        setFix(39.9040, 116.3990);
        idle(Duration.ofSeconds(5));
        assertEquals(39.9040, map.getLocationData().latitude, 1e-9);
        assertEquals("onMyLocation", ((Map<?, ?>) events.values.get(0)).get("type"));
        assertEquals("北京市", ((Map<?, ?>) events.values.get(0)).get("city"));
        assertEquals("onMapStatusChange", last(events).get("type")); // the first fix moves the camera
        assertEquals(16f, last(events).get("zoom"));
        setFix(39.9163, 116.3972);
        idle(Duration.ofSeconds(5));
        assertEquals(116.3990, map.getMapStatus().target.longitude, 1e-9); // later fixes don't
        assertEquals(39.9163, map.getLocationData().latitude, 1e-9);

        // The list is read as left, top, right, bottom.
        assertEquals("success true", call(channel, "setPadding", Arrays.asList(10, 20, 30, 40)).toString());
        assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom()));
        // Each number is turned into its logo position; only these two mappings are checked.
        call(channel, "setLogoPosition", 2);
        assertEquals(LogoPosition.logoPostionRightTop, view.getLogoPosition());
        call(channel, "setLogoPosition", 7);
        assertEquals(LogoPosition.logoPostionRightBottom, view.getLogoPosition());

        // Animating emits a status event whose bounds have the north-east corner north of the
        // south-west one.
        call(channel, "animatedToMapStatus", map("latitude", 39.916345, "longitude", 116.397155));
        Map<String, Object> status = last(events);
        assertEquals(39.916345, (double) ((Map<?, ?>) status.get("target")).get("latitude"), 1e-9);
        Map<?, ?> bounds = (Map<?, ?>) status.get("bounds");
        assertTrue((double) ((Map<?, ?>) bounds.get("northeast")).get("latitude")
                > (double) ((Map<?, ?>) bounds.get("southwest")).get("latitude"));

        // The padded area runs from x 10 to 370 and y 20 to 760, so its centre is 10 + 360 / 2 =
        // 190 and 20 + 740 / 2 = 390.
        tap(view, 190, 390); // the padded area's centre: the Palace Museum
        assertEquals(map("type", "onMapPoiClick", "latitude", 39.916345, "longitude", 116.397155, "poiUid", "bj003"),
                last(events));
        // Up and to the left of the centre, so the tapped point lies north (larger latitude) and
        // west (smaller longitude) of the target.
        tap(view, 50, 50);
        assertEquals("onMapClick", last(events).get("type"));
        assertTrue((double) last(events).get("latitude") > 39.916345);
        assertTrue((double) last(events).get("longitude") < 116.397155);

        String icon = "src/main/res/drawable/map_location.png";
        // An empty icon gives the 48-wide default marker, while a file path gives the file's
        // bitmap, 104 wide.
        call(channel, "addOverlays", Arrays.asList(map("key", "a", "latitude", 39.9, "longitude", 116.4, "icon", ""),
                map("key", "b", "latitude", 39.91, "longitude", 116.41, "icon", icon)));
        assertEquals(2, map.getMarkers().size());
        assertEquals(48, map.getMarkers().get(0).getIcon().getBitmap().getWidth());
        assertEquals(104, map.getMarkers().get(1).getIcon().getBitmap().getWidth());
        // Re-adding key a moves its marker instead of adding one, so the count stays 2.
        assertEquals("success true", call(channel, "addOverlay",
                map("key", "a", "latitude", 39.95, "longitude", 116.45, "icon", "")).toString());
        assertEquals(2, map.getMarkers().size());
        assertEquals(39.95, map.getMarkers().get(0).getPosition().latitude, 1e-9); // the marker moved
        assertEquals("success true", call(channel, "clear", null).toString());
        assertTrue(map.getMarkers().isEmpty());
        call(channel, "addOverlays", Arrays.asList(map("key", "a", "latitude", 39.9, "longitude", 116.4, "icon", ""),
                map("key", "b", "latitude", 39.91, "longitude", 116.41, "icon", icon)));
        assertEquals(2, map.getMarkers().size()); // keys used before clear make new markers

        // The half deltas are 0.02, so the shown bounds must reach at least north 31.235 + 0.02 =
        // 31.255 and west 121.495 - 0.02 = 121.475.
        call(channel, "setVisibleRect", map("centerLat", 31.235, "centerLng", 121.495,
                "latitudeDelta", 0.04, "longitudeDelta", 0.04));
        MapStatus shown = map.getMapStatus();
        assertEquals(31.235, shown.target.latitude, 1e-9);
        assertTrue(shown.bound.northeast.latitude >= 31.255 && shown.bound.southwest.longitude <= 121.475);

        call(channel, "setMyLocationEnabled", map("enable", false));
        assertFalse(map.isMyLocationEnabled());
        // With my location off, ten seconds pass without a single new event.
        int count = events.values.size();
        idle(Duration.ofSeconds(10));
        assertEquals(count, events.values.size());
        // After disposal the channel still answers clear with success.
        activity.getFlutterEngine().getPlatformViewRegistry().disposeView(3);
        assertEquals("success true", call(channel, "clear", null).toString());
    }
}
