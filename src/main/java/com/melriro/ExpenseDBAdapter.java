/*
 * Stores expenses in the local expense table and reads them back by date range. open must be
 * called before any insert, update, delete or query, because those calls use the database handle
 * it sets, and close releases that handle through the helper. Dates arrive as US month/day/year
 * text. Writes convert them with TextFormat.formatDateUSToISO, while range queries turn the bounds
 * into yyyy-MM-dd HH:mm:ss text that is compared against the stored date column.
 */
package com.melriro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ExpenseDBAdapter {

	protected static final String DATABASE_TABLE_EXPENSE = "expense";
	protected static final String KEY_EXPENSE_ROWID = "_id";
	protected static final String KEY_EXPENSE_DATE = "date";
	protected static final String KEY_EXPENSE_DESCRIPTION = "description";
	protected static final String KEY_EXPENSE_AMOUNT = "amount";
	protected static final String KEY_EXPENSE_PAYMENT_TYPE = "payment_type";
	protected static final String KEY_EXPENSE_RECEIPT_IMAGE = "receipt_image";

	/**
	 * Projection used by getExpenses; getColumnIndex resolves names against this same array, so
	 * its indexes match the cursor's columns only while the two stay in step.
	 */
	protected static String[] mSelectedColumns = { KEY_EXPENSE_ROWID,
			KEY_EXPENSE_DATE, KEY_EXPENSE_DESCRIPTION, KEY_EXPENSE_AMOUNT,
			KEY_EXPENSE_PAYMENT_TYPE, KEY_EXPENSE_RECEIPT_IMAGE };

	protected static final String DATABASE_TABLE_CREATE = "create table "
			+ DATABASE_TABLE_EXPENSE + " (" + KEY_EXPENSE_ROWID
			+ " integer primary key autoincrement, " + KEY_EXPENSE_DATE
			+ " text not null, " + KEY_EXPENSE_DESCRIPTION + " text, "
			+ KEY_EXPENSE_AMOUNT + " real not null, "
			+ KEY_EXPENSE_PAYMENT_TYPE + " integer, "
			+ KEY_EXPENSE_RECEIPT_IMAGE + " blob);";

	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private final Context mContext;
	/**
	 * These formatters parse the incoming bounds and format the SQL literal; SimpleDateFormat
	 * keeps internal state, so these instances suit use from one thread at a time.
	 */
	private SimpleDateFormat mDateFormatMMddyyyy = null;
	private SimpleDateFormat mDateFormatISO = null;

	public ExpenseDBAdapter(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext);

		// US date format
		mDateFormatMMddyyyy = new SimpleDateFormat("MM/dd/yyyy");
		// yyyy-MM-dd HH:mm:ss is SQLite's text format.
		mDateFormatISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	// ---opens the database---
	public ExpenseDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
		dbHelper.close();
	}

	// ---insert an expense into the database---
	public long insertExpense(String strDate, String strDesc, float fAmount,
			int iExpensePaymentType) throws ParseException {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_EXPENSE_DATE, TextFormat.formatDateUSToISO(strDate));
		initialValues.put(KEY_EXPENSE_DESCRIPTION, strDesc);
		initialValues.put(KEY_EXPENSE_AMOUNT, fAmount);
		initialValues.put(KEY_EXPENSE_PAYMENT_TYPE, iExpensePaymentType);
		return db.insert(DATABASE_TABLE_EXPENSE, null, initialValues);
	}

	// ---updates a expense---
	public boolean updateExpense(long rowId, String strDate, String strDesc,
			float fAmount, int iExpensePaymentType) throws ParseException {
		ContentValues args = new ContentValues();
		args.put(KEY_EXPENSE_DATE, TextFormat.formatDateUSToISO(strDate));
		args.put(KEY_EXPENSE_DESCRIPTION, strDesc);
		args.put(KEY_EXPENSE_AMOUNT, fAmount);
		args.put(KEY_EXPENSE_PAYMENT_TYPE, iExpensePaymentType);
		// Returns true when at least one row matched; _id is the primary key, so at most one row
		// changes.
		return db.update(DATABASE_TABLE_EXPENSE, args, KEY_EXPENSE_ROWID + "="
				+ rowId, null) > 0;
	}

	// ---deletes a particular expense---
	public boolean deleteExpense(long rowId) {
		// Follows the same rule as updateExpense: returns true only if the row existed and was
		// removed.
		return db.delete(DATABASE_TABLE_EXPENSE, KEY_EXPENSE_ROWID + "="
				+ rowId, null) > 0;
	}

	// ---retrieves expenses in a specified date range---
	public Cursor getExpenses(String strDateStart, String strDateEnd) {

		String strSelection = createDateClause(strDateStart, strDateEnd);

		// Newest dates come first, and a null clause makes the query return every row; the caller
		// owns the returned cursor and must close it.
		return db.query(DATABASE_TABLE_EXPENSE, mSelectedColumns, strSelection,
				null, null, null, KEY_EXPENSE_DATE + " desc");
	}

	// ---retrieves expense total in a specified date range---
	public float getExpenseTotal(String strDateStart, String strDateEnd) {

		float total = 0f;
		String strSelection = createDateClause(strDateStart, strDateEnd);

		// An aggregate without GROUP BY always yields one row, so moveToFirst succeeds even when
		// no expenses fall in the range.
		String[] columns = new String[] { "SUM(" + KEY_EXPENSE_AMOUNT + ")" };
		Cursor c = db.query(DATABASE_TABLE_EXPENSE, columns, strSelection,
				null, null, null, null);

		if (c.moveToFirst()) {
			total = c.getFloat(0);
		}
		// The cursor is closed here because it never leaves this method.
		c.close();

		return total;
	}

	protected void deleteAll() {
		// Drops and recreates the table through the helper, removing every row.
		dbHelper.onUpgrade(db, 0, 0);
	}

	/**
	 * Given a column name, get the index to be used to get column value.
	 * 
	 * @param columnName
	 * @return the column index, or -1 if not found
	 */
	public static int getColumnIndex(String columnName) {
		// Matching ignores case, so "AMOUNT" and "amount" both give 3, the position of the fourth
		// projection entry; a null or unknown name gives -1.
		int index = -1;
		int i = 0;

		if (columnName != null) {
			for (i = 0; i < mSelectedColumns.length; i++) {
				if (columnName.equalsIgnoreCase(mSelectedColumns[i])) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Creates a SQL date clause
	 * 
	 * @param strDateStart
	 * @param strDateEnd
	 * @return
	 */
	private String createDateClause(String strDateStart, String strDateEnd) {
		String dateClause = null;

		// Both bounds are needed: a missing or unparseable bound leaves the clause null, which
		// widens the query to all rows. Each bound is read as MM/dd/yyyy and rewritten as
		// yyyy-MM-dd 00:00:00, so the inclusive end bound is midnight at the start of that day.
		if (strDateStart != null && strDateEnd != null) {
			try {
				dateClause = KEY_EXPENSE_DATE
						+ ">='"
						+ mDateFormatISO.format(mDateFormatMMddyyyy
								.parse(strDateStart))
						+ "' AND "
						+ KEY_EXPENSE_DATE
						+ "<='"
						+ mDateFormatISO.format(mDateFormatMMddyyyy
								.parse(strDateEnd)) + "'";
			} catch (Exception e) {
			}
		}
		return dateClause;
	}
}
