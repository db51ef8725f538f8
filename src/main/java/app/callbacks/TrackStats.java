/*
 * Computes summary figures for a parsed GPX track: point counts, start and end times, duration,
 * distance, average and top speed, elevation range, and total climb and drop. The constructor does
 * all the work in one pass over the points that have a fix and non-zero coordinates. When the
 * result is null or empty, or has fewer than two such points, it returns early and the fields not
 * yet reached keep their initial values.
 */
package app.callbacks;

import android.location.Location;

import com.talterel.ppa.utils.GpxParseResult;
import com.talterel.ppa.utils.GpxPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TrackStats {
	public long pointCount = 0L;
	public long validPointCount = 0L;
	public String startTimeText = "N/A";
	public String endTimeText = "N/A";
	public String durationText = "N/A";
	public double distanceKm = 0.0;
	public double averageSpeedKmh = 0.0;
	public double maxSpeedKmh = 0.0;
	/**
	 * Min and max start at opposite extremes so the first elevation replaces both; they stay at
	 * these extremes when the constructor returns before the elevation pass.
	 */
	public double minElevation = Double.MAX_VALUE;
	public double maxElevation = -Double.MAX_VALUE;
	public double totalAscent = 0.0;
	public double totalDescent = 0.0;

	public TrackStats(GpxParseResult result) {
		if (result != null) {
			ArrayList<GpxPoint> points = result.points;
			if (!points.isEmpty()) {
				this.pointCount = points.size();
				if (this.pointCount == 0L) {
					return;
				}
				// Only points with a fix and non-zero coordinates count
				List<GpxPoint> validPoints = new ArrayList<>();
                for (GpxPoint point : points) {
                    if (point.fix == 1 && point.lat != 0.0 && point.lon != 0.0) {
                        validPoints.add(point);
                    }
                }
				this.validPointCount = validPoints.size();
				// Distance, speed and elevation need at least two valid points.
				if (this.validPointCount < 2L) {
					return;
				}
				GpxPoint firstPoint = validPoints.get(0);
				GpxPoint lastPoint = validPoints.get(validPoints.size() - 1);
				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				timeFormat.setTimeZone(TimeZone.getDefault());
				if(firstPoint.time != null) this.startTimeText = timeFormat.format(firstPoint.time);
				if(lastPoint.time != null) this.endTimeText = timeFormat.format(lastPoint.time);
				if (firstPoint.time != null && lastPoint.time != null) {
					long diffInMillis = lastPoint.time.getTime() - firstPoint.time.getTime();
					long hours = TimeUnit.MILLISECONDS.toHours(diffInMillis);
					// Hours are not wrapped: 3,725,000 ms gives 01:02:05, and 26 hours gives
					// 26:00:00.
					long minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis) % 60;
					long seconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis) % 60;
					this.durationText = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
				}
				// Distance adds the ellipsoid distance of each segment, in float metres.
				float totalDistanceMeters = 0.0F;
				boolean hasElevationData = false;
                float[] distanceResult = new float[1];
                for (int i = 1; i < validPoints.size(); i++) {
                    GpxPoint previousPoint = validPoints.get(i - 1);
                    GpxPoint currentPoint = validPoints.get(i);
                    Location.distanceBetween(previousPoint.lat, previousPoint.lon, currentPoint.lat, currentPoint.lon, distanceResult);
                    totalDistanceMeters += distanceResult[0];
                    if (previousPoint.time != null && currentPoint.time != null) {
                        // The gap is cut to whole seconds, so segments under one second never
                        // count toward the top speed.
                        long timeDelta = (currentPoint.time.getTime() - previousPoint.time.getTime()) / 1000L;
                        if (timeDelta > 0L) {
                            // Metres per second times 3.6 gives km/h: 50 m over 10 s is 5 m/s, or
                            // 18 km/h.
                            double speedKmh = distanceResult[0] / timeDelta * 3.6;
                            if (speedKmh > this.maxSpeedKmh) {
                                this.maxSpeedKmh = speedKmh;
                            }
                        }
                    }

                    // An elevation of 0 means the point has no elevation data
                    if (previousPoint.ele != 0.0 && currentPoint.ele != 0.0) {
                        hasElevationData = true;
                        // Extremes are taken from each segment's previous point. The last point is
                        // added after the loop, only when some segment had elevation and it has its
                        // own.
                        this.minElevation = Math.min(this.minElevation, previousPoint.ele);
                        this.maxElevation = Math.max(this.maxElevation, previousPoint.ele);
                        double elevationDelta = currentPoint.ele - previousPoint.ele;
                        // Changes of at most 1 m are dropped segment by segment: 100 to 100.8 adds
                        // nothing, while 100 to 103 adds 3 m of ascent.
                        if (Math.abs(elevationDelta) > 1.0) {
                            if (elevationDelta > 0.0) {
                                this.totalAscent += elevationDelta;
                            } else {
                                this.totalDescent += Math.abs(elevationDelta);
                            }
                        }
                    }
                }

				if (hasElevationData && lastPoint.ele != 0.0) {
					this.minElevation = Math.min(this.minElevation, lastPoint.ele);
					this.maxElevation = Math.max(this.maxElevation, lastPoint.ele);
				}
				// With no elevated segment, both extremes become 0 instead of the starting
				// sentinels.
				if (!hasElevationData) {
					this.minElevation = 0.0;
					this.maxElevation = 0.0;
				}
				this.distanceKm = totalDistanceMeters / 1000.0;
				if (firstPoint.time != null && lastPoint.time != null) {
					long durationSeconds = (lastPoint.time.getTime() - firstPoint.time.getTime()) / 1000L;
					if (durationSeconds > 0) {
						// Average speed uses the whole span from first to last point, including
						// stops: 9 km in 1800 s is 18 km/h.
						this.averageSpeedKmh = totalDistanceMeters / durationSeconds * 3.6;
					}
				}
			}
		}
	}
}
