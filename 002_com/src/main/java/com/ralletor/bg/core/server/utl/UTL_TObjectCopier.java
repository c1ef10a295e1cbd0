package com.ralletor.bg.core.server.utl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class produces a deep copy of an object.
 *
 */
public class UTL_TObjectCopier {
  /**
   * Copies the serializable object
   *
   * @param aObject Object to be copied.
   * @return Copied object.
   */
  public static Object Copy(Object aObject) {
    // Returns null if anything in the object graph cannot be serialized or read back; the stack
    // trace is printed and nothing is thrown.
    Object ret = null;
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      ObjectOutputStream objOut = new ObjectOutputStream(bOut);
      objOut.writeObject(aObject);

      // The copy is rebuilt from bytes, so it shares no mutable references with aObject.
      ByteArrayInputStream bIn = new ByteArrayInputStream(bOut.toByteArray());
      ObjectInputStream objIn = new ObjectInputStream(bIn);

      ret = objIn.readObject();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }
}
