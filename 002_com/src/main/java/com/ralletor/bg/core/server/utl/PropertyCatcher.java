package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
  This class catches the system properties from the command line
  and removes them from the arg array presented to this class.
*/
public abstract class PropertyCatcher
{
  private static final String sLog4jRelative = "@DATAROOT";

  /**
    After calling this method, the returned args with the
    properties removed can be passed along to the standard arg array.
  */
    public static String[] CatchProperties(String[] args)
        { List<String> v = new ArrayList<String>(args.length);
          Properties props = System.getProperties();
          for (String arg : args)
            { if (arg.startsWith("-D"))
                { int ind = arg.indexOf('=');
                  // ind >= 3 requires a non-empty name. "-D=x" and "-Dname" without '=' are
                  // dropped: they are neither set nor passed on.
                  if (ind >= 3)
                    { String option = arg.substring(2, ind);
                      String value;
                      if (arg.length() > ind + 1)
                        value = arg.substring(ind + 1);
                      else
                        value = "";
                      // "-Dkey=" sets an empty value. A later argument for the same key overwrites
                      // an earlier one.
                      props.put(option, value);
                    }
                }
              else
                v.add(arg);
            }
          String[] retval = new String[v.size()];
          retval = v.toArray(retval);

          // Take care that the file loading is correctly done.
          HandleFileURLProperty("log4j.configuration");
          HandleFileURLProperty("java.security.auth.login.config");
          return retval;
        }

  /**
    Convert the indicated property value to a proper
    "file" URL.
   */
  private static void HandleFileURLProperty(String prop)
    { try
        { String l = System.getProperty(prop);
          if (l != null && !l.startsWith("file:"))
            { if (l.startsWith(sLog4jRelative))
                { String dr = System.getProperty("DATAROOT", "c:\\AppRoot");
                  // Example: "@DATAROOT/conf/log.xml" with DATAROOT "/srv" becomes
                  // "/srv/conf/log.xml".
                  l = l.replace(sLog4jRelative, dr);
                }
              File f = new File(l);
              // Only an existing file becomes a file: URL; otherwise the value stays as given.
              if (f.exists())
                { Properties p = System.getProperties();
                  p.put(prop, f.toURI().toASCIIString());
                }
              else
                System.out.println("Kept value for " + prop);
            }
        }
      catch (Throwable t)
        { System.out.println("Problem handling property " + prop); }
    }
}
