/*
 * Stores workflow instances, their tokens, external triggers and extra token data in four tables,
 * as the engine's persistence provider. Start verifies the tables and builds all fixed SQL text
 * once. Each operation then checks a TStm1 bundle out of a small pool, binds values and runs the
 * statement, and checks the bundle back in. The bundle owns one borrowed connection and prepares
 * the SQL strings lazily. On an error most operations throw the bundle out and free it, log, and
 * rethrow the error wrapped in an Exception. After DropTables the table operations return null or
 * do nothing.
 */
package com.dorviza.wf.swft.db;

import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TDataType;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.dorviza.wf.eng.WF_IPersistencyProvider;
import com.dorviza.wf.eng.WF_TWFTokenWrapper;
import com.dorviza.wf.eng.WF_TWFWrapper;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * The SQL strings and index arrays built in Start are read by every table operation and by the
 * inner TStm1 bundles, so Start must finish before any table call; until then those fields are
 * null.
 */
public class WM_TDBProvider implements WF_IPersistencyProvider {
   private static Logger sLogger = Logger.getLogger(WM_TDBProvider.class);
   private static final String sOn = "1";
   private static final String sOff = "0";
   private static final String sWFTable = "wf_wfinstances";
   private static final String sTkTable = "wf_wftokens";
   private static final String sTrTable = "wf_wftriggers";
   private static final String sETDTable = "wf_wfexttokendata";
   /**
    * Pool size for TStm1 bundles, read once at class load from the system property wf.db.maxstm1
    * and defaulting to 4; it is passed as both size arguments of TStmPool1.
    */
   private static int sMaxStmPool1 = Integer.getInteger("wf.db.maxstm1", 4);
   /**
    * Column names of the workflow instance table; the short constants below index this array and
    * the index arrays that map each column to its JDBC position.
    */
   private static final String[] sWFCols = new String[]{"ID", "SubmitType", "Paused", "CreationDate", "XMLDoc"};
   private static final short sWFColID = 0;
   private static final short sWFColSubmitType = 1;
   private static final short sWFColPaused = 2;
   private static final short sWFColCreationDate = 3;
   private static final short sWFColXMLDoc = 4;
   /**
    * Token table columns, indexed by the sTkCol constants; TkData holds the token's character data
    * and is always written and read as a CLOB through the database wrapper.
    */
   private static final String[] sTkCols = new String[]{"ID", "WFID", "PlaceID", "State", "Tag", "Mark", "Flags", "ParentID", "CloneID", "TkDataProd", "TkData"};
   private static final short sTkColID = 0;
   private static final short sTkColWFID = 1;
   private static final short sTkColPlaceID = 2;
   private static final short sTkColState = 3;
   private static final short sTkColTag = 4;
   private static final short sTkColMark = 5;
   private static final short sTkColFlags = 6;
   private static final short sTkColParentID = 7;
   private static final short sTkColCloneID = 8;
   private static final short sTkColDataProd = 9;
   private static final short sTkColData = 10;
   /**
    * Trigger table columns; AddTriggers writes Armed as "1", DisarmTriggers sets it to "0", and
    * the armed-only queries bind "1".
    */
   private static final String[] sTrCols = new String[]{"ExtTriggerID", "TokenID", "WFID", "Armed"};
   private static final short sTrColTriggerID = 0;
   private static final short sTrColTokenID = 1;
   private static final short sTrColWFID = 2;
   private static final short sTrColArmed = 3;
   /**
    * External token data columns; a row is looked up by token ID plus Typ, and a null Typ is
    * matched separately with IS NULL in FetchExtTokenData.
    */
   private static final String[] sETDCols = new String[]{"TokenID", "WFID", "Typ", "TkData"};
   private static final short sETDColTokenID = 0;
   private static final short sETDColWFID = 1;
   private static final short sETDColTyp = 2;
   private static final short sETDColTkData = 3;
   /**
    * Database wrapper from the constructor; bundles borrow and return connections through it, and
    * BLOB, CLOB and NString handling also go through it.
    */
   private DB_TDB iDB;
   /**
    * Set by DropTables and never cleared; while true, the table operations return null or do
    * nothing instead of touching the dropped tables.
    */
   private boolean iTablesDropped = false;
   /**
    * Schemas returned by VerifyTable in Start; ConstructStatements and the per-call query builders
    * turn them into SQL text.
    */
   private DB_TTableSchema iWFSch;
   private DB_TTableSchema iTkSch;
   private DB_TTableSchema iTrSch;
   private DB_TTableSchema iETDSch;
   /**
    * Shared by all operations; its size bounds how many bundles, and so how many borrowed
    * connections, the pool works with.
    */
   private WM_TDBProvider.TStmPool1 iStm1Pool;
   /**
    * SQL text for the cached statements, built once in ConstructStatements; each TStm1 getter
    * prepares its string on the bundle's own connection the first time it is needed.
    */
   private String iWFSelStm;
   private String iWFInsStm;
   private String iWFDelStm;
   private String iWFUpd1Stm;
   private String iWFUpd2Stm;
   /**
    * Map each column constant to its JDBC position in the insert or select. They are handed to the
    * schema builders in ConstructStatements and read back as positions, so no caller hard-codes
    * the column order of the generated SQL.
    */
   private short[] iWFInsIdxs;
   private short[] iWFSelIdxs;
   private String iTkSel1Stm;
   private String iTkSel2Stm;
   private String iTkSel3Stm;
   private String iTkSel6Stm;
   private String iTkSel7Stm;
   private String iTkSel8Stm;
   private String iTkSel8bStm;
   private String iTkSel9Stm;
   private String iTkSel10Stm;
   private String iTkDel1Stm;
   private String iTkUpd1Stm;
   private String iTkUpd2Stm;
   private String iTkUpd4Stm;
   private String iTkInsStm;
   /**
    * Shared result positions for every full-row token select (Sel1, 3, 5, 6, 7, 8, 8b, 9 and the
    * state-only variant), which is why FromTkSel1StmRS can decode rows from any of them.
    */
   private short[] iTkSel1Idxs;
   private short[] iTkInsIdxs;
   private String iTrInsStm;
   private String iTrUpdStm;
   private String iTrDel1Stm;
   private String iTrDel2Stm;
   private String iTrSel1Stm;
   private String iTrSel2Stm;
   private String iTrSel3Stm;
   private short[] iTrInsIdxs;
   private String iETDSelStm;
   private String iETDInsStm;
   private String iETDDelStm;
   private short[] iETDInsIdxs;
   /**
    * Upper limit on tokens per workflow checked by InsertToken; -1 by default, and any value of
    * zero or less turns the check off.
    */
   private int iMaxTokensPerWF;

   /**
    * Only allocates the index arrays and the pool; no connection is opened and no SQL exists until
    * Start runs. The pool is made with this.new because the pool and TStm1 are inner classes that
    * read this provider's SQL strings and database.
    */
   public WM_TDBProvider(DB_TDB db) {
      this.iWFInsIdxs = new short[sWFCols.length];
      this.iWFSelIdxs = new short[sWFCols.length];
      this.iTkSel1Idxs = new short[sTkCols.length];
      this.iTkInsIdxs = new short[sTkCols.length];
      this.iTrInsIdxs = new short[sTrCols.length];
      this.iETDInsIdxs = new short[sETDCols.length];
      this.iMaxTokensPerWF = -1;
      this.iDB = db;
      this.iStm1Pool = this.new TStmPool1(sMaxStmPool1);
   }

   /**
    * Returns the previous limit so the caller can restore it. Example: with limit 3 and two tokens
    * stored for a WF, the third InsertToken sees count 2 and inserts, while the fourth sees count
    * 3, reaches the limit and fails.
    */
   public int setMaxTokensPerWF(int mx) {
      int retval = this.iMaxTokensPerWF;
      this.iMaxTokensPerWF = mx;
      return retval;
   }

   /**
    * Passes the request on to the database wrapper with the fixed argument "WFMgr"; without a
    * database it does nothing.
    */
   public void Reindex() {
      if (this.iDB != null) {
         this.iDB.Reindex("WFMgr");
      }

   }

   /**
    * The order matters: ConstructStatements needs the schemas from CreateExpectedDBStructure, and
    * the start-up check runs only after the statements exist. Any failure is logged rather than
    * thrown, so Start returns normally even when setup failed, and the SQL fields may still be
    * null.
    */
   public void Start() {
      if (this.iDB != null) {
         sLogger.info("Starting....");

         try {
            this.CreateExpectedDBStructure();
            this.ConstructStatements();
            this.DoBeforeStarting();
         } catch (Throwable t) {
            sLogger.error("Database setup problem.", t);
         }
      } else {
         sLogger.fatal("No valid Database connection available!");
      }

   }

   public void Stop() {
      sLogger.info("Stopping....");
   }

   /**
    * The timeout is passed unchanged to both the pool and the database wrapper; without a database
    * nothing is shut down.
    */
   public void CloseDown(long timeout) {
      if (this.iDB != null) {
         // the pooled statements hold connections: give them back first
         this.iStm1Pool.ShutDown(timeout);
         this.iDB.CloseDown(timeout);
      }

   }

   /**
    * Returns whatever the wrapper's backup returns, or null without a database; each message the
    * backup sends to the TBUObserver is logged at error level.
    */
   public Object BackupDB(File tgt) {
      Object retval = null;
      if (this.iDB != null) {
         retval = this.iDB.BackupDB(tgt, new TBUObserver());
      }

      return retval;
   }

   /**
    * Extends the database wrapper's own debug table with the pool's data under the key TStm1Pool.
    */
   public Hashtable GetDebugInfo() throws Exception {
      Hashtable retval = this.iDB.GetDebugInfo();
      retval.put("TStm1Pool", this.iStm1Pool.GetDebugInfo());
      return retval;
   }

   /**
    * Drops all four tables and only then sets the flag, so if one DropTable throws, the flag stays
    * false and the tables after it are not dropped.
    */
   public void DropTables() throws Exception {
      this.iDB.DropTable("wf_wfinstances");
      this.iDB.DropTable("wf_wftokens");
      this.iDB.DropTable("wf_wftriggers");
      this.iDB.DropTable("wf_wfexttokendata");
      this.iTablesDropped = true;
   }

   /**
    * Returns null when no row has the ID, when the tables were dropped, or when FromWFSelStmRS
    * cannot decode the row. The bundle's cached select is reused, so only its one parameter is set
    * per call.
    */
   @Override
   public WF_TWFWrapper FetchWF(String id) throws Exception {
      if (this.iTablesDropped) {
         return null;
      } else {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("FetchWF for " + id);
         }

         WF_TWFWrapper retval = null;
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement sel = stms.GetWFSelStm();
            sel.setString(1, id);
            ResultSet rs = sel.executeQuery();
            if (rs.next()) {
               retval = this.FromWFSelStmRS(rs);
            }

            rs.close();
         } catch (Throwable e) {
            String msg = "Problem FetchWF for " + id;
            sLogger.error(msg, e);
            // A failed bundle is thrown out and freed rather than checked in, since its connection
            // or statements may be in a bad state. Nulling stms keeps the finally block from also
            // returning it to the pool.
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

         return retval;
      }
   }

   /**
    * Removes the instance row and its external token data. Tokens and triggers of the WF are not
    * touched here; DeleteTokens and RemoveTriggers(String) remove those.
    */
   @Override
   public void DeleteWF(String id) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("DeleteWF for " + id);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            ExecuteStatement1Arg(stms.GetWFDelStm(), id);
            // Uses the private overload so both deletes run on the one connection this call
            // already holds.
            this.DeleteExtTokenData(id, stms);
         } catch (Throwable e) {
            String msg = "Problem DeleteWF for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Stores paused as "1" or "0", the same encoding InsertWF writes and FromWFSelStmRS reads back.
    * Unlike most updates, this one prepares a fresh statement on the bundle's connection each call
    * and closes it after use.
    */
   @Override
   public void UpdateWFState(String id, boolean paused) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("UpdateWFState for " + id);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            Connection con = stms.GetConnection();
            PreparedStatement upd = con.prepareStatement(this.iWFUpd1Stm);
            upd.setString(1, paused ? "1" : "0");
            upd.setString(2, id);
            upd.executeUpdate();
            upd.close();
         } catch (Throwable e) {
            String msg = "Problem UpdateWFState for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Replaces only the XMLDoc bytes of the instance row; like UpdateWFState it prepares and closes
    * its own statement rather than using a cached one.
    */
   @Override
   public void UpdateWFDoc(String id, byte[] docBytes) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("UpdateWFDoc for " + id);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            Connection con = stms.GetConnection();
            PreparedStatement upd = con.prepareStatement(this.iWFUpd2Stm);
            upd.setBytes(1, docBytes);
            upd.setString(2, id);
            upd.executeUpdate();
            upd.close();
         } catch (Throwable e) {
            String msg = "Problem UpdateWFDoc for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Writes the instance as delete-then-insert on one connection, so saving an existing ID
    * replaces its row and a new ID is simply inserted. Example: saving ID w1 twice leaves one row
    * holding the second call's values.
    */
   @Override
   public void SaveWF(WF_TWFWrapper wf) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("SaveWF for " + wf.getID());
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            ExecuteStatement1Arg(stms.GetWFDelStm(), wf.getID());
            this.InsertWF(stms.GetWFInsStm(), wf);
         } catch (Throwable e) {
            String msg = "Problem SaveWF for " + wf.getID();
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Binds every column through iWFInsIdxs, so the generated column order need not match sWFCols.
    * When Date2Timestamp yields null, the creation date column gets an explicit TIMESTAMP NULL.
    */
   private void InsertWF(PreparedStatement ins, WF_TWFWrapper ww) throws Exception {
      Timestamp ts1 = DB_TDB.Date2Timestamp(ww.getCreationDate());
      ins.setString(this.iWFInsIdxs[sWFColID], ww.getID());
      ins.setString(this.iWFInsIdxs[sWFColSubmitType], ww.getSubmitType());
      ins.setString(this.iWFInsIdxs[sWFColPaused], ww.getPaused() ? "1" : "0");
      if (ts1 == null) {
         ins.setNull(this.iWFInsIdxs[sWFColCreationDate], Types.TIMESTAMP);
      } else {
         ins.setTimestamp(this.iWFInsIdxs[sWFColCreationDate], ts1);
      }

      ins.setBytes(this.iWFInsIdxs[sWFColXMLDoc], ww.getDocBytes());
      ins.executeUpdate();
   }

   /**
    * Decodes one row through iWFSelIdxs; ID and SubmitType are trimmed, which strips padding that
    * fixed-width character columns can add. Any exception while reading is logged at debug level
    * and yields null instead of a partly filled wrapper.
    */
   private WF_TWFWrapper FromWFSelStmRS(ResultSet rs) {
      WF_TWFWrapper retval = new WF_TWFWrapper();

      try {
         retval.setID(rs.getString(this.iWFSelIdxs[sWFColID]).trim());
         retval.setSubmitType(rs.getString(this.iWFSelIdxs[sWFColSubmitType]).trim());
         // Only the exact string "1" counts as paused; "0", null or anything else reads as not
         // paused.
         retval.setPaused("1".equals(rs.getString(this.iWFSelIdxs[sWFColPaused])));
         retval.setCreationDate(DB_TDB.Timestamp2Date(rs.getTimestamp(this.iWFSelIdxs[sWFColCreationDate])));
         byte[] docBytes = this.iDB.ReadBLOB(rs, this.iWFSelIdxs[sWFColXMLDoc]);
         retval.setDocBytes(docBytes);
      } catch (Throwable t) {
         sLogger.debug("", t);
         retval = null;
      }

      return retval;
   }

   /**
    * Looks up one token by ID with the cached Sel1 and decodes it with its data included; null
    * means not found, dropped tables or a row that could not be decoded.
    */
   @Override
   public WF_TWFTokenWrapper FetchToken(String id) throws Exception {
      if (this.iTablesDropped) {
         return null;
      } else {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("FetchToken for " + id);
         }

         WF_TWFTokenWrapper retval = null;
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement sel = stms.GetTkSel1Stm();
            sel.setString(1, id);
            ResultSet rs = sel.executeQuery();
            if (rs.next()) {
               retval = this.FromTkSel1StmRS(rs, false);
            }

            rs.close();
         } catch (Throwable e) {
            String msg = "Problem FetchTk for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

         return retval;
      }
   }

   /**
    * Deletes every token row of the given WF in one statement; trigger rows and external data rows
    * are left in place.
    */
   @Override
   public void DeleteTokens(String wfId) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("DeleteTokens for " + wfId);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            ExecuteStatement1Arg(stms.GetTkDel1Stm(), wfId);
         } catch (Throwable e) {
            String msg = "Problem DeleteTokens for " + wfId;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * With a positive limit, the WF's current token count is read first and the insert is refused
    * once the count has reached the limit. If the count query itself fails, the error is only
    * logged and the count stays 0, so the insert goes ahead.
    */
   @Override
   public void InsertToken(WF_TWFTokenWrapper tk) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("InsertTK in place " + tk.getPlaceID() + " " + tk.getID());
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            if (this.iMaxTokensPerWF > 0) {
               int currCount = 0;

               try {
                  PreparedStatement cnt = stms.GetTkSel10Stm();
                  cnt.setString(1, tk.getWFID());
                  ResultSet rsc = cnt.executeQuery();
                  if (rsc != null && rsc.next()) {
                     currCount = rsc.getInt(1);
                  }
               } catch (Throwable e) {
                  sLogger.error("Problem with " + this.iTkSel10Stm, e);
               }

               if (currCount >= this.iMaxTokensPerWF) {
                  // Thrown inside the outer try, so it reaches the caller wrapped as "Problem
                  // InsertTk" and the bundle is given up like on any other failure.
                  throw new Exception("Token Creation failed: maximum tokens per WF reached for " + tk.getWFID() + " : " + currCount);
               }
            }

            this.InsertTk(stms.GetTkInsStm(), tk);
         } catch (Throwable e) {
            String msg = "Problem InsertTk for " + tk.getID();
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Streams token wrappers of one WF to obs, choosing the query from placeIds and tag. Statements
    * built for one call set closeSel so they are closed after the loop; cached statements stay
    * open in the bundle.
    */
   @Override
   public void IterateTokensOfPlace(Observer obs, String wfId, String[] placeIds, String tag) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled() && placeIds.length == 1) {
            sLogger.debug("IterateTokensOfPlace " + placeIds[0]);
         }

         WM_TDBProvider.TStm1 stms = null;
         boolean ignInpData = false;
         boolean closeSel = false;

         try {
            stms = this.BorrowStm1();
            PreparedStatement sel = null;
            // The single value "allPlaces" selects every token of the WF; ignInpData makes
            // FromTkSel1StmRS skip the TkData of places ending in @Inp.
            if (placeIds.length == 1 && "allPlaces".equals(placeIds[0])) {
               sel = stms.GetTkSel7Stm();
               sel.setString(1, wfId);
               ignInpData = true;
            } else if (placeIds.length == 1 && "%@Inp".equals(placeIds[0])) {
               sel = stms.GetTkSel6Stm();
               sel.setString(1, wfId);
            } else if (tag == null) {
               if (placeIds.length == 1) {
                  sel = stms.GetTkSel3Stm();
                  sel.setString(1, wfId);
                  // PlaceID and Mark are always bound and read through the wrapper's NString
                  // helpers, never with plain setString, so any new query binding them directly
                  // should use the same helpers.
                  this.iDB.setNString(sel, 2, placeIds[0]);
               } else {
                  // Several places: an IN filter over all place IDs is ANDed with the WF ID, and
                  // no parameter is set by hand; ResolveWhereClause gets the statement together
                  // with the filter set holding the values.
                  DB_TFilterSet wh = new DB_TFilterSet();
                  wh.Add(new DB_TFilter(sTkCols[sTkColPlaceID], " in ", placeIds));
                  wh.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", wfId));
                  wh.AddAnd();
                  String sql = this.iTkSch.MakeSQLSelect(sTkCols, wh.AsWhereClauseString(false), null);
                  Connection con = stms.GetConnection();
                  sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                  closeSel = true;
                  DB_TDB.ResolveWhereClause(sel, wh, this.iTkSch);
               }
            } else {
               // A tag together with several places is refused; the exception is wrapped like any
               // other failure and the bundle is given up.
               if (placeIds.length != 1) {
                  throw new Exception("multiple places and non-null tag not supported yet");
               }

               // Sel5 matches the tag as a substring: tag ab becomes the LIKE pattern %ab%, so a
               // token tagged xaby is returned.
               sel = stms.GetTkSel5Stm(wfId, placeIds[0], tag);
               closeSel = true;
            }

            ResultSet rs = sel.executeQuery();

            while(rs.next()) {
               WF_TWFTokenWrapper tkWrapper = this.FromTkSel1StmRS(rs, ignInpData);

               // An IndexOutOfBoundsException from the observer stops the iteration; other errors are ignored.
               try {
                  obs.update(null, tkWrapper);
               } catch (IndexOutOfBoundsException e) {
                  break;
               } catch (Throwable t) {
               }
            }

            rs.close();
            if (closeSel) {
               sel.close();
            }
         } catch (Throwable e) {
            String msg = null;
            if (placeIds.length == 1) {
               msg = "Problem IterateTokenOfPlace for " + placeIds[0];
            } else {
               msg = "Problem IterateTokenOfPlace for multiple places.";
            }

            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * With a WF ID the mark is matched within that WF through Sel8; with a null WF ID the same mark
    * is matched across all workflows through Sel8b. Rows are decoded with their data included.
    */
   @Override
   public void IterateMarkedTokens(Observer obs, String wfId, String mark) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("IterateMarkedTokens " + mark);
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();

            PreparedStatement sel;
            if (wfId != null) {
               sel = stms.GetTkSel8Stm();
               // WF ID goes to position 1 and the mark to 2, the reverse of the order the two
               // filters were added in ConstructStatements.
               sel.setString(1, wfId);
               this.iDB.setNString(sel, 2, mark);
            } else {
               sel = stms.GetTkSel8bStm();
               this.iDB.setNString(sel, 1, mark);
            }

            ResultSet rs = sel.executeQuery();

            while(rs.next()) {
               WF_TWFTokenWrapper tkWrapper = this.FromTkSel1StmRS(rs, false);

               try {
                  obs.update(null, tkWrapper);
               } catch (IndexOutOfBoundsException e) {
                  break;
               } catch (Throwable t) {
               }
            }

            rs.close();
         } catch (Throwable e) {
            String msg = "Problem IterateMarkedTokens for mark " + mark;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * With a WF ID the cached Sel9 matches WF and state. With a null WF ID a state-only select is
    * built for this call into tmpSel, which the finally block closes on every path, failures
    * included.
    */
   @Override
   public void IterateTokensInState(Observer obs, String wfId, String state) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("IterateTokensInState " + state);
         }

         WM_TDBProvider.TStm1 stms = null;
         PreparedStatement tmpSel = null;

         try {
            stms = this.BorrowStm1();
            ResultSet rs = null;
            PreparedStatement sel;
            if (wfId != null) {
               sel = stms.GetTkSel9Stm();
               sel.setString(1, wfId);
               sel.setString(2, state);
               rs = sel.executeQuery();
            } else {
               DB_TFilterSet tkf = new DB_TFilterSet();
               tkf.Add(new DB_TFilter(sTkCols[sTkColState], " = ", state));
               String[] tkexcl = null;
               // Reuses iTkSel1Idxs for the result positions, so these rows decode exactly like
               // Sel1 rows.
               String tkSel9BisStm = this.iTkSch.MakeSQLSelect(tkexcl, tkf.AsWhereClauseString(false), sTkCols[sTkColWFID], sTkCols, this.iTkSel1Idxs);
               tmpSel = stms.GetConnection().prepareStatement(tkSel9BisStm);
               tmpSel.setString(1, state);
               rs = tmpSel.executeQuery();
            }

            while(rs.next()) {
               WF_TWFTokenWrapper tkWrapper = this.FromTkSel1StmRS(rs, false);

               try {
                  obs.update(null, tkWrapper);
               } catch (IndexOutOfBoundsException e) {
                  break;
               } catch (Throwable t) {
               }
            }

            rs.close();
         } catch (Throwable e) {
            String msg = "Problem IterateTokensInState " + state;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            if (tmpSel != null) {
               try {
                  tmpSel.close();
               } catch (Throwable t) {
               }
            }

            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Decodes one token row by the positions in iTkSel1Idxs. ID, WFID, place and state are trimmed
    * directly, so a null in any of them makes the method return null; tag, mark, parent, clone and
    * data producer are trimmed only when present and otherwise left unset. Any exception yields
    * null after a debug log.
    */
   private WF_TWFTokenWrapper FromTkSel1StmRS(ResultSet rs, boolean ignInpData) {
      WF_TWFTokenWrapper retval = new WF_TWFTokenWrapper();

      try {
         retval.setID(rs.getString(this.iTkSel1Idxs[sTkColID]).trim());
         retval.setWFID(rs.getString(this.iTkSel1Idxs[sTkColWFID]).trim());
         retval.setPlaceID(this.iDB.getNString(rs, this.iTkSel1Idxs[sTkColPlaceID]).trim());
         retval.setState(rs.getString(this.iTkSel1Idxs[sTkColState]).trim());
         String v = rs.getString(this.iTkSel1Idxs[sTkColTag]);
         if (v != null) {
            retval.setTag(v.trim());
         }

         v = this.iDB.getNString(rs, this.iTkSel1Idxs[sTkColMark]);
         if (v != null) {
            retval.setMark(v.trim());
         }

         retval.setFlags(rs.getInt(this.iTkSel1Idxs[sTkColFlags]));
         v = rs.getString(this.iTkSel1Idxs[sTkColParentID]);
         if (v != null) {
            retval.setParentID(v.trim());
         }

         v = rs.getString(this.iTkSel1Idxs[sTkColCloneID]);
         if (v != null) {
            retval.setCloneID(v.trim());
         }

         v = rs.getString(this.iTkSel1Idxs[sTkColDataProd]);
         if (v != null) {
            retval.setDataProducer(v.trim());
         }

         // Token data of input places is skipped when requested.
         boolean rdD = true;
         if (ignInpData) {
            // Example: place Order@Inp ends with @Inp, so with ignInpData its TkData is not read
            // and the wrapper's data stays unset, while place Order is read normally.
            rdD = !retval.getPlaceID().endsWith("@Inp");
         }

         if (rdD) {
            String dataChars = this.iDB.ReadCLOB(rs, this.iTkSel1Idxs[sTkColData]);
            retval.setDataChars(dataChars);
         }
      } catch (Throwable t) {
         sLogger.debug("", t);
         retval = null;
      }

      return retval;
   }

   /**
    * Binds all token columns through iTkInsIdxs. Non-null data goes in one of two ways set by the
    * wrapper: a pure-CLOB database inserts an empty CLOB and fills it afterwards, any other
    * database streams the characters directly. Null data is stored as NULL with the DBMS's own
    * code for the CLOB type.
    */
   private void InsertTk(PreparedStatement ins, WF_TWFTokenWrapper ww) throws Exception {
      ins.setString(this.iTkInsIdxs[sTkColID], ww.getID());
      ins.setString(this.iTkInsIdxs[sTkColWFID], ww.getWFID());
      this.iDB.setNString(ins, this.iTkInsIdxs[sTkColPlaceID], ww.getPlaceID());
      ins.setString(this.iTkInsIdxs[sTkColState], ww.getState());
      ins.setString(this.iTkInsIdxs[sTkColTag], ww.getTag());
      this.iDB.setNString(ins, this.iTkInsIdxs[sTkColMark], ww.getMark());
      ins.setInt(this.iTkInsIdxs[sTkColFlags], ww.getFlags());
      ins.setString(this.iTkInsIdxs[sTkColParentID], ww.getParentID());
      ins.setString(this.iTkInsIdxs[sTkColCloneID], ww.getCloneID());
      ins.setString(this.iTkInsIdxs[sTkColDataProd], ww.getDataProducer());
      String dataChars = ww.getDataChars();
      if (dataChars != null) {
         if (this.iDB.IsPureCLOB()) {
            ins.setClob(this.iTkInsIdxs[sTkColData], this.iDB.MakeEmptyCLOB());
         } else {
            // The length passed is the String's char count, matching the characters StringReader
            // supplies.
            ins.setCharacterStream(this.iTkInsIdxs[sTkColData], new StringReader(dataChars), dataChars.length());
         }
      } else {
         DB_TDataType dt = this.iDB.GetDBMSDataType(Types.CLOB);
         ins.setNull(this.iTkInsIdxs[sTkColData], dt.getLocalCode());
      }

      ins.executeUpdate();
      // The fill has to follow executeUpdate, since the row it selects FOR UPDATE and writes
      // exists only after the insert; it runs on the insert's own connection.
      if (dataChars != null && this.iDB.IsPureCLOB()) {
         String fillData = MakeDataSelectQuery("wf_wftokens", sTkCols[sTkColID], ww.getID(), sTkCols[sTkColData], true);
         this.iDB.FillCLOB(ins.getConnection(), fillData, dataChars);
      }

   }

   /**
    * Sets the State of one token by ID with the cached Upd1: the new value is bound at 1 and the
    * ID at 2, since the SET column comes before the WHERE value.
    */
   @Override
   public void UpdateTokenState(String id, String state) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("Update state for Token " + id + " to " + state);
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement upd = stms.GetTkUpd1Stm();
            upd.setString(1, state);
            upd.setString(2, id);
            upd.executeUpdate();
         } catch (Throwable e) {
            String msg = "Problem UpdateTokenState for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Overwrites the whole Flags integer with the given value; no bits are merged with the stored
    * ones.
    */
   @Override
   public void UpdateTokenFlags(String id, int flags) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("Update flags for Token " + id + " to " + flags);
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement upd = stms.GetTkUpd4Stm();
            upd.setInt(1, flags);
            upd.setString(2, id);
            upd.executeUpdate();
         } catch (Throwable e) {
            String msg = "Problem UpdateTokenFlags for " + id;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Sets the state of every token of the WF in the given place. Without a tag the cached Upd2
    * binds state, WF ID and place at 1, 2 and 3; with a tag DoTkUpd3Stm also requires the tag to
    * contain the given text, as in %tag%.
    */
   @Override
   public void UpdateTokensStateInPlace(String wfId, String placeId, String tag, String state) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("Update state to " + state + " for place " + placeId);
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            if (tag == null) {
               PreparedStatement upd = stms.GetTkUpd2Stm();
               upd.setString(1, state);
               upd.setString(2, wfId);
               this.iDB.setNString(upd, 3, placeId);
               upd.executeUpdate();
            } else {
               stms.DoTkUpd3Stm(state, wfId, placeId, tag);
            }
         } catch (Throwable e) {
            String msg = "Problem UpdateTokensStateInPlace for " + placeId;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Streams to obs the trimmed place ID from each token row of the WF whose state is "F" or "L".
    */
   @Override
   public void IterateActivePlaceIds(Observer obs, String wfId, String tag) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("IterateActivePlaceIds for " + wfId);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement sel = null;
            if (tag == null) {
               sel = stms.GetTkSel2Stm();
               sel.setString(1, wfId);
               sel.setString(2, "F");
               sel.setString(3, "L");
            } else {
               // The tagged variant is built for this call, which is why only it is closed after
               // the loop.
               sel = stms.GetTkSel4Stm(wfId, "F", "L", tag);
            }

            ResultSet rs = sel.executeQuery();

            while(rs.next()) {
               String placeId = this.iDB.getNString(rs, 1).trim();

               try {
                  obs.update(null, placeId);
               } catch (IndexOutOfBoundsException e) {
                  break;
               } catch (Throwable t) {
               }
            }

            rs.close();
            if (tag != null) {
               sel.close();
            }
         } catch (Throwable e) {
            String msg = "Problem IterateActivePlaceIds.";
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Inserts one armed row per trigger ID in the list, all sharing the token and WF; the cached
    * insert is bound again and run once per element. An empty list borrows a bundle but runs no
    * statement.
    */
   @Override
   public void AddTriggers(String tokenId, String wfId, ArrayList triggers) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("AddTriggers (" + triggers.size() + ") for token " + tokenId);
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            Iterator it = triggers.iterator();
            stms = this.BorrowStm1();
            PreparedStatement ins = stms.GetTrInsStm();

            while(it.hasNext()) {
               // List elements must be Strings; anything else raises ClassCastException, which is
               // wrapped like any other failure.
               ins.setString(this.iTrInsIdxs[sTrColTriggerID], (String)it.next());
               ins.setString(this.iTrInsIdxs[sTrColTokenID], tokenId);
               ins.setString(this.iTrInsIdxs[sTrColWFID], wfId);
               ins.setString(this.iTrInsIdxs[sTrColArmed], "1");
               ins.executeUpdate();
            }
         } catch (Throwable e) {
            String msg = "Problem AddTriggers for " + tokenId;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Sets Armed to "0" for each listed trigger ID; the rows stay in the table but no longer match
    * the queries that bind Armed to "1".
    */
   @Override
   public void DisarmTriggers(ArrayList triggers) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("DisarmTriggers.");
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement upd = stms.GetTrUpdStm();

            String triggerId;
            // The update clause of the for header runs executeUpdate after each body, so each ID
            // is bound first and then executed.
            for(Iterator it = triggers.iterator(); it.hasNext(); upd.executeUpdate()) {
               upd.setString(1, "0");
               triggerId = (String)it.next();
               upd.setString(2, triggerId);
            }
         } catch (Throwable e) {
            String msg = "Problem DisarmTriggers.";
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Deletes trigger rows one listed ID at a time with the cached Del1.
    */
   @Override
   public void RemoveTriggers(ArrayList triggers) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("RemoveTriggers.");
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement del = stms.GetTrDel1Stm();

            String triggerId;
            // As in DisarmTriggers, the for header's update clause runs the delete after the body
            // has taken the next ID.
            for(Iterator it = triggers.iterator(); it.hasNext(); ExecuteStatement1Arg(del, triggerId)) {
               triggerId = (String)it.next();
            }
         } catch (Throwable e) {
            String msg = "Problem RemoveTriggers.";
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Deletes every trigger row of the WF with one statement.
    */
   @Override
   public void RemoveTriggers(String wfId) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("RemoveTriggers (by wfid).");
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            ExecuteStatement1Arg(stms.GetTrDel2Stm(), wfId);
         } catch (Throwable e) {
            String msg = "Problem RemoveTriggers (by wfid).";
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Streams the listed triggers; a null list streams every armed trigger of every WF instead, as
    * chosen in the private overload.
    */
   @Override
   public void IterateTriggerIds(Observer obs, ArrayList triggerIds) throws Exception {
      this.IterateTriggerIds(obs, triggerIds, null);
   }

   /**
    * Streams only the armed triggers of one WF.
    */
   @Override
   public void IterateTriggersForWF(Observer obs, String wfId) throws Exception {
      this.IterateTriggerIds(obs, null, wfId);
   }

   /**
    * Chooses among four queries: armed triggers of one WF when wfId is set, all armed triggers
    * ordered by WFID when both are null, the cached Sel1 for a single ID, and an IN query for
    * several IDs. Each row reaches obs as a fresh four-element list.
    */
   private void IterateTriggerIds(Observer obs, ArrayList triggerIds, String wfId) throws Exception {
      if (this.iDB != null) {
         if (!this.iTablesDropped) {
            WM_TDBProvider.TStm1 stms = null;

            try {
               stms = this.BorrowStm1();
               PreparedStatement sel = null;
               String sql;
               if (wfId != null) {
                  DB_TFilterSet f1 = new DB_TFilterSet();
                  // The empty values only shape the clause; the real values are bound below, the
                  // WF ID at position 1 and "1" at position 2.
                  f1.Add(new DB_TFilter(sTrCols[sTrColArmed], " = ", ""));
                  f1.Add(new DB_TFilter(sTrCols[sTrColWFID], " = ", ""));
                  f1.AddAnd();
                  sql = this.iTrSch.MakeSQLSelect(sTrCols, f1.AsWhereClauseString(false), null);
                  Connection con = stms.GetConnection();
                  sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                  sel.setString(1, wfId);
                  sel.setString(2, "1");
               } else {
                  if (triggerIds == null) {
                     sLogger.debug("IterateTriggerIds (All-armed)");
                     DB_TFilterSet f1 = new DB_TFilterSet();
                     f1.Add(new DB_TFilter(sTrCols[sTrColArmed], " = ", ""));
                     String orderBy = sTrCols[sTrColWFID];
                     sql = this.iTrSch.MakeSQLSelect(sTrCols, f1.AsWhereClauseString(false), orderBy);
                     Connection con = stms.GetConnection();
                     sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     sel.setString(1, "1");
                  } else if (triggerIds.size() == 1) {
                     String tr = (String)triggerIds.get(0);
                     sLogger.debug("IterateTriggerIds for " + tr);
                     sel = stms.GetTrSel1Stm();
                     sel.setString(1, tr);
                  } else {
                     sLogger.debug("IterateTriggerIds (Multiple)");
                     String[] arr = new String[triggerIds.size()];
                     triggerIds.toArray(arr);
                     DB_TFilterSet wh = new DB_TFilterSet();
                     wh.Add(new DB_TFilter(sTrCols[sTrColTriggerID], " in ", arr));
                     sql = this.iTrSch.MakeSQLSelect(sTrCols, wh.AsWhereClauseString(false), null);
                     Connection con = stms.GetConnection();
                     sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                     DB_TDB.ResolveWhereClause(sel, wh, this.iTrSch);
                  }
               }

               ResultSet rs = sel.executeQuery();

               while(rs.next()) {
                  // List order differs from column order: trigger ID, token ID, Armed, then WFID,
                  // so a consumer reads the armed flag at index 2 and the WF at index 3.
                  ArrayList lst = new ArrayList(5);
                  String v = rs.getString(1).trim();
                  lst.add(v);
                  v = rs.getString(2).trim();
                  lst.add(v);
                  v = rs.getString(4).trim();
                  lst.add(v);
                  v = rs.getString(3).trim();
                  lst.add(v);

                  try {
                     obs.update(null, lst);
                  } catch (IndexOutOfBoundsException e) {
                     break;
                  } catch (Throwable t) {
                  }
               }

               rs.close();
               // Only statements prepared here are closed; the pooled single-trigger statement is kept.
               if (triggerIds == null || triggerIds.size() > 1) {
                  sel.close();
               }
            } catch (Throwable e) {
               String msg = "Problem IterateTriggerIds.";
               sLogger.error(msg, e);
               this.GiveUpStm1(stms);
               stms = null;
               throw new Exception(msg, e);
            } finally {
               this.ReturnStm1(stms);
            }

         }
      }
   }

   /**
    * Streams the trimmed trigger IDs of one token; with armed true only rows whose Armed is "1"
    * are included, otherwise all of the token's triggers.
    */
   @Override
   public void IterateTokenTriggers(Observer obs, String tokenId, boolean armed) throws Exception {
      if (!this.iTablesDropped) {
         sLogger.debug("IterateTokenTriggers");
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            PreparedStatement sel = null;
            if (armed) {
               sel = stms.GetTrSel3Stm();
               sel.setString(1, tokenId);
               sel.setString(2, "1");
            } else {
               sel = stms.GetTrSel2Stm();
               sel.setString(1, tokenId);
            }

            ResultSet rs = sel.executeQuery();

            while(rs.next()) {
               String id = rs.getString(1).trim();

               try {
                  obs.update(null, id);
               } catch (IndexOutOfBoundsException e) {
                  break;
               } catch (Throwable t) {
               }
            }

            rs.close();
         } catch (Throwable e) {
            String msg = "Problem IterateTokenTriggers.";
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Inserts one external data row for the token; a null typ is stored as CHAR NULL, which
    * FetchExtTokenData finds with its IS NULL query. Data goes in by the same two paths as
    * InsertTk: an empty CLOB plus a later fill on pure-CLOB databases, a direct character stream
    * otherwise.
    */
   public void InsertExtTokenData(String wfId, String tokenId, String typ, String dataChars) throws Exception {
      if (this.iDB != null) {
         if (!this.iTablesDropped) {
            sLogger.debug("InsertExtTokenData");
            WM_TDBProvider.TStm1 stms = null;

            try {
               stms = this.BorrowStm1();
               PreparedStatement ins = stms.GetETDInsStm();
               ins.setString(this.iETDInsIdxs[sETDColTokenID], tokenId);
               ins.setString(this.iETDInsIdxs[sETDColWFID], wfId);
               if (typ != null) {
                  ins.setString(this.iETDInsIdxs[sETDColTyp], typ);
               } else {
                  ins.setNull(this.iETDInsIdxs[sETDColTyp], Types.CHAR);
               }

               if (this.iDB.IsPureCLOB()) {
                  ins.setClob(this.iETDInsIdxs[sETDColTkData], this.iDB.MakeEmptyCLOB());
               } else {
                  ins.setCharacterStream(this.iETDInsIdxs[sETDColTkData], new StringReader(dataChars), dataChars.length());
               }

               int rt = ins.executeUpdate();
               // Zero affected rows only logs a warning; the method still returns normally and, on
               // a pure-CLOB database, still runs the fill.
               if (rt <= 0) {
                  sLogger.warn("InsertExtTokenData failed (already exists?) for " + tokenId);
               }

               if (this.iDB.IsPureCLOB()) {
                  String fillData = MakeDataSelectQuery("wf_wfexttokendata", sETDCols[sETDColTokenID], tokenId, sETDCols[sETDColTkData], true);
                  this.iDB.FillCLOB(ins.getConnection(), fillData, dataChars);
               }
            } catch (Throwable e) {
               String msg = "Problem InsertExtTokenData for " + tokenId;
               sLogger.error(msg, e);
               this.GiveUpStm1(stms);
               stms = null;
               throw new Exception(msg, e);
            } finally {
               this.ReturnStm1(stms);
            }

         }
      }
   }

   /**
    * Returns the data of the first matching row, or null when none matches, the database is
    * missing or the tables were dropped. A non-null typ uses the cached select with token ID at 1
    * and typ at 2.
    */
   public String FetchExtTokenData(String tokenId, String typ) throws Exception {
      String retval = null;
      if (this.iDB == null) {
         return null;
      } else if (this.iTablesDropped) {
         return null;
      } else {
         sLogger.debug("FetchExtTokenData for " + tokenId);
         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();

            PreparedStatement sel = null;
            if (typ != null) {
               sel = stms.GetETDSelStm();
               sel.setString(1, tokenId);
               sel.setString(2, typ);
            } else {
               String[] colsT = new String[]{sETDCols[sETDColTkData]};
               DB_TFilterSet etd1 = new DB_TFilterSet();
               // IS NULL carries no value, so the token ID is the only placeholder, and this
               // select is built, run and closed within the call.
               etd1.Add(new DB_TFilter(sETDCols[sETDColTyp], " IS NULL ", ""));
               etd1.Add(new DB_TFilter(sETDCols[sETDColTokenID], " = ", ""));
               etd1.AddAnd();
               String sql = this.iETDSch.MakeSQLSelect(colsT, etd1.AsWhereClauseString(false), null);
               Connection con = stms.GetConnection();
               sel = con.prepareStatement(sql);
               sel.setString(1, tokenId);
            }

            ResultSet rs = sel.executeQuery();
            if (rs.next()) {
               retval = this.iDB.ReadCLOB(rs, 1);
            }

            rs.close();
            if (typ == null) {
               sel.close();
            }
         } catch (Throwable e) {
            String msg = "Problem FetchExtTokenData for " + tokenId;
            sLogger.error(msg, e);
            this.GiveUpStm1(stms);
            stms = null;
            throw new Exception(msg, e);
         } finally {
            this.ReturnStm1(stms);
         }

         return retval;
      }
   }

   /**
    * Borrows its own bundle; DeleteWF instead calls the private overload with the bundle it
    * already holds.
    */
   public void DeleteExtTokenData(String wfId) throws Exception {
      if (this.iDB != null) {
         if (!this.iTablesDropped) {
            WM_TDBProvider.TStm1 stms = null;

            try {
               stms = this.BorrowStm1();
               this.DeleteExtTokenData(wfId, stms);
            } catch (Throwable e) {
               String msg = "Problem DeleteExtTokenData for " + wfId;
               sLogger.error(msg, e);
               this.GiveUpStm1(stms);
               stms = null;
               throw new Exception(msg, e);
            } finally {
               this.ReturnStm1(stms);
            }

         }
      }
   }

   /**
    * Works on the caller's bundle and neither returns nor gives it up; on failure it logs and
    * rethrows, so the caller's catch block decides the bundle's fate.
    */
   private void DeleteExtTokenData(String wfId, WM_TDBProvider.TStm1 stms) throws Exception {
      if (this.iDB != null) {
         if (!this.iTablesDropped) {
            sLogger.debug("DeleteExtTokenData");

            try {
               ExecuteStatement1Arg(stms.GetETDDelStm(), wfId);
            } catch (Throwable e) {
               String msg = "Problem DeleteExtTokenData for " + wfId;
               sLogger.error(msg, e);
               throw new Exception(msg, e);
            }

         }
      }
   }

   /**
    * Streams the ID of every instance that has no row in the token table, using a NOT EXISTS
    * subquery written as literal SQL. Every observer error is swallowed here, so an
    * IndexOutOfBoundsException does not end this loop, and the IDs are passed untrimmed.
    */
   @Override
   public void IterateWFsWithoutTokens(Observer obs) throws Exception {
      if (!this.iTablesDropped) {
         if (sLogger.isDebugEnabled()) {
            sLogger.debug("IterateWFsWithoutTokens");
         }

         WM_TDBProvider.TStm1 stms = null;

         try {
            stms = this.BorrowStm1();
            Statement sel = stms.GetConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = sel.executeQuery("select ID from wf_wfinstances where not exists (select WFID from wf_wftokens where WFID = wf_wfinstances.ID)");

            while(rs.next()) {
               String wfId = rs.getString(1);

               try {
                  obs.update(null, wfId);
               } catch (Throwable t) {
               }
            }

            rs.close();
            sel.close();
         } finally {
            this.ReturnStm1(stms);
         }

      }
   }

   /**
    * Each of the four tables is checked by name, and the returned schemas are kept for all later
    * SQL building.
    */
   private void CreateExpectedDBStructure() {
      this.iWFSch = this.iDB.VerifyTable("wf_wfinstances");
      this.iTkSch = this.iDB.VerifyTable("wf_wftokens");
      this.iTrSch = this.iDB.VerifyTable("wf_wftriggers");
      this.iETDSch = this.iDB.VerifyTable("wf_wfexttokendata");
   }

   /**
    * Builds the SQL text of every cached statement from the schemas. Each filter gets an empty
    * value only to shape the WHERE clause; callers bind real values by position. For ANDed pairs
    * the callers bind the filter added last first: Sel3 is built from PlaceID then WFID, yet
    * IterateTokensOfPlace binds the WF ID at 1 and the place at 2.
    */
   private void ConstructStatements() {
      int[] tkColLens = new int[sTkCols.length];
      this.iTkSch.FillColumnLengths(tkColLens, sTkCols);
      // The Tag column's length is read from the schema and passed to the token wrapper as its
      // maximum tag length, tying that limit to the table.
      WF_TWFTokenWrapper.setMaxLenTag(tkColLens[sTkColTag]);
      // InsertWF reads iWFInsIdxs, which is handed to this builder, so inserts depend on this line
      // having run.
      this.iWFInsStm = this.iWFSch.MakeSQLInsert(sWFCols, this.iWFInsIdxs);
      sLogger.debug("WF-Insert:" + this.iWFInsStm);
      String[] excl = null;
      DB_TFilterSet f2 = new DB_TFilterSet();
      f2.Add(new DB_TFilter(sWFCols[sWFColID], " = ", ""));
      this.iWFSelStm = this.iWFSch.MakeSQLSelect(excl, f2.AsWhereClauseString(false), null, sWFCols, this.iWFSelIdxs);
      sLogger.debug("WF-Select:" + this.iWFSelStm);
      DB_TFilterSet f1 = new DB_TFilterSet();
      f1.Add(new DB_TFilter(sWFCols[sWFColID], " = ", ""));
      this.iWFDelStm = this.iWFSch.MakeSQLDelete(f1.AsWhereClauseString());
      sLogger.debug("WF-Delete:" + this.iWFDelStm);
      DB_TFilterSet fu1 = new DB_TFilterSet();
      fu1.Add(new DB_TFilter(sWFCols[sWFColID], " = ", ""));
      String[] uCols = new String[]{sWFCols[sWFColPaused]};
      this.iWFUpd1Stm = this.iWFSch.MakeSQLUpdate(uCols, fu1.AsWhereClauseString());
      sLogger.debug("WF-Update:" + this.iWFUpd1Stm);
      DB_TFilterSet fu2 = new DB_TFilterSet();
      fu2.Add(new DB_TFilter(sWFCols[sWFColID], " = ", ""));
      String[] u2Cols = new String[]{sWFCols[sWFColXMLDoc]};
      this.iWFUpd2Stm = this.iWFSch.MakeSQLUpdate(u2Cols, fu2.AsWhereClauseString());
      sLogger.debug("WF-Update:" + this.iWFUpd2Stm);
      this.iTkInsStm = this.iTkSch.MakeSQLInsert(sTkCols, this.iTkInsIdxs);
      sLogger.debug("Tk-Insert:" + this.iTkInsStm);
      String[] tkexcl = null;
      DB_TFilterSet tkf2 = new DB_TFilterSet();
      tkf2.Add(new DB_TFilter(sTkCols[sTkColID], " = ", ""));
      this.iTkSel1Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf2.AsWhereClauseString(false), null, sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select1:" + this.iTkSel1Stm);
      DB_TFilterSet tkf8 = new DB_TFilterSet();
      tkf8.Add(new DB_TFilter(sTkCols[sTkColPlaceID], " = ", ""));
      tkf8.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      tkf8.AddAnd();
      this.iTkSel3Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf8.AsWhereClauseString(false), null, sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select3:" + this.iTkSel3Stm);
      // Sel6 leaves out places like %@Inp; the pattern travels in the filter itself, leaving the
      // WF ID as the one value IterateTokensOfPlace binds.
      DB_TFilter nonInp = new DB_TFilter(sTkCols[sTkColPlaceID], " like ", "%@Inp");
      nonInp.SetNegation(true);
      DB_TFilterSet tkf77 = new DB_TFilterSet();
      tkf77.Add(nonInp);
      tkf77.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      tkf77.AddAnd();
      this.iTkSel6Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf77.AsWhereClauseString(false), sTkCols[sTkColID], sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select6:" + this.iTkSel6Stm);
      DB_TFilterSet tkf78 = new DB_TFilterSet();
      tkf78.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      this.iTkSel7Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf78.AsWhereClauseString(false), sTkCols[sTkColID], sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select7:" + this.iTkSel7Stm);
      DB_TFilterSet tkf79 = new DB_TFilterSet();
      tkf79.Add(new DB_TFilter(sTkCols[sTkColMark], " = ", ""));
      tkf79.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      tkf79.AddAnd();
      this.iTkSel8Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf79.AsWhereClauseString(false), sTkCols[sTkColID], sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select8:" + this.iTkSel8Stm);
      DB_TFilterSet tkf79b = new DB_TFilterSet();
      tkf79b.Add(new DB_TFilter(sTkCols[sTkColMark], " = ", ""));
      this.iTkSel8bStm = this.iTkSch.MakeSQLSelect(tkexcl, tkf79b.AsWhereClauseString(false), sTkCols[sTkColID], sTkCols, this.iTkSel1Idxs);
      DB_TFilterSet tkf84 = new DB_TFilterSet();
      tkf84.Add(new DB_TFilter(sTkCols[sTkColState], " = ", ""));
      tkf84.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      tkf84.AddAnd();
      this.iTkSel9Stm = this.iTkSch.MakeSQLSelect(tkexcl, tkf84.AsWhereClauseString(false), sTkCols[sTkColID], sTkCols, this.iTkSel1Idxs);
      sLogger.debug("Tk-Select9:" + this.iTkSel9Stm);
      // Selects only PlaceID for tokens in either of two states within one WF: the two state
      // filters are ORed, then ANDed with WFID, and IterateActivePlaceIds binds the WF ID at 1 and
      // the states at 2 and 3.
      String[] tkid = new String[]{sTkCols[sTkColPlaceID]};
      DB_TFilterSet actTks = new DB_TFilterSet();
      actTks.Add(new DB_TFilter(sTkCols[sTkColState], " = ", ""));
      actTks.Add(new DB_TFilter(sTkCols[sTkColState], " = ", ""));
      actTks.AddOr();
      actTks.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      actTks.AddAnd();
      this.iTkSel2Stm = this.iTkSch.MakeSQLSelect(tkid, actTks.AsWhereClauseString(false), null);
      sLogger.debug("Tk-Select2:" + this.iTkSel2Stm);
      DB_TFilterSet tkf1 = new DB_TFilterSet();
      tkf1.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      this.iTkDel1Stm = this.iTkSch.MakeSQLDelete(tkf1.AsWhereClauseString());
      sLogger.debug("Tk-Delete1:" + this.iTkDel1Stm);
      DB_TFilterSet tkf3 = new DB_TFilterSet();
      tkf3.Add(new DB_TFilter(sTkCols[sTkColID], " = ", ""));
      String[] cols1 = new String[]{sTkCols[sTkColState]};
      this.iTkUpd1Stm = this.iTkSch.MakeSQLUpdate(cols1, tkf3.AsWhereClauseString());
      sLogger.debug("Tk-Update1:" + this.iTkUpd1Stm);
      DB_TFilterSet tkf5 = new DB_TFilterSet();
      tkf5.Add(new DB_TFilter(sTkCols[sTkColPlaceID], " = ", ""));
      tkf5.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      tkf5.AddAnd();
      this.iTkUpd2Stm = this.iTkSch.MakeSQLUpdate(cols1, tkf5.AsWhereClauseString());
      sLogger.debug("Tk-Update2:" + this.iTkUpd2Stm);
      String[] cols12 = new String[]{sTkCols[sTkColFlags]};
      DB_TFilterSet tkf12 = new DB_TFilterSet();
      tkf12.Add(new DB_TFilter(sTkCols[sTkColID], " = ", ""));
      this.iTkUpd4Stm = this.iTkSch.MakeSQLUpdate(cols12, tkf12.AsWhereClauseString());
      sLogger.debug("Tk-Update4:" + this.iTkUpd4Stm);
      DB_TFilterSet tkf10 = new DB_TFilterSet();
      tkf10.Add(new DB_TFilter(sTkCols[sTkColWFID], " = ", ""));
      // Written as a literal count query rather than through the schema builder; its one
      // placeholder is the WF ID bound in InsertToken.
      this.iTkSel10Stm = "select count(*) from " + this.iTkSch.GetTableName() + tkf10.AsWhereClauseString();
      sLogger.debug("Tk-Select10:" + this.iTkSel10Stm);
      this.iTrInsStm = this.iTrSch.MakeSQLInsert(sTrCols, this.iTrInsIdxs);
      sLogger.debug("Tr-Insert:" + this.iTrInsStm);
      DB_TFilterSet tkf31 = new DB_TFilterSet();
      tkf31.Add(new DB_TFilter(sTrCols[sTrColTriggerID], " = ", ""));
      String[] cols3 = new String[]{sTrCols[sTrColArmed]};
      this.iTrUpdStm = this.iTrSch.MakeSQLUpdate(cols3, tkf31.AsWhereClauseString());
      sLogger.debug("Tr-Update:" + this.iTrUpdStm);
      DB_TFilterSet tkf9 = new DB_TFilterSet();
      tkf9.Add(new DB_TFilter(sTrCols[sTrColTriggerID], " = ", ""));
      this.iTrDel1Stm = this.iTrSch.MakeSQLDelete(tkf9.AsWhereClauseString());
      sLogger.debug("Tr-Delete1:" + this.iTrDel1Stm);
      DB_TFilterSet tkf92 = new DB_TFilterSet();
      tkf92.Add(new DB_TFilter(sTrCols[sTrColWFID], " = ", ""));
      this.iTrDel2Stm = this.iTrSch.MakeSQLDelete(tkf92.AsWhereClauseString());
      sLogger.debug("Tr-Delete2:" + this.iTrDel2Stm);
      DB_TFilterSet trf1 = new DB_TFilterSet();
      trf1.Add(new DB_TFilter(sTrCols[sTrColTriggerID], " = ", ""));
      this.iTrSel1Stm = this.iTrSch.MakeSQLSelect(sTrCols, trf1.AsWhereClauseString(false), null);
      sLogger.debug("Tr-Select1:" + this.iTrSel1Stm);
      String[] cols7 = new String[]{sTrCols[sTrColTriggerID]};
      DB_TFilterSet trf4 = new DB_TFilterSet();
      trf4.Add(new DB_TFilter(sTrCols[sTrColTokenID], " = ", ""));
      this.iTrSel2Stm = this.iTrSch.MakeSQLSelect(cols7, trf4.AsWhereClauseString(false), null);
      sLogger.debug("Tr-Select2:" + this.iTrSel2Stm);
      DB_TFilterSet trf43 = new DB_TFilterSet();
      trf43.Add(new DB_TFilter(sTrCols[sTrColArmed], " = ", ""));
      trf43.Add(new DB_TFilter(sTrCols[sTrColTokenID], " = ", ""));
      trf43.AddAnd();
      this.iTrSel3Stm = this.iTrSch.MakeSQLSelect(cols7, trf43.AsWhereClauseString(false), null);
      sLogger.debug("Tr-Select3:" + this.iTrSel3Stm);
      String[] colsT = new String[]{sETDCols[sETDColTkData]};
      DB_TFilterSet etd1 = new DB_TFilterSet();
      etd1.Add(new DB_TFilter(sETDCols[sETDColTyp], " = ", ""));
      etd1.Add(new DB_TFilter(sETDCols[sETDColTokenID], " = ", ""));
      etd1.AddAnd();
      // Callers bind the token ID at position 1 and Typ at position 2.
      this.iETDSelStm = this.iETDSch.MakeSQLSelect(colsT, etd1.AsWhereClauseString(false), null);
      sLogger.debug("ETD-Select:" + this.iETDSelStm);
      DB_TFilterSet etd2 = new DB_TFilterSet();
      etd2.Add(new DB_TFilter(sETDCols[sETDColWFID], " = ", ""));
      this.iETDDelStm = this.iETDSch.MakeSQLDelete(etd2.AsWhereClauseString());
      sLogger.debug("ETD-Delete:" + this.iETDDelStm);
      this.iETDInsStm = this.iETDSch.MakeSQLInsert(sETDCols, this.iETDInsIdxs);
      sLogger.debug("ETD-Insert:" + this.iETDInsStm);
   }

   /**
    * Calling run directly runs the check on the calling thread, so Start does not return before it
    * completes.
    */
   private void DoBeforeStarting() {
      DB_TCChecker dbCC = new DB_TCChecker(this.iDB, "wf_dbcc", "WhenStarting");
      dbCC.run();
   }

   /**
    * The cast holds because CreateResource makes only TStm1 objects.
    */
   private WM_TDBProvider.TStm1 BorrowStm1() {
      return (WM_TDBProvider.TStm1)this.iStm1Pool.CheckOut();
   }

   /**
    * Ignores null so the finally blocks can call it after GiveUpStm1 has cleared the local.
    */
   private void ReturnStm1(WM_TDBProvider.TStm1 stms) {
      if (stms != null) {
         this.iStm1Pool.CheckIn(stms);
      }

   }

   /**
    * Removes the bundle from the pool with ThrowOut and then frees it through ExpireResource,
    * which closes its cached statements and hands its connection back to the database.
    */
   private void GiveUpStm1(WM_TDBProvider.TStm1 stms) {
      if (stms != null) {
         this.iStm1Pool.ThrowOut(stms);
      }

      this.iStm1Pool.ExpireResource(stms);
   }

   /**
    * Binds one string at position 1 and returns the affected row count; every statement passed in
    * must have the ID as its only placeholder.
    */
   private static int ExecuteStatement1Arg(PreparedStatement stm, String id) throws Exception {
      stm.setString(1, id);
      return stm.executeUpdate();
   }

   // Builds the SELECT ... FOR UPDATE used to fill a CLOB column after insertion.
   private static String MakeDataSelectQuery(String table, String idStr, String id, String col, boolean forUpd) {
      // Example: table wf_wftokens, idStr ID, id a'b, col TkData and forUpd true give SELECT
      // TkData FROM wf_wftokens where ID = 'a''b' FOR UPDATE, with the quote doubled so the ID
      // stays one SQL literal. A null id leaves a ? for the caller to bind.
      StringBuffer buf = new StringBuffer(100);
      buf.append("SELECT ");
      buf.append(col);
      buf.append(" FROM ");
      buf.append(table);
      buf.append(" where ");
      buf.append(idStr);
      buf.append(" = ");
      if (id == null) {
         buf.append("?");
      } else {
         buf.append("'");
         buf.append(id.replace("'", "''"));
         buf.append("'");
      }

      if (forUpd) {
         buf.append(" FOR UPDATE ");
      }

      return buf.toString();
   }

   /**
    * Logs each message from the backup at error level; the argument must be a String or the cast
    * throws.
    */
   private static class TBUObserver implements Observer {
      TBUObserver() {
      }

      @Override
      public void update(Observable src, Object arg) {
         WM_TDBProvider.sLogger.error((String)arg);
      }
   }

   /**
    * Pool of TStm1 bundles sized by sMaxStmPool1. Validation always succeeds, and expiring a
    * bundle frees it, so a bundle thrown out after an error releases its statements and
    * connection.
    */
   private class TStmPool1 extends DB_TResourcePool {
      TStmPool1(int max) {
         super("DBProviderStmPool1", -1L, max, max);
      }

      @Override
      public Object CreateResource() {
         // New bundles hold no connection; one is borrowed on the first getter call.
         return WM_TDBProvider.this.new TStm1();
      }

      @Override
      public boolean ValidateResource(Object obj) {
         return true;
      }

      @Override
      public void ExpireResource(Object obj) {
         // Errors while freeing are logged at debug level and otherwise ignored, so expiring never
         // throws back into the pool.
         try {
            if (obj != null) {
               ((WM_TDBProvider.TStm1)obj).Free();
            }
         } catch (Exception e) {
            WM_TDBProvider.sLogger.debug("", e);
         }

      }
   }

   /**
    * Holds one database connection plus the prepared statements made on it. Each getter prepares
    * its statement on first request and keeps it, so later operations using the same bundle skip
    * preparation. GetTkSel4Stm and GetTkSel5Stm build a new statement on each call instead, and
    * their callers close it.
    */
   private class TStm1 {
      private Connection iCon = null;
      private PreparedStatement iWFSelStm_ = null;
      private PreparedStatement iWFInsStm_ = null;
      private PreparedStatement iWFDelStm_ = null;
      private PreparedStatement iTkInsStm_ = null;
      private PreparedStatement iTkDel1Stm_ = null;
      private PreparedStatement iTkSel1Stm_ = null;
      private PreparedStatement iTkSel2Stm_ = null;
      private PreparedStatement iTkSel3Stm_ = null;
      private PreparedStatement iTkSel6Stm_ = null;
      private PreparedStatement iTkSel7Stm_ = null;
      private PreparedStatement iTkSel8Stm_ = null;
      private PreparedStatement iTkSel8bStm_ = null;
      private PreparedStatement iTkSel9Stm_ = null;
      private PreparedStatement iTkSel10Stm_ = null;
      private PreparedStatement iTkUpd1Stm_ = null;
      private PreparedStatement iTkUpd2Stm_ = null;
      private PreparedStatement iTkUpd4Stm_ = null;
      private PreparedStatement iTrInsStm_ = null;
      private PreparedStatement iTrUpdStm_ = null;
      private PreparedStatement iTrDel1Stm_ = null;
      private PreparedStatement iTrDel2Stm_ = null;
      private PreparedStatement iTrSel1Stm_ = null;
      private PreparedStatement iTrSel2Stm_ = null;
      private PreparedStatement iTrSel3Stm_ = null;
      private PreparedStatement iETDSelStm_ = null;
      private PreparedStatement iETDInsStm_ = null;
      private PreparedStatement iETDDelStm_ = null;

      /**
       * Closes each cached statement, ignoring close errors, and nulls each field so any later
       * getter call prepares afresh; then hands the connection back to the database and clears the
       * field.
       */
      void Free() {
         if (this.iWFSelStm_ != null) {
            try {
               this.iWFSelStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iWFSelStm_ = null;
            }
         }

         if (this.iWFInsStm_ != null) {
            try {
               this.iWFInsStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iWFInsStm_ = null;
            }
         }

         if (this.iWFDelStm_ != null) {
            try {
               this.iWFDelStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iWFDelStm_ = null;
            }
         }

         if (this.iTkInsStm_ != null) {
            try {
               this.iTkInsStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkInsStm_ = null;
            }
         }

         if (this.iTkDel1Stm_ != null) {
            try {
               this.iTkDel1Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkDel1Stm_ = null;
            }
         }

         if (this.iTkSel1Stm_ != null) {
            try {
               this.iTkSel1Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel1Stm_ = null;
            }
         }

         if (this.iTkSel2Stm_ != null) {
            try {
               this.iTkSel2Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel2Stm_ = null;
            }
         }

         if (this.iTkSel3Stm_ != null) {
            try {
               this.iTkSel3Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel3Stm_ = null;
            }
         }

         if (this.iTkSel6Stm_ != null) {
            try {
               this.iTkSel6Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel6Stm_ = null;
            }
         }

         if (this.iTkSel7Stm_ != null) {
            try {
               this.iTkSel7Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel7Stm_ = null;
            }
         }

         if (this.iTkSel8Stm_ != null) {
            try {
               this.iTkSel8Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel8Stm_ = null;
            }
         }

         if (this.iTkSel8bStm_ != null) {
            try {
               this.iTkSel8bStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel8bStm_ = null;
            }
         }

         if (this.iTkSel9Stm_ != null) {
            try {
               this.iTkSel9Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel9Stm_ = null;
            }
         }

         if (this.iTkSel10Stm_ != null) {
            try {
               this.iTkSel10Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkSel10Stm_ = null;
            }
         }

         if (this.iTkUpd1Stm_ != null) {
            try {
               this.iTkUpd1Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkUpd1Stm_ = null;
            }
         }

         if (this.iTkUpd2Stm_ != null) {
            try {
               this.iTkUpd2Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkUpd2Stm_ = null;
            }
         }

         if (this.iTkUpd4Stm_ != null) {
            try {
               this.iTkUpd4Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTkUpd4Stm_ = null;
            }
         }

         if (this.iTrInsStm_ != null) {
            try {
               this.iTrInsStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrInsStm_ = null;
            }
         }

         if (this.iTrUpdStm_ != null) {
            try {
               this.iTrUpdStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrUpdStm_ = null;
            }
         }

         if (this.iTrDel1Stm_ != null) {
            try {
               this.iTrDel1Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrDel1Stm_ = null;
            }
         }

         if (this.iTrDel2Stm_ != null) {
            try {
               this.iTrDel2Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrDel2Stm_ = null;
            }
         }

         if (this.iTrSel1Stm_ != null) {
            try {
               this.iTrSel1Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrSel1Stm_ = null;
            }
         }

         if (this.iTrSel2Stm_ != null) {
            try {
               this.iTrSel2Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrSel2Stm_ = null;
            }
         }

         if (this.iTrSel3Stm_ != null) {
            try {
               this.iTrSel3Stm_.close();
            } catch (Throwable t) {
            } finally {
               this.iTrSel3Stm_ = null;
            }
         }

         if (this.iETDSelStm_ != null) {
            try {
               this.iETDSelStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iETDSelStm_ = null;
            }
         }

         if (this.iETDInsStm_ != null) {
            try {
               this.iETDInsStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iETDInsStm_ = null;
            }
         }

         if (this.iETDDelStm_ != null) {
            try {
               this.iETDDelStm_.close();
            } catch (Throwable t) {
            } finally {
               this.iETDDelStm_ = null;
            }
         }

         WM_TDBProvider.this.iDB.ReturnConnection(this.iCon);
         this.iCon = null;
      }

      /**
       * Borrows a connection only when none is held and throws if the database hands back none, so
       * a getter either has a non-null connection or fails before preparing.
       */
      private void SetupConn() throws Exception {
         if (this.iCon == null) {
            this.iCon = WM_TDBProvider.this.iDB.BorrowConnection();
         }

         if (this.iCon == null) {
            throw new Exception("No Connection could be made.");
         }
      }

      /**
       * Hands out the bundle's own connection for statements built per call, so those run on the
       * same connection as the cached ones.
       */
      Connection GetConnection() throws Exception {
         if (this.iCon == null) {
            this.SetupConn();
         }

         return this.iCon;
      }

      /**
       * Selects are prepared forward-only and read-only, while inserts, deletes and updates use
       * the driver's default options.
       */
      PreparedStatement GetWFSelStm() throws Exception {
         if (this.iWFSelStm_ == null) {
            this.SetupConn();
            this.iWFSelStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iWFSelStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iWFSelStm_;
      }

      PreparedStatement GetWFInsStm() throws Exception {
         if (this.iWFInsStm_ == null) {
            this.SetupConn();
            this.iWFInsStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iWFInsStm);
         }

         return this.iWFInsStm_;
      }

      PreparedStatement GetWFDelStm() throws Exception {
         if (this.iWFDelStm_ == null) {
            this.SetupConn();
            this.iWFDelStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iWFDelStm);
         }

         return this.iWFDelStm_;
      }

      PreparedStatement GetTkSel1Stm() throws Exception {
         if (this.iTkSel1Stm_ == null) {
            this.SetupConn();
            this.iTkSel1Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel1Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel1Stm_;
      }

      PreparedStatement GetTkSel2Stm() throws Exception {
         if (this.iTkSel2Stm_ == null) {
            this.SetupConn();
            this.iTkSel2Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel2Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel2Stm_;
      }

      PreparedStatement GetTkSel3Stm() throws Exception {
         if (this.iTkSel3Stm_ == null) {
            this.SetupConn();
            this.iTkSel3Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel3Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel3Stm_;
      }

      /**
       * Builds the tagged active-place query anew on each call: it keeps rows of the WF whose
       * state is st1 or st2 and whose tag contains the given text. ResolveWhereClause gets the
       * values from the filters, and IterateActivePlaceIds closes the result.
       */
      PreparedStatement GetTkSel4Stm(String wfId, String st1, String st2, String tag) throws Exception {
         String[] tkid = new String[]{WM_TDBProvider.sTkCols[sTkColPlaceID]};
         DB_TFilterSet wh = new DB_TFilterSet();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColTag], " like ", "%" + tag + "%"));
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColState], " = ", st1));
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColState], " = ", st2));
         wh.AddOr();
         wh.AddAnd();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColWFID], " = ", wfId));
         wh.AddAnd();
         String sql = WM_TDBProvider.this.iTkSch.MakeSQLSelect(tkid, wh.AsWhereClauseString(false), null);
         Connection con = this.GetConnection();
         PreparedStatement sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         DB_TDB.ResolveWhereClause(sel, wh, WM_TDBProvider.this.iTkSch);
         return sel;
      }

      /**
       * Full-row token select for one WF and place whose tag contains the given text, using
       * iTkSel1Idxs so FromTkSel1StmRS can decode it; built on each call and closed by
       * IterateTokensOfPlace.
       */
      PreparedStatement GetTkSel5Stm(String wfId, String placeId, String tag) throws Exception {
         DB_TFilterSet wh = new DB_TFilterSet();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColTag], " like ", "%" + tag + "%"));
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColPlaceID], " = ", placeId));
         wh.AddAnd();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColWFID], " = ", wfId));
         wh.AddAnd();
         String sql = WM_TDBProvider.this.iTkSch.MakeSQLSelect(null, wh.AsWhereClauseString(false), null, WM_TDBProvider.sTkCols, WM_TDBProvider.this.iTkSel1Idxs);
         Connection con = this.GetConnection();
         PreparedStatement sel = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         DB_TDB.ResolveWhereClause(sel, wh, WM_TDBProvider.this.iTkSch);
         return sel;
      }

      PreparedStatement GetTkSel6Stm() throws Exception {
         if (this.iTkSel6Stm_ == null) {
            this.SetupConn();
            this.iTkSel6Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel6Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel6Stm_;
      }

      PreparedStatement GetTkSel7Stm() throws Exception {
         if (this.iTkSel7Stm_ == null) {
            this.SetupConn();
            this.iTkSel7Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel7Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel7Stm_;
      }

      PreparedStatement GetTkSel8Stm() throws Exception {
         if (this.iTkSel8Stm_ == null) {
            this.SetupConn();
            this.iTkSel8Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel8Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel8Stm_;
      }

      PreparedStatement GetTkSel8bStm() throws Exception {
         if (this.iTkSel8bStm_ == null) {
            this.SetupConn();
            this.iTkSel8bStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel8bStm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel8bStm_;
      }

      PreparedStatement GetTkSel9Stm() throws Exception {
         if (this.iTkSel9Stm_ == null) {
            this.SetupConn();
            this.iTkSel9Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel9Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel9Stm_;
      }

      PreparedStatement GetTkSel10Stm() throws Exception {
         if (this.iTkSel10Stm_ == null) {
            this.SetupConn();
            this.iTkSel10Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkSel10Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTkSel10Stm_;
      }

      PreparedStatement GetTkInsStm() throws Exception {
         if (this.iTkInsStm_ == null) {
            this.SetupConn();
            this.iTkInsStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkInsStm);
         }

         return this.iTkInsStm_;
      }

      PreparedStatement GetTkDel1Stm() throws Exception {
         if (this.iTkDel1Stm_ == null) {
            this.SetupConn();
            this.iTkDel1Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkDel1Stm);
         }

         return this.iTkDel1Stm_;
      }

      PreparedStatement GetTkUpd1Stm() throws Exception {
         if (this.iTkUpd1Stm_ == null) {
            this.SetupConn();
            this.iTkUpd1Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkUpd1Stm);
         }

         return this.iTkUpd1Stm_;
      }

      PreparedStatement GetTkUpd2Stm() throws Exception {
         if (this.iTkUpd2Stm_ == null) {
            this.SetupConn();
            this.iTkUpd2Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkUpd2Stm);
         }

         return this.iTkUpd2Stm_;
      }

      PreparedStatement GetTkUpd4Stm() throws Exception {
         if (this.iTkUpd4Stm_ == null) {
            this.SetupConn();
            this.iTkUpd4Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTkUpd4Stm);
         }

         return this.iTkUpd4Stm_;
      }

      /**
       * Updates State through the wrapper's UpdateRecords with the same tag, place and WF filters
       * as GetTkSel5Stm, and returns what UpdateRecords returns; no statement is kept in the
       * bundle.
       */
      int DoTkUpd3Stm(String state, String wfId, String placeId, String tag) throws Exception {
         Hashtable cols1 = new Hashtable(2);
         cols1.put(WM_TDBProvider.sTkCols[sTkColState], state);
         DB_TFilterSet wh = new DB_TFilterSet();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColTag], " like ", "%" + tag + "%"));
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColPlaceID], " = ", placeId));
         wh.AddAnd();
         wh.Add(new DB_TFilter(WM_TDBProvider.sTkCols[sTkColWFID], " = ", wfId));
         wh.AddAnd();
         return WM_TDBProvider.this.iDB.UpdateRecords(this.GetConnection(), WM_TDBProvider.this.iTkSch, wh, cols1);
      }

      PreparedStatement GetTrInsStm() throws Exception {
         if (this.iTrInsStm_ == null) {
            this.SetupConn();
            this.iTrInsStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrInsStm);
         }

         return this.iTrInsStm_;
      }

      PreparedStatement GetTrUpdStm() throws Exception {
         if (this.iTrUpdStm_ == null) {
            this.SetupConn();
            this.iTrUpdStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrUpdStm);
         }

         return this.iTrUpdStm_;
      }

      PreparedStatement GetTrDel1Stm() throws Exception {
         if (this.iTrDel1Stm_ == null) {
            this.SetupConn();
            this.iTrDel1Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrDel1Stm);
         }

         return this.iTrDel1Stm_;
      }

      PreparedStatement GetTrDel2Stm() throws Exception {
         if (this.iTrDel2Stm_ == null) {
            this.SetupConn();
            this.iTrDel2Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrDel2Stm);
         }

         return this.iTrDel2Stm_;
      }

      PreparedStatement GetTrSel1Stm() throws Exception {
         if (this.iTrSel1Stm_ == null) {
            this.SetupConn();
            this.iTrSel1Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrSel1Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTrSel1Stm_;
      }

      PreparedStatement GetTrSel2Stm() throws Exception {
         if (this.iTrSel2Stm_ == null) {
            this.SetupConn();
            this.iTrSel2Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrSel2Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTrSel2Stm_;
      }

      PreparedStatement GetTrSel3Stm() throws Exception {
         if (this.iTrSel3Stm_ == null) {
            this.SetupConn();
            this.iTrSel3Stm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iTrSel3Stm, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         }

         return this.iTrSel3Stm_;
      }

      /**
       * Prepared with the driver's default options, unlike the other cached selects.
       */
      PreparedStatement GetETDSelStm() throws Exception {
         if (this.iETDSelStm_ == null) {
            this.SetupConn();
            this.iETDSelStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iETDSelStm);
         }

         return this.iETDSelStm_;
      }

      PreparedStatement GetETDInsStm() throws Exception {
         if (this.iETDInsStm_ == null) {
            this.SetupConn();
            this.iETDInsStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iETDInsStm);
         }

         return this.iETDInsStm_;
      }

      PreparedStatement GetETDDelStm() throws Exception {
         if (this.iETDDelStm_ == null) {
            this.SetupConn();
            this.iETDDelStm_ = this.iCon.prepareStatement(WM_TDBProvider.this.iETDDelStm);
         }

         return this.iETDDelStm_;
      }
   }
}
