package com.ralletor.bg.core.server.bgtypes;

/**
 * Writing and reading must match. BG_EException, for example, changes the tokenizer syntax while
 * reading and installs the shared syntax again afterwards.
 */
public interface BG_IHumanReadable
{
  /** ***************************************************************************
   * Write the obects human readable representation onto a stream. To do this,
   * it should use the static methods of class BG_THumanReadableOutputStream.
   * In this way,
   * <ul>
   * <li> indenting will work correctly
   * <li> classnames will not be repeated all the time
   * <li> the stream on which the object writes to may be a stream derived from
   * the familiy of java.io.FilterOutputStream
   * </ul>
   *
   * @param   s     The writer to write to.
   * @exception  java.io.IOException   In case of a write error.
   */

  void BG_WriteTo(java.io.PrintWriter s) throws java.io.IOException;

  /** ***************************************************************************
   * Read the obects human readable representation from a stream. To do this,
   * it should use the static methods given with class BG_THumanReadableInputStream.
   *
   * @param   s     The stream tokenizer to read from.
   * @exception  BG_EHRSyntaxError   In case of wrong format of the syntax.
   */

  void BG_ReadFrom(java.io.StreamTokenizer s) throws java.io.IOException, BG_EHRSyntaxError;
}
