package com.melriro;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Used for formatting the columns (date and decimal) from the table. For this to work we will
 * have to pass in the column index for comparison since this class will format
 * the date and decimal columns only.
 *
 */
public class ExpenseRowViewBinder implements SimpleCursorAdapter.ViewBinder
{
    /**
     * Returning true tells SimpleCursorAdapter that this method bound the view. It returns false
     * only for a null view or cursor. Every other column is shown as its raw string, and the view
     * must be a TextView.
     */
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        // No errors yet
        boolean bSuccess = true;

        // Make sure we have a valid view and cursor otherwise we have an error
        if (view == null || cursor == null)
        {
            bSuccess = false;
        }
        else
        {
            // Assume we will display the same string
            String strDisplayText = cursor.getString(columnIndex);

            // Check if we have a date or amount field and if so then format it
            if (columnIndex == ExpenseDBAdapter.getColumnIndex("date"))
            {
                strDisplayText = TextFormat.formatDateISOToUS(cursor.getString(columnIndex));
            }
            else if (columnIndex == ExpenseDBAdapter.getColumnIndex("amount"))
            {
                strDisplayText = TextFormat.formatAmount(cursor.getDouble(columnIndex));
            }

            // Set the display text
            ((TextView) view).setText(strDisplayText);
        }

        return bSuccess;
    }
}
