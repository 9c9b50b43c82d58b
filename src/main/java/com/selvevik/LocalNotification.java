/*
 * Schedules and cancels alarms whose broadcasts reach AlarmReceiver, which shows them as
 * notifications. instance() sets the reflection fields for UnityPlayer.currentActivity; without
 * them getActivity() falls back to the public _activity field. Each alarm is a broadcast
 * PendingIntent whose request code is the caller's id, so a later registration with the same id
 * replaces the earlier alarm and unregistNotification finds it by that id alone.
 */
package com.selvevik;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotification {
	
	// singleton instance
	private static LocalNotification _instance = null;
	
	// unity activity object
	private static Field _unityPlayerActivityField;
	private static Class<?> _unityPlayerClass;
	
	static public LocalNotification instance() {
		
		// Reflection failures are only logged; the instance is still created and getActivity then
		// relies on _activity.
		if (_instance == null) {
			
			try {
				_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			}
			catch (ClassNotFoundException e) {
				Log.i("Selvevik", "could not find UnityPlayer class: " + e.getMessage());
			} catch (NoSuchFieldException e) {
				Log.i("Selvevik", "could not find currentActivity field: " + e.getMessage());
			} catch (Exception e) {
				Log.i("Selvevik", "unkown exception occurred locating getActivity(): " + e.getMessage());
			}
			
			_instance = new LocalNotification();
		}
		
		return (_instance);
	}

	/**
	 * If neither this field nor the UnityPlayer field yields an activity, getActivity returns null
	 * and every register or unregister call throws NullPointerException.
	 */
	public static Activity _activity;
    
    private static Activity getActivity() {
    	
    	if (_unityPlayerActivityField != null) {
    		
	    	try {

    			return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
	    	}
	    	catch (Exception e) {
		        Log.i("Selvevik", "error getting currentActivity: " + e.getMessage());
	    	}
    	}
    	
    	return _activity;
    }
	
	
	//Regist Local Notification
	public boolean registNotification(String contentTitle, String contentText,
			String triggertime,	String pictureName,
			int _id, boolean sound) {
		
		Context context = getActivity().getApplicationContext();
		Intent intent = new Intent(context, AlarmReceiver.class); 

		intent.putExtra("tickerText", contentText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);

        // sound setting
        intent.putExtra("sound", sound);
		// An empty pictureName leaves the extra out, so AlarmReceiver shows no picture; null is
		// not equal to "" and is still added.
		if(!"".equals(pictureName))
		{
			intent.putExtra("pictureName", pictureName);
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same id,
		// and AlarmManager.set replaces any alarm already set for it.
		PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT);

		// The time is parsed in the device's default time zone; a string that does not match the
		// pattern returns false before any alarm is set.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");  
		Date date;
		try {
			date = formatter.parse(triggertime);		
		} catch (ParseException e) {
			return false;
		}

		long diff = date.getTime() - System.currentTimeMillis();
		// A time in the past is refused; a difference of exactly 0 is still scheduled.
		if(diff < 0){
			return false;
		}else{
			am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
			return true;
		}
	}

	/**
	 * Works like the overload above without a picture; note that contentText comes before
	 * contentTitle here.
	 */
	public boolean registNotification(String contentText, String contentTitle, String triggertime, boolean sound, int _id) {
		
		Context context = getActivity().getApplicationContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		
		intent.putExtra("tickerText", contentText);
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText", contentText);
        intent.putExtra("sound", sound);	
        
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");  
		Date date;
		try
		{
			date = formatter.parse(triggertime);		
		}
		catch (ParseException  e) {
			return false;
		}
		long diff = date.getTime() - System.currentTimeMillis();
		if(diff < 0)
		{
			return false;
		}else{
			am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
			return true;
		}
		
	}

	/**
	 * time is a delay in seconds, so 60 fires one minute from now; request code 0 makes each call
	 * replace the previous one and share its slot with id 0 from the other overloads.
	 */
	public void registNotification(String tickerText, String contentTitle, String contentText, int time, boolean sound) {

		Context context = getActivity().getApplicationContext();        
		Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contentTitle", contentTitle);
        intent.putExtra("contentText", contentText);
        intent.putExtra("sound", sound);
        
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, time);
		
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);		
        
	}

	public boolean unregistNotification(int id) {

		Context context = getActivity().getApplicationContext();
		AlarmManager am =(AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches;
		// matching ignores extras, so this bare intent finds one registered with any content.
		boolean isWorking = (PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE) != null);
		if(isWorking)
		{
			PendingIntent pi = PendingIntent.getBroadcast(context,  id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Both the alarm and the PendingIntent are cancelled, so a later FLAG_NO_CREATE lookup
			// for this id returns null.
			am.cancel(pi);
			pi.cancel();
			return true;
		}else{
			return false;
		}			
	}

	/**
	 * ids is comma separated, e.g. "3,7,12", and empty when there is none; a non-numeric entry
	 * throws NumberFormatException and stops the loop.
	 */
	public void unregistAllNotification(String ids) {
		
		// parseInt does not trim, so "3, 7" fails on " 7"; ids with no pending alarm are passed
		// over because the boolean result is ignored.
		String[] arr = ids.isEmpty() ? new String[0] : ids.split(",");
		for (int idx = 0; idx < arr.length; idx++) {
			
			int id = Integer.parseInt(arr[idx]);
			this.unregistNotification(id);
		}
	}
}
