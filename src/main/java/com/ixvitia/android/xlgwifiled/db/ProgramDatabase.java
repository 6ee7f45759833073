/*
 * Keeps the editor's last settings in SQLite. onCreate builds the single program table from
 * INTEGER_COLUMNS, so a column added there reaches only newly created databases: onUpgrade does
 * nothing and the version stays 1. Callers read with raw SQL through query, add rows with insert,
 * and overwrite all rows of one kind with update.
 */
package com.ixvitia.android.xlgwifiled.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The program editor's settings: table program, one row per kind of entry (isPicture), every
 * other column an integer setting of the editor but content, its text.
 */
public class ProgramDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "program";
	private static final String[] INTEGER_COLUMNS = {"special", "font", "speed", "size", "delayTime",
			"color", "playMode", "playTime", "timeTypeValue", "muliOrSingleLineGroupValue",
			"fontSizeValue", "dateSetCheckValue", "dateSet", "dateSetColor", "weekSetCheckValue",
			"weekSet", "weekSetColor", "timeSetCheckValue", "timeSet", "timeSetColor",
			"programBorderCheckValue", "programBorderGraphic", "programBorderMoveMode",
			"programBorderMoveSpeed", "programBorderMoveStep", "borderExternalCheckValue",
			"borderType", "borderColor", "borderExternalMoveMode", "borderExternalMoveSpeed",
			"textAttr", "textHorizon", "textVertical", "fontRotate"};

	public ProgramDatabase(Context context) {
		super(context, "program.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The built statement reads: create table program (_id integer primary key autoincrement,
		// content text, isPicture text, special integer, font integer, …, fontRotate integer).
		StringBuilder sql = new StringBuilder("create table " + TABLE
				+ " (_id integer primary key autoincrement, content text, isPicture text");
		for (String column : INTEGER_COLUMNS) {
			sql.append(", ").append(column).append(" integer");
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String sql, String[] selectionArgs) {
		// The helper opens the database file on first use, and the caller must close the returned
		// cursor.
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	public long insert(ContentValues values) {
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/** Updates the rows of the same kind (isPicture) as values. */
	public int update(ContentValues values) {
		// update returns the number of rows changed; 0 means no row of that kind exists yet, and
		// the caller has to insert one.
		return getWritableDatabase().update(TABLE, values, "isPicture=?",
				new String[]{values.getAsString("isPicture")});
	}
}
