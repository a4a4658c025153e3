package se.dorletro.skansen.tabs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.DatePicker;

import java.util.Calendar;

import se.dorletro.skansen.views.CalendarActivity;

/**
 * Displays the event calendar.
 */
public class CalendarGroupActivity extends BaseTabGroupActivity {

	/**
	 * Must be set before the date dialog is created; onCreateDialog reads it and the listener
	 * writes the picked date into it.
	 */
	private Calendar currentDisplaydate;

	public static final String CHILD_CALENDAR_VIEW = "calendarView";
	public static final String CHILD_EVENT_DETAIL_VIEW = "eventDetailView"; 

	/**
	 * Id for showDialog; onCreateDialog builds the date picker only for this value.
	 */
	private static final int DATE_DIALOG_ID = 999;

	private CalendarActivity calendarActivity;

	/**
	 * @return the current displaydate.
	 */
	public Calendar getCurrentDisplaydate() {
		return currentDisplaydate;
	}

	/**
	 * Sets the current dispalydate.
	 * @param currentDisplaydate - the new displaydate.
	 */
	public void setCurrentDisplaydate(Calendar currentDisplaydate) {
		this.currentDisplaydate = currentDisplaydate;
	}

	/**
	 * Gets a reference of the parent calendar view.
	 * @return the calendar activity
	 */
	public CalendarActivity getCalendarActivity() {
		return calendarActivity;
	}

	/**
	 * Sets a reference of the parent calendar view.
	 * @param calendarActivity - the calendar activity.
	 */
	public void setCalendarActivity(CalendarActivity calendarActivity) {
		this.calendarActivity = calendarActivity;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity(CHILD_CALENDAR_VIEW, new Intent(this, CalendarActivity.class));

	}

	// show date selector
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {
		// Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:

			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

				// the callback received when the user "sets" the date in the
				// dialog
				boolean fired = false;

				public void onDateSet(DatePicker view, final int selectedYear,
						final int selectedMonth, final int selectedDay) {
					// Only the first onDateSet reaching this listener is handled; later calls on
					// the same listener are ignored.
					if (!fired) {
						fired = true;
						// handle the selection only once, posted to the message queue
						Handler h = new Handler();
						// The update is posted to the message queue and runs after the dialog
						// callback has returned.
						h.post(new Runnable() {
							public void run() {
								currentDisplaydate.set(Calendar.YEAR, selectedYear);
								// Month is Calendar's zero-based value, as the picker reports it.
								currentDisplaydate.set(Calendar.MONTH, selectedMonth);
								currentDisplaydate.set(Calendar.DAY_OF_MONTH, selectedDay);
								// calendarActivity must have been set through setCalendarActivity
								// before a date is picked.
								calendarActivity.loadSelectedDate(selectedYear, selectedMonth, selectedDay);
							}
						});
					}
				}
			};

			dialog = new DatePickerDialog(this,
					listener, currentDisplaydate.get(Calendar.YEAR), currentDisplaydate.get(Calendar.MONTH),
					currentDisplaydate.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}
}
