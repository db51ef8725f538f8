/*
 * Holds the list that GPXParser.parse adds a point to each time a trkpt closes. The list reference
 * is final, but its contents change.
 */
package com.talterel.ppa.utils;

import java.util.ArrayList;

/**
 * The points of a GPX file, in file order, all tracks and segments together.
 */
public final class GpxParseResult {
    public final ArrayList<GpxPoint> points = new ArrayList<>();
}
