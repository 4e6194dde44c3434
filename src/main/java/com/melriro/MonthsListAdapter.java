package com.melriro;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Supplies the month names shown in the month grid.
 *
 */
public class MonthsListAdapter extends BaseAdapter
{
    private Context mContext;
    private String[] mMonthNames = null;
    private String mSelectedMonthName = null;

    /**
     * Constructor.
     *
     * @param c The context.
     * @param monthNames The month names to display.
     */
    public MonthsListAdapter(Context c, String[] monthNames)
    {
        mContext = c;
        // The array is stored by reference, and getCount() follows its length.
        mMonthNames = monthNames;
    }

    /**
     * @return The number of months.
     */
    public int getCount()
    {
        return mMonthNames.length;
    }

    /**
     * Returns null for every position, as getItemId returns 0; callers work from the position
     * instead.
     */
    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    /**
     *
     * @param position The position of the item within the adapter's data set whose view we want.
     * @param convertView The old view to reuse, if possible. Note:  You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to
     *                    convert this view to display the correct data, this method can create a new
     *                    view.
     * @param parent The parent that this view will eventually be attached to.
     * @return The text view showing the month name.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Create or reuse a text view to hold the month name
        TextView txtMonth;
        // A reused view gets its text, colour and size set again below, so no stale month name
        // remains.
        if (convertView == null)
        {
            txtMonth = new TextView(mContext);
        }
        else
        {
            txtMonth = (TextView)convertView;
        }

        // Set the view attributes
        txtMonth.setText(mMonthNames[position]);
        txtMonth.setTextColor(Color.BLACK);
        // With a single argument, setTextSize uses scaled pixels (sp).
        txtMonth.setTextSize(18);

        return txtMonth;
    }
}
