package com.ralletor.bg.core.server.utl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A rdb file reader/writer. Use Inflate() to load the file, Stream() to write it to another file.
 *
 * <p>An R-D-B file contains comment lines (starting with ';' or '#', or any other line that is
 * no topic and has no ':' or '='), topic lines
 * (<code>[ TOPIC ]</code>) and item lines (<code>key : value</code> or <code>key = value</code>,
 * optionally followed by a ';' or '#' comment). Leading and trailing blanks of each line are
 * suppressed.
 *
 * <p>The output of the RDB input is an Hashtable containing a series of keys being String objects
 * (one per topic) and a series of Hashtable objects that contain per each item declared in the
 * topic, another key/value combination. All resulting keys are trimmed Strings.
 *
 * <p>The output, when streamed to another file, is as follows :
 *
 * <p>Only the topics listed in the dictionary now are output, no matter the presence or absence of
 * these topics in the original input. Only the items listed in the topics now are output. The item
 * value can be changed - the output will hold the new value instead of the original one. Each item
 * is written once, with its final value.
 *
 * <p>Comment lines are written where they were; empty lines are dropped. Topics and items are
 * written where they have been, together with their end-of-line comments. Items of a topic that
 * were not in the original input are written at the end of that topic; new topics and their items
 * are appended at the end, in the order they are retrieved from the hashtable.
 */
public class UTL_TRDBContents {
  /* Constants */
  private static final char sComment1 = ';';
  private static final char sComment2 = '#';
  private static final char sTopicB = '[';
  private static final char sTopicE = ']';
  private static final char sItemEq1 = ':';
  private static final char sItemEq2 = '=';
  private static final String sItemEq = " : ";

  /* Line types */
  private static final short sCommentLine = 1;
  private static final short sTopicLine = 2;
  private static final short sItemLine = 3;
  private static final short sEmptyLine = 4;

  /* The names of the topics are keys and in turn, */
  //  there is a Hashtable for each topic that keeps the
  //  items (as keys) and their value
  private Hashtable iTopics;

  /* Each line is kept here during the parsing, as well
  as it will be at the writing. */
  private Vector iLines;

  public UTL_TRDBContents() {
    this(50, 250);
  }

  /* aNbrTopics = the initial anticipated number of topics
     will grow at need, as many topics re needed*/
  public UTL_TRDBContents(int aNbrTopics, int aNbrLines) {
    iTopics = new Hashtable(aNbrTopics);
    iLines = new Vector(aNbrLines + 1);
  }

  /** Give the contents of the rdb dictionary. */
  public Hashtable GetTopics() {
    return iTopics;
  }

  /**
   * Parse the input stream. Build the structures that will reflect the contents of the RDB file.
   */
  public void Inflate(InputStream aRdbInp) throws IOException {
    BufferedReader rdbIn = new BufferedReader(new InputStreamReader(aRdbInp));

    //
    //  take the stream and extract the contents
    //
    String line;
    String currTopic = null;
    Hashtable currTopicDict = null;

    while ((line = rdbIn.readLine()) != null) {
      iLines.addElement(line.trim());
    }
    for (Enumeration en1 = iLines.elements(); en1.hasMoreElements(); ) {
      line = (String) en1.nextElement();
      short lineType = CalcLineType(line);
      if (lineType == sCommentLine || lineType == sEmptyLine) {
        /* Nothing, just write these lines whenever, wherever they are in the file */
        continue;
      } else if (lineType == sTopicLine) {
        if (currTopic != null) iTopics.put(currTopic, currTopicDict);
        //
        //  new topic, new dict
        //
        currTopic = ParseTopic(line);
        currTopicDict = new Hashtable(10);
      } else if (currTopicDict != null) { // item line
        String[] p = ParseItem(line);
        currTopicDict.put(p[0], p[1]);
      }
    }
    if (currTopic != null) iTopics.put(currTopic, currTopicDict);

  } // end Inflate()

  /**
   * Write the RDB contents to the output stream. Prerequisite : The input and output files are
   * different .
   */
  public void Stream(OutputStream aRdbOut) throws IOException {
    //
    // Copying the iTopics structure to be used by this method (the topics and their
    //   items are to be removed as they are written).
    //
    Hashtable topicsToHandle = new Hashtable(iTopics.size());
    Hashtable h;
    Hashtable itemsToHandle = null;
    for (Enumeration en2 = iTopics.keys(); en2.hasMoreElements(); ) {
      String t = (String) en2.nextElement();
      h = (Hashtable) iTopics.get(t);
      itemsToHandle = new Hashtable(h.size());
      for (Enumeration en3 = h.keys(); en3.hasMoreElements(); ) {
        String i = (String) en3.nextElement();
        itemsToHandle.put(i, h.get(i));
      }
      topicsToHandle.put(t, itemsToHandle);
    }

    BufferedWriter rdbOut = new BufferedWriter(new OutputStreamWriter(aRdbOut));

    String line;
    String currTopic = null;
    Hashtable currTopicDict = null;

    //
    //   Trigger the last topic end sequence too
    //
    String ts = "[__flUShtopic__]";
    iLines.addElement(ts);

    for (Enumeration en1 = iLines.elements(); en1.hasMoreElements(); ) {
      line = (String) en1.nextElement();
      short lineType = CalcLineType(line);
      if (lineType == sEmptyLine) {
        /* Nothing, just forget these lines whenever, wherever they are in the file */
        continue;
      } else if (lineType == sCommentLine) {
        /* Copy this line to the output */
        rdbOut.write(line);
      } else if (lineType == sTopicLine) {
        /* Write the rest of the items of the in-between topics */
        if (currTopic != null) { // to skip the first loop occurrence
          // write the remaining key/values
          String itemValue;
          for (Enumeration en4 = itemsToHandle.keys(); en4.hasMoreElements(); ) {
            String i = (String) en4.nextElement();
            itemValue = (String) itemsToHandle.get(i);
            rdbOut.write(FormatItem(i, itemValue, null));
            rdbOut.newLine();
          }
        }

        //
        //  first write this topic
        //
        currTopic = ParseTopic(line);
        currTopicDict = (Hashtable) iTopics.get(currTopic);
        if (currTopicDict == null) {
          /* Forget this line and the upcoming items
          until a new topic comes */
          currTopic = null;
          continue;
        }
        rdbOut.write(line);

        //
        // and get its items
        //
        itemsToHandle = (Hashtable) topicsToHandle.remove(currTopic);
        if (itemsToHandle == null) itemsToHandle = new Hashtable();
      } // end if topic
      else { // item line
        //
        //  is this topic valid ?
        //
        if (currTopic == null) {
          continue;
        }
        String[] p = ParseItem(line);
        // remove that one, it's not supposed to be written again
        String itemValue = (String) itemsToHandle.remove(p[0]);
        if (itemValue == null) {
          continue;
        }

        // construct the nibbles for printing and write the line
        rdbOut.write(FormatItem(p[0], itemValue, p[2]));
      } // end if item
      rdbOut.newLine();
    } // end takes_each_line

    //
    //   Don't write the topic that was used to trigger the last topic end
    //
    iLines.removeElementAt(iLines.size() - 1);

    //
    //  Write the left topics and their items. They're in the
    //    topicsToHandle Hashtable. Each topic has its items
    //    associated in the form of another Hashtable, same
    //    as they are in the iTopics structure
    //
    for (Enumeration en2 = topicsToHandle.keys(); en2.hasMoreElements(); ) {
      currTopic = (String) en2.nextElement();
      itemsToHandle = (Hashtable) topicsToHandle.get(currTopic);
      rdbOut.write(FormatTopic(currTopic, null));
      rdbOut.newLine();
      String itemValue;
      for (Enumeration en3 = itemsToHandle.keys(); en3.hasMoreElements(); ) {
        String i3 = (String) en3.nextElement();
        itemValue = (String) itemsToHandle.get(i3);
        rdbOut.write(FormatItem(i3, itemValue, null));
        rdbOut.newLine();
      }
    }

    rdbOut.flush();
  } // end stream

  /* Figure out the line type */
  private static final short CalcLineType(String aStr) {
    //  empty
    if (aStr == null || aStr.length() <= 0) return (sEmptyLine);
    //  comment
    char ch0 = aStr.charAt(0);
    if (ch0 == sComment1 || ch0 == sComment2) return (sCommentLine);
    //  topic
    if (ch0 == sTopicB) return (sTopicLine);
    //  item
    if (aStr.indexOf(sItemEq1) >= 0 || aStr.indexOf(sItemEq2) >= 0) return (sItemLine);
    //  neither: kept where it is, as a comment
    return (sCommentLine);
  }

  /*  Parse the topic on one line, return it as a string (without the ['s and ]'s) */
  private static final String ParseTopic(String aLine) {
    int ind = 0;
    ind = aLine.indexOf(sTopicE);
    return (aLine.substring(1, ind).trim());
  }

  /*  Parse the item on one line, return it in a 3-element array.
  Item, value, the comment at the end of the line.
  Example
    line                        returns
    aaa = aba; sadfsfsda      { "aaa", "aba", "; sadfsfsda" }
      aaa = aba                   { "aaa", "aba", "" }
        aaa = aba                 { "aaa", "aba", "" }
       aaa = aba #               { "aaa", "aba", "#" }
       aaa = aba ;              { "aaa", "aba", ";" }
       aaa = aba ; # # ; a ; ; ; ; { "aaa", "aba", "; # # ; a ; ; ; ;" }
    */
  private static final String[] ParseItem(String aLine) {
    String[] retval = new String[3];
    int ind1 = aLine.indexOf(sItemEq1);
    int ind2 = aLine.indexOf(sItemEq2);
    int ind;
    if (ind1 < 0) ind = ind2;
    else if (ind2 < 0) ind = ind1;
    else ind = (ind1 < ind2) ? ind1 : ind2;
    retval[0] = aLine.substring(0, ind).trim();

    ind1 = aLine.indexOf(sComment1);
    ind2 = aLine.indexOf(sComment2);
    int ind_;
    if (ind1 < 0) ind_ = ind2;
    else if (ind2 < 0) ind_ = ind1;
    else ind_ = (ind1 < ind2) ? ind1 : ind2;
    if (ind_ < 0) { // last item = value
      retval[1] = aLine.substring(ind + 1).trim();
      retval[2] = "";
    } else {
      retval[1] = aLine.substring(ind + 1, ind_).trim();
      retval[2] = aLine.substring(ind_);
    }
    return retval;
  }

  /* Format the topic and its comment */
  private static final String FormatTopic(String aTopic, String aComm) {
    StringBuffer retval = new StringBuffer(255);
    retval.append('[').append(aTopic).append(']');
    if (aComm != null) retval.append(" ").append(aComm);
    return retval.toString();
  }

  /* Format the item key and value and its comment */
  private static final String FormatItem(String aKey, String aVal, String aComm) {
    StringBuffer retval = new StringBuffer(255);
    retval.append(aKey).append(sItemEq).append(aVal);
    if (aComm != null) retval.append(" ").append(aComm);
    return retval.toString();
  }
}
