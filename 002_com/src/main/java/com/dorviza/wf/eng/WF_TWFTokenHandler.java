/*
 * Creates, caches and persists workflow tokens, and hands trigger and query work to an optional
 * persistency provider. Every token change goes to the in-memory Cache first and then, when a
 * provider is set, to the provider. Provider failures are logged rather than thrown, except in the
 * Iterate methods, which pass exceptions on to the caller. Token IDs come from a minute-stamp
 * prefix plus a five-digit counter, both guarded by one lock object that also serves as the buffer
 * for building IDs. Query results arrive as WF_TWFTokenWrapper records, and the inner observers
 * turn them into WF_TWFToken objects before the caller's observer sees them.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.utl.Cache;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public final class WF_TWFTokenHandler {

  private static Logger sLogger = Logger.getLogger(WF_TWFTokenHandler.class);

  // buffers for ID generation
  private StringBuffer iIDGenLock = new StringBuffer(30);
  /**
   * Current minute in yyyyMMddHHmm form followed by an underscore; it is renewed whenever the
   * counter is reset.
   */
  private String iIDPrefix;
  private int iNextTokenID = 1;
  /**
   * Starts somewhere from 0 to 675, because 676 = 26 * 26 is the number of two-letter codes from
   * AA to ZZ, so the first relaunch code depends on the start time.
   */
  private int iNextRelaunchID = (int)(System.currentTimeMillis() % 676);

  // our wf handler
  private WF_TWFHandler iWFHandler;

  // token cache, optional persistency provider
  private Cache iTksCache;
  /**
   * Null means no persistence: tokens then live only in the cache, trigger calls do nothing and
   * Iterate calls return without calling the observer.
   */
  private WF_IPersistencyProvider iPersistencyProvider;

  // buffer & BG output stream for saving tokens
  private CharArrayWriter iBGBuf;
  /**
   * One buffer and stream pair serves every SaveToken call; it is handed to each token's Wrap.
   */
  private BG_THumanReadableOutputStream iBGOut;

  // token flags which are inheritable from the token to its children
  private int iInheritableTokenFlagsMask = 250;

  // statistics
  private long iCountFetchTkNotFromCache = 0;


  //package
  WF_TWFTokenHandler(WF_TWFHandler wfHandler) {
    iWFHandler = wfHandler;
    // Sets the first prefix and resets the counter to 1 before any ID can be requested.
    ReInitializeID();
    // The size comes from the system property wf.eng.tkcachesize, or 250 when that property is
    // unset or not an integer.
    iTksCache = new Cache(Integer.getInteger("wf.eng.tkcachesize", 250));
    iBGBuf = new CharArrayWriter(8192);
    // iBGOut writes its text into iBGBuf, so whatever a token writes through the stream collects
    // in that buffer.
    iBGOut = new BG_THumanReadableOutputStream(new PrintWriter(iBGBuf ) );
    // no indentation in the saved token text
    iBGOut.SetIndentEnabled(false);
  }

  //package
  void setPersistencyProvider(WF_IPersistencyProvider v) {
    // Calls made before a provider is set only touch the cache.
    iPersistencyProvider = v;
  }

  /**
   * Sets a user defined mask of inheritable Tokenflags to the TokenHandler.
   * This mask will be 'anded' against the given tkFlags when creating a Token.
   * @param mask the bits of Tokenflags which are inheritable
   */
  void setUsrInheritableTokenFlagsMask(int mask) {
    int v = mask << 8; //shift user flags to upper 24 bits
    // The low byte is always the default 0xfa, so only bits 8 and up can be chosen. For example,
    // mask 0x3 gives 0x300 | 0xfa = 0x3fa, and the top 8 bits of mask are shifted out and lost.
    iInheritableTokenFlagsMask = v | 0xfa;
  }

  // package
  Hashtable<String, Object> getDebugInfo() {
    // Reports the cache capacity, the current size and the miss counter as values taken at call
    // time.
    Hashtable<String, Object> retval = new Hashtable<String, Object>(4);
    retval.put("Cache-Capacity", new Integer(iTksCache.Capacity()));
    retval.put("Cache-Size", new Integer(iTksCache.size()));
    retval.put("FetchTk-NotInCache", new Long(iCountFetchTkNotFromCache));
    return retval;
  }

  /**
   * Delegates to LoadWF on the owning WF_TWFHandler.
   */
  WF_TWFInstance FetchWF(String id) {
    return iWFHandler.LoadWF(id);
  }

  /**
   * Resets the counter to 1 and takes the current minute as the new prefix; it runs under
   * iIDGenLock both at construction and when the counter runs out.
   */
  private void ReInitializeID() {
    synchronized (iIDGenLock) {
      SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMddHHmm");
      iNextTokenID = 1;
      iIDPrefix = dateFmt.format(new Date()) + "_";
    }
  }

  /**
   * Each call takes the next counter value and appends it to the prefix, left-padded with zeros to
   * five digits, so counter 42 gives the prefix followed by 00042.
   */
  private String getNextTokenID() {
    String retval = null;
    synchronized (iIDGenLock) {
      // we use a five digit tokenID + fixed length timestamp prefix.
      if (iNextTokenID >= 99995) { // counter nearly exhausted, restart with a new prefix.
        String oldPrefix = iIDPrefix;
        // Once the counter reaches 99995 the prefix must change, or the new counter run would
        // repeat IDs already issued this minute. The loop polls every 100 ms until the minute
        // advances and holds the lock, so no other ID is issued meanwhile. An interrupt is
        // remembered and re-raised afterwards, so the wait still completes and the caller keeps
        // its interrupt status.
        boolean interrupted = false;
        ReInitializeID();
        while (iIDPrefix.equals(oldPrefix)) { // wait for the next minute to get a new prefix
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException e) {
            interrupted = true;
          }
          ReInitializeID();
        }
        if (interrupted) Thread.currentThread().interrupt();
      }
      String s = Integer.toString(iNextTokenID);
      iNextTokenID++;
      // The reset above keeps s at five digits or fewer, so len is never negative here.
      int len = 5 - s.length();
      // The shared buffer is emptied before reuse; toString copies its contents, so later calls do
      // not alter the returned ID.
      iIDGenLock.setLength(0);
      iIDGenLock.append(iIDPrefix);
      for (int i=0; i<len; i++) {
        iIDGenLock.append('0');
      }
      iIDGenLock.append(s);
      retval = iIDGenLock.toString();
    }
    return retval;
  }

  /**
   * The quotient by 26 picks the first letter and the remainder the second: 27 gives q = 1 and r =
   * 1, which is "BB", and 0 gives "AA". It shares iIDGenLock with token ID generation.
   */
  String getNextRelaunchID() {
    String retval = null;
    synchronized (iIDGenLock) {
      int rt = iNextRelaunchID;
      iNextRelaunchID++;
      int r = rt % 26; //create two letter ids: AA-ZZ
      int q = rt / 26;
      char[] ch = new char[2];
      ch[0] = (char)(65 + q); // A + x
      ch[1] = (char)(65 + r);
      retval = new String(ch);
    }
    return retval;
  }

  /**
   * Keeps only the inheritable bits of flags, so 0x0f with the default mask gives 0x0f & 0xfa =
   * 0x0a, and then caches and persists the token through SaveToken.
   */
  WF_TWFToken CreateToken(String wfID, String plID, String tag, String mark, WF_TWFTokenData inData, String parentID, String cloneID, int flags) {
    String nxtID = getNextTokenID();
    WF_TWFToken retval = new WF_TWFToken(this, nxtID, wfID, plID, tag, mark, inData, parentID, cloneID, (flags & iInheritableTokenFlagsMask));
    SaveToken(retval);
    return retval;
  }

  // create a special temporary token which can be used as cause for a trigger (to invoke some actions).
  // this token will not be persisted.
  WF_TWFToken CreateTempToken(String wfID, String plID, String tag) {
    String nxtID = getNextTokenID();
    // 0 & mask is always 0, so a temporary token starts with no flags.
    WF_TWFToken retval = new WF_TWFToken(this, nxtID, wfID, plID, tag, null, null, null, null, (0 & iInheritableTokenFlagsMask));
    // Marked temporary so that TokenChanged and UpdateTokenFlags skip the provider; it is only put
    // in the cache and never goes through SaveToken.
    retval.setTemporary(true);
    iTksCache.put(retval.getID(), retval);
    return retval;
  }

  /**
   * Records the token like CreateToken but already consumed, and with no mark, parent, clone or
   * flags.
   */
  WF_TWFToken CreateConsumedToken(String wfID, String plID, String tag, WF_TWFTokenData inData) {
    String nxtID = getNextTokenID();
    WF_TWFToken retval = new WF_TWFToken(this, nxtID, wfID, plID, tag, null, inData, null, null, (0 & iInheritableTokenFlagsMask) );
    retval.setConsumed();
    // Cleared after setConsumed, so the token is cached and inserted with no changes pending.
    retval.ClearDirtyFlags();
    SaveToken(retval);
    return retval;
  }

  /**
   * Looks in the cache first and, on a miss, asks the provider and caches what it returns. The
   * result is null when neither holds the ID, when no provider is set, or when the provider
   * throws, which is only logged.
   */
  WF_TWFToken FetchToken(String id) {
    WF_TWFToken retval = (WF_TWFToken)iTksCache.get(id);
    if (retval == null && iPersistencyProvider != null) {
      try {
        WF_TWFTokenWrapper rt = iPersistencyProvider.FetchToken(id);
        if (rt != null) retval = new WF_TWFToken(this, rt);
      }
      catch(Throwable t) {
        sLogger.error("Problem fetching Token for " + id, t);
      }

      // cache the fetched Token.
      if (retval != null) {
        iTksCache.put(retval.getID(), retval);
        // Counted only when the provider actually returned a token.
        iCountFetchTkNotFromCache++;
      }
    }
    return retval;
  }

  /**
   * Sets the state on every cached token of the given workflow and place, matching the tag as well
   * unless tag is null, which matches all tags. The provider then does the same for stored tokens.
   * wfId and placeId must not be null.
   */
  void UpdateTokensStateInPlace(String wfId, String placeId, String tag, String state) {
    // update the tokens in cache.
    Enumeration it = iTksCache.elements();
    WF_TWFToken tk;
    while (it.hasMoreElements()) {
      tk = (WF_TWFToken)it.nextElement();
      if (wfId.equals(tk.getWFID()) && placeId.equals(tk.getPlaceID())) {
        if (tag == null) {
          tk.setState_(state);
        }
         else if (tag.equals(tk.getTag())) {
           tk.setState_(state);
        }
      }
    }
    if (iPersistencyProvider != null) {
      try {
        iPersistencyProvider.UpdateTokensStateInPlace(wfId, placeId, tag, state);
      }
      catch(Throwable t) {
        sLogger.error("Problem updating token in place " + placeId, t);
      }
    }
  }

  /**
   * Handled exactly like TokenChanged.
   */
  void TokenStateUpdated(WF_TWFToken tk) {
    TokenChanged(tk);
  }

  void TokenChanged(WF_TWFToken tk) {
    // update the cached token ...
    iTksCache.put(tk.getID(), tk);

    // Temporary tokens stay in memory only. Only the state is written here; flags go through
    // UpdateTokenFlags.
    if (iPersistencyProvider != null && ! tk.isTemporary()) {
      try {
        iPersistencyProvider.UpdateTokenState(tk.getID(), tk.getState());
      }
      catch(Throwable t) {
        sLogger.error("Problem updating token state for " + tk.getID(), t);
      }
    }
    // Cleared after the write attempt, whether or not the provider succeeded.
    tk.ClearDirtyFlags();
  }

  /**
   * Refreshes the cached entry and writes only the flags to the provider; unlike TokenChanged, it
   * leaves the dirty flags as they are.
   */
  void UpdateTokenFlags(WF_TWFToken tk) {
    iTksCache.put(tk.getID(), tk);

    if (iPersistencyProvider != null && ! tk.isTemporary()) {
      try {
        iPersistencyProvider.UpdateTokenFlags(tk.getID(), tk.getFlags());
      }
      catch(Throwable t) {
        sLogger.error("Problem updating token flags for " + tk.getID(), t);
      }
    }
  }

  /**
   * A provider failure is logged and marks the token with sFlagPersistencyFailure instead of
   * throwing, so the token stays in the cache and usable in memory.
   */
  void SaveToken(WF_TWFToken tk) {
    iTksCache.put(tk.getID(), tk);

    if (iPersistencyProvider != null) {
      try {
        iPersistencyProvider.InsertToken(tk.Wrap(iBGBuf, iBGOut));
      }
      catch(Throwable t) {
        tk.setFlag(WF_TWFToken.sFlagPersistencyFailure);
        sLogger.error("Problem saving token for " + tk.getID(), t);
      }
    }
  }

  /**
   * Drops every cached token of the workflow and, unless keepRecs is true, its stored tokens too.
   */
  void DeleteTokens(String wfId, boolean keepRecs) {
    synchronized(iTksCache) { //remove all tokens with given wfId from cache
      // IDs are collected first and removed afterwards, so the cache is not changed while it is
      // being enumerated; the cache's monitor is held for both steps.
      ArrayList toDel = new ArrayList(80);
      Enumeration en = iTksCache.elements();
      while (en.hasMoreElements()) {
        WF_TWFToken tk = (WF_TWFToken)en.nextElement();
        if (wfId.equals(tk.getWFID())) toDel.add(tk.getID());
      }
      // delete all the tokens.
      Iterator it = toDel.iterator();
      while (it.hasNext()) {
	    iTksCache.remove(it.next());
      }
    }
    if (iPersistencyProvider != null && ! keepRecs) {
      try {
	    iPersistencyProvider.DeleteTokens(wfId);
      }
      catch(Throwable t) {
	  sLogger.error("Problem deleteing Tokens for " + wfId, t);
      }
    }
  }

  /**
   * The trigger calls from here to RemoveTriggers do nothing without a provider and only log
   * provider failures, so callers never get an exception from them.
   */
  void AddTriggers(String tkId, String wfId, ArrayList triggers) {
    if (iPersistencyProvider == null) return;

    try {
      iPersistencyProvider.AddTriggers(tkId, wfId, triggers);
    }
    catch(Throwable t) {
      sLogger.error("Problem adding triggers for " + tkId, t);
    }
  }

  void DisarmTriggers(ArrayList triggers) {
    if (iPersistencyProvider == null) return;

    try {
      iPersistencyProvider.DisarmTriggers(triggers);
    }
    catch(Throwable t) {
      sLogger.error("Problem disarming triggers.", t);
    }
  }

  void RemoveTriggers(String wfId) {
    if (iPersistencyProvider == null) return;

    try {
      iPersistencyProvider.RemoveTriggers(wfId);
    }
    catch(Throwable t) {
      sLogger.error("Problem removing triggers (by wfid).", t);
    }
  }

  void RemoveTriggers(ArrayList triggers) {
    if (iPersistencyProvider == null) return;

    try {
      iPersistencyProvider.RemoveTriggers(triggers);
    }
    catch(Throwable t) {
      sLogger.error("Problem removing triggers (by triggerid).", t);
    }
  }

  /**
   * Returns with no callback when no provider is set, and passes provider exceptions on to the
   * caller.
   */
  void IterateTriggerIds(Observer obs, ArrayList<String> triggerIds) throws Exception {
    if (iPersistencyProvider == null) return;
    iPersistencyProvider.IterateTriggerIds(obs, triggerIds);
  }

  public void  IterateTriggersForWF(Observer obs, String wfId) throws Exception {
    if (iPersistencyProvider == null) return;
    iPersistencyProvider.IterateTriggersForWF(obs, wfId);
  }

  void IterateTokenTriggers(Observer obs, String tokenId, boolean armed) throws Exception {
    if (iPersistencyProvider == null) return;
    iPersistencyProvider.IterateTokenTriggers(obs, tokenId, armed);
  }

  void  IterateActivePlaceIds(Observer obs, String wfId, String tag) throws Exception {
    if (iPersistencyProvider == null) return;
    iPersistencyProvider.IterateActivePlaceIds(obs, wfId, tag);
  }

  void IterateTokensOfPlace(Observer obs, String wfId, String[] placeIds, String tag) throws Exception {
    if (iPersistencyProvider == null) return;
    // TObs1 turns each wrapper into a token before the caller's observer sees it.
    iPersistencyProvider.IterateTokensOfPlace(new TObs1(obs), wfId, placeIds, tag);

  }

  void IterateTokensOfPlace(Observer obs, String wfId, String placeId, String tag) throws Exception {
    String[] placeIds = new String[1];
    // A single place is sent as a one-element array to the array form.
    placeIds[0] = placeId;
    IterateTokensOfPlace(obs, wfId, placeIds, tag);
  }

  void IterateMarkedTokens(Observer obs, String wfId, String mark) throws Exception {
    if (iPersistencyProvider == null) return;
    // Marked tokens are always built afresh from the wrapper and never taken from the cache.
    iPersistencyProvider.IterateMarkedTokens(new MarkedTokensTokenWrapperObserver(obs), wfId, mark);
  }

  void IterateTokensInState(Observer obs, String wfId, String state) throws Exception {
    if (iPersistencyProvider == null) return;
    iPersistencyProvider.IterateTokensInState(new TObs1(obs), wfId, state);
  }

  /**
   * Prefers the cached token with the same ID, so the observer gets the instance that holds
   * in-memory changes; tokens built here are not added to the cache. Anything other than a
   * wrapper, including null, reaches the observer as null.
   */
  private class TObs1 implements Observer {
    private Observer iObs;
    TObs1(Observer obs) { iObs = obs; }
    public void update(Observable src, Object o) {
      WF_TWFToken tk = null;
      if (o != null && (o instanceof WF_TWFTokenWrapper)) {
        WF_TWFTokenWrapper wr = (WF_TWFTokenWrapper)o;
        tk = (WF_TWFToken)iTksCache.get(wr.getID());
        if (tk == null) tk = new WF_TWFToken(WF_TWFTokenHandler.this, wr);
      }
      iObs.update(src, tk);
    }
  }

  /**
   * Forwards a newly built token for each wrapper and null for anything else, without reading or
   * filling the cache.
   */
  private class MarkedTokensTokenWrapperObserver implements Observer {
    private Observer iObs;
    MarkedTokensTokenWrapperObserver(Observer obs) { iObs = obs; }
    public void update(Observable src, Object o) {
      WF_TWFToken tk = null;
      if (o instanceof WF_TWFTokenWrapper) {
        WF_TWFTokenWrapper wr = (WF_TWFTokenWrapper)o;
        tk = new WF_TWFToken(WF_TWFTokenHandler.this, wr);
      }
      iObs.update(src, tk);
    }
  }

  /**
   * Puts a producer type and any payload into a new WF_TWFTokenData; it needs no handler instance.
   */
  public static WF_TWFTokenData constructTokenData(String producerType, Object tokenData) {
     WF_TWFTokenData tkData = new WF_TWFTokenData();
     tkData.setData(tokenData);
     tkData.setProducerType(producerType);
     return tkData;
  }
}
