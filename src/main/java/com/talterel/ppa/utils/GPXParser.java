/*
 * Streams a GPX document through an XmlPullParser and fills a GpxParseResult. A trkpt start tag
 * opens a GpxPoint, its ele, time and fix children fill it, and the matching end tag adds it to
 * the list. Tag names are compared without any prefix, so "gpx:trkpt" reads the same as "trkpt". A
 * number or time that cannot be read falls back to a default instead of dropping the point.
 */
package com.talterel.ppa.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the track points (trkpt) of a GPX file with their elevation, time and fix.
 */
public final class GPXParser {

    /** ISO 8601 time: date and time, optional fraction, optional Z or offset (UTC when absent). */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

    private GPXParser() {
    }

    /**
     * All track points in file order. A file that ends early (a recording still being written)
     * gives the points completed before the end; a file with no readable point before an XML
     * error throws IOException.
     */
    public static GpxParseResult parse(InputStream in) throws IOException {
        GpxParseResult result = new GpxParseResult();
        GpxPoint point = null;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces off, getName returns the raw tag name such as "gpx:ele", which
            // localName then cuts down to "ele".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // An ele or time element outside a point, such as one under metadata or a waypoint, is
            // ignored because point is null there.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = localName(parser.getName());
                    if ("trkpt".equals(name)) {
                        // A trkpt with missing or unreadable coordinates gives null here. Its
                        // children are then skipped, and its end tag adds nothing.
                        point = newPoint(parser);
                    } else if (point != null && "ele".equals(name)) {
                        // nextText moves the parser to the closing ele tag, and an unreadable
                        // number becomes 0.0.
                        point.ele = parseDouble(parser.nextText(), 0.0);
                    } else if (point != null && "time".equals(name)) {
                        point.time = parseTime(parser.nextText());
                    } else if (point != null && "fix".equals(name)) {
                        String fix = parser.nextText().trim();
                        // Written as 1/0 here; GPX's own values are none, 2d, 3d, dgps and pps.
                        point.fix = ("0".equals(fix) || "none".equalsIgnoreCase(fix)) ? 0 : 1;
                    }
                } else if (event == XmlPullParser.END_TAG && "trkpt".equals(localName(parser.getName()))) {
                    // point is cleared after every trkpt end tag, so an ele or time that comes
                    // later cannot change the point already stored.
                    if (point != null) result.points.add(point);
                    point = null;
                }
            }
        } catch (XmlPullParserException e) {
            // When the XML breaks after at least one complete point, the points gathered so far
            // are returned. The point that was still being read is dropped.
            if (result.points.isEmpty()) throw new IOException("Not a readable GPX file", e);
        }
        return result;
    }

    /** A point from the lat and lon attributes, or null when either is missing or not a number. */
    private static GpxPoint newPoint(XmlPullParser parser) {
        String lat = parser.getAttributeValue(null, "lat");
        String lon = parser.getAttributeValue(null, "lon");
        if (lat == null || lon == null) return null;
        GpxPoint point = new GpxPoint();
        point.lat = parseDouble(lat, Double.NaN);
        point.lon = parseDouble(lon, Double.NaN);
        // NaN is the fallback for an unreadable number, so lat="abc" drops the whole point.
        return Double.isNaN(point.lat) || Double.isNaN(point.lon) ? null : point;
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        // "gpx:ele" gives "ele", and a name without a colon is returned unchanged.
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static double parseDouble(String text, double fallback) {
        try {
            // Trimming lets values that have spaces or newlines around them still parse.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The ISO 8601 time as a Date, or null when it does not have that form. */
    private static Date parseTime(String text) {
        Matcher m = TIME.matcher(text.trim());
        if (!m.matches()) return null;
        // A new formatter is made on every call, because a SimpleDateFormat keeps state between
        // parses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long millis;
        try {
            // Group 1 is read as UTC. The fraction and the offset are added to millis after this.
            millis = format.parse(m.group(1)).getTime();
        } catch (ParseException e) {
            return null;
        }
        String fraction = m.group(2);
        if (fraction != null) {
            // Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
            millis += Long.parseLong((fraction + "00").substring(0, 3));
        }
        String zone = m.group(3);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.replace(":", "");
            // Offsets with or without a colon both reduce to a sign and four digits, so "+05:30"
            // and "+0530" each give 5 * 60 + 30 = 330 minutes.
            int minutes = Integer.parseInt(digits.substring(1, 3)) * 60 + Integer.parseInt(digits.substring(3, 5));
            // 10:00+02:00 is 08:00 UTC.
            millis -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60_000L;
        }
        return new Date(millis);
    }
}
