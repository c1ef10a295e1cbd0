/*
 * Adapts the four-part logging call to log4j. The parts are concatenated and written as one
 * message. An optional object is rendered through BG_THumanReadableOutputStream into a reused byte
 * buffer and logged as a second message. All work in Log runs under the instance lock, which also
 * guards both shared buffers.
 */
package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** log4j bridge class */
public class BGM_TLog4jBridge implements BGM_ILogger
{
    public BGM_TLog4jBridge(String aNam) {
	this.iNam = aNam;
	this.iBuf = new StringBuffer(1024);
	this.iBuf2 = new ByteArrayOutputStream(1024);

	Appender app = new ConsoleAppender(new PatternLayout(iNam+" %d{HH:mm:ss} [%t] - %m%n"),
		"System.out");
	// Logger.getLogger returns the logger for this class, so the console appender is attached
	// there; additivity off keeps messages out of parent appenders.
	this.iLogger = Logger.getLogger(BGM_TLog4jBridge.class);
	this.iLogger.setLevel(Level.ALL);
	this.iLogger.setAdditivity(false);
	this.iLogger.addAppender(app);
    } // BGM_TLog4jBridge

    /** Log4j implementation */
    public void Log( String aP1, String aP2, String aP3, String aP4, Object aHuman )
    {
	synchronized( this ) {
	    String msg = null;
	    try {
		this.iBuf.setLength(0);
		this.iBuf.append(aP1);
		this.iBuf.append(aP2);
		this.iBuf.append(aP3);
		this.iBuf.append(aP4);
		msg = this.iBuf.toString();
		// Every message goes out at error level, which the ALL level set above always lets
		// through.
		this.iLogger.error(msg);
	    } catch (Throwable ignore) {}

	    if (aHuman != null) {
		try {
		    BG_THumanReadableOutputStream bgOut = new BG_THumanReadableOutputStream( iBuf2 );
		    try {
			bgOut.WriteObject( aHuman );
		    } catch (Throwable ee) {
			// This nested call re-enters the lock already held by this thread and passes null, so
			// it cannot recurse further; it clears iBuf, which does no harm because msg was
			// already built.
			this.Log("Could not HRstream object of type ", aHuman.getClass().getName(), "", "", null);
		    }
		    this.iLogger.error(this.iBuf2.toString());
		    // The reset gives the next object an empty buffer; whatever was written before a
		    // failure is still logged first.
		    this.iBuf2.reset();
		} catch (Throwable ignore) {}
	    }
	}
    } // Log

    private String iNam;
    private StringBuffer iBuf;
    private ByteArrayOutputStream iBuf2;
    private Logger iLogger;
} /*eoc*/
