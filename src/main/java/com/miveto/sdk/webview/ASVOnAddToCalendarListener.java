/*
 * Receiver for ASVJSInterface.addToCalendar, which passes its nine page-supplied strings here
 * unchanged and in order.
 */
package com.miveto.sdk.webview;

public interface ASVOnAddToCalendarListener {

	public void onAddToCalendar(String eventTitle, String eventStartDate,
			String eventEndDate, String eventLocation, String eventNotes,
			String eventAlarm, String eventHasAlarm, String eventAllDay,
			String trackURL);

}
