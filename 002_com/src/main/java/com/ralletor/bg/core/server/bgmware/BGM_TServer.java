package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *
 * The server side of the BG Middleware system.
 * <p>
 * A TServer listens on a TCP port for incoming calls and
 * it needs a BGM_IHandler to <b>process</b> these calls.<br>
 * Each connection gets its own handler thread, which serves the calls
 * of that connection one after the other.
 * </p>
 *
 * <h2> Setting up a TServer: </h2>
 * <ul>
 *   <li>create an instance
 *      <CODE>BGM_TServer myserver = new BGM_TServer();</CODE>
 *      </li>
 *  <li>bindable port
 * <P>
 *  If you give a port specification 0 (zero), the BGM_TServer will
 *  find a free port in the 8100-8999 range.
 * </P>
 *  <CODE>myserver.Bind(9999);</CODE>
 * </li>
 * <li>tell it who will handle the requests :<br>
 * 		<CODE>myserver.SetHandler(someobject_that_implements_BGM_IHandler);</CODE>
 *       </li>
 * <li>you can now call
 * <CODE>myserver.EventLoop();</CODE>
 * <P>This blocks the calling thread until the server terminates.
 * </P>
 * </li>
 * </ul>
 *
 * <h2> Asynchronous replies: </h2>
 * <p>
 * A handler can call HandleAsync(request) from within Process to mark the
 * call as asynchronous. The value returned by Process is then ignored and
 * the client gets its answer once ReplyAsync or ThrowAsync is called with
 * the same request.
 * </p>
 * @see BGM_TClient
 */

public class BGM_TServer implements BGM_IDBGHandler
{
	private static final String sMethDBGLvl = "SetDebugLevel";
	private static final String sMethVers = "GetServerVersion";
	private static final String sMethBuild = "GetBuildNumber";
	private static final String sMethDumpThreads = "DumpThreads";
	private static final String sMethClientIdentification = "SetClientIdentification";
	private static final String sMethGetClients = "GetClients";
	private static final String sMethGetNbrConn = "GetNumberConnections";
	private static final String sMethSetLog4jLvl = "SetLog4jLvl";

	private static final String sDefaultVersion = "1.1";
    
	private static boolean sUseRawIP = false; 
	private static boolean sBindAny = false; 
	private static boolean sUseKeepAlive = true; 
	static
	{
		int useRawIP = Integer.getInteger("bg.rawip", 0).intValue();// false
		int bindAny = Integer.getInteger("bg.bindany", 1).intValue();// true: no need for "explicit NIC selection" for normal hosts
		int useKeepAlive = Integer.getInteger("bg.keepalive", 1).intValue();// true

		sUseRawIP = (useRawIP > 0);
		sBindAny = (bindAny > 0);
		sUseKeepAlive = (useKeepAlive > 0);
	}
	private final class TClientHandler implements Runnable, BGM_IClientConnection
	{
		private Socket iSocket;
		private BGM_TByteArrayOutputStream iBuffer;
		private TServerHandler iServerHandler;
		private Hashtable iRequest; // request of outside env. Must be visible also during call driven by Process
		private boolean iAsync;
		private boolean iException;
		private Object iResult;
		private Thread iThread;
		private boolean iContinue;
		private String iMyName;
		private String iHostName;
		private String iHostIP;
		private String iRHostName;
		private String iRHostIP;
		private int iRPort;
		private String iClientIdf;
		private int iCltNr;

		TClientHandler(Socket s, BGM_TServer.TServerHandler h, int cltNr)
		{
			iSocket = s;
			iServerHandler = h;
			iCltNr = cltNr;
			iBuffer = new BGM_TByteArrayOutputStream(4096);
			iMyName = GetName() + "_ClientHandler_" + String.valueOf(s.getLocalPort()) + "_" + String.valueOf(cltNr);
			// figure out who is at the other side
			try
			{
				InetAddress addr = iSocket.getInetAddress();
				iHostIP = addr.getHostAddress();
				iHostName = addr.getHostName();
			}
			catch (Throwable t)
			{
				iHostIP = iMyName;
				iHostName = iMyName;
			}
			try
			{
				iRHostIP = "unknown";
				iRHostName = "unknown";
				iRPort = iSocket.getPort();
				SocketAddress rAddr1 = iSocket.getRemoteSocketAddress();
				if (rAddr1 instanceof InetSocketAddress)
				{
					InetSocketAddress rAddr = (InetSocketAddress) rAddr1;
					InetAddress addr = rAddr.getAddress();
					iRHostIP = addr.getHostAddress();
					iRHostName = addr.getHostName();
				}
			}
			catch (Throwable t)
			{
			}
		}

		Socket GetSocket()
		{
			return iSocket;
		}

		Hashtable GetRequest()
		{
			return iRequest;
		}

		public String GetHost()
		{
			return iHostName;
		}

		public String GetHostIP()
		{
			return iHostIP;
		}

		public String GetID()
		{
			return iMyName;
		}

		Hashtable GetInfo()
		{
			Hashtable retval = new Hashtable(3);
			retval.put("id", iMyName);
			retval.put("ip", iHostIP);
			retval.put("host", iHostName);
			retval.put("rip", iRHostIP); // the compare with iHostIP and iHostName provides more insight
			retval.put("rhost", iRHostName);
			return retval;
		}

		@Override
		public String toString()
		{
			return toString(false);
		}

		public String toString(boolean hn)
		{
			StringBuffer buf = new StringBuffer(80);
			buf.append("tcp://");
			if (hn)
				buf.append(iRHostName);
			else
				buf.append(iRHostIP);
			buf.append(":");
			buf.append(iRPort);
			buf.append("/");
			buf.append(iClientIdf);
			return buf.toString();
		}

		private void SetClientIdentification(String idf)
		{
			iClientIdf = idf;
			ReconsiderThreadName();
		}

		private void ReconsiderThreadName()
		{
			try
			{
				int idx = iRHostName.indexOf('.');
				String host = (idx > 0) ? iRHostName.substring(0, idx) : iRHostName;
				iMyName = "CltHndr_" + host + "_" + iClientIdf + "_" + String.valueOf(iCltNr);
				if (iThread != null)
				{
					iThread.setName(iMyName);
				}
			}
			catch (Throwable t)
			{
			}
		}

		synchronized void Start()
		{ // synchronized, so 2x run is not possible
			if (iThread == null)
			{
				iThread = new Thread(this, iMyName);
				iThread.setDaemon(true);
				iContinue = true;
				iThread.start();
			}
		}

		// not synchronized: DropConnection locks the server handler, which Destroy holds while it stops its clients
		void Stop()
		{
			DBG_TypeC(2, this, "Stop started.");
			iContinue = false;
			try
			{
				iSocket.close();
			}
			catch (Exception e2)
			{
			}
			iServerHandler.DropConnection(this);
			DBG_TypeC(2, this, "Stop done.");
		}

		/**
		 * Thread to handle the requests of each client
		 */
		public void run()
		{
			try
			{
				// connection announcement towards the client
				Object[] info = new Object[3];
				info[0] = new BG_TUInt16(1);
				info[1] = new BG_TUInt16(0);
				info[2] = (BGM_TServer.this.iName == null) ? "" : BGM_TServer.this.iName;
				// WriteBlock uses iBuffer
				BGM_TSupport.WriteBlock(iSocket, iBuffer, info);
				info = null;
				// additional vars to save gc
				BG_TInputStream bgInStream = null;
				ByteArrayInputStream inStream = null;
				byte[] inbuf = null;
				do
				{
					if (!iContinue)
						break;
					iRequest = null;
					iResult = null;
					inbuf = BGM_TSupport.ReadBlock(iSocket);
					// after a shutdown the request is only answered with a rejection
					if (!BGM_TServer.this.ShouldServeRPC())
					{
						BG_EException exc = new BG_EException();
						exc.SetMessage("Shutdown in progress");
						// treat as if thrown in business layer
						iException = true;
						iResult = exc;
						BGM_TSupport.WriteBlock(iSocket, iBuffer, iException ? Boolean.FALSE : Boolean.TRUE,
								(iResult == null) ? BG_TAnyNull.sInstance : iResult);
						break;
					}
					// now input is an array of bytes.
					inStream = new ByteArrayInputStream(inbuf);
					if (bgInStream == null)
						bgInStream = new BG_TInputStream(inStream);
					else
						bgInStream.SetInputStream(inStream);
					iRequest = (Hashtable) bgInStream.ReadObject();
					DBG_TypeCObj(6, this, "run:", "incoming RPC:", iRequest);
					WaitForResult();
					DBG_TypeCObj(7, this, "run:", "RPC result:", iResult);
					// write the success flag and the result to our client
					BGM_TSupport.WriteBlock(iSocket, iBuffer, iException ? Boolean.FALSE : Boolean.TRUE,
							(iResult == null) ? BG_TAnyNull.sInstance : iResult);
					// per loop we reset all the inner vars
					inbuf = null;
					inStream = null;
					// detach the input so bgInStream can be reused
					bgInStream.SetInputStream(null);
				}
				while (BGM_TServer.this.ShouldServeRPC());
			}
			catch (Throwable e)
			{
				if (e instanceof BG_TStreamException || e instanceof RuntimeException)
				{
					e.printStackTrace();
				}
				if (BGM_TServer.this.OnDebugLevel(5))
				{
					e.printStackTrace();
					DBG_Type(1, "thread run finished due to ", e.toString());
				}
			}
			finally
			{
				Stop();
			}
			iThread = null;
			DBG_TypeC(1, this, "run done.");
		}

		void DestroyClientHandler()
		{
			// something may be sending at the moment, so exceptions must be caught.
			DBG_TypeC(1, this, "DestroyClientHandler started.");
			Stop();
			if (iThread != null)
			{
				try
				{
					iThread.interrupt();
				}
				catch (Throwable t)
				{
				}
			}
			DBG_TypeC(1, this, "DestroyClientHandler done.");
		}

		private synchronized void WaitForResult() throws Exception
		{
			boolean exc = false;
			Object result;
			iAsync = false;
			iException = false;
			iResult = null;
			// this way, we take the client information into the Java request
			// method call
			iRequest.put("BGM_ASYNC", this);
			boolean isShutdownMeth = false;
			String meth = ((String) iRequest.get("M"));
			if (meth != null && meth.toUpperCase().equals("SHUTDOWN"))
				isShutdownMeth = true;
			if (!isShutdownMeth)
				iServerHandler.IncrementAsync();
			try
			{
				result = ProcessRPC(iRequest);
			}
			catch (Exception e)
			{
				exc = true;
				result = BG_EException.ThrowExc(e);
			}
			if (iAsync)
			{
				// wait until the result is delivered through SetResult
				while (iAsync)
				{
					wait();
				}
			}
			else
			{
				iException = exc;
				iResult = result;
			}
			if (!isShutdownMeth)
				iServerHandler.DecrementAsync();
		}

		synchronized void HandleAsync()
		{
			// WaitForResult will now wait for SetResult
			iAsync = true;
		}

		synchronized void SetResult(boolean exc, Object result)
		{
			DBG_TypeC(1, this, "SetResult");
			iException = exc;
			iResult = result;
			iAsync = false;
			notifyAll();
		}

		private Object ProcessRPC(Hashtable request) throws Exception
		{
			// The built-in methods, like the debuglevel processing, are
			// handled here, not passed to the handler.
			Object retval = null;
			BGM_TServer.this.IncrementActivity();
			if (request != null)
				try
				{
					String meth = (String) request.get("M");
					if (sMethDBGLvl.equals(meth))
					{
						Integer lvl = (Integer) request.get("P1");
						BGM_TServer.this.SetDebugLevel(lvl.intValue());
						return Boolean.TRUE;
					}
					if (sMethVers.equals(meth))
					{
						return BGM_TServer.this.GetServerVersion();
					}
					if (sMethBuild.equals(meth))
					{
						return BGM_TServer.this.GetBuildNumber();
					}
					if (sMethDumpThreads.equals(meth))
					{
						return BGM_TServer.this.SimulateCtrlBreak(System.out);
					}
					if (sMethClientIdentification.equals(meth))
					{
						String idf = (String) request.get("P1");
						SetClientIdentification(idf);
						return Boolean.TRUE;
					}
					if (sMethGetNbrConn.equals(meth))
					{
						return new BG_TUInt32(iServerHandler.NrOfClients());
					}
					if (sMethGetClients.equals(meth))
					{
						Boolean b = (Boolean) request.get("P1");
						boolean hn = (b != null) ? b.booleanValue() : false;
						return iServerHandler.ListClients(hn);
					}
					if (sMethSetLog4jLvl.equals(meth))
					{
						String clNam = (String) request.get("P1");
						String lvl = (String) request.get("P2");
						return SetLog4jLvl(clNam, lvl);
					}
				}
				catch (Exception e)
				{
					throw BG_EException.ThrowExc(e);
				}
			// when nothing special, we will call our downstream handler
			DBG_TypeC(5, this, "calling Handler's Process.");
			BGM_IHandler h = BGM_TServer.this.GetHandler();
			retval = h.Process(BGM_TServer.this, request);
			DBG_TypeC(5, this, "called Handler's Process.");
			return retval;
		}
	}

	/**
	 * starts a new thread to handle accepting of new connections, as well as
	 * the established ones. starts a BGMD Daemonhandler thread as well
	 */
	private final class TServerHandler implements Runnable
	{
		/** handler for the connection towards the bgm daemon */
		private TDaemonHandler iDaemon;
		/** the channel we listen on */
		private ServerSocketChannel iSocketCh;
		/** the list of established connections */
		private Vector iClients;
		private String iName;
		private Object iPID;
		private boolean iContinue = true;
		private boolean iReady = false;
		private int iPort;
		private int iAsyncCount = 0;
		private Thread iThread;

		TServerHandler(String srvname, int port, Object pid)
		{
			iName = srvname;
			iPort = port;
			iPID = pid;
			iClients = new Vector(10);
		}

		synchronized int NrOfClients()
		{
			return (iClients == null) ? 0 : iClients.size();
		}

		synchronized BG_TList ListClients(boolean hn)
		{
			BG_TList retval = new BG_TList();
			try
			{
				TClientHandler[] clts = new TClientHandler[iClients.size()];
				iClients.toArray(clts);
				SortVector sv = new SortVector(new StringCompare(), clts.length + 2);
				for (int i = 0; i < clts.length; i++)
				{
					sv.addElement(clts[i].toString(hn));
				}
				sv.Sort();
				Iterator it = sv.iterator();
				while (it.hasNext())
				{
					retval.addElement(it.next());
				}
			}
			catch (Throwable t)
			{
			}
			return retval;
		}

		int Port()
		{
			return iPort;
		}

		InetSocketAddress ListenAddress()
		{
			return (iSocketCh != null) ? (InetSocketAddress) iSocketCh.socket().getLocalSocketAddress() : null;
		}

		synchronized void SetReady(boolean v)
		{
			iReady = v;
			notifyAll();
		}

		private synchronized void WaitUntilReady()
		{
			while (!iReady && iContinue)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					break;
				}
			}
		}

		synchronized void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, BGM_TServer.this.GetName() + "_ServerHandler");
				iThread.setDaemon(true);
				iContinue = true;
				iThread.start();
				WaitUntilReady();
			}
		}

		synchronized void Stop()
		{
			if (iSocketCh != null)
			{
				DBG_TypeC(1, this, "Stop started.");
				try
				{
					iSocketCh.close();
				}
				catch (Exception e2)
				{
				}
				DBG_TypeC(1, this, "Stop done.");
			}
			iSocketCh = null;
			SetReady(false);
		}

		synchronized void StopAcceptLoop()
		{
			DBG_TypeC(1, this, "StopAcceptLoop started.");
			iContinue = false;
			try
			{
				if (iThread != null)
				{
					iThread.interrupt();
				}
			}
			catch (Exception e)
			{
			}
			Stop();
			DBG_TypeC(1, this, "StopAcceptLoop done.");
		}

		synchronized void StopDaemonHandler()
		{
			DBG_TypeC(1, this, "StopDaemonHandler started.");
			if (iDaemon != null)
			{
				try
				{
					iDaemon.DestroyDaemon();
				}
				catch (Throwable e)
				{
				}
				finally
				{
					iDaemon = null;
				}
			}
			DBG_TypeC(1, this, "StopDaemonHandler done.");
		}

		/**
		 * handles new incoming connections and fires client handler threads
		 * when needed.
		 */
		public void run()
		{
			int cltNr = 1;
			boolean wasReady = false;
			int attempt = 0;
			while (iContinue)
			{
				iSocketCh = null;
				iDaemon = null;
				try
				{
					String hostSpec = null;
					if (!sBindAny)
					{
						try
						{
							InetAddress localAddr = InetAddress.getLocalHost();
							if (sUseRawIP)
								hostSpec = localAddr.getHostAddress();
							else
								hostSpec = localAddr.getHostName();
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
					iSocketCh = ServerSocketChannel.open();
					if (iPort == 0)
					{
						// find a free port in the range 8100-8999
						int p = 8100;
						for (; p <= 8999; p++)
						{
							try
							{
								if (hostSpec != null)
									iSocketCh.socket().bind(new InetSocketAddress(hostSpec, p), 10);
								else
									iSocketCh.socket().bind(new InetSocketAddress(p), 10);
								iPort = p;
								break;
							}
							catch (Exception e)
							{
								// well, try the next one
								// until the range has expired
							}
						}
						if (p > 8999)
						{
							throw new IOException("No free port:8999");
						}
					}
					else
					{
						if (hostSpec != null)
							iSocketCh.socket().bind(new InetSocketAddress(hostSpec, iPort), 10);
						else
							iSocketCh.socket().bind(new InetSocketAddress(iPort), 10);
					}
					// when needed, we now register with the bgm daemon
					if (iName != null)
					{
						iDaemon = new TDaemonHandler(iName, iPID);
						iDaemon.Start();
					}
					// we are ready to accept connections now
					SetReady(true);
					wasReady = true;
					SocketChannel s;
					while (iContinue)
					{
						s = iSocketCh.accept();
						if (!iContinue)
							break;
						try
						{
							if (s != null)
							{
								s.socket().setKeepAlive(sUseKeepAlive);
								DBG_TypeC(2, this, "New connection accepted;keepalive=" + sUseKeepAlive);
								TClientHandler handler = new TClientHandler(s.socket(), this, cltNr++);
								RegisterConnection(handler);
								handler.Start();
							}
							else
							{
								DBG_TypeC(0, this, "accept returned null.");
							}
						}
						catch (Exception e)
						{
							DBG_Type(0, e);
							if (s != null)
								s.close();
							s = null;
						}
					}
				}
				catch (ClosedByInterruptException e)
				{
					iSocketCh = null;
					Stop();
				}
				catch (AsynchronousCloseException e)
				{
					iSocketCh = null;
					Stop();
				}
				catch (Exception e)
				{
					if (iContinue)
					{
						DBG_Type(0, e);
					}
					StopDaemonHandler();
					Stop();
					if (iContinue && !wasReady && ++attempt >= 5)
					{
						// considered failed: the port cannot be bound
						// do not retry
						iContinue = false;
						Fail(e);
					}
					if (iContinue)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception e2)
						{
						} // wait 1s and loop again
					}
				}
			}
			Stop();
			iThread = null;
			DBG_TypeC(1, this, "run done.");
		}

		synchronized void Fail(Exception e)
		{
			BGM_TServer.this.Fail(e);
			Stop();
		}

		/**
		 * This will cleanup both the acceptthread and the client connections.
		 */
		synchronized void DestroyServerHandler()
		{
			iContinue = false;
			DBG_TypeC(1, this, "DestroyServerHandler started.");
			StopAcceptLoop();
			StopDaemonHandler();
			Object[] clts = iClients.toArray();
			for (int i = 0; i < clts.length; i++)
			{
				try
				{
					((TClientHandler) clts[i]).DestroyClientHandler();
				}
				catch (Exception e2)
				{
				}
			}
			iClients = null;
			DBG_TypeC(1, this, "DestroyServerHandler done.");
		}

		synchronized int GetInstance()
		{
			return BGM_TServer.this.GetInstance();
		}

		synchronized void SetInstance(int inst)
		{
			BGM_TServer.this.SetInstance(inst);
		}

		/**
		 * when connections can be established, log the client in our
		 * synchronized connection list
		 */
		synchronized void RegisterConnection(TClientHandler client)
		{
			iClients.addElement(client);
			BGM_TServer.this.FireConnectionAdded(client);
		}

		/**
		 * when a connection is lost, discard it from our client list
		 */
		synchronized void DropConnection(TClientHandler client)
		{
			if (iClients != null 
				&& iClients.removeElement(client))
			{
				BGM_TServer.this.FireConnectionDropped(client);
			}
		}

		/**
		 * in order to be able to terminate the system gracefully, we are
		 * counting the outstanding RPCs, so the server is not terminated
		 * at the wrong moment.
		 */
		synchronized int NrOfAsyncRequests()
		{
			return iAsyncCount;
		}

		synchronized void IncrementAsync()
		{
			iAsyncCount++;
		}

		void DecrementAsync()
		{
			synchronized (this)
			{
				iAsyncCount--;
			}
			if (BGM_TServer.this.IsShutReceived())
			{
				BGM_TServer.this.ReconsiderEventLoop();
			}
		}

		/**
		 * registers the server with the bgm daemon and listens for its
		 * commands.
		 */
		private final class TDaemonHandler implements Runnable
		{
			private String iName;
			private Object iPID;
			private BGM_TClient iBGMDClient;
			private Thread iThread;
			private boolean iContinue;

			TDaemonHandler(String srvname, Object pid)
			{
				iName = srvname;
				iPID = pid;
			}

			/** start the loop that connects to the bgm daemon */
			synchronized void Start()
			{ // synchronized, so 2x run is not possible
				if (iThread == null)
				{
					iThread = new Thread(this, BGM_TServer.this.GetName() + "_DaemonHandler");
					iThread.setDaemon(true);
					iContinue = true;
					iThread.start();
				}
			}

			/** implementation of the bgmd connection loop */
			public void run()
			{
				int attempt = 0;
				while (iContinue)
				{
					try
					{
						String bgmdHost = System.getProperty("bg.bgmd", "localhost");
						iBGMDClient = new BGM_TClient();
						iBGMDClient.SetIdentification(iName + "-daemon");
						iBGMDClient.SetHostPort(bgmdHost, BGM_TSupport.DAEMON_PORT);
						iBGMDClient.Reconnect();

						String thisHost = null;
						InetSocketAddress sockAddr = null;
						if (!sBindAny)
						{
							try
							{
								sockAddr = TServerHandler.this.ListenAddress();
								if (sockAddr != null)
								{
									InetAddress addr = sockAddr.getAddress();
									if (addr != null && !addr.isLoopbackAddress())
									{
										if (sUseRawIP)
											thisHost = addr.getHostAddress();
										else
											thisHost = addr.getHostName();
									}
								}
							}
							catch (Throwable t)
							{
								t.printStackTrace();
							}
						}

						if (thisHost == null)
							thisHost = BG_TUtils.HostName();
						BG_TUInt16 port = new BG_TUInt16((sockAddr != null) ? sockAddr.getPort() : TServerHandler.this.Port());
						BG_TUInt16 inst = new BG_TUInt16(TServerHandler.this.GetInstance());
						if (thisHost == null)
						{
							inst = (BG_TUInt16) iBGMDClient.RPC("Register", iName, port, inst, iPID);
						}
						else
						{
							inst = (BG_TUInt16) iBGMDClient.RPC("RegisterEx", thisHost, iName, port, inst, iPID);
						}
						DBG_TypeC(1, this, "Server " + iName, " registered with bgmd on " + bgmdHost);
						TServerHandler.this.SetInstance(inst.intValue());
						attempt = 0;// register succeeded
						BG_TInputStream s = new BG_TInputStream(iBGMDClient.GetInputStream());
						while (iContinue)
						{
							if (iBGMDClient == null)
							{
								iContinue = false;
								break;
							}
							String what = (String) s.ReadObject();
							if (!iContinue)
								break;
							DBG_TypeC(0, this, "Server " + iName, " received " + what);
							if (what.equals("SHUTDOWN"))
							{
								BGM_TServer.this.Shutdown();
							}
							else if (what.equals("DEBUGLEVEL"))
							{
								Integer lvl = (Integer) s.ReadObject();
								BGM_TServer.this.SetDebugLevel(lvl.intValue());
							}
							else if (what.equals("THREADDUMP"))
							{
								BGM_TServer.this.SimulateCtrlBreak(System.out);
							}
						}
					}
					catch (BG_EException e)
					{
						String excclass = e.GetSubClassName();
						if (excclass.equals("BGM_EDuplicateInstance"))
						{
							TServerHandler.this.Fail(e); // do not retry
							iContinue = false;
						}
						else if (++attempt >= 5)
						{
							// considered failed
							// do not retry
							TServerHandler.this.Fail(e);
							iContinue = false;
						}
						else
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (Exception e2)
							{
							} // wait 1s and loop again
						}
					}
					catch (ClosedByInterruptException e)
					{
						iContinue = false;
					}
					catch (Exception e)
					{
						if (++attempt >= 5)
						{
							// considered failed
							// do not retry
							TServerHandler.this.Fail(e);
							iContinue = false;
						}
						else
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (Exception e2)
							{
							} // wait 1s and loop again
						}
					}
				}
				Stop();
				iThread = null;
				DBG_TypeC(1, this, "run done.");
			}

			synchronized void Stop()
			{
				DBG_TypeC(1, this, "Stop started.");
				iContinue = false;
				if (iBGMDClient != null)
				{
					iBGMDClient.CancelConnection();
					iBGMDClient = null;
				}
				DBG_TypeC(1, this, "Stop done.");
			}

			void DestroyDaemon()
			{
				iContinue = false;
				DBG_TypeC(1, this, "DestroyDaemon started.");
				Stop();
				try
				{
					if (iThread != null)
					{
						iThread.interrupt();
					}
				}
				catch (Throwable e)
				{
				}
				DBG_TypeC(1, this, "DestroyDaemon done.");
			}
		}
	}

	private int iTimeOut = 60000;
	private int iActivity = 0;
	private boolean iStopServingRPCAfterShutReceived = true;
	/**
	 * the moment that one has requested to shutdown this server/service,
	 * basically this service will finish it's job ASAP and die.
	 */
	private boolean iShutReceived = false;
	private boolean iTerminate;
	private String iName;
	private String iVersion = sDefaultVersion;
	private int iInstance;
	private Object iPID;
	private int iDebugLevel = 0;
	private BGM_ILogger iLogger = new TStdLogger();
	private BGM_IEventListener[] iEvListeners;
	private Byte iEvLock = new Byte((byte) 5);
	private boolean iIsInEventLoop = false;
	private TServerHandler iServerHandler;
	/**
	 * the handler that processes the incoming RPCs
	 */
	private BGM_IHandler iHandler;

	/** Constructor */
	public BGM_TServer()
	{
	}

	/** Constructor */
	public BGM_TServer(int port)
	{
		Bind(port);
	}

	/**
	 * Constructor<P>
	 * binds a server under the given name
	 */
	public BGM_TServer(String name)
	{
		Bind(name, 0, 0, null);
	}

	/**
	 * Constructor<P>
	 * binds a server
	 */
	public BGM_TServer(String name, Object pid)
	{
		Bind(name, pid);
	}

	/**
	 * Constructor<P>
	 * binds a server
	 */
	protected BGM_TServer(String name, int inst, int port, Object pid)
	{
		Bind(name, inst, port, pid);
	}

	/** simple setter for the specific logger object */
	public void SetLogger(BGM_ILogger l)
	{
		iLogger = l;
	}

	public void Bind(int port)
	{
		Bind(null, 0, port, null);
	}

	public void Bind(String name, Object pid)
	{
		Bind(name, 0, 0, pid);
	}

	/** bind this server to a port, and register it with the daemon when it has a name */
	protected void Bind(String name, int inst, int port, Object pid)
	{
		if (iServerHandler != null)
		{
			iServerHandler.DestroyServerHandler();
			iServerHandler = null;
		}
		iName = name;
		iInstance = inst;
		iPID = pid;
		if (pid == null)
			iPID = BG_TAnyNull.sInstance;
		Integer lvl = Integer.getInteger("bgm.tserver.debug", 0);
		if (iDebugLevel < lvl.intValue())
			SetDebugLevel(lvl.intValue());
		iServerHandler = new TServerHandler(name, port, iPID);
		iServerHandler.Start();
	}

	/**
	 * public Destructor.
	 * <p>
	 * !!!!!!!!!! please call us !!!!!!!!!!!!!!!
	 * <p>
	 * all internal threads are stopped manually.
	 */
	public void Destroy()
	{
		if (iServerHandler != null)
		{
			iServerHandler.DestroyServerHandler();
			iServerHandler = null;
		}
	}

	/**
	 * stop accepting new connections and the daemon registration
	 */
	public void UnBind()
	{
		DBG_TypeC(1, this, "UnBind");
		if (iServerHandler != null)
		{
			// this will stop threads without breaking the existing connections
			iServerHandler.StopDaemonHandler();
			iServerHandler.StopAcceptLoop();
		}
	}

	/**
	 * As long as any RPC is still outstanding,
	 * it is not wise to terminate.
	 */
	protected boolean AllowExit()
	{
		return (NrOfAsyncRequests() == 0);
	}

	/** whether a shutdown has been requested. */
	private boolean IsShutReceived()
	{
		return iShutReceived;
	}

	/** whether RPCs are refused once a shutdown has been requested */
	protected void SetStopServingRPCAfterShutReceived(boolean v)
	{
		iStopServingRPCAfterShutReceived = v;
	}

	/**
	 * whether RPCs are still served, taking a requested shutdown into account
	 */
	private boolean ShouldServeRPC()
	{
		return !(iShutReceived && iStopServingRPCAfterShutReceived);
	}

	/** stop accepting connections and terminate the event loop. */
	public BGM_TServer Shutdown()
	{
		iShutReceived = true;
		DBG_TypeC(1, this, "Shutdown");
		if (iServerHandler != null)
		{
			try
			{
				iServerHandler.StopAcceptLoop();
			}
			catch (Throwable t)
			{
			}
		}
		Terminate();
		return this;
	}

	/**
	 * ask the event loop to terminate
	 */
	public synchronized void Terminate()
	{
		DBG_TypeC(1, this, "Terminate");
		iTerminate = true;
		ReconsiderEventLoop();
	}

	/** ask the loop to check again if it should stop */
	private synchronized void ReconsiderEventLoop()
	{
		notifyAll();
	}

	/**
	 * main eventloop.
	 * <P>
	 * Method will loop until it finds periods of inactivity dense enough.
	 */
	public void EventLoop(int timeout) throws Exception
	{
		SetTimeOut(timeout);
		EventLoop();
	}

	/**
	 * main eventloop.
	 * <P>
	 * Method will loop until it finds periods of inactivity dense enough.
	 */
	public synchronized void EventLoop() throws Exception
	{
		iIsInEventLoop = true;
		DBG_TypeC(1, this, "EventLoop started");
		while (!iTerminate)
		{
			DBG_TypeC(7, this, "EventLoop:started waiting");
			if (iTimeOut > 0)
			{
				wait(iTimeOut);
				int actCounter = ResetActivity();
				if (actCounter == 0)
					iTerminate = true;
			}
			else
			{
				wait();
			}
			if (!AllowExit())
			{
				if (iTerminate)
				{
					DBG_TypeC(1, this, ":termination reverted");
				}
				iTerminate = false;
			}
			else if (IsShutReceived())
			{
				// only stop if the requests are ready
				break;
			}
		}
		DBG_TypeC(1, this, "EventLoop Done");
		iIsInEventLoop = false;
		notifyAll();
	}
	
	/**
	 * @return true, if the EventLoop is not(!) running
	 */
	public synchronized boolean WaitUntilEventLoopFinished(long timeout)
	{
		if (iIsInEventLoop)
		{
			try
			{
				wait(timeout);
			}
			catch(Throwable t)
			{
			}		
		}
		return !iIsInEventLoop;
	}

	public void SetDebugLevel(int lvl)
	{
		iDebugLevel = lvl;
		System.out.println(GetName() + ":SetDebugLevel:" + iDebugLevel);
	}

	public final boolean OnDebugLevel(int lvl)
	{
		return (iDebugLevel >= lvl);
	}

	public int GetDebugLevel()
	{
		return iDebugLevel;
	}

	/** the established name of our server */
	public void SetName(String name)
	{
		iName = name;
	}

	/** the established name of our server, or its port when it has none */
	public String GetName()
	{
		if (iName != null)
			return iName;
		if (iServerHandler != null)
			return String.valueOf(iServerHandler.Port());
		return "?_";
	}

	/** standard function, gives version */
	public String GetServerVersion()
	{
		return iVersion;
	}

	/** standard function, sets version */
	protected void SetServerVersion(String version)
	{
		iVersion = version;
	}

	/** standard function, gives build number */
	public String GetBuildNumber()
	{
		return BG_TUtils.BuildNumber();
	}

	int GetInstance()
	{
		return iInstance;
	}
	
	public Object GetPID()
	{
		return iPID;
	}
	
	public void SetPID(Object pid)
	{
		iPID = pid;
	}
	
	void SetInstance(int inst)
	{
		iInstance = inst;
	}

	public int GetTimeOut()
	{
		return iTimeOut;
	}

	public void SetTimeOut(int millis)
	{
		iTimeOut = millis;
	}

	public int Port()
	{
		return iServerHandler.Port();
	}

	public BGM_IHandler GetHandler()
	{
		return iHandler;
	}

	public void SetHandler(BGM_IHandler handler)
	{
		iHandler = handler;
	}

	/** async-handling steps to take immediately during Process! */
	public void HandleAsync(Hashtable request)
	{
		DBG_TypeC(2, this, "HandleAsync");
		((TClientHandler) request.get("BGM_ASYNC")).HandleAsync();
	}

	/**
	 * deliver the result of an asynchronously handled request.
	 */
	public void ReplyAsync(Hashtable request, Object result)
	{
		DBG_TypeC(2, this, "ReplyAsync");
		((TClientHandler) request.get("BGM_ASYNC")).SetResult(false, result);
	}

	/**
	 * deliver an exception for an asynchronously handled request.
	 */
	public void ThrowAsync(Hashtable request, BG_EException exc)
	{
		DBG_TypeC(2, this, "ThrowAsync");
		((TClientHandler) request.get("BGM_ASYNC")).SetResult(true, exc);
	}

	/**
	 * the client connection the request came in on.
	 */
	public BGM_IClientConnection ClientConnectionOf(Hashtable request)
	{
		return ((TClientHandler) request.get("BGM_ASYNC"));
	}

	int NrOfClients()
	{
		return iServerHandler.NrOfClients();
	}

	int NrOfAsyncRequests()
	{
		return iServerHandler.NrOfAsyncRequests();
	}

	/** report a fatal error and terminate */
	synchronized void Fail(Exception e)
	{
		DBG_TypeC(0, this, "Fail");
		DBG_Type(0, e);
		Terminate();
	}

	/**
	 * check on activity occured on all of the client handlers. Note that this
	 * functionality <b>requires explicit EventLoop() use</b> .
	 */
	synchronized void IncrementActivity()
	{
		iActivity++;
	}

	/** reset activity counting */
	private synchronized int ResetActivity()
	{
		int retval = iActivity;
		iActivity = 0;
		return retval;
	}

	/**
	 * Add a connection listener.
	 * <p>
	 * the listener array is copied when a listener is added
	 *
	 * @param l
	 *            listener
	 */
	public void AddBGMEventListener(BGM_IEventListener l)
	{
		synchronized (iEvLock)
		{
			if (iEvListeners == null)
			{
				iEvListeners = new BGM_IEventListener[1];
			}
			else
			{
				BGM_IEventListener[] newArr = new BGM_IEventListener[iEvListeners.length + 1];
				System.arraycopy(iEvListeners, 0, newArr, 0, iEvListeners.length);
				iEvListeners = newArr;
			}
			iEvListeners[iEvListeners.length - 1] = l;
		}
	}

	/**
	 * Remove a connection listener.
	 * <p>
	 * the listener array is copied when a listener is removed
	 *
	 * @param l
	 *            listener
	 */
	public void RemoveBGMEventListener(BGM_IEventListener l)
	{
		synchronized (iEvLock)
		{
			if (iEvListeners != null)
			{
				int idx = -1;
				for (int i = 0; idx < 0 && i < iEvListeners.length; i++)
				{
					if (iEvListeners[i] == l)
						idx = i;
				}
				if (idx >= 0)
				{
					if (iEvListeners.length == 1)
					{
						iEvListeners = null;
					}
					else
					{
						BGM_IEventListener[] newArr = new BGM_IEventListener[iEvListeners.length - 1];
						int j = 0;
						for (int i = 0; i < iEvListeners.length; i++)
						{
							if (i != idx)
								newArr[j++] = iEvListeners[i];
						}
						iEvListeners = newArr;
					}
				}
			}
		}
	}

	/** pass an event to all listeners. */
	private void FireBGMEvent(BGM_TEvent ev)
	{
		synchronized (iEvLock)
		{
			if (iEvListeners != null)
			{
				for (int i = 0; i < iEvListeners.length; i++)
				{
					try
					{
						iEvListeners[i].HandleBGMEvent(ev);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		}
	}

	/** a new TCP/IP connection has been successfully hooked */
	private void FireConnectionAdded(TClientHandler clt)
	{
		FireBGMEvent(new BGM_TEvent(this, (byte) 1, clt.GetInfo()));
	}

	/** a TCP/IP connection has been dropped */
	private void FireConnectionDropped(TClientHandler clt)
	{
		FireBGMEvent(new BGM_TEvent(this, (byte) 2, clt.GetInfo()));
	}

	/** the static information that shows up every debug line */
	public final void DBG_Type(int level, String msg)
	{
		if (iDebugLevel < level)
		{
			return; // no lines
		}
		iLogger.Log(msg, "", "", "", null);
	}

	/** the static information that shows up every debug line */
	public final void DBG_Type(int level, String part1, String part2)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(part1, part2, "", "", null);
	}

	/** the static information that shows up every debug line */
	public final void DBG_Type(int level, String part1, String part2, String part3)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(part1, part2, part3, "", null);
	}

	/**
	 * the static information that shows up every debug line from a certain
	 * class
	 */
	public final void DBG_TypeC(int level, Object source, String msg)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(DBG_BaseClassName(source), ":", msg, "", null);
	}

	/**
	 * the static information that shows up every debug line from a certain
	 * class
	 */
	public final void DBG_TypeC(int level, Object source, String part1, String part2)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(DBG_BaseClassName(source), ":", part1, part2, null);
	}

	/**
	 * general debug writer, also prints the given value.
	 */
	public final void DBG_TypeObj(int level, String part1, String part2, String part3, Object value)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(part1, part2, part3, "", value);
	}

	/**
	 * debug line from a certain class, also prints the given value.
	 */
	public final void DBG_TypeCObj(int level, Object source, String part1, String part2, Object value)
	{
		if (iDebugLevel < level)
			return;
		iLogger.Log(DBG_BaseClassName(source), ":", part1, part2, value);
	}

	/**
	 * debug output of the message of an exception.
	 */
	public void DBG_Type(int level, Exception exc)
	{
		if (iDebugLevel < level)
			return;
		DBG_Type(level, BG_TStreamException.MessageFrom("", exc));
	}

	private static final String DBG_BaseClassName(Object source)
	{
		if (source == null)
			return "null:";
		String name = source.getClass().getName();
		int ind = name.lastIndexOf('.');
		if (ind < 0)
			ind = 0;
		return name.substring(ind);
	}

	// helper functions. Not necessarily related to TServer
	/**
	 * read a property tree from a CFS, and put the terminal values in the
	 * environment
	 */
	public static void IniConfigParameters(String key, String host)
	{
		BGM_TClient cfsProxy = null;
		String k = null; // used for detection during throws
		try
		{
			cfsProxy = new BGM_TClient();
			cfsProxy.SetConnectAttempts(1);
			cfsProxy.SetConnectInterval(3000);
			cfsProxy.SetConnectionAddress(host, "CFS");
			cfsProxy.Reconnect();
			BG_TTree tree = (BG_TTree) cfsProxy.RPC("[]", key);
			String[] props = tree.GetChildrenList();
			Properties p = System.getProperties();
			for (int i = 0; i < props.length; i++)
			{
				k = props[i];
				Object v = tree.GetDataOfChild(props[i], '/');
				if (v instanceof String)
					p.put(k, v);
				else
					System.out.println("Ignoring(non-String) put into environment for " + k);
			}
		}
		catch (Throwable t)
		{
			System.out.println("Problem with put into environment for " + k);
			t.printStackTrace();
		}
		finally
		{
			if (cfsProxy != null)
			{
				cfsProxy.CancelConnection();
			}
		}
	}

	/**
	 * Dump the stack traces of all threads
	 * @param out stream to dump to
	 */
	private Boolean SimulateCtrlBreak(PrintStream out)
	{
		out.println("========================================");
		out.println(GetName() + ":DumpThreads");
		Thread t = Thread.currentThread();
		StackTraceElement[] e = null;
		Map m = new Hashtable();
		try
		{
			// java.lang.Thread
			// public static java.util.Map getAllStackTraces()
			Class cl = t.getClass();
			Method meth = cl.getMethod("getAllStackTraces");
			m = (Map) meth.invoke(null);
		}
		catch (Throwable e1)
		{
			m.put(t, e1.getStackTrace());
		}
		try
		{
			Iterator it = m.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				t = (Thread) entry.getKey();
				e = (StackTraceElement[]) entry.getValue();
				out.println(t.toString());
				for (int i = 0; i < e.length; i++)
				{
					out.println(e[i].toString());
				}
				out.println(" ");
			}
		}
		catch (Throwable e2)
		{
		}
		out.println("========================================");
		out.flush();
		return Boolean.TRUE;
	}
	
	private static Boolean SetLog4jLvl(String clNam, String lvl)
	{
		Boolean retval = Boolean.FALSE;
		try
		{
			Class cl = Class.forName(clNam); 
			Logger l = Logger.getLogger(cl);
			Level lv = Level.DEBUG;
			if ("INFO".equalsIgnoreCase(lvl))
				lv = Level.INFO;
			else if ("WARN".equalsIgnoreCase(lvl))
				lv = Level.WARN;
			else if ("ERROR".equalsIgnoreCase(lvl))
				lv = Level.ERROR;
			else if ("FATAL".equalsIgnoreCase(lvl))
				lv = Level.FATAL;
			// DEBUG for anything else
			l.setLevel(lv);
			retval = Boolean.TRUE;
		}
		catch (Throwable t)
		{
		}
		return retval;
	}

	/**
	 * forms the line fully in a buffer,
	 * so that it is possible to dump it in 1 call
	 */
	private class TStdLogger implements BGM_ILogger
	{
		private ByteArrayOutputStream iDBGBuffer = new ByteArrayOutputStream(1024);
		private PrintWriter iDBGWriter = new PrintWriter(iDBGBuffer, false); // no auto flush

		/** generates the log and debug output */
		TStdLogger()
		{
		}

		/**
		 * log to stdout
		 */
		public void Log(String part1, String part2, String part3, String part4, Object value)
		{
			// synchronized means that the lines are written sequentially
			synchronized (BGM_TServer.TStdLogger.this)
			{
				try
				{
					Thread caller = Thread.currentThread();
					iDBGWriter.print(BGM_TServer.this.GetName());
					iDBGWriter.print(":");
					iDBGWriter.print(caller.getName());
					iDBGWriter.print(">");

					iDBGWriter.print(part1);
					iDBGWriter.print(part2);
					iDBGWriter.print(part3);
					iDBGWriter.println(part4);
					iDBGWriter.flush();
					iDBGBuffer.writeTo(System.out);
					iDBGBuffer.reset();
				}
				catch (Throwable e)
				{
				}
				if (value != null)
				{
					try
					{
						BG_THumanReadableOutputStream bgOut = new BG_THumanReadableOutputStream(iDBGBuffer);
						try
						{
							bgOut.WriteObject(value);
						}
						catch (Throwable ee)
						{
							Log("Could not HRstream object of type ", value.getClass().getName(), "", "", null);
						}
						iDBGBuffer.writeTo(System.out);
						iDBGBuffer.reset();
					}
					catch (Throwable e)
					{
					}
				}
			}
		}
	}
}
