/*
 * Stores favourite stops in a SQLite table and keeps a 1-based sortIndex per row, so the list
 * keeps a user-chosen order. Callers must call open() before any other method, because it creates
 * the helper and the writable database that every query uses, and must call close() afterwards.
 * The inner helper creates the table with sortIndex and displayName columns. On upgrade it adds
 * those columns and fills them from the existing rows. Create appends at count + 1, delete shifts
 * later rows down by one, and the move methods swap sortIndex with the neighbouring row, so
 * fetchAllFavourites returns rows in that order.
 */
package com.zalvira.wearei3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavouritesDbAdapter {

    /**
     * Column names are public so callers can read cursor columns by name. sortIndex and
     * displayName have no constants and are written inline everywhere.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_LNG = "longitude";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_STOPNUMBER = "stopnumber";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "FavouritesDbAdapter";
    /**
     * Both stay null until open() runs, and every data method and close() dereferences one of
     * them.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_TABLE = "favourites";
    private static final String DATABASE_NAME = "data";
    /**
     * The helper passes this value plus one to SQLiteOpenHelper, so the schema version it asks for
     * is 4.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_CREATE =
            "create table favourites (_id integer primary key autoincrement, "
                    + "stopnumber integer not null, title text not null, longitude text not null, latitude text not null);";

    private final Context mCtx;

    /**
     * Opens or creates the "data" database file. SQLiteOpenHelper calls onCreate for a new file
     * and onUpgrade when the stored version is lower than the one passed here.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION + 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Fresh installs get the full schema, including sortIndex and displayName, so no
            // upgrade step runs for them.
            db.execSQL("create table favourites (_id integer primary key autoincrement, "
                    + "stopnumber integer not null, " + "title text not null, "
                    + "longitude text not null, " + "latitude text not null, "
                    + "sortIndex integer not null, " + "displayName text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Probes for the sortIndex column: the query throws if the column is missing, and only
            // then is the column added. On a table that already has it, this step changes nothing.
            try {
                db.rawQuery("SELECT sortIndex FROM favourites", new String[]{}).close();
            } catch (Exception ex) {
                try {
                    // DEFAULT 0 NOT NULL lets the ALTER succeed on a table that already has rows;
                    // the real positions are written further down.
                    db.execSQL("ALTER TABLE favourites ADD sortIndex INTEGER DEFAULT 0 NOT NULL;");
                } catch (SQLException ex2) {
                    db.execSQL("ROLLBACK");
                }
            }

            try {
                // Same probe-then-add step for displayName, which defaults to an empty string.
                db.rawQuery("SELECT displayName FROM favourites", new String[]{}).close();
            } catch (Exception ex) {
                try {
                    db.execSQL("ALTER TABLE favourites ADD displayName TEXT DEFAULT '' NOT NULL;");
                } catch (SQLException ex2) {
                    db.execSQL("ROLLBACK");
                }
            }

            // Reads every existing row to assign positions and names. No ORDER BY is given, so
            // rows come back in whatever order SQLite returns them.
            Cursor mCursor =
                    db.query("favourites", new String[]{
                                    KEY_ROWID,
                                    KEY_STOPNUMBER,
                                    KEY_TITLE,
                                    KEY_LNG,
                                    KEY_LAT,
                            }, null, null, null, null, null);

            if (mCursor.getCount() > 0) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    try {
                        mCursor.moveToPosition(i);
                        ContentValues args = new ContentValues();
                        // Positions are 1-based: three rows at cursor positions 0, 1 and 2 get
                        // sortIndex 1, 2 and 3, which is what createFavourite and the move methods
                        // expect.
                        args.put("sortIndex", i + 1);
                        db.update("favourites", args, "_id=?",
                                new String[]{String.valueOf(mCursor.getString(0))});
                    } catch (SQLException e) {
                        db.execSQL("ROLLBACK");
                    }
                }
            }

            if (mCursor.getCount() > 0) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    try {
                        mCursor.moveToPosition(i);
                        ContentValues args = new ContentValues();
                        // Every row's display name becomes "Stop " plus its stop number, so stop
                        // 42 gets "Stop 42", replacing any value the column held.
                        args.put("displayName", "Stop " + mCursor.getString(1));
                        db.update("favourites", args, "_id=?",
                                new String[]{String.valueOf(mCursor.getString(0))});
                    } catch (SQLException e) {
                        db.execSQL("ROLLBACK");
                    }
                }
            }
            mCursor.close();

        }
    }

    /**
     * Only keeps the context; nothing touches the database until open().
     */
    public FavouritesDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * The new row goes to the end of the order, so with 5 favourites it gets sortIndex 6. Returns
     * the id that insert gives back, which is -1 if SQLite rejects the row.
     */
    public long createFavourite(Integer stopnumber, String title, String latitude, String longitude) {
        // This cursor is opened only to count rows, and it is closed before the insert.
        Cursor tmpCursor = fetchAllFavourites();
        ContentValues values = new ContentValues();
        values.put(KEY_STOPNUMBER, stopnumber);
        values.put(KEY_TITLE, title);
        values.put(KEY_LNG, longitude);
        values.put(KEY_LAT, latitude);
        values.put("sortIndex", tmpCursor.getCount() + 1);
        tmpCursor.close();
        values.put("displayName", "Stop " + stopnumber);

        return mDb.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Removes a row and closes the gap so sortIndex stays a run from 1 to n. The rowId must name
     * an existing row, because its sortIndex is read before anything else. Rows after it are read
     * before the delete and then each is shifted down by one: deleting position 2 from 1,2,3,4
     * turns 3,4 into 2,3.
     */
    public boolean deleteFavourite(long rowId) {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        // Selects every row placed after the one being removed, using the sortIndex just read.
        Cursor mCursor2 = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, "sortIndex" + ">" + Long.valueOf(mCursor.getString(5)), null,
                null, null, null, null);
        if (mCursor2 != null) {
            mCursor2.moveToFirst();
        }
        mCursor.close();

        // The shift runs only when the delete removed a row. Otherwise the later rows are left
        // alone and false is returned.
        if (mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0) {
            mCursor2.moveToFirst();
            while (!mCursor2.isAfterLast()) {
                ContentValues values = new ContentValues();
                // Uses the sortIndex read before the delete, so each later row moves up exactly
                // one place.
                values.put("sortIndex", mCursor2.getLong(5) - 1);

                mDb.update(DATABASE_TABLE, values, KEY_ROWID + "=" + mCursor2.getLong(0), null);
                mCursor2.moveToNext();
            }
            mCursor2.close();
            return true;
        }
        mCursor2.close();
        return false;
    }

    /**
     * Changes only displayName and returns true when a row with that id was updated.
     */
    public boolean renameFavourite(long fav, String newName) {

        ContentValues args = new ContentValues();
        args.put("displayName", newName);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + fav, null) > 0;

    }

    /**
     * Swaps the row's sortIndex with the row one place above it, so a row at 3 gets 2 and the
     * former row at 2 gets 3. Returns true, with nothing changed, when the row is already at
     * position 1 or when no row holds the position above. Otherwise the result is true only if
     * both updates changed a row.
     */
    public boolean moveUpFavourite(long fav) {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, KEY_ROWID + "=" + fav, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        // Position 1 has nothing above it, so no query or update is made.
        if (Long.valueOf(mCursor.getString(5)) != 1) {
            Cursor mCursor2 = mDb.query(true, DATABASE_TABLE, new String[]{
                            KEY_ROWID,
                            KEY_STOPNUMBER,
                            KEY_TITLE,
                            KEY_LNG,
                            KEY_LAT,
                            "sortIndex",
                            "displayName",
                    }, "sortIndex=" + (Long.valueOf(mCursor.getString(5)) - 1), null,
                    null, null, null, null);
            if (mCursor2 != null) {
                mCursor2.moveToFirst();
            }

            ContentValues args = new ContentValues();
            // Each ContentValues carries one row's old position over to the other row, which is
            // what makes the pair of updates a swap.
            args.put("sortIndex", mCursor2.getString(5));

            ContentValues args2 = new ContentValues();
            args2.put("sortIndex", mCursor.getString(5));

            if (mCursor.getCount() > 0 && mCursor2.getCount() > 0) {
                // The && skips the second update when the first changed nothing, so the neighbour
                // keeps its position in that case.
                boolean swapped = (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + fav, null) > 0)
                        && (mDb.update(DATABASE_TABLE, args2, KEY_ROWID + "="
                        + Long.valueOf(mCursor2.getString(0)), null) > 0);
                mCursor.close();
                mCursor2.close();
                return swapped;
            } else {
                mCursor.close();
                mCursor2.close();
                return true;
            }
        } else {
            mCursor.close();
            return true;
        }
    }

    /**
     * Works like moveUpFavourite but swaps with the row at sortIndex + 1. The last position is
     * taken to be the row count, so this relies on sortIndex running from 1 to n without gaps. A
     * row already in that position is left alone and true is returned.
     */
    public boolean moveDownFavourite(long fav) {
        // Opened only to learn the row count; each branch closes it.
        Cursor tmpCursor = fetchAllFavourites();

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, KEY_ROWID + "=" + fav, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        if (Long.valueOf(mCursor.getString(5)) != tmpCursor.getCount()) {
            tmpCursor.close();
            Cursor mCursor2 = mDb.query(true, DATABASE_TABLE, new String[]{
                            KEY_ROWID,
                            KEY_STOPNUMBER,
                            KEY_TITLE,
                            KEY_LNG,
                            KEY_LAT,
                            "sortIndex",
                            "displayName",
                    }, "sortIndex=" + (Long.valueOf(mCursor.getString(5)) + 1), null,
                    null, null, null, null);

            if (mCursor2 != null) {
                mCursor2.moveToFirst();
            }

            ContentValues args = new ContentValues();
            args.put("sortIndex", mCursor2.getString(5));

            ContentValues args2 = new ContentValues();
            args2.put("sortIndex", mCursor.getString(5));

            if (mCursor.getCount() > 0 && mCursor2.getCount() > 0) {
                boolean swapped = (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + fav, null) > 0)
                        && (mDb.update(DATABASE_TABLE, args2, KEY_ROWID + "="
                        + Long.valueOf(mCursor2.getString(0)), null) > 0);
                mCursor.close();
                mCursor2.close();
                return swapped;
            } else {
                mCursor.close();
                mCursor2.close();
                return true;
            }
        } else {
            tmpCursor.close();
            mCursor.close();
            return true;
        }
    }

    /**
     * Returns every row, including sortIndex and displayName, in ascending sortIndex order. The
     * caller must close the cursor.
     */
    public Cursor fetchAllFavourites() {

        return mDb.query(DATABASE_TABLE, new String[]{
                KEY_ROWID,
                KEY_STOPNUMBER,
                KEY_TITLE,
                KEY_LNG,
                KEY_LAT,
                "sortIndex",
                "displayName",
        }, null, null, null, null, "sortIndex ASC");
    }

    /**
     * Returns a cursor already moved to the matching row, or to no row if the id is absent, and
     * the caller closes it. Columns come in the same order as in the other queries, so index 5 is
     * sortIndex and index 6 is displayName.
     */
    public Cursor fetchFavourite(long rowId) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Matches on stop number instead of id. stopnumber has no unique constraint, so several rows
     * can match, and the cursor is placed on the first.
     */
    public Cursor fetchFavouriteByStopNumber(Integer stopNumber) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROWID,
                        KEY_STOPNUMBER,
                        KEY_TITLE,
                        KEY_LNG,
                        KEY_LAT,
                        "sortIndex",
                        "displayName",
                }, KEY_STOPNUMBER + "=" + stopNumber, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Must run before any other data method: getWritableDatabase triggers onCreate or onUpgrade as
     * needed. It returns this so the call can be chained after the constructor.
     */
    public FavouritesDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Rewrites the stop number, title and coordinates but leaves sortIndex and displayName
     * unchanged. Returns true when a row matched.
     */
    public boolean updateFavourite(long rowId, Integer stopNumber, String title,
                                   String longitude, String latitude) {
        ContentValues args = new ContentValues();
        args.put(KEY_STOPNUMBER, stopNumber);
        args.put(KEY_TITLE, title);
        args.put(KEY_LNG, longitude);
        args.put(KEY_LAT, latitude);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
}
