// Not an SDK class: the place list that the search, geocoding, location and map stand-ins share,
// read from places.tsv beside this file (one place a line, tab-separated, '#' lines skipped).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Place {
    public static final String COUNTRY = "中国";
    public static final String COUNTRY_CODE = "0";
    public static final List<Place> ALL = load();

    public final String name, uid, address, province, city, district, street, streetNumber, adcode, cityCode,
            tag, telephone;
    public final double rating;
    public final LatLng location;

    private Place(String[] f) {
        name = f[0]; uid = f[1]; address = f[2]; province = f[3]; city = f[4]; district = f[5]; street = f[6];
        streetNumber = f[7]; adcode = f[8]; cityCode = f[9]; tag = f[10]; telephone = f[11];
        rating = Double.parseDouble(f[12]);
        location = new LatLng(Double.parseDouble(f[13]), Double.parseDouble(f[14]));
    }

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Place.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    places.add(new Place(line.split("\t")));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return places;
    }

    /** A city given as "北京" or "北京市"; null or empty matches every city. */
    public boolean inCity(String name) {
        return name == null || name.isEmpty() || city.startsWith(name);
    }

    /** The keyword in the name or the tag; null matches all. */
    public boolean matches(String keyword) {
        return keyword == null || name.contains(keyword) || tag.contains(keyword);
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public static Place nearest(LatLng point) {
        Place best = null;
        for (Place place : ALL) {
            if (best == null || distance(point, place.location) < distance(point, best.location)) {
                best = place;
            }
        }
        return best;
    }

    public PoiInfo toPoiInfo(LatLng from) {
        PoiInfo info = new PoiInfo();
        info.name = name;
        info.uid = uid;
        info.address = address;
        info.area = district;
        info.location = location;
        info.distance = from == null ? 0 : (int) Math.round(distance(from, location));
        info.province = province;
        info.city = city;
        return info;
    }
}
