package com.ralletor.bg.core.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class UniqIdFactory {
  private static final String sSep = "-";
  /**
   * The date is taken in the default time zone.
   */
  private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
  // stores the date of the last generated id for each prefix
  private static Hashtable sDate = new Hashtable(5);

  // stores the counter for each prefix
  private static Hashtable sCounter = new Hashtable(5);

  /**
   * Generates an id of the form prefix + date (yyyyMMdd) + "-" + counter; the counter restarts
   * every day.
   *
   * @param aPrefix_ the prefix, mostly a "type name" to give to all ids of the class of entities
   * @param aGeneratedIds The list of ids already generated, used to resume the counter
   * @return The new uniqueID based on the content of aPrefix_.
   */
  public static String GenerateUniqId(String aPrefix_, Enumeration aGeneratedIds) {
    StringBuffer retval = new StringBuffer(20);
    BG_TUInt32 counter = null;
    int pfxCounter;
    String today = sDateFormat.format(new Date());
    String pfxDate = (String) sDate.get(aPrefix_);

    // first use of this prefix: resume from the highest counter of today's generated ids
    if (pfxDate == null) {
      pfxDate = today;
      sDate.put(aPrefix_, pfxDate);
      // Matching ids start with prefix plus today's date, and l also skips the "-". Ids of other
      // days are ignored.
      String sea = aPrefix_ + today;
      int l = sea.length() + 1;
      int max = 0;
      // aGeneratedIds is read only on a prefix's first use since load or Reset(); later calls
      // ignore it.
      if (aGeneratedIds != null)
        while (aGeneratedIds.hasMoreElements()) {
          String id = (String) aGeneratedIds.nextElement();
          if (!id.startsWith(sea)) continue;
          int maxC = Integer.parseInt(id.substring(l));
          if (maxC > max) max = maxC;
        }
      pfxCounter = max;
    } // endof if(pfxDate == null)
    else if (!pfxDate.equals(today)) {
      pfxDate = today;
      sDate.put(aPrefix_, pfxDate);
      // A new day restarts the count, so the day's first id ends in "-1".
      pfxCounter = 0;
    } else {
      // Prefixes that have a date here also have a counter, because both are stored on every call.
      counter = (BG_TUInt32) sCounter.get(aPrefix_);
      pfxCounter = counter.intValue();
    }

    // On the first-use and new-day paths, a stored counter object is reused when one exists.
    if (counter == null) {
      // go back once more hoping for something or create a new one
      counter = (BG_TUInt32) sCounter.get(aPrefix_);
      if (counter == null) counter = new BG_TUInt32(pfxCounter);
    }

    // The counter is incremented before use. With no matching ids the first result ends in "-1";
    // with a highest match of 7 it ends in "-8".
    pfxCounter++;
    counter.setValue(pfxCounter);
    sCounter.put(aPrefix_, counter);

    // construct the id structure

    retval.append(aPrefix_);
    retval.append(pfxDate);
    retval.append(sSep);
    retval.append(pfxCounter);

    String generatedId = retval.toString();

    return (generatedId);
  }

  /** Reinitialize the idfactory */
  public static void Reset() {
    // After a reset, each prefix resumes from aGeneratedIds again on its next call.
    sDate = new Hashtable(5);

    sCounter = new Hashtable(5);
    return;
  }
}
