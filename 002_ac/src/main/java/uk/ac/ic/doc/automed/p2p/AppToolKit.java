package uk.ac.ic.doc.automed.p2p;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * The AppToolKit object is used to store application-wide information held in NodeConfig objects.
 * The peer can access the logged in node's configuration via the getConfig method.
 */
public class AppToolKit {
  
  
  /**
   * Filled once per run by the first successful getConfig(fileName) call. Later calls return this
   * same instance, whatever file they name.
   */
  private static NodeConfig config = null;
  
  /**
   * Used to get application configuration, this is cached when first read from file, preventing multiple file reads.
   * 
   * @param fileName The configuration file to read; "include" lines pull in further files.
   * @return The application config information.
   */
  public static NodeConfig getConfig(String fileName) throws AutoMedException
  {
    // If reading fails, config stays null, so the next call reads the files again.
    if (config == null)
    {
      Properties props = new Properties();
      List inputs = new ArrayList();
      // Used as a stack. Included files are read after the file that includes them, so their
      // values replace any earlier value for the same key.
      inputs.add(fileName); //put the initial file on the stack
  
      try
      {
      while(inputs.size() > 0)
      {
        Object[] rows = Util.parseFile((String)inputs.remove(inputs.size()-1)); 
        
        for(int i=0;i<rows.length;i++)
        {
          String row = rows[i].toString().trim();
        
          // The key ends at the first space and the trimmed rest is the value. For example,
          // "serverPort 4000" gives key "serverPort" and value "4000".
          int index = row.indexOf(" ");
          
          // Lines starting with "//" are skipped. A non-blank line with no space only prints a
          // warning.
          if(index > -1 && row.indexOf("//")!= 0) //valid property
          {
            String k = row.substring(0,index).trim();
            String v = row.substring(index+1).trim();
            if(k.equals("include")) inputs.add(v); //include directive
            else props.setProperty(k, v);
          }
          else if(row.indexOf("//")!= 0 && row.length()>0) //if not a comment 
          {
            System.out.println("Warning: Incorrect line " + rows[i]);
          }
        }
      }
      
      // Named after the top-level file, not any included one.
      config = new NodeConfig(fileName, props);
      }
      catch (Exception e)
      {
        Logger.error("ERROR: Unable to set application configuration", e);
        throw new AutoMedException("P2P services failed to read valid configuration details: Please correct " + fileName,e);
      }
    }
    return config;
  }
  
  /**
   * Returns null until getConfig(fileName) has succeeded.
   */
  public static NodeConfig getConfig()
  {
    return config;
  }
  

  
  /**
   * NodeConfig is a property holding object used within an application. The
   * information held is read from the node's configuration file.
   */
  public static class NodeConfig
  {
    private String _name; //name of application
    Properties _props;
    
    /**
     * Creates a configuration with an empty property set; the arguments are not used.
     */
    public NodeConfig(String nodeName, String fileName, String schemas, int udpPort, int port, int length,
      int bufferSize, int timeout)
    {
      _props = new Properties();
            
    }
    
    public NodeConfig(String nodeName, Properties props)
    {
      _name = nodeName;
      _props = props;
    }
    
    /**
     * @return The name this configuration was created with.
     */
    public String getName()
    {
      return _name;
    }
    
    public String getProperty(String key, String defaultValue)
    {
      return _props.getProperty(key, defaultValue);
    }
    
    /**
     * A missing key with a null default gives 0. A value that is not a number throws
     * NumberFormatException.
     */
    public int getIntProperty(String key, String defaultValue)
    {
      String s = getProperty(key, defaultValue);
      if(s != null) return Integer.parseInt(s);
      return 0;
    }
  }
}
