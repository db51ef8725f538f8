/*
 * Mutable holder that GPXParser fills field by field while reading a trkpt. A point it returns
 * never has NaN in lat or lon.
 */
package com.talterel.ppa.utils;

import java.util.Date;

/**
 * One track point read from a GPX file.
 */
public final class GpxPoint {
    public double lat;
    public double lon;
    /** Elevation in meters; 0 when the file gives none. */
    public double ele;
    /** Time of the point; null when the file gives none or it cannot be read. */
    public Date time;
    /** 1 for a usable fix, 0 without one; 1 when the file gives none. */
    public int fix = 1;
}
