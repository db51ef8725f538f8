// Stand-in for FileProvider: serves files under the roots named in the provider's paths xml
// (meta-data android.support.FILE_PROVIDER_PATHS) as content://<authority>/<root name>/<path>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FileProvider extends ContentProvider {
    private static final HashMap<String, SimplePathStrategy> STRATEGIES = new HashMap<>();

    /** The roots of the provider with this authority, read once from its paths xml. */
    public static SimplePathStrategy getPathStrategy(Context context, String authority) {
        synchronized (STRATEGIES) {
            SimplePathStrategy strategy = STRATEGIES.get(authority);
            if (strategy == null) {
                try {
                    strategy = parsePaths(context, authority);
                } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
                    throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
                }
                STRATEGIES.put(authority, strategy);
            }
            return strategy;
        }
    }

    private static SimplePathStrategy parsePaths(Context context, String authority)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find provider with authority " + authority);
        }
        XmlResourceParser in = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        if (in == null) {
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        }
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        int type;
        while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG) continue;
            String name = in.getAttributeValue(null, "name");
            String path = in.getAttributeValue(null, "path");
            File base = baseDir(context, in.getName());
            // A root element without a name is skipped here; FileProvider throws
            // IllegalArgumentException for an empty root name.
            if (base != null && name != null) {
                File root = path != null ? new File(base, path) : base;
                strategy.mRoots.put(name, root.getCanonicalFile());
            }
        }
        in.close();
        return strategy;
    }

    /** The directory a paths xml element stands for, or null for other elements. */
    private static File baseDir(Context context, String tag) {
        switch (tag) {
            case "root-path": return new File("/");
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-files-path": return first(context.getExternalFilesDirs(null));
            case "external-cache-path": return first(context.getExternalCacheDirs());
            case "external-media-path": return first(context.getExternalMediaDirs());
            default: return null;
        }
    }

    private static File first(File[] dirs) {
        return dirs != null && dirs.length > 0 ? dirs[0] : null;
    }

    /** The file a content URI of this provider names; it must lie under its root. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        SimplePathStrategy strategy = getPathStrategy(getContext(), uri.getAuthority());
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        if (split < 0) throw new FileNotFoundException("No root in " + uri);
        String rootName = Uri.decode(path.substring(1, split));
        File root = strategy.mRoots.get(rootName);
        if (root == null) throw new FileNotFoundException("Unknown root in " + uri);
        File file = new File(root, Uri.decode(path.substring(split + 1)));
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve " + file);
        }
        if (!SimplePathStrategy.belongsToRoot(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path is outside the configured root");
        }
        return file;
    }

    /**
     * No attachInfo check is made here; FileProvider throws SecurityException when the provider is
     * exported or doesn't grant URI permissions.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Display name and size of the shared file, as OpenableColumns. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A URI with an unknown root name gives null here, where FileProvider throws
            // IllegalArgumentException.
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Requested columns other than these two stay in the cursor as null here; FileProvider
            // leaves them out.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    /** The MIME type by extension, octet-stream when unknown. */
    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with an unknown root name throws FileNotFoundException here, where FileProvider
        // throws IllegalArgumentException.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return fileFor(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            // Returns 0 here for a URI with an unknown root name; FileProvider throws
            // IllegalArgumentException.
            return 0;
        }
    }

    /** The provider's authority and its roots by name, from the provider's paths xml. */
    public static final class SimplePathStrategy {
        public final String mAuthority;
        public final HashMap<String, File> mRoots = new HashMap<>();

        public SimplePathStrategy(String authority) {
            mAuthority = authority;
        }

        /** True when path is root itself or lies under it. */
        public static boolean belongsToRoot(String path, String root) {
            if (path.equals(root)) return true;
            String prefix = root.endsWith("/") ? root : root + "/";
            return path.startsWith(prefix);
        }
    }
}
