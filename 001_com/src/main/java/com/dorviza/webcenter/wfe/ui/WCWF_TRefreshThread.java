/*
 * Thread that sleeps for time milliseconds and then calls observer.update(null, null), repeating
 * until stopTimer is called.
 */
package com.dorviza.webcenter.wfe.ui;

import java.util.Observer;

public class WCWF_TRefreshThread extends Thread {

  boolean running = true;
  long time;
  Observer observer;
  
  public WCWF_TRefreshThread( long t, Observer obs ) {
    time = t;
    observer = obs;
  }

  public void run() {
    while(running) {
      try {
        sleep(time);
      }catch( InterruptedException e ) {
          break;
      }
      observer.update(null, null );
    }
  }
  
  public final void stopTimer() {
    running = false;
    // interrupt wakes a pending sleep, so the loop exits at once instead of after one more tick.
    interrupt();
  }
}
