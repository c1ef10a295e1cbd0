package com.ralletor.bg.core.server.utl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/** This class serves as a repeater for the output to stdout and stderr
*  which passes any System.out/err output on to a forwarder.
*/
public class OutRedirector implements Runnable
{

// Interface
/**
  Get stdout redirector.
*/
  public static OutRedirector GetStdOutRedirector()
    { if (sStdOutRedirector == null)
        { synchronized(OutRedirector.class)
            { if (sStdOutRedirector == null)
                sStdOutRedirector = new OutRedirector(true);
            }
        }
      // One shared instance per stream, created lazily on first call under the class lock.
      return sStdOutRedirector;
    }

/**
  Get stderr redirector.
*/
  public static OutRedirector GetStdErrRedirector()
    { if (sStdErrRedirector == null)
        { synchronized(OutRedirector.class)
            { if (sStdErrRedirector == null)
                sStdErrRedirector = new OutRedirector(false);
            }
        }
      return sStdErrRedirector;
    }

/**
  Set the output forwarder that receives each redirected line.
*/
  public void SetForwarder(OutForwarder aForwarder)
    { iForwarder = aForwarder; }

/**
  Start redirecting.
*/
  public synchronized void Start()
    { if (iReader != null)
        return;
      // Only one reader thread exists per redirector; Start returns above while it is running.
      iReader = new Thread(this,    // Runnable
                           iForStdOut? "stdout_redirector" : "stderr_redirector");     // Name
      // Daemon thread, so the reader never keeps the JVM alive once the application ends.
      iReader.setDaemon(true);
      // Set before the thread starts, so a flag left false by an earlier Reset does not stop the
      // new reader at once.
      iContinue = true;
      // The pipe and the replaced System stream must exist before the reader runs. On failure
      // iPrepExc is set and the reader later gives up after 500 exceptions instead of 5000.
      PrepareRedirection();
      iReader.start();
    }

/**
  Reset: stop the reader, close the pipe and interrupt the reader thread.
*/
  public synchronized void Reset()
    { Thread t = iReader;
      if (iReader == null)
        return;
      if (iForStdOut)
        System.out.flush();
      else
        System.err.flush();
      // Flush and yields give the reader a chance to drain pending output before the pipe closes.
      // Nothing waits for it to finish.
      Thread.yield();
      Thread.yield();
      iContinue = false;
      // Closing the pipe makes a blocked readLine fail, and the loop then sees iContinue false.
      ClosePipe();
      if (t != null)
        t.interrupt();
    }

///////////////////////
// Service oriented
///////////////////////

/**
  Make the pipe.
*/
  private void MakePipe()
    throws IOException
    { iOutPipeOut = new PipedOutputStream();
      // Bytes printed through the replaced System stream arrive at this end. Writers block while
      // the pipe buffer is full, until the reader takes data.
      PipedInputStream outPipeIn = new PipedInputStream(iOutPipeOut);
      iPipeIn = outPipeIn;
      iInp = new BufferedReader(new InputStreamReader(outPipeIn));
    }

/**
  Prepare redirection (once).
*/
  private void PrepareRedirection()
    { try
        { MakePipe();
          // The original stream is kept in a static so run can put it back when the loop ends.
          if (iForStdOut)
            { sOutOrig = System.out;
              // Autoflush pushes each println into the pipe, so lines reach the reader without
              // waiting for the buffer to fill.
              System.setOut(new PrintStream(iOutPipeOut, true));
            }
          else
            { sErrOrig = System.err;
              System.setErr(new PrintStream(iOutPipeOut, true));
            }
        }
      catch (Throwable e)
        { iPrepExc = e.toString(); }
    }

/**
  Close the pipe.
*/
  private void ClosePipe()
    { try
        { if (iOutPipeOut != null) iOutPipeOut.close();
          // Close errors are ignored. The fields are cleared regardless, so a later Start builds a
          // fresh pipe.
          if (iInp != null) iInp.close();
        }
      catch (Throwable e)
        {}
      finally
        { iOutPipeOut = null;
          iPipeIn = null;
          iInp = null;
        }
    }


///////////////////////
// Thread stuff
///////////////////////


/**
  Handle redirection of output to the forwarder.
    \n Up to 5000 exceptions are tolerated (500 if preparing the redirection failed).
       Beyond that, the reader is stopped.
*/
  public void run()
    { if (iReader == null)
        return;
      long exc1= 0; // Total # of exceptions upto now
      long excIO = 0; // Total # of IO termination exceptions upto now
      String line= null; // Incoming string
      while (iContinue)
        { try
            { if (iInp != null) line= iInp.readLine();
              // A null line re-checks iContinue, so the loop keeps going until Reset or the
              // exception limit stops it.
              if (null == line) continue;
              if (null != iForwarder)
                iForwarder.println(line); // Forward it.
              line= null;
            }
          catch (InterruptedIOException e)
            { ++excIO;
              try
                { StringBuffer buf = new StringBuffer(80);
                  while (iInp.ready())
                    { int ch = iInp.read();
                      if (null != iForwarder)
                        { if (ch != '\n')
                            buf.append((char)ch);
                          else
                            { iForwarder.println(buf.toString());
                              buf.setLength(0);
                            }
                        }
                    }
                }
              catch (Throwable ee)
                {} // best efforts only
            }
          catch (Throwable e)
            { PipedInputStream pipeIn = iPipeIn;
              // An IOException while still running with data absent waits on the pipe's monitor
              // until a writer delivers data or the pipe closes. It is not counted as an
              // exception.
              if (e instanceof IOException && iContinue && pipeIn != null)
                { try
                    { synchronized(pipeIn)
                        { if (pipeIn.available() == 0)
                            { pipeIn.wait(); // Until a writer delivers data or the pipe closes
                              continue;
                            }
                        }
                    }
                  catch (Throwable ee)
                    {}
                }
              ++exc1;
              // Limits: 500 exceptions when preparation failed, 5000 otherwise.
              if (null != iPrepExc && exc1 > 500) // Stop short here
                { iContinue = false;
                  continue;
                }
              if (exc1 > 5000) // Stop in any case
                iContinue = false;
            }
        }
      // After the loop the pipe is closed and the original System stream put back, so output goes
      // to the console again.
      try
        { if (iForStdOut)
            { ClosePipe();
              if (sOutOrig != null)
                System.setOut(sOutOrig);
              sOutOrig = null;
            }
          else
            { ClosePipe();
              if (sErrOrig != null)
                System.setErr(sErrOrig);
              sErrOrig = null;
            }
        }
      catch (Throwable ee)
        {} // best efforts only
      // Clearing iReader lets a later Start create a new reader thread.
      iReader = null;
    }


// Data members
  private boolean iForStdOut;
  private Thread iReader;
  private BufferedReader iInp; // Input from pipe
  private PipedInputStream iPipeIn; // Reading end of the pipe
  private PipedOutputStream iOutPipeOut; // Pipe from which reader gets
  private OutForwarder iForwarder;
  private boolean iContinue= true; // Keep going for moment
  private String iPrepExc;

// Statics
  private static OutRedirector sStdOutRedirector;
  private static OutRedirector sStdErrRedirector;
  private static PrintStream sOutOrig;
  private static PrintStream sErrOrig;

// Construction
  private OutRedirector(boolean aForStdOut)
    { iForStdOut = aForStdOut; }
}
