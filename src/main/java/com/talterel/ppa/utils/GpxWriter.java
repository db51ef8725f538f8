/*
 * Holds the open output of one recording's GPX file and writes the parts that do not depend on
 * points. The caller sets writer, either uri with outputStream or file, and then calls
 * writeHeader. The caller writes the points itself and then calls writeFooter. close releases the
 * streams and keeps the target, while reset also clears the target and pointCount for the next
 * recording.
 */
package com.talterel.ppa.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The GPX file of the recording in progress. The service opens the target (a media-store uri
 * from API 29, a file before) and sets writer; this class writes the fixed parts and closes it.
 */
public final class GpxWriter {

    public final Context context;
    /** Point times, UTC, e.g. 2024-05-01T08:30:00Z. */
    public final SimpleDateFormat dateFormat;
    /**
     * Must be set before writeHeader, and is null again after close.
     */
    public Writer writer;
    /** Media-store entry of the file (API 29+), or null. */
    public Uri uri;
    /** The file on disk (below API 29), or null. */
    public File file;
    /** Stream of the media-store entry that writer wraps, or null. */
    public OutputStream outputStream;
    /** Points written since the start; the service flushes every fifth. */
    public int pointCount;

    public GpxWriter(Context context) {
        this.context = context;
        // The literal 'Z' is correct only because the next line sets the formatter's zone to UTC.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The XML declaration, the gpx root and an open track with one open segment. */
    public void writeHeader() throws IOException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writer.write("<gpx version=\"1.1\" creator=\"com.talterel.ppa\"\n");
        writer.write("\txmlns=\"http://www.topografix.com/GPX/1/1\"\n");
        writer.write("\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        writer.write("\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
        writer.write("\t<trk>\n");
        writer.write("\t\t<trkseg>\n");
        // Flushed so the header reaches the target before any point is written.
        writer.flush();
    }

    /** Closes the segment, the track and the gpx root, as the recovery of an interrupted file does. */
    public void writeFooter() throws IOException {
        // The footer is not flushed here. Closing the writer in close pushes it out, so close must
        // follow writeFooter.
        writer.write("\t\t</trkseg>\n");
        writer.write("\t</trk>\n");
        writer.write("</gpx>\n");
    }

    /** Closes the writer and the stream under it; uri and file are kept. */
    public void close() {
        if (writer != null) {
            try {
                // The writer is closed first so its buffered text reaches outputStream before that
                // stream is closed below. A failure here is swallowed, so outputStream is still
                // closed.
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            outputStream = null;
        }
    }

    /** Closes anything still open and forgets the target, ready for the next recording. */
    public void reset() {
        close();
        uri = null;
        file = null;
        pointCount = 0;
    }
}
