/*
 * Stores and reads rows of the content table through a single SQLiteDatabase taken from
 * DatabaseHelper. The nested Fields enum is the one list of column names and SQL types:
 * DatabaseHelper builds and extends the table from it, and the queries here use it for column
 * names. insert works as an upsert keyed on contentID, using get to decide between a new row and a
 * call to update. Only insert and update write the descriptive fields, while updateOnSynch and the
 * small update methods change the user, rating, expiry and date columns of a row that already
 * exists.
 */
package com.zalrora.araloc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class ContentDB {
	/**
	 * This connection belongs to the DatabaseHelper that made this object, and this class never
	 * opens or closes it.
	 */
	private SQLiteDatabase db;
	public static final String TABLE_NAME = "content";

	/**
	 * The declaration order of the constants sets the column order of the CREATE TABLE statement
	 * built from get(), and each constant becomes one column.
	 */
	public enum Fields {
		_id("INTEGER PRIMARY KEY"), contentID("TEXT"), contentTitle("TEXT"), clientID(
				"TEXT"), serverUrl("TEXT"), packageFilePath("TEXT"), userID(
				"TEXT"), itemCount("INTEGER"), size("REAL"), userRated(
				"INTEGER"), expired("INTEGER"), contentAttributes("TEXT"), endDate(
				"INTEGER"), activationEndDate("INTEGER"), latestPublishDate(
				"INTEGER");

		public String type;
		public String name;

		Fields(String type) {
			// toString() of an enum constant is its identifier, so each column name matches the
			// constant name exactly, for example "contentTitle".
			this.name = this.toString();
			this.type = type;
		}

		/**
		 * A LinkedHashMap keeps declaration order, so _id comes first and latestPublishDate last
		 * when DatabaseHelper builds the table from this map.
		 */
		static LinkedHashMap<String, String> get() {
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

			for (Fields field : Fields.values())
				fields.put(field.name, field.type);

			return fields;
		}
	}

	/**
	 * The reference is read once here, so this object keeps pointing at the same SQLiteDatabase
	 * even after DatabaseHelper.close sets its own field to null.
	 */
	public ContentDB(DatabaseHelper dbHelper) {
		db = dbHelper.db;
	}

	/**
	 * Returns the first row whose contentID matches, or null when no row matches.
	 */
	public ContentRow get(String contentID) {
		ContentRow content = null;

		// The cursor is read by position below, so index 0 to 14 must stay in step with this array
		// whenever a column is added or moved.
		String[] columnNames = new String[] { Fields._id.name,
				Fields.contentID.name, Fields.contentTitle.name,
				Fields.clientID.name, Fields.serverUrl.name,
				Fields.packageFilePath.name, Fields.userID.name,
				Fields.itemCount.name, Fields.size.name,
				Fields.userRated.name, Fields.expired.name,
				Fields.contentAttributes.name, Fields.endDate.name,
				Fields.activationEndDate.name, Fields.latestPublishDate.name };

		String whereClause = Fields.contentID.name + " = ?";
		// String.valueOf on a null String gives "null", so get(null) looks for the literal text
		// "null" and does not match NULL columns.
		String[] whereArgs = new String[] { String.valueOf(contentID) };

		Cursor cursor = db.query(TABLE_NAME, columnNames, whereClause, whereArgs,
				null, null, null);

		if (cursor.moveToFirst()) {
			content = new ContentRow();
			content._id = cursor.getLong(0);
			content.contentID = cursor.getString(1);
			content.contentTitle = cursor.getString(2);
			content.clientID = cursor.getString(3);
			content.serverUrl = cursor.getString(4);
			content.packageFilePath = cursor.getString(5);
			content.userID = cursor.getString(6);
			content.itemCount = cursor.getInt(7);
			content.size = cursor.getDouble(8);
			// A flag is true only when the stored value is exactly 1, so 0, 2 or any other value
			// reads as false.
			content.userRated = cursor.getInt(9) == 1;
			content.expired = cursor.getInt(10) == 1;
			content.contentAttributes = cursor.getString(11);
			content.endDate = new Date(cursor.getLong(12));
			content.activationEndDate = new Date(cursor.getLong(13));
			content.latestPublishDate = new Date(cursor.getLong(14));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return content;
	}

	/**
	 * Only the descriptive fields go through, so _id, userID, userRated and expired on the passed
	 * row are ignored here.
	 */
	public long insert(ContentRow content) {
		return insert(content.contentID, content.contentTitle,
				content.clientID, content.serverUrl, content.packageFilePath,
				content.itemCount, content.size, content.contentAttributes,
				content.endDate, content.activationEndDate,
				content.latestPublishDate);
	}

	/**
	 * Upsert keyed on contentID, returning the row's _id in both cases.
	 */
	public long insert(String contentID, String contentTitle, String clientID,
			String serverUrl, String packageFilePath, int itemCount,
			double size, String contentAttributes, Date endDate,
			Date activationEndDate, Date latestPublishDate) {
		long key;

		// Looking the row up first means a repeated contentID overwrites the existing row instead
		// of adding a second row with the same contentID.
		ContentRow existingContent = get(contentID);

		if (existingContent != null) {
			update(contentID, contentTitle, clientID, serverUrl,
					packageFilePath, itemCount, size, contentAttributes,
					endDate, activationEndDate, latestPublishDate);
			// The update path keeps the existing _id, and because update does not touch userID,
			// userRated or expired, those values survive a repeated insert.
			key = existingContent._id;
		} else {
			String insertStatement = "insert into " + TABLE_NAME + "("
					+ Fields.contentID.name + "," + Fields.contentTitle.name
					+ "," + Fields.clientID.name + "," + Fields.serverUrl.name
					+ "," + Fields.packageFilePath.name + ","
					+ Fields.itemCount.name + "," + Fields.size.name + ","
					+ Fields.contentAttributes.name + "," + Fields.endDate.name
					+ "," + Fields.activationEndDate.name + ","
					+ Fields.latestPublishDate.name
					+ ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";
			SQLiteStatement statement = db.compileStatement(insertStatement);
			statement.bindString(1, contentID);
			statement.bindString(2, contentTitle);
			statement.bindString(3, clientID);
			statement.bindString(4, serverUrl);
			if (packageFilePath != null)
				statement.bindString(5, packageFilePath);
			else
				statement.bindNull(5);

			// The numbers are bound as text, and SQLite's INTEGER and REAL column affinity turns
			// numeric text back into numbers, so itemCount 12 is stored as the integer 12 and size
			// 3.5 as the real 3.5.
			statement.bindString(6, String.valueOf(itemCount));
			statement.bindString(7, String.valueOf(size));
			statement.bindString(8, contentAttributes);
			if (endDate != null)
				statement.bindLong(9, endDate.getTime());
			else
				statement.bindNull(9);

			if (activationEndDate != null)
				statement.bindLong(10, activationEndDate.getTime());
			else
				statement.bindNull(10);

			if (latestPublishDate != null)
				statement.bindLong(11, latestPublishDate.getTime());
			else
				statement.bindNull(11);
			// executeInsert returns the new rowid, which is _id because _id is INTEGER PRIMARY
			// KEY, or -1 if the insert fails.
			key = statement.executeInsert();
			statement.close();
		}

		return key;
	}

	/**
	 * Overwrites the descriptive columns of every row with this contentID, and does nothing when
	 * no row matches.
	 */
	public void update(String contentID, String contentTitle, String clientID,
			String serverUrl, String packageFilePath, int itemCount,
			double size, String contentAttributes, Date endDate,
			Date activationEndDate, Date latestPublishDate) {
		String updateStatement = "update " + TABLE_NAME + " set "
				+ Fields.contentTitle.name + " = ?, " + Fields.clientID.name
				+ " = ?, " + Fields.serverUrl.name + " = ?, "
				+ Fields.packageFilePath.name + " = ?, " + Fields.itemCount.name
				+ " = ?, " + Fields.size.name + " = ?,"
				+ Fields.contentAttributes.name + " = ?," + Fields.endDate.name
				+ " = ?," + Fields.activationEndDate.name + " = ?,"
				+ Fields.latestPublishDate.name + " = ?  where "
				+ Fields.contentID.name + " = ?";

		SQLiteStatement statement = db.compileStatement(updateStatement);
		statement.bindString(1, contentTitle);
		statement.bindString(2, clientID);
		statement.bindString(3, serverUrl);

		if (packageFilePath != null)
			statement.bindString(4, packageFilePath);
		else
			statement.bindNull(4);

		statement.bindString(5, String.valueOf(itemCount));
		statement.bindString(6, String.valueOf(size));
		statement.bindString(7, contentAttributes);

		if (endDate != null)
			statement.bindLong(8, endDate.getTime());
		else
			statement.bindNull(8);

		if (activationEndDate != null)
			statement.bindLong(9, activationEndDate.getTime());
		else
			statement.bindNull(9);

		if (latestPublishDate != null)
			statement.bindLong(10, latestPublishDate.getTime());
		else
			statement.bindNull(10);

		// contentID fills the eleventh and last placeholder, the one in the where clause, so it
		// has to be bound after the ten set values.
		statement.bindString(11, contentID);

		statement.execute();
		statement.close();
	}

	/**
	 * Writes the user, rating, expiry, attribute and date columns. A null userID or null date is
	 * stored as SQL NULL, and the booleans are stored as 1 or 0.
	 */
	public void updateOnSynch(String contentID, String userID,
			boolean userRated, boolean expired, Date endDate,
			String contentAttributes, Date activationEndDate,
			Date latestPublishDate) {
		String updateStatement = "update " + TABLE_NAME + " set "
				+ Fields.userID.name + " = ?, " + Fields.userRated.name
				+ " = ?, " + Fields.expired.name + " = ?, " + Fields.endDate.name
				+ " = ?, " + Fields.contentAttributes.name + " = ?, "
				+ Fields.activationEndDate.name + " = ?,"
				+ Fields.latestPublishDate.name + " = ? where "
				+ Fields.contentID.name + " = ?";

		SQLiteStatement statement = db.compileStatement(updateStatement);
		if (userID != null)
			statement.bindString(1, userID);
		else
			statement.bindNull(1);

		statement.bindLong(2, userRated ? 1 : 0);
		statement.bindLong(3, expired ? 1 : 0);
		if (endDate != null)
			statement.bindLong(4, endDate.getTime());
		else
			statement.bindNull(4);

		statement.bindString(5, contentAttributes);

		if (activationEndDate != null)
			statement.bindLong(6, activationEndDate.getTime());
		else
			statement.bindNull(6);

		if (latestPublishDate != null)
			statement.bindLong(7, latestPublishDate.getTime());
		else
			statement.bindNull(7);

		statement.bindString(8, contentID);

		statement.execute();
		statement.close();
	}

	public void updateUserRated(String contentID, boolean userRated) {
		String updateStatement = "update " + TABLE_NAME + " set "
				+ Fields.userRated.name + " = ? where " + Fields.contentID.name
				+ " = ?";

		SQLiteStatement statement = db.compileStatement(updateStatement);
		// The text "1" or "0" is turned into an integer by the INTEGER affinity of the column,
		// which is what get and getByClientID compare against 1.
		statement.bindString(1, userRated ? "1" : "0");
		statement.bindString(2, contentID);
		statement.execute();
		statement.close();
	}

	public void updateExpired(String contentID, boolean expired) {
		String updateStatement = "update " + TABLE_NAME + " set "
				+ Fields.expired.name + " = ? where " + Fields.contentID.name
				+ " = ?";

		SQLiteStatement statement = db.compileStatement(updateStatement);
		statement.bindString(1, expired ? "1" : "0");
		statement.bindString(2, contentID);
		statement.execute();
		statement.close();
	}
	
	/**
	 * A null date is stored as NULL, and any other date is stored as milliseconds from
	 * Date.getTime().
	 */
	public void updateActivationEndDate(String contentID, Date ActivationEndDate) {
		String updateStatement = "update " + TABLE_NAME + " set "
				+ Fields.activationEndDate.name + " = ? where " + Fields.contentID.name
				+ " = ?";

		SQLiteStatement statement = db.compileStatement(updateStatement);
		if(ActivationEndDate != null)
			statement.bindLong(1, ActivationEndDate.getTime());
		else statement.bindNull(1);
		statement.bindString(2, contentID);
		statement.execute();
		statement.close();
	}

	/**
	 * Removes every row with this contentID, and has no effect when there is none.
	 */
	public void delete(String contentID) {
		String deleteStatement = "delete from " + TABLE_NAME + " where "
				+ Fields.contentID.name + " = ?";
		SQLiteStatement statement = db.compileStatement(deleteStatement);
		statement.bindString(1, contentID);
		statement.execute();
		statement.close();
	}

	/**
	 * True as soon as any row exists for this contentID, whatever the contents of its columns, so
	 * it tests only that a row exists.
	 */
	public boolean checkContentIsDownloaded(String contentID) {
		boolean isDled = false;

		String[] columnNames = new String[] { Fields._id.name };
		String whereClause = Fields.contentID.name + " = ?";
		String[] whereArgs = new String[] { String.valueOf(contentID) };
		Cursor cursor = db.query(TABLE_NAME, columnNames, whereClause, whereArgs,
				null, null, null);

		if (cursor.moveToFirst()) {
			isDled = true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return isDled;
	}

	/**
	 * Returns every row for a client, or an empty list (never null) when nothing matches.
	 */
	public List<ContentRow> getByClientID(String clientID) {
		List<ContentRow> content = new ArrayList<ContentRow>();

		String[] columnNames = new String[] { Fields._id.name,
				Fields.contentID.name, Fields.contentTitle.name,
				Fields.clientID.name, Fields.serverUrl.name,
				Fields.packageFilePath.name, Fields.userID.name,
				Fields.itemCount.name, Fields.size.name,
				Fields.userRated.name, Fields.expired.name,
				Fields.contentAttributes.name, Fields.endDate.name,
				Fields.activationEndDate.name, Fields.latestPublishDate.name };

		String whereClause = Fields.clientID.name + " = ?";
		String[] whereArgs = new String[] { String.valueOf(clientID) };
		// The rows come back sorted by title in ascending order, using SQLite's default comparison
		// of text.
		String orderBy = Fields.contentTitle.name + " asc";

		Cursor cursor = db.query(TABLE_NAME, columnNames, whereClause, whereArgs,
				null, null, orderBy);

		// moveToFirst has to succeed before the do-while starts, otherwise an empty result would
		// be read at an invalid position.
		if (cursor.moveToFirst()) {
			do {
				ContentRow ref = new ContentRow();
				ref._id = cursor.getLong(0);
				ref.contentID = cursor.getString(1);
				ref.contentTitle = cursor.getString(2);
				ref.clientID = cursor.getString(3);
				ref.serverUrl = cursor.getString(4);
				ref.packageFilePath = cursor.getString(5);
				ref.userID = cursor.getString(6);
				ref.itemCount = cursor.getInt(7);
				ref.size = cursor.getDouble(8);
				ref.userRated = cursor.getInt(9) == 1;
				ref.expired = cursor.getInt(10) == 1;
				ref.contentAttributes = cursor.getString(11);
				ref.endDate = new Date(cursor.getLong(12));
				ref.activationEndDate = new Date(cursor.getLong(13));
				ref.latestPublishDate = new Date(cursor.getLong(14));
				content.add(ref);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return content;
	}

	/**
	 * Reads only _id and stops after the first row, so the answer is true when the table holds at
	 * least one row of any kind.
	 */
	public boolean hasContent() {
		boolean hasContent = false;

		String[] columnNames = new String[] { Fields._id.name };
		Cursor cursor = db
				.query(TABLE_NAME, columnNames, null, null, null, null,
						null);
		if (cursor.moveToFirst()) {
			hasContent = true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return hasContent;
	}
}
