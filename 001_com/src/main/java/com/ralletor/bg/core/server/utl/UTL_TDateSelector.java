/*
 * Turns a stored date-selector choice into a concrete Date. The choice is a Hashtable whose Val
 * entry names the mode. Today, Tomorrow and TodayPlus take the current date, shifted by zero, one
 * or Num days, with the hour and minute from the Time entry. JobDueDate returns the caller's date,
 * and Other returns the stored Date entry.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class UTL_TDateSelector {
	
	/**
	 * The first six strings are the values Val may hold; Val, Num, Date and Time are the keys read
	 * from the table.
	 */
	public final static String
	sDS4_Immediate
	="Immediate",
	sDS4_Today
	="Today",
	sDS4_Tomorrow
	="Tomorrow",
	sDS4_TodayPlus
	="TodayPlus",
	sDS4_JobDueDate
	="JobDueDate",
	sDS4_Other="Other",

	sDS4_Val="Val",
	sDS4_Num="Num",
	sDS4_Date="Date",
	sDS4_Time="Time"
	;
	
	/**
	 * A missing Val entry throws NullPointerException, and an unrecognised value returns null. The
	 * current date comes from the default time zone.
	 */
	public static Date DateSelectorPanel4Value2Date(
			Date jobduedate,Hashtable value){
		String val=(String)value.get(sDS4_Val);
		if(val.equals(sDS4_Today)){
			Date time=(Date)value.get(sDS4_Time);
			Calendar cal=GregorianCalendar.getInstance();
			Calendar caltime=GregorianCalendar.getInstance();caltime.setTime(time);
			
			// HOUR is the 12-hour field, so AM_PM is copied too. A Time of 14:30:45 gives HOUR 2
			// and PM, and the result is today at 14:30:00.000.
			cal.set(Calendar.HOUR,caltime.get(Calendar.HOUR));
			cal.set(Calendar.AM_PM,caltime.get(Calendar.AM_PM));
			cal.set(Calendar.MINUTE,caltime.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			return cal.getTime();
		}else if(val.equals(sDS4_Tomorrow)){
			Calendar cal=GregorianCalendar.getInstance();
			Date time=(Date)value.get(sDS4_Time);
			Calendar caltime=GregorianCalendar.getInstance();caltime.setTime(time);
			cal.add(Calendar.DATE,1);
			cal.set(Calendar.HOUR,caltime.get(Calendar.HOUR));
			cal.set(Calendar.AM_PM,caltime.get(Calendar.AM_PM));
			cal.set(Calendar.MINUTE,caltime.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			return cal.getTime();
		}else if(val.equals(sDS4_TodayPlus)){
			Calendar cal=GregorianCalendar.getInstance();
			Date time=(Date)value.get(sDS4_Time);
			int num=((Number)value.get(sDS4_Num)).intValue();
			Calendar caltime=GregorianCalendar.getInstance();caltime.setTime(time);
			cal.add(Calendar.DATE,num);
			cal.set(Calendar.HOUR,caltime.get(Calendar.HOUR));
			cal.set(Calendar.AM_PM,caltime.get(Calendar.AM_PM));
			cal.set(Calendar.MINUTE,caltime.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			return cal.getTime();
		}else if(val.equals(sDS4_JobDueDate)){
			return jobduedate;
		}else if(val.equals(sDS4_Other)){
			return (Date)value.get(sDS4_Date);
		}else{
			return null;
		}
	}

}
