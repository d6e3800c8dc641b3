/*
 * Stores account-name and token pairs in one SQLite table, creating it on first open and dropping
 * and recreating it, with its rows, on a version change. insertToken adds a row inside a
 * transaction, getTokenCount counts rows, get_Token reads them back and delete empties the table;
 * each call opens the writable database itself.
 */
package com.galritia.freev.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galritia.freev.pojo.Token;

public class EmailExtractorHelper extends SQLiteOpenHelper {

    public static final String DataBase_Name = "emailattachmentfreev";
    public static final int DATABASE_VERSION = 1;
    public static final String TOKEN_TABLE = "TOKEN";
    /**
     * Neither token nor ac_name is unique, so inserting the same pair twice adds a second row.
     */
    public static final String CREATE_TOKEN_TABLE = "create table " + TOKEN_TABLE + "(id integer primary key autoincrement," + "token varchar," + "ac_name varchar" + ");";


    public EmailExtractorHelper(Context context) {
        super(context, DataBase_Name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TOKEN_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TOKEN_TABLE);
        onCreate(db);
    }

    public long insertToken(Token object) {
        long status = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();


        db.beginTransaction();
        try {
            values.put("ac_name", object.getAc_name());
            values.put("token", object.getToken());
            // Gives the new row id, or -1 if the row is ignored; status stays 0 when an exception
            // skips this line.
            status = db.insertWithOnConflict(TOKEN_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return status;
    }

    public int getTokenCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TOKEN_TABLE;

        Cursor c = db.rawQuery(selectQuery, null);
        int co = c.getCount();
        c.close();
        return co;
    }

    /**
     * Every row overwrites the same object, so the row read last wins; an empty table returns the
     * newly constructed Token with nothing set.
     */
    public Token get_Token() {
        SQLiteDatabase db = this.getWritableDatabase();
        Token object = new Token();

        String selectQuery = "SELECT * FROM " + TOKEN_TABLE;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                object.setAc_name(c.getString(c.getColumnIndex("ac_name")));
                object.setToken(c.getString(c.getColumnIndex("token")));

            } while (c.moveToNext());
        }
        c.close();
        return object;
    }

    public void delete() {
        SQLiteDatabase db = this.getWritableDatabase();
        // AUTOINCREMENT ids keep counting from the last used value after this clears the rows.
        db.execSQL("delete from " + TOKEN_TABLE);
    }
}
