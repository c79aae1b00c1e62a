/*
 * Maps between beans and SQLite rows by reflection over public non-static fields. insert turns the
 * fields into ContentValues. select queries all columns, and toBeans builds one bean per row
 * through a public no-argument constructor, filling fields whose names match a column. update,
 * delete_fav and counts pass straight through to SQLiteDatabase. The shared instance holds no
 * state; the caller supplies and owns the database.
 */
package com.huawei.mjet.datastorage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the public fields of a bean to the columns of a table; field and column names are matched
 * without regard to case.
 */
public class MPDatabase {

	private static MPDatabase instance;

	/**
	 * Created on first call; synchronized so concurrent first calls share one object.
	 */
	public static synchronized MPDatabase getInstance() {
		if (instance == null) {
			instance = new MPDatabase();
		}
		return instance;
	}

	/**
	 * Inserts the non-null public fields of bean as a new row; returns the row id or -1.
	 */
	public long insert(SQLiteDatabase db, Object bean, String table, String nullColumnHack) throws Exception {
		ContentValues values = new ContentValues();
		// getFields returns only public fields, inherited ones included; static ones are skipped.
		for (Field field : bean.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object value = field.get(bean);
			// Null fields are left out, so their columns take the table default rather than an
			// explicit NULL.
			if (value == null) {
				continue;
			}
			if (value instanceof Long) {
				values.put(field.getName(), (Long) value);
			} else if (value instanceof Integer) {
				values.put(field.getName(), (Integer) value);
			} else {
				// Any other type, such as Boolean or Double, is stored as its String.valueOf text;
				// true becomes "true", which toBeans parses back for boolean fields.
				values.put(field.getName(), String.valueOf(value));
			}
		}
		// nullColumnHack names a column to set NULL when no field has a value; the insert returns
		// -1 on failure.
		return db.insert(table, nullColumnHack, values);
	}

	public <T> ArrayList<T> select(SQLiteDatabase db, String table, Class<T> clazz, String where,
			String[] whereArgs) throws Exception {
		return toBeans(db.query(table, null, where, whereArgs, null, null, null), clazz);
	}

	public <T> ArrayList<T> select(SQLiteDatabase db, String table, Class<T> clazz, String where,
			int offset, int limit) throws Exception {
		// The limit clause is "offset,limit"; offset 20 and limit 10 gives rows 21 to 30 of the
		// query's result.
		return toBeans(db.query(table, null, where, null, null, null, null, offset + "," + limit), clazz);
	}

	/**
	 * Sets the given columns to the given values (a null value stores NULL).
	 */
	public int update(SQLiteDatabase db, String table, String where, String[] whereArgs, String[] keys,
			String[] values) {
		ContentValues contentValues = new ContentValues();
		// Keys and values are paired by index, so values must be at least as long as keys.
		for (int i = 0; i < keys.length; i++) {
			contentValues.put(keys[i], values[i]);
		}
		return db.update(table, contentValues, where, whereArgs);
	}

	public int delete_fav(SQLiteDatabase db, String table, String where, String[] whereArgs) {
		return db.delete(table, where, whereArgs);
	}

	public long counts(SQLiteDatabase db, String table, String where, String[] whereArgs) {
		return DatabaseUtils.queryNumEntries(db, table, where, whereArgs);
	}

	private <T> ArrayList<T> toBeans(Cursor cursor, Class<T> clazz) throws Exception {
		ArrayList<T> list = new ArrayList<T>();
		try {
			HashMap<String, Integer> columns = new HashMap<String, Integer>();
			String[] names = cursor.getColumnNames();
			for (int i = 0; i < names.length; i++) {
				// Lowercased with an English locale so matching does not depend on the device's
				// locale.
				columns.put(names[i].toLowerCase(Locale.ENGLISH), i);
			}
			while (cursor.moveToNext()) {
				T bean = clazz.getConstructor().newInstance();
				for (Field field : clazz.getFields()) {
					if (Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					Integer index = columns.get(field.getName().toLowerCase(Locale.ENGLISH));
					if (index == null) {
						continue;
					}
					// Boxed types take SQL NULL as null; primitives keep their default when the
					// column is NULL. Booleans are parsed from text, so only "true" in any letter
					// case gives true. Fields of other types stay unset.
					Class<?> type = field.getType();
					if (type == Long.class) {
						field.set(bean, cursor.isNull(index) ? null : cursor.getLong(index));
					} else if (type == long.class) {
						if (!cursor.isNull(index)) {
							field.setLong(bean, cursor.getLong(index));
						}
					} else if (type == Integer.class) {
						field.set(bean, cursor.isNull(index) ? null : cursor.getInt(index));
					} else if (type == int.class) {
						if (!cursor.isNull(index)) {
							field.setInt(bean, cursor.getInt(index));
						}
					} else if (type == Boolean.class) {
						field.set(bean, cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index)));
					} else if (type == boolean.class) {
						if (!cursor.isNull(index)) {
							field.setBoolean(bean, Boolean.parseBoolean(cursor.getString(index)));
						}
					} else if (type == String.class) {
						field.set(bean, cursor.getString(index));
					}
				}
				list.add(bean);
			}
		} finally {
			// Closes the cursor even when reflection fails.
			cursor.close();
		}
		return list;
	}
}
