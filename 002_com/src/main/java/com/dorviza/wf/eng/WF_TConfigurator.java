/*
 * Builds the engine's plug-in registries from XML configuration, read from one file or from every
 * file in a folder whose name matches wfe.*\.xml. Each file is parsed into a DOM, its top-level
 * sections are dispatched by element name, and each entry creates or reuses a factory for task
 * executers, workflow submitters or token filters, keyed by a type string. Factories are loaded
 * through iClassLoader and given the engine before they are stored. A flavour maps a block name to
 * a factory object that is already registered, so flavour sections only resolve factories that
 * were read earlier. SetXMLParser must be called before any parsing or before GetWFReportTemplate,
 * and setClassLoader must be called before parsing for it to affect class loading.
 */
package com.dorviza.wf.eng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class WF_TConfigurator
{
  private static Logger sLogger = Logger.getLogger(WF_TConfigurator.class);

  /**
   * Each registry maps a type string to a factory instance; one instance may sit under several
   * keys when a class serves several types.
   */
  private Hashtable iTaskExecuterFactories;
  private Hashtable iWorkFlowSubmitterFactories;
  private Hashtable iTokenFilterFactories;
  /**
   * Flavour name to a table of block name to a registered factory object.
   */
  private Hashtable<String, Hashtable> iFlavours;

  /**
   * Injected parser; it is also the lock that serialises parsing and the building of the report
   * template.
   */
  private DocumentBuilder iXMLParser;
  private Document iReportTemplate;
  private WF_TEngine iWFEngine;
  /**
   * Defaults to the loader of this class until setClassLoader replaces it.
   */
  private ClassLoader iClassLoader;

  WF_TConfigurator(WF_TEngine aWFEngine)
  {
    iWFEngine = aWFEngine;
    iTaskExecuterFactories = new Hashtable(10);
    iWorkFlowSubmitterFactories = new Hashtable(10);
    iTokenFilterFactories = new Hashtable(10);
    iFlavours = new Hashtable<String, Hashtable>(10);

    iClassLoader = getClass().getClassLoader();
  }

  void setClassLoader(ClassLoader aClassLoader)
  {
    iClassLoader = aClassLoader;
  }

  /**
   * Returns null when no factory is registered for the type.
   */
  WF_ITaskExecuterFactory GetTaskExecuterFactory(String TskExecType)
  {
    return (WF_ITaskExecuterFactory) iTaskExecuterFactories.get(TskExecType);
  }

  /**
   * Resolution order: an instance of the same class already in the submitter registry that also
   * implements the task executer interface, then an instance of the same class already in this
   * registry, then a new instance. For example, class X registered as submitter "a" and then as
   * task executer "b" yields one shared object. Returns null if instantiation fails.
   */
  private WF_ITaskExecuterFactory AddTaskExecuterFactory(String TskExecType, String aClassName)
  {
    WF_ITaskExecuterFactory rval = (WF_ITaskExecuterFactory) iTaskExecuterFactories.get(TskExecType);

    // Check whether we have maybe already instantiated this class for another type
    // This makes sense for implementations that straddle multiple types.
    // (Look for an instance of this class in the workflow submitter factory reg.)
    Object v = VerifyInstantiated(iWorkFlowSubmitterFactories, aClassName);
    if ((v != null) && ((v instanceof WF_ITaskExecuterFactory)))
    {
      rval = (WF_ITaskExecuterFactory) v;
      iTaskExecuterFactories.put(TskExecType, rval);
    }

    // If the type already had an entry and no shared instance was found, that entry is kept,
    // nothing is instantiated, and the success message below is still logged.
    if (rval == null)
    {
      rval = (WF_ITaskExecuterFactory) VerifyInstantiated(iTaskExecuterFactories, aClassName);
      if (rval != null)
        iTaskExecuterFactories.put(TskExecType, rval);
    }

    if (rval == null)
    {
      try
      {
        // Initialises the class and needs a no-argument constructor; a class that does not
        // implement the interface fails at the cast and lands in the catch below.
        Class fc = Class.forName(aClassName, true, iClassLoader);
        rval = (WF_ITaskExecuterFactory) fc.newInstance();
        rval.setWFEngine(iWFEngine);
      }
      catch (Throwable t)
      {
        // Catching Throwable turns any load, cast or constructor failure into a null result rather
        // than an exception.
        sLogger.error("Problem instantiating " + aClassName, t);
      }

      if (rval != null)
      {
        iTaskExecuterFactories.put(TskExecType, rval);
      }
      else
      {
        sLogger.error("Problem adding TaskExecuterFactory " + TskExecType + " " + aClassName);
      }
    }

    if (rval != null)
    {
      sLogger.info("Added TaskExecuterFactory " + TskExecType + " " + aClassName);
    }

    return rval;
  }

  /**
   * Every call creates a fresh executer from the shared factory.
   */
  WF_ITaskExecuter GetTaskExecuter(String TskExecType)
  {
    WF_ITaskExecuterFactory teFac = GetTaskExecuterFactory(TskExecType);

    return teFac != null ? teFac.CreateTaskExecuter() : null;
  }

  /**
   * "joiner" is answered without the registry; any other type creates a task executer only to ask
   * it for its data handler, and yields null when the type is unknown.
   */
  WF_ITokenDataHandler getTokenDataHandler(String typ)
  {
    WF_ITokenDataHandler retval = null;
    if ("joiner".equals(typ))
    {
      retval = (new WF_TWFProcessControlElement.TJoinerTokenDataHandler());
    }
    else
    {
      WF_ITaskExecuter tskExecuter = GetTaskExecuter(typ);
      if (tskExecuter != null)
      {
        retval = tskExecuter.getTokenDataHandler();
      }
    }
    return retval;
  }

  private WF_IWorkFlowSubmitterFactory GetWorkFlowSubmitterFactory(String aSubmitterType)
  {
    return (WF_IWorkFlowSubmitterFactory) iWorkFlowSubmitterFactories.get(aSubmitterType);
  }

  /**
   * Mirrors AddTaskExecuterFactory with the two registries swapped, but reports only success as a
   * boolean.
   */
  private boolean AddWorkFlowSubmitterFactory(String aType, String aClassName)
  {
    WF_IWorkFlowSubmitterFactory rval = (WF_IWorkFlowSubmitterFactory) iWorkFlowSubmitterFactories.get(aType);

    // Check whether we have maybe already instantiated this class for another type
    // This makes sense for implementations that straddle multiple types.
    // (Look for an instance of this class in the current task execution factory reg.)
    Object v = VerifyInstantiated(iTaskExecuterFactories, aClassName);
    if ((v != null) && ((v instanceof WF_IWorkFlowSubmitterFactory)))
    {
      rval = (WF_IWorkFlowSubmitterFactory) v;
      iWorkFlowSubmitterFactories.put(aType, rval);
    }

    if (rval == null)
    {
      rval = (WF_IWorkFlowSubmitterFactory) VerifyInstantiated(iWorkFlowSubmitterFactories, aClassName);
      if (rval != null)
      {
        iWorkFlowSubmitterFactories.put(aType, rval);
      }
    }

    if (rval == null)
    {
      try
      {
        Class fc = Class.forName(aClassName, true, iClassLoader);
        rval = (WF_IWorkFlowSubmitterFactory) fc.newInstance();
        rval.setWFEngine(iWFEngine);
      }
      catch (Throwable t)
      {
        sLogger.error("Problem instantiating " + aClassName, t);
      }

      if (rval != null)
      {
        iWorkFlowSubmitterFactories.put(aType, rval);
      }
      else
      {
        sLogger.error("Problem adding WorkFlowSubmitterFactory " + aType + " " + aClassName);
      }
    }

    if (rval != null)
    {
      sLogger.info("Added WorkFlowSubmitterFactory " + aType + " " + aClassName);
    }

    return rval != null;
  }

  /**
   * Logs and returns null for an unknown submit type.
   */
  WF_IWorkFlowSubmitter GetWorkFlowSubmitter(String aSubmitType)
  {
    WF_IWorkFlowSubmitter retval = null;

    WF_IWorkFlowSubmitterFactory submFac = GetWorkFlowSubmitterFactory(aSubmitType);

    if (submFac != null)
    {
      retval = submFac.CreateWorkFlowSubmitter();
    }
    else
    {
      sLogger.error("Unknown submitType :<" + aSubmitType + ">");
    }

    return retval;
  }

  WF_ITokenFilterFactory GetTokenFilterFactory(String aFilterType)
  {
    return (WF_ITokenFilterFactory) iTokenFilterFactories.get(aFilterType);
  }

  /**
   * No instance is shared across registries here. If the type is already a key, nothing is added.
   * A type made of parts joined by semicolons is also stored under each part: "a;b" gives the keys
   * "a;b", "a" and "b".
   */
  private boolean AddTokenFilterFactory(String aType, String aClassName)
  {
    WF_ITokenFilterFactory rval = (WF_ITokenFilterFactory) iTokenFilterFactories.get(aType);

    if (rval == null)
    {
      try
      {
        Class fc = Class.forName(aClassName, true, iClassLoader);
        rval = (WF_ITokenFilterFactory) fc.newInstance();
        rval.setWFEngine(iWFEngine);
      }
      catch (Throwable t)
      {
        sLogger.error("Problem instantiating " + aClassName, t);
      }

      if (rval != null)
      {
        iTokenFilterFactories.put(aType, rval);
        String[] tps = aType.split(";");
        if ((tps != null) && (tps.length > 1))
        {
          // add filterfactory for all composing task operation types
          for (int i = 0; i < tps.length; i++)
          {
            // put replaces any factory already stored under a single part key.
            iTokenFilterFactories.put(tps[i], rval);
          }
        }
      }
      else
      {
        sLogger.error("Problem adding TokenFilterFactory " + aType + " " + aClassName);
      }
    }

    if (rval != null)
    {
      sLogger.info("Added TokenFilterFactory " + aType + " " + aClassName);
    }

    return rval != null;
  }

  WF_ITokenFilter GetTokenFilter(String aFilterType)
  {
    WF_ITokenFilter retval = null;

    WF_ITokenFilterFactory tfFac = GetTokenFilterFactory(aFilterType);

    if (tfFac != null)
    {
      retval = tfFac.CreateTokenFilter();
    }
    else
    {
      sLogger.error("Unknown TokenFilterType :<" + aFilterType + ">");
    }

    return retval;
  }

  /**
   * Never instantiates anything: it takes the first factory whose exact class name matches,
   * searching task executers, then submitters, then token filters. The flavour table is created
   * even when the lookup fails, so an empty table can remain. Returns whether a block was stored.
   */
  private boolean AddFlavour(String aFlavourName, String aBlockName, String aFactoryClass)
  {
    Hashtable flav = iFlavours.get(aFlavourName);
    if (flav == null)
    {
      flav = new Hashtable(5);
      iFlavours.put(aFlavourName, flav);
    }

    Object ov = VerifyInstantiated(iTaskExecuterFactories, aFactoryClass);
    if (ov == null)
    {
      ov = VerifyInstantiated(iWorkFlowSubmitterFactories, aFactoryClass);
    }
    if (ov == null)
    {
      ov = VerifyInstantiated(iTokenFilterFactories, aFactoryClass);
    }
    if (ov == null)
    {
      sLogger.info("Adding Flavour: new instantiation not yet supported for " + aFactoryClass);
    }
    else
    {
      sLogger.info("Registered Flavour " + aFlavourName + " " + aBlockName + " " + aFactoryClass);
    }
    if (ov != null)
      flav.put(aBlockName, ov);
    return ov != null;
  }

  /**
   * Null when either the flavour or the block is unknown.
   */
  Object GetFlavour(String aName, String aBlockName)
  {
    Hashtable flav = iFlavours.get(aName);

    return flav != null ? flav.get(aBlockName) : null;
  }

  /**
   * Sections with other names are ignored, and inside the first three sections children with an
   * unexpected tag are skipped.
   */
  private void ExtractElementInfo(Element anEl)
  {
    String nam = anEl.getNodeName();
    if (nam.equals("TaskExecuterFactories"))
    {
      Node nod = anEl.getFirstChild();
      while (nod != null)
      {
        if (nod.getNodeType() == Node.ELEMENT_NODE)
        {
          nam = ((Element) nod).getNodeName();
          if (nam.equals("TaskExecuterFactory"))
            ExtractTaskExecuterFactory((Element) nod);
        }
        nod = nod.getNextSibling();
      }
    }
    else if (nam.equals("WorkFlowSubmitterFactories"))
    {
      Node nod = anEl.getFirstChild();
      while (nod != null)
      {
        if (nod.getNodeType() == Node.ELEMENT_NODE)
        {
          nam = ((Element) nod).getNodeName();
          if (nam.equals("WorkFlowSubmitterFactory"))
            ExtractWorkFlowSubmitterFactory((Element) nod);
        }
        nod = nod.getNextSibling();
      }
    }
    else if (nam.equals("TokenFilterFactories"))
    {
      Node nod = anEl.getFirstChild();
      while (nod != null)
      {
        if (nod.getNodeType() == Node.ELEMENT_NODE)
        {
          nam = ((Element) nod).getNodeName();
          if (nam.equals("TokenFilterFactory"))
            ExtractTokenFilterFactory((Element) nod);
        }
        nod = nod.getNextSibling();
      }
    }
    else if (nam.equals("Flavours"))
    {
      Node nod = anEl.getFirstChild();
      while (nod != null)
      {
        if (nod.getNodeType() == Node.ELEMENT_NODE)
        {
          // Under Flavours every child element is a flavour, whatever its tag.
          ExtractFlavour((Element) nod);
        }
        nod = nod.getNextSibling();
      }
    }
    else if (nam.equals("InheritableTokenFlags"))
    {
      // specification of which task execution flags may be inherited by follow-up tokens.
      String itf = WF_TUtl.GetElText(anEl);
      // Parsed as hexadecimal, so "1F" gives 31; bad text throws, the exception reaches
      // ParseConfigFile's handler, and later sections of the same file are not processed.
      int mask = Integer.parseInt(itf, 16);
      iWFEngine.getWFTokenHandler().setUsrInheritableTokenFlagsMask(mask);
    }
  }

  private void ExtractTaskExecuterFactory(Element anEl)
  {
    String typ = WF_TUtl.GetTextOfChild(anEl, "type");
    String clNam = WF_TUtl.GetTextOfChild(anEl, "class");
    // The inline config child may be absent.
    Element cfg = WF_TUtl.GetChildEl(anEl, "config-inline", false);

    WF_ITaskExecuterFactory fac = AddTaskExecuterFactory(typ, clNam);

    // A factory shared between types receives the inline config of each type that names it, one
    // after another.
    if ((fac != null) && (cfg != null))
      fac.setConfigInline(cfg);
  }

  private void ExtractWorkFlowSubmitterFactory(Element anEl)
  {
    String typ = WF_TUtl.GetTextOfChild(anEl, "type");
    String clNam = WF_TUtl.GetTextOfChild(anEl, "class");

    AddWorkFlowSubmitterFactory(typ, clNam);
  }

  private void ExtractTokenFilterFactory(Element anEl)
  {
    String typ = WF_TUtl.GetTextOfChild(anEl, "type");
    String clNam = WF_TUtl.GetTextOfChild(anEl, "class");

    AddTokenFilterFactory(typ, clNam);
  }

  private void ExtractFlavour(Element anEl)
  {
    // The flavour name is the element's tag, not an attribute.
    String flavour = anEl.getNodeName();
    String block = WF_TUtl.GetTextOfChild(anEl, "block");
    String factory = WF_TUtl.GetTextOfChild(anEl, "factory");

    AddFlavour(flavour, block, factory);
  }

  /**
   * Top-level sections are handled in document order, which matters for flavours; the result is
   * always true.
   */
  boolean ParseConfigData(Document dat)
  {
    boolean rval = true;

    Element el = dat.getDocumentElement();
    Node nod = el.getFirstChild();
    while (nod != null)
    {
      if (nod.getNodeType() == Node.ELEMENT_NODE)
      {
        ExtractElementInfo((Element) nod);
      }
      nod = nod.getNextSibling();
    }

    return rval;
  }

  void SetXMLParser(DocumentBuilder aXMLParser)
  {
    iXMLParser = aXMLParser;
  }

  /**
   * Returns false for a null file or a missing parser; a read or parse failure is logged and the
   * method still returns true.
   */
  boolean ParseConfigFile(File aConfigFile)
  {
    boolean retval = true;
    if (aConfigFile == null)
      return false;
    sLogger.info("Parsing " + aConfigFile);

    if (iXMLParser == null)
    {
      retval = false;
      sLogger.fatal("Problem while parsing:No XML parser injection received.");
    }
    else
    {
      try
      {
        Document doc = File2XMLDocument(iXMLParser, aConfigFile);
        retval = ParseConfigData(doc);
      }
      catch (Throwable t)
      {
        sLogger.error("Problem while parsing", t);
      }
    }
    return retval;
  }

  /**
   * Whole names must match the pattern: "wfe-main.xml" is parsed, "my-wfe.xml" is not.
   * File.listFiles gives no order, so a flavour that refers to a factory in another file may or
   * may not resolve. A failing file is logged and the rest are still parsed; a null listing parses
   * nothing.
   */
  void ParseConfigFolder(File 
      aConfigFolder) {
    if (aConfigFolder == null) {
      return;
    }
    sLogger.info("Parsing " + aConfigFolder);
     
    File[] fs = ListFiles(aConfigFolder, "wfe.*\\.xml"); 
    if (fs != null) {
      for (int j = 0; j < fs.length; j++) {
        ParseConfigFile(fs[j]);
      }
    }
  }

  /**
   * Built once under the parser lock with a re-check inside, and handed out as a deep clone so
   * callers can change their copy without touching the template.
   */
  Document GetWFReportTemplate()
  {
    if (iReportTemplate == null)
    {
      synchronized (iXMLParser)
      {
        if (iReportTemplate == null)
        {
          iReportTemplate = iXMLParser.newDocument();
          Element root = iReportTemplate.createElement("audit");
          iReportTemplate.appendChild(root);
        }
      }
    }
    return (Document) iReportTemplate.cloneNode(true);
  }

  /**
   * Parsing is serialised on the shared parser; the stream is closed in finally and errors on
   * close are ignored.
   */
  private static Document File2XMLDocument(DocumentBuilder aParser, File aFile) throws Exception
  {
    Document retval = null;
    FileInputStream finp = null;
    try
    {
      finp = new FileInputStream(aFile);
      synchronized (aParser)
      {
        retval = aParser.parse(finp);
      }
    }
    finally
    {
      if (finp != null)
      {
        try
        {
          finp.close();
        }
        catch (Throwable t)
        {
        }
      }
    }
    return retval;
  }

  /**
   * Linear scan comparing exact runtime class names, so a subclass does not match; returns the
   * first match or null.
   */
  private static Object VerifyInstantiated(Hashtable aReg, String aClassName)
  {
    Object retval = null;

    Iterator it = aReg.values().iterator();
    while (it.hasNext() && (retval == null))
    {
      Object cand = it.next();
      if (aClassName.equals(cand.getClass().getName()))
      {
        retval = cand;
      }
    }
    return retval;
  }

  private static File[] ListFiles(File aDir, String aPattern)
  {
    return aDir.listFiles(new TFNFilter(aPattern));
  }

  /**
   * Whole-name regex filter; one Matcher is reused through reset, so an instance must not be
   * shared between threads.
   */
  private static class TFNFilter implements FilenameFilter
  {
    private Pattern iPat;
    private Matcher iMat;

    TFNFilter(String aFileNameIdentifyingPattern)
    {
      iPat = Pattern.compile(aFileNameIdentifyingPattern);
    }

    @Override
    public boolean accept(File aDir, String aName)
    {
      if (iMat == null)
      {
        iMat = iPat.matcher(aName);
      }
      else
        iMat.reset(aName);

      return iMat.matches();
    }
  }

}
