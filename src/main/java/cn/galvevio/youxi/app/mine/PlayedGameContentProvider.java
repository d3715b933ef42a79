/*
 * Exposes the app_playgames table of PlayGamesDBHelper through content URIs whose authority comes
 * from a string resource. Two URI shapes are matched: the bare table path for all rows, and
 * table/number, where the number is compared with the aid column and ANDed with any selection the
 * caller gives. delete, insert and update notify observers of the URI they were called with.
 * getType maps the two shapes to directory and item MIME types. Every method depends on onCreate
 * having built the matcher and obtained the helper.
 */
package cn.galvevio.youxi.app.mine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.cache.PlayGamesDBHelper;

/** ContentProvider，开放提供数据的URI */
public class PlayedGameContentProvider extends ContentProvider {

    /**
     * Match codes: 1 is the whole table and 2 is one row addressed by aid.
     */
    public static final int GAMEINFOS = 1;
    public static final int GAMEINFO = 2;

    public static final String TABLE_NAME = "app_playgames";
    /**
     * Directory and single-row MIME types returned by getType.
     */
    public static final String GAMES_TYPE = "vnd.android.cursor.dir/" + TABLE_NAME;
    public static final String GAMES_ITEM_TYPE = "vnd.android.cursor.item/" + TABLE_NAME;

    /**
     * Static and built in onCreate; the other methods call match on it, so they need onCreate to
     * have run first.
     */
    private static UriMatcher uriMatcher;

    private PlayGamesDBHelper dbHelper = null;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        // Each write opens the helper's writable database before dispatching on the URI shape.
        SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case GAMEINFOS:
            count = db.delete(TABLE_NAME, selection, selectionArgs);
            break;
        case GAMEINFO:
            // parseId reads the last path segment as a long. For example, .../app_playgames/42
            // gives "aid=42".
            long id = ContentUris.parseId(uri);
            String segment = "aid" + "=" + id;
            if (!TextUtils.isEmpty(selection)) {
                // The caller's selection goes in parentheses so that an OR inside it cannot bypass
                // the aid condition. For example, "aid=42 and (name=?)".
                segment = segment + " and (" + selection + ")";
            }
            count = db.delete(TABLE_NAME, segment, selectionArgs);
            break;
        default:
            // Unmatched URIs throw before any change notification is sent.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the given URI learn of the change even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        String type = null;
        switch (match) {
        case GAMEINFOS:
            type = GAMES_TYPE;
            break;
        case GAMEINFO:
            type = GAMES_ITEM_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri insertUri = null;
        SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case GAMEINFOS:
            // The new row id is appended to the table URI, so .../app_playgames with id 7 returns
            // .../app_playgames/7.
            id = db.insert(TABLE_NAME, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            insertUri = ContentUris.withAppendedId(uri, id);
            break;
        case GAMEINFO:
            id = db.insert(TABLE_NAME, null, values);
            String insertString = uri.toString();
            getContext().getContentResolver().notifyChange(uri, null);
            // 用新插入的id替换最后一段路径
            insertUri = Uri.parse(insertString.substring(0, insertString.lastIndexOf("/") + 1) + id);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return insertUri;
    }

    @Override
    public boolean onCreate() {
        String AUTHORITY = getContext().getString(R.string.gamehall_authorities_playedgame);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME, GAMEINFOS);
        // "#" matches only a numeric segment, so non-numeric ids fall to NO_MATCH.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", GAMEINFO);
        dbHelper = PlayGamesDBHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No default case here, so an unmatched URI returns null instead of throwing like the
        // other methods.
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getDatabaseHelper().getReadableDatabase();
        switch (uriMatcher.match(uri)) {
        case GAMEINFOS:
            cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        case GAMEINFO:
            long id = ContentUris.parseId(uri);
            String segment = "aid" + "=" + id;
            if (!TextUtils.isEmpty(selection)) {
                segment = segment + " and (" + selection + ")";
            }
            cursor = db.query(TABLE_NAME, projection, segment, selectionArgs, null, null, sortOrder);
            break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getDatabaseHelper().getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case GAMEINFOS:
            count = db.update(TABLE_NAME, values, selection, selectionArgs);
            break;
        case GAMEINFO:
            // Same aid-plus-selection condition as delete, with the caller's selectionArgs passed
            // through unchanged.
            long id = ContentUris.parseId(uri);
            String segment = "aid" + "=" + id;
            if (!TextUtils.isEmpty(selection)) {
                segment = segment + " and (" + selection + ")";
            }
            count = db.update(TABLE_NAME, values, segment, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
