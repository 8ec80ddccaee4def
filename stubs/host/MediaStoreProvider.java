/*
 * Serves MediaStore audio URIs from one SQLite table that belongs to a single provider: the helper
 * is given no file name, so its database lives only in memory, and every row is gone once the next
 * provider replaces it, unlike the phone's provider, whose rows persist.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the phone's media provider (authority "media"): the MediaStore audio table,
 * content://media/VOLUME/audio/media[/ID], kept in SQLite. One table serves the volumes
 * "external", "external_primary" and "internal": SDK 35's getContentUriForPath names "internal"
 * for any path outside /storage/, such as this host's storage folder.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int MEDIA = 1, MEDIA_ID = 2;
	static {
		URIS.addURI("media", "*/audio/media", MEDIA);
		URIS.addURI("media", "*/audio/media/#", MEDIA_ID);
	}
	private static final List<String> VOLUMES = Arrays.asList("external", "external_primary",
			"internal");
	/** The last provider's database, closed when the next test's provider starts. */
	private static SQLiteDatabase sLast;
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The table has only these columns, so a query naming another MediaStore column,
				// such as SIZE or DATE_ADDED, fails in SQLite here, where the phone's provider
				// answers it.
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " _data TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
						+ " _display_name TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0,"
						+ " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
						+ " is_music INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		if (sLast != null) {
			sLast.close();
		}
		sLast = mDb;
		return true;
	}

	/** The audio table; throws for a URI that names none. */
	private static String table(Uri uri) {
		if (URIS.match(uri) < 0 || !VOLUMES.contains(uri.getPathSegments().get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return "audio";
	}

	/** The selection, narrowed to the row of an item URI. */
	private static String where(Uri uri, String selection) {
		if (URIS.match(uri) != MEDIA_ID) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/** The selection's arguments, led by the row id of an item URI. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (URIS.match(uri) != MEDIA_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = mDb.query(table(uri), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		table(uri);
		if (URIS.match(uri) == MEDIA) {
			return "vnd.android.cursor.dir/audio";
		}
		String type = DatabaseUtils.stringForQuery(mDb, "SELECT ifnull(max(mime_type), '') FROM "
				+ table(uri) + " WHERE " + where(uri, null), args(uri, null));
		return type.isEmpty() ? null : type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URIS.match(uri) != MEDIA) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		ContentValues row = new ContentValues(values);
		String data = row.getAsString("_data");
		if (data != null && !row.containsKey("_display_name")) {
			row.put("_display_name", new File(data).getName());
		}
		String name = row.getAsString("_display_name");
		if (name != null && !row.containsKey("title")) {
			row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		}
		long id = mDb.insert(table(uri), null, row);
		if (id < 0) {
			return null;
		}
		Uri item = ContentUris.withAppendedId(uri, id);
		changed(item);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			changed(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			changed(uri);
		}
		return count;
	}

	/** Tells the observers of every volume, as they share the rows. */
	private void changed(Uri uri) {
		for (String volume : VOLUMES) {
			getContext().getContentResolver().notifyChange(Uri.parse(uri.toString()
					.replaceFirst("//media/[^/]+/", "//media/" + volume + "/")), null);
		}
	}

	/** Opens the file (the row's _data) of an item URI. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (URIS.match(uri) != MEDIA_ID) {
			throw new FileNotFoundException("No file for " + uri);
		}
		String path = DatabaseUtils.stringForQuery(mDb, "SELECT ifnull(max(_data), '') FROM "
				+ table(uri) + " WHERE " + where(uri, null), args(uri, null));
		if (path.isEmpty()) {
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
