/*
 * Command-line test driver for BGRecordsFile and Record. Arguments are parsed into flags first,
 * then one of two paths runs. With -i, an existing file is opened and either updated, deleted
 * from, or dumped, with optional reorganizing and per-record listing. With -o, a new file is
 * created and filled with generated records. Any exception during file work prints a stack trace
 * and exits with status 1.
 */
package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

/*==============================================================*/
/** Test tool for BGRecordsFile and Record */
/*==============================================================*/
public class RecordsFileTester
{
//-------------------------------------------------------------------------------
   public static void main(String [] args)
   {
     String inputFileName=null, outputFileName=null;
     String keyValue=null, bgVal=null;
     boolean verbose=false, bgVerbose=false, reorganize=false, doupd=false,dodel=false;
     int k=0;
     // Each option that takes a value checks that one remains before reading it. PrintUsage exits
     // the process, so args[k++] is never reached past the end. Unknown options also end in usage.
     while (k<args.length) {
       String arg =args[k++];
       if (arg.compareTo("-o")==0) {
          if (k>=args.length) PrintUsage();
          outputFileName = args[k++];
       } else if (arg.compareTo("-i")==0) {
          if (k>=args.length) PrintUsage();
          inputFileName = args[k++];
       } else if (arg.compareTo("-key")==0) {
          if (k>=args.length)  PrintUsage();
          keyValue = args[k++];          
       } else if (arg.compareTo("-valbg")==0) {
          if (k>=args.length)  PrintUsage();
          bgVal=args[k++];
       } else if (arg.compareTo("-r")==0) {
         reorganize=true;
       } else if (arg.compareTo("-updbg")==0) {
         doupd=true;
       } else if (arg.compareTo("-del")==0) {
         dodel=true;
       } else if (arg.compareTo("-v")==0) {
         verbose=true;
       } else if (arg.compareTo("-vbg")==0) {
         bgVerbose=true;
       } else if (arg.compareTo("-help")==0) {
          PrintUsage();
       } else PrintUsage();
     }
     //-----------------------
     // now handle the files
     //-----------------------
     RegisterBGTypes();
     // BG types are registered just above so that objects stored in records, or read from the
     // -valbg file, can be handled by the BG streams.
     try
     {
        // If both -i and -o are given, only the input file is handled.
        if (inputFileName!=null) {
          // dump to screen
          BGRecordsFile rF = new BGRecordsFile(inputFileName, "rw");
          BG_THumanReadableOutputStream cons=null;
          // Update, delete and dump exclude each other, and -updbg wins over -del. Update needs
          // both -key and -valbg.
          if (doupd) {
             // read object and update in file
             if (keyValue==null) PrintUsage();
             if (bgVal==null) PrintUsage();
             Object rt = ReadObjFromFile(bgVal);
             rF.UpdateObject(keyValue, rt);
          } else if (dodel){
              if (keyValue==null) PrintUsage();
              rF.deleteRecord(keyValue);
          } else {
             rF.Dump(new PrintWriter(System.out));
             if (reorganize) {
                int idxSize = rF.getNumIndexSlots();
                // Ensures at least 20 spare index slots after reorganizing. For example, 30 slots
                // holding 25 records gives 30 < 45, so 45 slots are requested.
                if (idxSize<rF.getNumRecords()+20) idxSize=rF.getNumRecords()+20;
                System.out.println("Reorganizing ...");
                long beg=System.currentTimeMillis();
                // Reorganize returns a file object, and rF is replaced with it. The second dump
                // and the listing below therefore read the reorganized file.
                rF = (BGRecordsFile)rF.Reorganize(idxSize, true);
                long end=System.currentTimeMillis();
                System.out.println("Reorganizing done. ("+(end-beg)+" millisecs)");
                rF.Dump(new PrintWriter(System.out));
             }
             if (verbose||bgVerbose) {
                System.out.println("=======================================");
                System.out.println("number of records:"+rF.getNumRecords());
                Enumeration en = rF.enumerateKeys();
                int ant=0;
                // One Record is reused for every key. setKey must come before readRecord, which
                // uses the key to find the record.
                Record rec=new Record();
                if (bgVerbose) cons = new BG_THumanReadableOutputStream(System.out);
                while (en.hasMoreElements()) {
                    String key = (String)en.nextElement();
                    rec.setKey(key);
                    if (verbose) {
                      rF.readRecord(rec);
                      System.out.println(ant+":record:"+key+": length:"+rec.getDataLength());
                    }
                    if (bgVerbose) {
                      // Caught per record, so a record that cannot be decoded as a BG object does
                      // not stop the listing of the rest.
                      try {
                        Object bgObj = rF.GetObject(key);
                        System.out.println("record:"+key);
                        cons.WriteObject(bgObj);                        
                        System.out.println("-----------");
                      } catch (Exception e) {
                        e.printStackTrace();
                      }                                            
                    }
                    ant++;
                }
            }
            // print one object ?            
            if (keyValue!=null) {
               Object bgObj = rF.GetObject(keyValue);
               // Reuses the -vbg console stream if the listing already created one.
               if (cons==null) cons = new BG_THumanReadableOutputStream(System.out);
               cons.WriteObject(bgObj);
            }
          }
          // Closed only after every requested operation on this file has run.
          rF.close(); rF=null;                
        } else if (outputFileName!=null) {
          // create and fill
          BGRecordsFile rF = new BGRecordsFile(outputFileName, 10);
          Record rec = new Record();
          int l=0;
          // Keys run from "50" down to "0", and record i holds i+1 copies of the byte 'a'+i. For i
          // from 31 up, the sum passes 127 and the cast wraps it to a negative byte.
          for (int i=50; i>=0; i--) {
            rec.setKey(String.valueOf(i));
            byte [] data=new byte[i+1];
            for (int j=0; j<data.length; j++) {
              data[j]=(byte)('a'+i);
            }
            rec.setData(data);
            rF.insertRecord(rec);
            l++; 
            l%=4;
            // l cycles 1,2,3,0, so every fourth insert deletes key i+2, inserted two rounds
            // earlier. The first delete happens at i=47 and removes "49", the next at i=43 and
            // removes "45", and so on down to i=3, which removes "5".
            if (l==0) {
                rF.deleteRecord(String.valueOf(i+2));
            }
          }
          if (verbose) {
             rF.Dump(new PrintWriter(System.out));
          }
          rF.close();
        } else PrintUsage();
     } catch (Exception e) {
       e.printStackTrace();
       System.exit(1);
     }
     System.out.println("finished");
   }
   /**
    * Reads one object from a human-readable text file through BG_THumanReadableInputStream, for
    * use as the -updbg value.
    */
   private static Object ReadObjFromFile(String fileSpec) throws Exception
   {
     Object retval=null;
     FileInputStream fIn=new FileInputStream(fileSpec);
     BG_THumanReadableInputStream BGIn=new BG_THumanReadableInputStream(fIn);
     retval=BGIn.ReadObject();
     fIn.close();fIn=null;
     return retval;
   }
   private RecordsFileTester() {}
   /**
    * Registers eight type names under the merger package prefix with BG_TBGTypes. main calls this
    * before any file is opened or object read.
    */
   static void RegisterBGTypes()
   {
     String packn ="com.ralletor.bg.core.server.merger.";
     BG_TBGTypes.RegisterBGType("MRG_TEntry",packn);
     BG_TBGTypes.RegisterBGType("MRG_TPool",packn);
     BG_TBGTypes.RegisterBGType("MRG_TDevice",packn);
     BG_TBGTypes.RegisterBGType("MRG_TTaskHkp",packn);
     BG_TBGTypes.RegisterBGType("MRG_TTimeLimit",packn);
     BG_TBGTypes.RegisterBGType("MRG_TDBEvent",packn);
     BG_TBGTypes.RegisterBGType("MRG_TMergerResult",packn);
     BG_TBGTypes.RegisterBGType("MRG_TMergePosition",packn);      
   }
//-------------------------------------------------------------------------------
   private static void PrintUsage()
   {
     System.out.println("Usage: options ");
     System.out.println("options:        ");
     System.out.println("  -o outputfile  : creates and fills");
     System.out.println("  -i inputfile   : lists contents");
     System.out.println("  -v             : dump recordsfile");
     System.out.println("  -vbg           : dump recordsfile, expanding the data into BG_IPackable's");
     System.out.println("  -key <key>     : dumps record with specified key, expanding the data into a BG_IPackable (if possible)");
     System.out.println("  -r             : reorganize inputfile");     
     System.out.println("  -updbg -key <key> -valbg < file>       ");
     System.out.println("  -del -key <key>  : delete a record");
     System.out.println("  -help");
     System.exit(0);
   }
}
