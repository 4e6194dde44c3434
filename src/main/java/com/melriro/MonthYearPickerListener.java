package com.melriro;

/**
 * Interface for calling back with the year and month once the user
 * is done (going back up to the activity that started the month and
 * year picker dialog).
 *
 */
public interface MonthYearPickerListener
{
    /**
     * Called when the user picks a date in the dialog and clicks "Set".
     *
     * @param year The selected year.
     * @param month The selected month.
     */
    void onPicked(int year, int month);
}
