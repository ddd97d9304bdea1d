// Stand-in for Android's media provider (authority "media") under Robolectric, for tests and the launcher.
// Lists the picture/video files below System property clouddisk.media (default <external storage>/DCIM);
// each folder is a bucket. Answers Images/Video/Files queries with the projection asked for; selection
// and sort order are ignored (files come sorted by path).
package stubmedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] ALL = {"_id", "_data", "_display_name", "title", "mime_type", "media_type",
            "date_added", "date_modified", "datetaken", "_size", "bucket_id", "bucket_display_name",
            "width", "height", "orientation", "duration", "latitude", "longitude"};

    /** Registers the provider for authority "media" in the current Robolectric environment. */
    public static MediaStoreProvider register() {
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, selection arguments and sort order are ignored here, unlike the Android media
     * provider, which filters and sorts rows by them; rows always come in path order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean images = path.contains("/images/") || path.contains("/file");
        boolean videos = path.contains("/video/") || path.contains("/file");
        String[] columns = projection == null ? ALL : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        String dir = System.getProperty("clouddisk.media");
        File root = dir != null && !dir.isEmpty() ? new File(dir) : new File(Environment.getExternalStorageDirectory(), "DCIM");
        List<File> files = new ArrayList<>();
        walk(root, files);
        int id = 0;
        for (File f : files) {
            String mime = mimeOf(f.getName());
            // The _id is the file's position in the walk, counting skipped non-media files, so ids
            // shift when files are added or removed, unlike the platform's stable row ids.
            id++;
            if (mime == null || !(mime.startsWith("image/") ? images : videos)) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], f, mime, id);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                walk(f, out);
            } else {
                out.add(f);
            }
        }
    }

    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "webp":
            case "bmp":
            case "heic":
                return "image/" + ext;
            case "mp4":
            case "webm":
                return "video/" + ext;
            case "3gp":
                return "video/3gpp";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "avi":
                return "video/avi";
            default:
                return null;
        }
    }

    private static Object value(String column, File f, String mime, int id) {
        boolean image = mime.startsWith("image/");
        File parent = f.getParentFile();
        switch (column) {
            case "_id":
                return id;
            case "_data":
                return f.getAbsolutePath();
            case "_display_name":
                return f.getName();
            case "title":
                return f.getName().substring(0, f.getName().lastIndexOf('.'));
            case "mime_type":
                return mime;
            case "media_type":
                return image ? 1 : 3;
            case "date_added":
            case "date_modified":
                return f.lastModified() / 1000;
            case "datetaken":
                return f.lastModified();
            case "_size":
            case "size":
                return f.length();
            case "bucket_id":
                return parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
            case "bucket_display_name":
                return parent.getName();
            case "width":
            case "height":
                if (!image) {
                    return 0;
                }
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                return Math.max(0, column.equals("width") ? o.outWidth : o.outHeight);
            case "orientation":
            // Always 0 here, whereas the platform provider fills orientation and duration from the
            // media's own metadata.
            case "duration":
                return 0;
            case "latitude":
            case "longitude":
                return 0f;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates change nothing in this stub and just return null or 0, while
     * the platform provider writes, removes or edits its rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
