package com.ralletor.bg.core.server.templatenames;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts a C strftime pattern into a SimpleDateFormat pattern and formats the date with it. For
 * example, "%Y-%m-%d at" becomes "yyyy-MM-dd 'at'".
 */
class T_TTimeFormatter

{	
	/**
	 * Shared instance. It is only used inside the synchronized block below, because applyPattern
	 * changes its state.
	 */
	static private SimpleDateFormat sFmt = new SimpleDateFormat();
	static String format(Date date, String strftime)
	{
		// convert the strftime string into a SimpleDateFormat string
		StringBuffer buf = new StringBuffer(50);
		for (int i = 0; i < strftime.length(); ++i)
		{
			char ch = strftime.charAt(i);
			if (ch != '%')
			{
				// literal text: runs of letters are quoted for SimpleDateFormat, a quote is doubled
				if (ch == '\'') buf.append("''");
				else if (!Character.isLetter(ch)) buf.append(ch);
				else
				{
					// A run of letters is quoted as one piece because SimpleDateFormat would
					// otherwise read the letters as pattern letters.
					int end = i;
					while (end < strftime.length() && Character.isLetter(strftime.charAt(end))) end++;
					buf.append('\'').append(strftime, i, end).append('\'');
					// The loop increments i, so scanning resumes at the first character after the
					// run.
					i = end - 1;
				}
				continue;
			}
			// A lone '%' at the end of the pattern is dropped.
			if (++i == strftime.length()) break;

			ch = strftime.charAt(i);
			// skip the E and Q modifiers
			if (ch == 'E')
			{
				// The modifier itself is discarded and the following character is read as the
				// conversion.
				if (++i == strftime.length()) break;
			}
			else if (ch == 'Q')
			{
				if (++i == strftime.length()) break;
			}

			// Conversion characters not listed below add nothing to the pattern.
			switch (ch = strftime.charAt(i))
			{
			case '%':
				buf.append("%");
				break;
	
	//%A   Full weekday name
			case 'A':
				buf.append("EEEE");
				break;
	//%a   Abbreviated weekday name
			case 'a':
				buf.append("EEE");
				break;
	//%B   Full month name
			case 'B':
				buf.append("MMMM");
				break;
	//%b   Abbreviated month name
			case 'b':
				buf.append("MMM");
				break;
	//%c   Appropriate date and time representation
			case 'c':
				// This is formatted right away with a default-style DateFormat and embedded as a
				// quoted literal.
				buf.append("'").append(sFmt.getDateTimeInstance().format(date)).append("'");
				break;
	//%d   Day of the month as a decimal number (01-31)
			case 'd':
				buf.append("dd");
				break;
	//%H   Hour in 24-hour format (00-23)
			case 'H': 
				buf.append("HH");
				break;
	//%I   Hour in 12-hour format (01-12)
			case 'I': 
				buf.append("hh");
				break;
	//%j   Day of the year as a decimal number (001-366)
			case 'j': 
				buf.append("DDD");
				break;
	//%M   Minute as a decimal number (00-59)
			case 'M': 
				buf.append("mm");
				break;
	//%m   Month as a decimal number (01-12)
			case 'm': 
				buf.append("MM");
				break;
	//%p   Current locale's A.M./P.M. indicator for 12-hour clock
			case 'p': 
				buf.append("a");
				break;
	//%S   Second as a decimal number (00-59)
			case 'S': 
				buf.append("ss");
				break;
	//%U   Week of the year as a decimal number, Sunday as first day of week (00-53)
	//%W   Week of the year as a decimal number, Monday as first day of week (00-53)
			case 'U':
			// Both map to the same locale-dependent week-of-year field.
			case 'W': 
				buf.append("ww");
				break;
	//%w   Weekday as a decimal number, Sunday = 0
			case 'w': 
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// Calendar numbers Sunday as 1, so Wednesday (4) yields 3.
					buf.append("'").append(cal.get(Calendar.DAY_OF_WEEK) - 1).append("'");
				}
				break;
	//%X   Appropriate time representation
			case 'X':
				buf.append("'").append(sFmt.getTimeInstance().format(date)).append("'");
				break;
	//%x   Appropriate date representation
			case 'x':
				buf.append("'").append(sFmt.getDateInstance().format(date)).append("'");
				break;
	//%Y   Year with century
			case 'Y': 
				buf.append("yyyy");
				break;
	//%y   Year without century (00-99)
			case 'y': 
				buf.append("yy");
				break;
	//%Z or %z Time zone name or abbreviation.
			case 'Z':
			case 'z':
				buf.append("zzz");
				break;
			}
		}
		String time;
		// The pattern and the format call share one lock so that another thread cannot change the
		// pattern in between.
		synchronized (sFmt)
		{
			sFmt.applyPattern(buf.toString());
			time = sFmt.format(date);
		}
		return time;
	}
	static void main(String[] args)
	{
		try
		{
			System.out.println(T_TTimeFormatter.format(new Date(), args[0]));
		}catch(Exception ex){ex.printStackTrace();}
	}
}
