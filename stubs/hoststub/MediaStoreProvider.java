// Stand-in for the system media store (a host part): authority "media", collections
// content://media/<volume>/file and content://media/<volume>/downloads, items .../<collection>/<id>.
// Files are kept under getFilesDir()/mediastore/<relative_path>/<_display_name>, their rows in a
// small database. Register with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package hoststub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** Stored columns; _size and _data are worked out from the file. */
    private static final String[] STORED = {"_id", "_display_name", "relative_path", "mime_type", "is_pending", "collection"};
    private static final String[] ALL = {"_id", "_display_name", "relative_path", "mime_type", "is_pending", "_size", "_data"};

    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT NOT NULL,"
                        + " relative_path TEXT NOT NULL, mime_type TEXT, is_pending INTEGER NOT NULL DEFAULT 0,"
                        + " collection TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The directory all media files live under. */
    public static File root(Context context) {
        return new File(context.getFilesDir(), "mediastore");
    }

    private File fileOf(String relativePath, String name) {
        return new File(new File(root(getContext()), relativePath), name);
    }

    private static String normalizePath(String relativePath) {
        String p = relativePath == null || relativePath.isEmpty() ? "Download" : relativePath;
        while (p.startsWith("/")) p = p.substring(1);
        return p.endsWith("/") ? p : p + "/";
    }

    /** Builds the where clause: the item's id for item URIs, the collection for "downloads". */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) throw new IllegalArgumentException("Unknown URI " + uri);
        ArrayList<String> clauses = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        if (segments.size() >= 3) {
            clauses.add("_id=?");
            args.add(segments.get(2));
        }
        if ("downloads".equals(segments.get(1))) {
            clauses.add("collection=?");
            args.add("downloads");
        }
        if (selection != null && !selection.isEmpty()) {
            clauses.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        String[] out = new String[args.size() + 1];
        out[0] = clauses.isEmpty() ? null : String.join(" AND ", clauses);
        for (int i = 0; i < args.size(); i++) out[i + 1] = args.get(i);
        return out;
    }

    private Cursor rows(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        String[] w = where(uri, selection, selectionArgs);
        return db.getReadableDatabase().query("files", STORED, w[0], Arrays.copyOfRange(w, 1, w.length),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2) throw new IllegalArgumentException("Insert needs a collection URI: " + uri);
        String name = values.getAsString("_display_name");
        if (name == null) throw new IllegalArgumentException("_display_name is required");
        // Any relative path is taken here; the system media store rejects a top-level directory
        // the collection doesn't allow.
        String relativePath = normalizePath(values.getAsString("relative_path"));
        // A taken name gets " (n)" before its extension, as the system store does.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; fileOf(relativePath, name).exists(); n++) {
            name = base + " (" + n + ")" + ext;
        }
        File file = fileOf(relativePath, name);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues();
        row.put("_display_name", name);
        row.put("relative_path", relativePath);
        row.put("mime_type", values.getAsString("mime_type"));
        Integer pending = values.getAsInteger("is_pending");
        row.put("is_pending", pending == null ? 0 : pending);
        row.put("collection", segments.get(1));
        long id = db.getWritableDatabase().insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? ALL : projection;
        MatrixCursor out = new MatrixCursor(columns);
        try (Cursor c = rows(uri, selection, selectionArgs, sortOrder)) {
            while (c.moveToNext()) {
                File file = fileOf(c.getString(2), c.getString(1));
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case "_id": row[i] = c.getLong(0); break;
                        case "_display_name": row[i] = c.getString(1); break;
                        case "relative_path": row[i] = c.getString(2); break;
                        case "mime_type": row[i] = c.getString(3); break;
                        case "is_pending": row[i] = c.getInt(4); break;
                        case "_size": row[i] = file.length(); break;
                        case "_data": row[i] = file.getAbsolutePath(); break;
                        // Unknown columns read as null here; the system media store throws
                        // IllegalArgumentException for a column it doesn't have.
                        default: row[i] = null;
                    }
                }
                out.addRow(row);
            }
        }
        return out;
    }

    /** Changes name, path, type or pending flag; a new name or path moves the file. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase w = db.getWritableDatabase();
        try (Cursor c = rows(uri, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                String name = values.containsKey("_display_name") ? values.getAsString("_display_name") : c.getString(1);
                String relativePath = values.containsKey("relative_path")
                        ? normalizePath(values.getAsString("relative_path")) : c.getString(2);
                ContentValues row = new ContentValues();
                row.put("_display_name", name);
                row.put("relative_path", relativePath);
                if (values.containsKey("mime_type")) row.put("mime_type", values.getAsString("mime_type"));
                if (values.containsKey("is_pending")) row.put("is_pending", values.getAsInteger("is_pending"));
                File from = fileOf(c.getString(2), c.getString(1));
                File to = fileOf(relativePath, name);
                if (!from.equals(to)) {
                    to.getParentFile().mkdirs();
                    if (!from.renameTo(to)) continue;
                }
                count += w.update("files", row, "_id=?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase w = db.getWritableDatabase();
        try (Cursor c = rows(uri, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                fileOf(c.getString(2), c.getString(1)).delete();
                count += w.delete("files", "_id=?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() < 3) return null;
        try (Cursor c = rows(uri, null, null, null)) {
            return c.moveToFirst() ? c.getString(3) : null;
        }
    }

    /** Opens an item's file in the given mode ("r", "w", "wa", "rw", "rwt"). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() < 3) throw new FileNotFoundException("Not an item: " + uri);
        File file;
        try (Cursor c = rows(uri, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item " + uri);
            file = fileOf(c.getString(2), c.getString(1));
        }
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
