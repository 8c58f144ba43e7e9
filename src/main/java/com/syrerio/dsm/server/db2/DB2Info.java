/*
 * Detects the installed DB2 level, compares it with the level this package carries, and supports
 * an upgrade that captures each instance's state, drops and recreates the instance, and then
 * replays that state. Instance state is gathered from three sources, merged in this order with
 * later sources winning: an instance-info XML file, a serialized instance file and db2ilist
 * output. It covers variables, home directory, default database path, databases, and userprofile
 * and usercshrc lines. The detected version and the merged instance list are cached in static
 * fields, so later calls see the first successful detection until isReCheckDB2Current clears the
 * version. On Unix, the helpers that run db2 commands for an instance source
 * <home>/sqllib/db2profile, so the instance home directory must be set first. Catalog and upgrade
 * failures are not returned as errors but appended as warnings to a shared status list.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IMStatuses;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.IPlatformOperationsProvider;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;
import com.syrerio.dsm.server.messages.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All members are static. isWindows, NEW_LINE, BAD_LENGTH and the RC_ result codes are not
 * declared here, so they come from the implemented InstallConstants and DB2Commands interfaces.
 * The instance-handling methods that return int report 0 for success and an RC_ code otherwise.
 * bkDSMOpt and restDSMOpt return 1 when they skip their work. copyFile and removeDirectory pass
 * back the command's own return code.
 */
public class DB2Info implements InstallConstants, DB2Commands 
{
	/**
	 * Sentinel stored in db2CurrentVersion when no installed level is found. getCurrentVersion
	 * assigns this very constant, so isDB2Installed can test it by reference.
	 */
	private static final String NOT_INSTALLED = "NOT_INSTALLED";
	private static ILogger myLog = IMLogger.getLogger( "DB2Info" );
	private static LogUtils imlog = new LogUtils( myLog );
	/**
	 * Version cache, where null means not yet detected. getCurrentVersion fills it on its first
	 * call and afterwards returns it whatever the later arguments are; isReCheckDB2Current resets
	 * it to force a new detection.
	 */
	private static String db2CurrentVersion = null;

	/**
	 * Element names parseInstance looks up in the instance-info XML. Each Instance element carries
	 * a name, user and default path, plus nested Database, Variables, Userprofile and Usercshrc
	 * elements.
	 */
	private static final String INSTANCE_ENTRY_TAG = "Instance";
	private static final String INSTANCE_NAME_TAG = "InstanceName";
	private static final String INSTANCE_USER_TAG = "InstanceUser";
	private static final String DEFAULT_PATH_TAG = "DefaultDatabasePath";
	private static final String DATABASE_TAG = "Database";
	private static final String DBALIAS_TAG = "DatabaseAlias";
	private static final String DBNAME_TAG = "DatabaseName";
	private static final String DBDIR_TAG = "DatabasePath";
	private static final String VARIABLES_TAG = "Variables";
	private static final String VARIABLE_TAG = "Variable";
	private static final String USERPROFILE_TAG = "Userprofile";
	private static final String USERCSHRC_TAG = "Usercshrc";

	private static final String DB2ILIST_CMD_WIN = "\\db2\\bin\\db2ilist ";
	private static final String DB2SET_CMD_WIN = "\\db2\\bin\\db2set -i ";	

	/**
	 * Registry values of the DB2TSM1 copy. getCurrentVersion joins the four values with dots, so
	 * for example 11, 5, 7000 and 6776 give 11.5.7000.6776, the same shape as WIN_DB2VERSION.
	 */
	private static final String regVersion = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\CurrentVersion\\Version";
	private static final String regRelease = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\CurrentVersion\\Release";
	private static final String regMod = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\CurrentVersion\\Modification";
	private static final String regFix = "HKLM\\SOFTWARE\\IBM\\DB2\\InstalledCopies\\DB2TSM1\\CurrentVersion\\Fix Level";
	/**
	 * Registry value holding the server path; getWindowsInstallLocation returns the parent
	 * directory of this path.
	 */
	private static final String WINDOWS_INSTALL_PATH = "HKLM\\SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\Path";

	/**
	 * The command is relative, so getCurrentVersion runs it with <install>/db2/install as the
	 * working directory and splits its output on ':'.
	 */
	private static final String DB2LSCMD = "./db2ls -c";
	public static final String DB2_UNIX_DEFAULT_PATH = "/opt/tivoli/tsm";
	private static final String DB2INSTALLPATH = "/db2/install";

	/**
	 * Format template whose %s is a Windows service name. The value read with it is the account
	 * the service logs on as, which getInstanceListFromSystem uses as the instance user.
	 */
	private static final String svcUserName = "HKLM\\SYSTEM\\CurrentControlSet\\Services\\%s\\ObjectName";

	/**
	 * Message id searched for in catalog output; catalogDatabases treats its presence as success.
	 */
	private static final String DATABASE_ALREADY_CATALOGED = "SQL1005N";
	/**
	 * redefineInstanceVars appends the first of these two settings to every instance's variable
	 * list and the second only on Windows, so both are set along with the saved variables.
	 */
	private static final String DB2_NO_EXIT_LIST = "DB2NOEXITLIST=ON";
	private static final String DB2_GRP_LOOKUP = "DB2_GRP_LOOKUP=LOCAL,TOKENLOCAL";

	/**
	 * redefineInstanceVars needs both names: a contains test for DB2CLUSTER also matches
	 * DB2CLUSTERLIST, so the second name is used to exclude that case.
	 */
	private static final String DB2CLUSTER = "DB2CLUSTER";
	private static final String DB2CLUSTERLIST = "DB2CLUSTERLIST";

	private static final String AIX_DB2VERSION = "11.5.7.0s4803";
	private static final String XLNX_DB2VERSION = "11.5.7.0s4803";
	private static final String PLNX_DB2VERSION = "11.5.7.0s4803";
	private static final String ZLNX_DB2VERSION = "11.5.7.0s4803";
	private static final String WIN_DB2VERSION = "11.5.7000.6776";

	protected static final String AIX_DB2_GSKITVERSION = "8.0.55.4";
	protected static final String LINUX_DB2_GSKITVERSION = "8.0.55.14";

	protected static final String AIX_GSKITPATH = "/usr/opt/ibm/gsk8_64/lib64";
	protected static final String LINUX_GSKITPATH = "/usr/local/ibm/gsk8_64/lib64";

	/**
	 * Command templates for String.format. The first two take one path, and CREATE_GSKIT_LINK_PATH
	 * takes the link target and then the link name, in the order ln -s expects.
	 */
	protected static final String REMOVE_GSKIT_LINK_PATH = "/bin/rm %s";
	protected static final String TEST_GSKIT_LINK_PATH = "/bin/test -L %s";
	protected static final String CREATE_GSKIT_LINK_PATH = "/bin/ln -s %s %s";

	// cache the db2 instance list
	private static HashSet<DB2Instance> db2InstanceList = null;

	/**
	 * Warnings collected during the run. catalogDatabases and upgradeDatabase append one for each
	 * database that could not be cataloged or upgraded, and this class only ever appends to the
	 * list.
	 */
	protected static ArrayList<IStatus> db2PostInstallStatusObjects = new ArrayList<IStatus>(); 

	/**
	 * Returns the installed level or NOT_INSTALLED, detecting it only while the cache is empty.
	 * Windows reads four registry values and ignores both arguments. Unix runs db2ls in
	 * <location>/db2/install, with DB2_UNIX_DEFAULT_PATH used when installLocation is null, and
	 * picks the output line whose first field is <location>/db2. Exceptions from getKey are not
	 * caught here.
	 */
	public static String getCurrentVersion(boolean freshInstall, String installLocation) throws CoreException
	{

		String version = null;
		String release = null;
		String modification = null;
		String fix = null;
		imlog.info("getCurrentVersion installLocation: " + installLocation);   
		
		// Only the first call does any work; later calls return the cached value, even when given
		// another installLocation.
		if (db2CurrentVersion == null)
    	{
			if (isWindows)
			{		
				version = getKey(regVersion);	
				release = getKey(regRelease);
				modification = getKey(regMod);
				fix = getKey(regFix);
									
				// If any of the four parts came back null, no usable level can be built, so the
				// whole version becomes NOT_INSTALLED.
				if (version != null && release != null && modification != null && fix !=null )
				{
	        		db2CurrentVersion = version + "." + release + "." + modification + "." + fix;        		
	            }
				else
				{	
					db2CurrentVersion = NOT_INSTALLED;
				}
        	}
        	else //if not windows
        	{	
        		// Fresh installs and upgrades both use <location>/db2/install. Only an upgrade
        		// first trims trailing separators (for example /inst/ becomes /inst), so that the
        		// path compared with db2ls output below has no trailing slash.
        		String workingDir;
        		
        		if ( installLocation != null){
        			workingDir = installLocation + DB2INSTALLPATH; 
        		} else {
        			workingDir = DB2_UNIX_DEFAULT_PATH + DB2INSTALLPATH; 
        		}
        		
        		// but if it is an upgrade with a path, use it
        		if ((freshInstall == false) && installLocation != null){        			        		
        			//remove trailing slash
            		while (installLocation.endsWith(File.separator)){
            			installLocation = installLocation.substring(0, installLocation.length() - 1);
            		}
        			workingDir = installLocation + DB2INSTALLPATH; 
        		}
        		
                imlog.info("DB2 get current version working directory: " + workingDir);        		
        		File f = new File(workingDir);
        		
        		// Without the install directory no level can be read, so detection ends with
        		// NOT_INSTALLED instead of running db2ls.
        		if (!f.exists() || (!f.isDirectory())) 
        		{
        			imlog.info("Working directory does not exist: " + workingDir);
        			db2CurrentVersion = NOT_INSTALLED;

    			} else {

            		// A null result or a non-zero return code also ends with NOT_INSTALLED.
            		CommandResult result = CmdUtils.issueShellCommandInternal(DB2LSCMD, null, workingDir, null, imlog);						

    				if (result != null && (result.getRc() == 0))	
    				{
    					String sout = result.getStdout(); 

    					String lines[] = sout.split("\n");

    					for (int i=0; i < lines.length; i++) {
    						imlog.info("lines[i]: " + lines[i] + " i: " + i);

    						// Lines starting with '#' are skipped. Every remaining line is indexed
    						// up to its fourth ':' field, so it must have at least four fields.
    						if (lines[i].startsWith("#")) continue;

    						String parts[] = lines[i].split(":");
    						imlog.info("parts 0 " + parts[0] + " 1: " + parts[1] + " 2: " + parts[2] + " 3: " + parts[3]);

    						if (parts[3].equals("")) {
    							parts[3] = "0";
    						}
    						
    						// looking for the line of <installLocation>/db2
    						if (parts[0].equals((installLocation != null ? installLocation : DB2_UNIX_DEFAULT_PATH) + "/db2")) {                    			
    							String version_parm = parts[1].substring(0, parts[1].lastIndexOf(".") + 1);
    							db2CurrentVersion = version_parm + parts[2].trim() + "s" + parts[3];
        						imlog.info("version info: " + db2CurrentVersion + "  " + version_parm);
 
    							// Returns as soon as the matching copy is found, so any later
    							// lines are not examined and the final log line is skipped.
    							return db2CurrentVersion;                      			   
    						}  
    					}
    					// couldn't find 1 for our install path - set to NOT_INSTALLED - and return it as found
    					db2CurrentVersion = NOT_INSTALLED;  
    				} else {
    					db2CurrentVersion = NOT_INSTALLED;  
    				}
    			}
        	}
    	}
    	
    	imlog.info("Installed DB2 version is: " + " " + db2CurrentVersion);

        return db2CurrentVersion;
      
	}

	/**
	 * True unless getCurrentVersion reports NOT_INSTALLED. As a side effect it fills the version
	 * cache, which installDB2Fixpack and installDB2Release then read directly.
	 */
	public static boolean isDB2Installed(boolean freshInstall, String installLocation) throws CoreException
	{
		String version = getCurrentVersion(freshInstall, installLocation);
        boolean installed;
		// Comparing by reference is enough, because every not-installed path in getCurrentVersion
		// stores the NOT_INSTALLED constant itself.
		if (version == NOT_INSTALLED) {
			installed = false;
		} else {
			installed = true;
		}

		return installed;
		
	}
	
	public static boolean installDB2Fixpack(boolean freshInstall, String installLocation) throws CoreException
	{
		boolean returnVal = false;
		
		imlog.logEntry();
		imlog.info("DB2 current version: " + db2CurrentVersion);
		
		imlog.info("Package Version: " + getDB2Version());
		
		if (isDB2Installed(freshInstall, installLocation))
		{	    		
            // Reads the cache field db2CurrentVersion, which the isDB2Installed call above has
            // just set.
            if(compareVersion(db2CurrentVersion, getDB2Version()) < 0 && compareVersion(db2CurrentVersion, getDB2Version(),2) == 0) {
            	returnVal = true;
            }    
		} 
		else 
		{ 
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * Clears the version cache, detects the level again, and returns true only if a level is
	 * installed and no release upgrade is needed, so a pending fix pack still counts as current
	 * here. Any exception is logged and reported as false.
	 */
	public static boolean isReCheckDB2Current(boolean freshInstall, String installLocation) throws CoreException
	{
		imlog.logEntry();
		
		// Forces getCurrentVersion to run detection again instead of returning the cached value.
		db2CurrentVersion = null;
		boolean returnVal = false;
		try
		{
			if (isDB2Installed(freshInstall, installLocation))
			{
				if (installDB2Release(freshInstall, installLocation))
				{
					returnVal = false;				
				}
				else
				{
					returnVal = true;
				}
			}
			else
			{
				returnVal = false;
			}
		}
		catch (Exception e)
		{
			imlog.error("Exception thrown while querying db2 release. Returning false.");	
		}
		
		return returnVal;
	}
		
	/**
	 * True only when a level is installed and neither installDB2Fixpack nor installDB2Release
	 * calls for an upgrade. Unlike isReCheckDB2Current, it keeps the cached version. Exceptions,
	 * including the CoreException the checks declare, are logged and give false.
	 */
	public static boolean isDB2Current(boolean freshInstall, String installLocation) throws CoreException
	{
		boolean returnVal = false;
		try
		{
			if (isDB2Installed(freshInstall, installLocation))
			{
				// Because || short-circuits, the release check runs only when no fix pack step is
				// pending; both checks reuse the cached version.
				if (installDB2Fixpack(freshInstall, installLocation) ||	installDB2Release(freshInstall, installLocation))
				{
					returnVal = false;				
				}
				else
				{
					returnVal = true;
				}
			}
			else
			{
				returnVal = false;
			}
		}
		catch (Exception e)
		{
			imlog.error("Exception thrown while querying db2 release. Returning false.");	
		}
		return returnVal;
	}

	/**
	 * Chooses the packaged level from the os.name and os.arch system properties. Linux on
	 * architectures starting with s390 or ppc gets its own constant, other Linux gets
	 * XLNX_DB2VERSION, and any unrecognized system falls back to the AIX level.
	 */
	public static String getDB2Version(){		
		// get the version based on platform
		String OS = System.getProperty("os.name").toLowerCase();
				
		if (OS.startsWith("aix")){
			return AIX_DB2VERSION;		  
		} else if (OS.startsWith("linux")){
		    String OS_Arch = System.getProperty("os.arch").toLowerCase();
		    if (OS_Arch.startsWith("s390")){
		        return ZLNX_DB2VERSION;
		    } else if (OS_Arch.startsWith("ppc")){
		    	return PLNX_DB2VERSION;		  
		    } else {   
		    	return XLNX_DB2VERSION;		  
		    }
		} else if (OS.startsWith("windows")){
			return WIN_DB2VERSION;		  
		} else {
			return AIX_DB2VERSION;	
		}		
		
	}

	public static boolean installDB2Release(boolean freshInstall, String installLocation) throws CoreException
	{
		boolean returnVal = false;
		String serviceVersion = getDB2Version();
		String currentVersion = null;	
		
		boolean db2Installed = isDB2Installed(freshInstall, installLocation);
		
		imlog.logEntry();
		imlog.info("installDB2Release inputs: " + freshInstall + " "  + installLocation + " "  + db2CurrentVersion + " " + serviceVersion + NEW_LINE); 
				
		if (db2Installed)
		{
			currentVersion = db2CurrentVersion;
			
			if(compareVersion(currentVersion, serviceVersion) < 0 && compareVersion(currentVersion, serviceVersion,2) < 0) {
            	returnVal = true;
            } 
			
		}
		else 
		{ 
			returnVal = false;
			imlog.info("DB2 is not installed");
		}
		
		imlog.logExit();
		return returnVal;
	}
	
    /**
     * Compares two levels field by field after splitting on 's' or '.'. A longer field is larger
     * and equal-length fields compare as text, which orders plain decimal fields numerically. For
     * example, 9 against 10 gives -1 by length, while 6 against 7 gives the negative
     * String.compareTo difference; callers only test the sign. Both inputs must be non-null.
     */
    private static int compareVersion(String curVersion, String packageVersion) {
    	String[] parseC = curVersion.split("s|\\.");
    	String[] parseV = packageVersion.split("s|\\.");
    	int min;
    	int i=0;
    	min = Math.min(parseC.length, parseV.length);
    	while (i < min) {
    		if (parseC[i].compareTo(parseV[i]) != 0){  // detect diff    	      
    			if (parseC[i].length() > parseV [i].length()){
        	        return 1;
    			} else {	    	      
				if (parseC[i].length() < parseV [i].length()) {
					return -1;
    				} else {
    					return parseC[i].compareTo(parseV[i]);
    				}
    			}
    		}    	    
    		i += 1;
    	}
    	
     	if (parseC.length < parseV.length){  // detect diff and size
     		imlog.info("Version size mismatch. parseC.length < parseV.length");
     		return -1;
     	} else if (parseC.length > parseV.length){  // detect diff and size
     		imlog.info("Version size mismatch. parseC.length > parseV.length");
     		return 1;
     	}
      	return 0;  	// must be equal
    }  

 	// compare only the first length fields of the versions
    private static int compareVersion(String curVersion, String packageVersion, int length) {
    	
    	String[] parseC = curVersion.split("s|\\.");
    	String[] parseV = packageVersion.split("s|\\.");

    	int i=0;
     	if ((length > parseC.length) || (length > parseV.length)){  // detect diff and size - shouldn't happen
     		imlog.info("Version size mismatch.");
     		imlog.info("length: "+ String.valueOf(length));
     		imlog.info("parseC.length: "+ String.valueOf(parseC.length));
     		imlog.info("parseV.length: "+ String.valueOf(parseV.length));
     		return BAD_LENGTH;
     	}
    	while (i < length) {
       		imlog.info("i:"+String.valueOf(i));
     		if (parseC[i].compareTo(parseV[i]) != 0){  // detect diff    	      
    			if (parseC[i].length() > parseV [i].length()) {
    				return 1;
				} else if (parseC[i].length() < parseV [i].length()) {
					return -1;
				} else {
					return parseC[i].compareTo(parseV[i]);
				}
    		}    	    
    		i += 1;
    	}
     	return 0;	// must be equal
    }  
    
    /**
     * Returns the path of the instance-info XML file. On Windows it is the value of a server
     * registry key, or null when the platform provider or the read fails; elsewhere it is a fixed
     * path under /etc.
     */
    private static String getInstanceInfoFile() 
    {
    	String file = null;
    	
    	if (isWindows)
    	{
    		String KEY = "HKLM\\Software\\IBM\\ADSM\\CurrentVersion\\Server\\InstanceInfo";
    		try
    		{
    			IPlatformOperationsProvider provider = null;
    			try
    			{
    				provider = PlatformOperationsProvider.getProvider();
    			}
    			catch ( Exception e)
    			{
    				imlog.error("An error occurred attempting to acquire platform provider");
    				imlog.error(e);
    			}
    			
    			if (provider != null)
    			{
    				// A failed read leaves file null, which callers treat as having no XML file.
    				file = provider.regRead(KEY, false, 256);
    			}
    		}
    		catch ( Exception e )
    		{
    			imlog.error("An error occurred attempting to read the instanceInfo key");
    			imlog.error(e);
    		}
    	}
    	else
    	{
    		file = "/etc/tivoli/tsm/instance.info";
    	}
    	
    	return file;
    }

    /**
     * Builds the instance set from up to three sources, each replacing equal entries already
     * present. The sources are the instance-info XML file (fresh installs only), the serialized
     * instance file, and then db2ilist under the install location. The result is cached in
     * db2InstanceList once it is non-empty, and later calls return it whatever their arguments.
     */
    public static HashSet<DB2Instance> getInstanceList(boolean freshInstall, String installLocation) 
    {
    	HashSet<DB2Instance> list = new HashSet<DB2Instance>();
    	String instanceInfoFile = null;
    	
    	// Use cached list if it exists
    	if (db2InstanceList != null)
    	{
    		imlog.info("Returning cached list for db2 instances");
    		return db2InstanceList;
    	}
    	
    	// For a fresh install, db2ilist is looked for under the registry install location on
    	// Windows or under DB2_UNIX_DEFAULT_PATH elsewhere. For an upgrade it is looked for under
    	// the caller's installLocation.
    	String tempInstallLocation = "";
    	if (freshInstall)
    	{
    		if (isWindows)
    		{
    			tempInstallLocation = getWindowsInstallLocation();
    		}
    		else
    		{
    			tempInstallLocation = DB2_UNIX_DEFAULT_PATH;
    		}
    	}
    	else
    	{
    		tempInstallLocation = installLocation;
    	}
    	
    	imlog.info("getInstanceList: freshInstall? " + freshInstall);
    	
    	if (freshInstall)
    	{
    		// The XML file is consulted only for fresh installs; upgrades start from the
    		// serialized instance file.
    		instanceInfoFile = getInstanceInfoFile();
    	}

        /*
         * Fresh install: first look for instance info in the XML instance info file
         */                
        if (freshInstall && instanceInfoFile != null)
        {
            File xmlFile = new File (instanceInfoFile);
            
            if (xmlFile.exists() == true)
            {
                HashSet<DB2Instance> instances = readXMLFile( xmlFile.getAbsolutePath() );
        
                for (DB2Instance tempInstance : instances)
                {
                    // HashSet.add keeps an existing equal element and ignores the new one, so the
                    // equal entry must be removed first for the newer source to win.
                    if (list.contains(tempInstance))
                    {
                		imlog.info("List had an instance (" + tempInstance.getInstanceName() + ") from db2ilist. Replacing with an instance from XML file");
                    	list.remove(tempInstance);
                    }
	                list.add(tempInstance);
            		imlog.info("Adding instance: " + tempInstance.getInstanceName() + " from xml file");
                }
            }
        
        }

		// Add the instances stored in the object file, replacing duplicates
        HashSet<DB2Instance> instances = DB2Instance.readInstanceListFromFile();
        
    	for (DB2Instance tempInstance : instances)
    	{
    		// Null entries from the instance file are skipped.
    		if(tempInstance == null) continue;
    			
    		if (list.contains(tempInstance))
    		{
	    		imlog.info("List had an instance (" + tempInstance.getInstanceName() + ") from db2ilist or from XML. Replacing with an instance from obj file");

	    		list.remove(tempInstance);
    		}
    		
    		imlog.info("Adding instance: " + tempInstance.getInstanceName() + " from obj file");
    		
			list.add(tempInstance);
    	}
    	
		// Now refresh the list using db2ilist.
        instances = getInstanceListFromSystem(tempInstallLocation);

    	// db2ilist is merged last, so for every instance it lists, the DB2Instance built from its
    	// output is the one kept. That object holds just the name and user.
    	for (DB2Instance tempInstance : instances)
    	{
    		if(tempInstance == null) continue;
    			
    		if (list.contains(tempInstance))

    		{
	    		imlog.info("List had an instance (" + tempInstance.getInstanceName() + ") from db2ilist or from XML. Replacing with an instance from obj file");

	    		list.remove(tempInstance);

    		}
    		
    		imlog.info("Adding instance: " + tempInstance.getInstanceName() + " from db2ilist output");

			list.add(tempInstance);
       	}			
    	
    	// An empty result is not cached, so the next call queries every source again.
    	if (list.size() > 0)
    	{
    		db2InstanceList = list;
    	}
        
        imlog.info("Returning list of size: " + list.size());

        return list;
	}
    
    /**
     * Logs the instance-info file's contents and then deletes the file. A read failure only skips
     * the logging; the delete still happens. Nothing is done when the path is unknown or the file
     * is absent.
     */
    public static void deleteXMLFile()
    {    	      
		String instanceInfoFile = getInstanceInfoFile();
		StringBuilder sb = new StringBuilder();

		/*
		 * On Unix, this file is known ahead of time
		 * On Windows, this file is located in the server reg key
		 */
		if (instanceInfoFile != null)
        {
        	File f = new File(instanceInfoFile);
    		if (f.exists())
    		{
    			BufferedReader reader = null;
    			
    			try
    			{
    				reader = new BufferedReader(new FileReader(f));
    				String line;
    				
    				while ( ( line = reader.readLine() ) != null)
    				{
    					sb.append(line + NEW_LINE);
    				}
    				
    				reader.close();
    				
    				imlog.info("XML FILE:" + NEW_LINE + sb.toString());
    			}
    			catch (Exception e)
    			{
    				imlog.info("Error printing xml file to logfile.");
    			}
    			
    			f.delete();
    		}
    	}
    }
    
    /**
     * Logs each instance held in the serialized instance file, then deletes that file and logs the
     * result of the delete.
     */
    public static void deleteObjectFile()
    {
    	HashSet<DB2Instance> result = DB2Instance.readInstanceListFromFile();
    	StringBuilder sb = new StringBuilder();
    	
    	for (DB2Instance instance : result)
    	{
    		sb.append(instance.toInstanceString() + NEW_LINE);
    	}
    	
    	imlog.info("InstanceList:" + NEW_LINE + sb.toString());
    	
    	imlog.info("Deleting instance file. Result: " + DB2Instance.deleteInstanceFile());
    }
    
    /**
     * Returns the instances from the serialized instance file in a new set, without consulting the
     * cache, the XML file or db2ilist.
     */
    public static HashSet<DB2Instance> getInstanceListFromFile()
    {
    	HashSet<DB2Instance> instances = DB2Instance.readInstanceListFromFile();
    	HashSet<DB2Instance> list = new HashSet<DB2Instance>();
    	
    	for (DB2Instance tempInstance : instances)
    	{
    		imlog.info("Adding instance: " + tempInstance.getInstanceName() + " from obj file");
			list.add(tempInstance);
    	}
    	
    	imlog.info("Returing list of size: " + list.size());
    	
    	return list;
    }
    
    /**
     * Runs db2ilist from <installLocation>/db2 and turns each non-blank output line into a
     * DB2Instance. On Unix the instance user is the instance name itself; on Windows it is the
     * logon account of the instance's service, read from the registry. A missing db2ilist or a
     * failed command gives an empty set. So does any Windows instance whose user cannot be found,
     * because the loop stops and the set is cleared.
     */
    public static HashSet<DB2Instance> getInstanceListFromSystem(String installLocation)
    {
    	HashSet<DB2Instance> instances = new HashSet<DB2Instance>();
    	String cmd = "";
    	File db2ilistPath = null;
    	CommandResult result = null;
    	int rc = 0;
    	
    	imlog.info("InstallLocation: " + installLocation);
    	
    	if (isWindows)
    	{
    		cmd = String.format("\"%s\\db2\\bin\\db2ilist.exe\"", installLocation);
    		imlog.info("db2ilistCmd: " + cmd);
    		// The command keeps quotes so paths with spaces work, but File needs the bare path for
    		// the existence check.
    		db2ilistPath = new File(cmd.replaceAll("\"", ""));
    	}
    	else
    	{
    		cmd = String.format("%s/db2/instance/db2ilist", installLocation);
    		db2ilistPath = new File(cmd);
    	}
    	
    	if (db2ilistPath.exists())
    	{
    		result = CmdUtils.issueInternalCmd(cmd, null, null);

    		if (result != null && result.getRc() == 0)
    		{
    			String stdout = result.getStdout();
    			String[] instanceNames = stdout.split(NEW_LINE);
    			
    			for (String instanceLine : instanceNames)
    			{
    				String instanceName = "";
    				// The raw line first serves as both name and user. On Unix both stay the same;
    				// on Windows the user is replaced by the registry lookup.
    				String instanceUser = instanceLine;
    				
    				if (instanceUser != null && instanceUser.trim().equals("") == false )
    				{
    					if (isWindows == true)
    					{
    						instanceName = instanceUser;
    						// A clustered instance line can hold more words; keep only the instance name
    						if (instanceName.split(" ").length > 1) // If there is more than one word on the line
    						{
    							imlog.info("Multiple words on instance line. Instance may be clustered: " + instanceName);
    							// Only the first whitespace-separated word is kept, so a line such
    							// as 'SERVER1 extra words' gives SERVER1.
    							String tokens[] = instanceName.trim().split("\\s+");
    							instanceName = tokens[0];
    							imlog.info("Modified instance name  " + instanceName);
    						}

    						try
    						{
    							// Reads the ObjectName of the service named after the instance. An
    							// exception here leaves an empty user that is still added, while a
    							// null result triggers the -0 retry below.
    							instanceUser = getKey(String.format(svcUserName, instanceName));
    						}
    						catch (Exception e)
    						{
    							imlog.error("Could not read userName for service.");
    							instanceUser = "";
    						}
    						
    						if (instanceUser != null)
    						{
    							instanceUser = instanceUser.trim();
    							if (instanceUser.startsWith(".\\"))
    							{
        							instanceUser = instanceUser.substring(2);
    							}
    						}
    						else
    						{
    							// failed to read user from the service ... try reading the service name with -0 appended
    							try
    							{
    								// Retries with -0 appended to the service name (for example
    								// SERVER1-0) before giving up.
    								String fixedInstanceName = instanceName + "-0";
    								instanceUser = getKey(String.format(svcUserName, fixedInstanceName));
    								if (instanceUser != null)
    								{
        								instanceUser = instanceUser.trim();
        								if (instanceUser.startsWith(".\\"))
        								{
            								instanceUser = instanceUser.substring(2);
        								}
    								}
    							}
    							catch (Exception e)
    							{
    								imlog.error("Could not read userName for ese service");
    								instanceUser = "";
    							}
    						}

    						// When neither service name yields a user, rc marks failure, the loop
    						// stops, and the set is emptied below rather than returned partly
    						// filled.
    						if (instanceUser == null)
    						{
    							imlog.error("Could not detect userName.");
    							rc = RC_COMMAND_FAILED;
    							break;
    						}
    					}
    					else
    					{
    						instanceName = instanceUser;
    					}
    					instanceUser = instanceUser.trim();
    					instances.add(new DB2Instance(instanceName, instanceUser));
    					imlog.info("Adding instance: " + instanceName + " with userName: " + instanceUser + " from db2ilist");
    				}
    			}
    		}
    	}
    	else
    	{
    		imlog.info("db2ilist not found at the following location: " + db2ilistPath.getPath());
    	}
    	
    	if (rc != 0)
    	{
    		imlog.info("Emptying list due to non-zero rc: " + rc);
    		instances.clear();
    	}
    	
    	imlog.info("Returning list of size: " + instances.size());
    	
    	return instances;
    }
    
    public static void saveInstanceList(HashSet<DB2Instance> instances)
    {
    	DB2Instance.writeInstanceListToFile(instances);
    }

    /**
     * Queries the instance's dbm cfg, filters it to the DFTDBPATH line, and stores the text after
     * the first '=' as the default database path. Output such as 'Default database path
     * (DFTDBPATH) = /dbhome' yields /dbhome. A zero return code with no '=' leaves the path unset
     * but still returns 0. On Unix the home directory must already be set, because
     * issueDB2ShellCmd sources its db2profile.
     */
    public static int setDefaultDatabasePath(DB2Instance instance, String installLocation, PrintWriter fileOut)   
    {
    	String command = "";
    	int rc = 0;
    	int index = -1;
    	
    	final String valid_dft_db_path = "DFTDBPATH";
    	
    	if (instance == null || instance.getInstanceName() == null)
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		return RC_COMMAND_FAILED;
    	}
    	
    	// Construct command
    	if (isWindows)
    	{
    		command =  String.format("db2 get dbm cfg | findstr " + valid_dft_db_path, installLocation);
    	}
    	else
    	{
    		command = "db2 get dbm cfg | grep " + valid_dft_db_path; 
    	}
    	
    	// Issue command
		CommandResult result = issueDB2ShellCmd(instance, command, fileOut);					 

		if (result != null)
		{
	    	rc = result.getRc();
			if (rc == 0)  // success
			{
				String stdout = result.getStdout();			
				index = stdout.indexOf('=');
				if (index >= 0)
				{
					String dbPath = stdout.substring(index + 1).trim();
					imlog.info("Found default db path: " + dbPath);
					instance.setDefaultDbPath(dbPath);
				}
			}
			else  // some error
			{
				imlog.error(" An error occurred getting the default dbpath. RC: " + rc);
				rc = RC_COMMAND_FAILED;
			}
		}
		else
		{
			imlog.warning("db2 Command not found ");
			rc = RC_COMMAND_NOT_FOUND;
		}
    	
    	return rc;
    }
    
    /**
     * Lists the instance's database directory and adds one database per entry to the instance. A
     * failed command returns RC_NO_DATABASES_FOUND when SQL1031N or SQL1057W appears in its output
     * and RC_COMMAND_FAILED otherwise. A missing result gives RC_COMMAND_NOT_FOUND.
     */
    public static int setInstanceDatabaseInfo(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	if(isWindows)
    	{
    		command = "db2 list database directory";
    	}
    	else
    	{
    		command = "db2 list database directory";
    	}
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{
    		imlog.info("Command to query db info: " + command);
    		
        	CommandResult result = issueDB2ShellCmd(instance, command, fileOut);
 
        	if (result != null)
        	{
        		rc = result.getRc();
        		if (rc == 0)
        		{
	        		String stdout = result.getStdout();
	        		String[] lines = stdout.split(NEW_LINE);
	        		String name = "", dbalias = "", path = "";
	        		int indx;
	        		boolean dbFound = false;
	        		
	        		// The alias and name accumulate until a 'Local database directory' line closes
	        		// the entry. That line calls addDatabase and resets all three fields, so alias
	        		// A1, name N1 and then directory /db give addDatabase(N1, A1, /db). An entry
	        		// without that line is not recorded.
	        		for (String line : lines)
	        		{
	        			// Each database entry ends with its local database directory line
	        			
	        			if ((indx = line.indexOf("Database alias")) >= 0)
	        			{
	        				dbalias = line.substring(line.indexOf("=") + 1).trim();
	        			}
	        			else if ((indx = line.indexOf("Database name")) >= 0)
	        			{
	        				name = line.substring(line.indexOf("=") + 1).trim();
	        			}
	        			else if ((indx = line.indexOf("Local database directory")) >= 0)
	        			{
		        			path = line.substring(line.indexOf("=") + 1).trim();
		        			instance.addDatabase(name, dbalias, path);
		        			name = "";
		        			dbalias = "";
		        			path = "";
		        			dbFound = true;
	        			}
	    			}
	        		
	        		// A zero return code with no 'Local database directory' line is reported as no
	        		// databases, not as success.
	        		if (!dbFound)
	        		{
	        			imlog.warning("Got 0 RC but no databases were recorded.");
	        			rc = RC_NO_DATABASES_FOUND;
	        		}
        		}
        		else
        		{
        			// 100 indicates no databases found.
        			if (result.getStdout().indexOf("SQL1031N") >= 0 || result.getStdout().indexOf("SQL1057W") >= 0)
        			{
        				rc = RC_NO_DATABASES_FOUND;
        			}
        			else
        			{
	        			imlog.error(" An error occurred listing the databases for " +  instance.getInstanceName() + ". RC: " + rc);
	        			rc = RC_COMMAND_FAILED;
        			}
        		}
        	}
        	else
        	{
        		rc = RC_COMMAND_NOT_FOUND;
        		imlog.warning("DB2 command not found");
        	}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    	
    	return rc;
    }
    
    /**
     * Finds the instance user's home directory with a command chosen by os: lsuser on AIX, logins
     * on Solaris and HP-UX, and the dsmfngr helper under <installLocation>/utils on Linux. The
     * result is stored trimmed in the instance. On any non-Windows system where that fails or
     * yields nothing, /etc/passwd is tried instead, and if that also fails the result is
     * RC_COMMAND_FAILED. On Windows the stored directory is empty and 0 is returned.
     */
    public static int setInstanceHomeDirectory(String os, String installLocation, DB2Instance instance, PrintWriter fileOut)
    {    	
    	String command = "";
    	String sout = "";
    	int rc = 0;
    	int index = -1;
    	String homeDir = "";
    	File dsmfngr = new File (installLocation + "/utils", "dsmfngr");
        // Forces the C locale so the commands print untranslated output, which the separator-based
        // parsing below relies on.
        final String [] env = {"LC_ALL=C","LANG=C"};
        
    	if (instance == null || instance.getInstanceUser() == null)
    	{
    		String field = (instance == null) ? "instance" : "instanceUser";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		return RC_COMMAND_FAILED;
    	}

    	imlog.info("getting homeDirectory for: " + instance.getInstanceUser());
    	
    	try 
    	{
    		// Construct command
	    	if (os.equalsIgnoreCase("aix"))
	    	{
	    		// lsuser prints 'user home=<dir>', and everything after the first '=' is the
	    		// directory; 'inst1 home=/home/inst1' gives /home/inst1.
	    		command = "/usr/sbin/lsuser -a home " + instance.getInstanceUser();
	    		CommandResult result = CmdUtils.issueCommandExt(command, env, installLocation, null, fileOut);
	    		 if (result != null)
	    		 {
	    			 rc =  result.getRc();
	    			 if (rc == 0)
	    			 {
	    				 sout = result.getStdout();
	    				index = sout.indexOf('=');
	    				 if (index >= 0)
	    				 {
	    					 homeDir = sout.substring(index+1);
		    				 homeDir = homeDir.trim();
	    				 }
	    				 else
	    				 {
	    					 imlog.warning("Output not as expected");
	    					 rc = RC_COMMAND_FAILED;
	    				 }
	    			 }
	    		 }
	    		 else
	    		 {
	    			 imlog.warning("lsuser not found.");
	    			 rc = RC_COMMAND_NOT_FOUND;
	    		 }
	    	}
	    	else if (os.equalsIgnoreCase("solaris") || os.equalsIgnoreCase("hpux"))
	    	{
	    		command = "logins -xol " + instance.getInstanceUser();
	    		CommandResult result = CmdUtils.issueShellCommand(command, env, installLocation, null, fileOut);
	    		if (result != null)
				{
	    			rc = result.getRc();
	    			
	    			if (rc == 0)
	    			{
		    			sout = result.getStdout();
		    			index = sout.indexOf(':');
		    			
		    			if (index >= 0)
		    			{
		    				// The output is split on ':' and the sixth field, index 5, is taken as
		    				// the home directory.
		    				String tokens[] = sout.split(":");
		        			homeDir = tokens[5];
		    			}
		    			else
		    			{
		    				imlog.warning("Output not as expected");
		    				rc = RC_COMMAND_FAILED;
		    			}
	    			}
				}
	    		else
				{
	    			imlog.warning("logins command not found.");
	    			rc = RC_COMMAND_NOT_FOUND;
				}
	    	}
	    	else if (os.equalsIgnoreCase("linux"))
	    	{
	    		if (dsmfngr.exists())
	    		{
	        		// command is <installLocation>/utils/dsmfngr <instance user>
	        		command = dsmfngr.getAbsolutePath() + " " + instance.getInstanceUser();
	        		 
	        		CommandResult result = null;
	        		
	                if (dsmfngr.canExecute() == false)
	                {
	                	// setExecutable(true, false) grants execute permission to all users, not
	                	// only the owner. Its result is only logged.
	                	boolean success = dsmfngr.setExecutable(true, false);
	                	imlog.info("Set dsmfngr to executable with result " + success);
	                }
	                result = CmdUtils.issueCommandExt(command, env, installLocation, null, fileOut);
	        		
	        		// A missing result leaves rc at 0 but homeDir empty, which still triggers the
	        		// /etc/passwd fallback below.
	        		if (result != null)
	        		{
	        			rc = result.getRc();
	        			if (rc == 0)
	        			{
			    			sout = result.getStdout();
		    				homeDir = sout.trim();
	        			}
	        		}
	    		}
	    		else
	    		{
	    			imlog.warning("dsmgnfr not found");
	    			rc = RC_COMMAND_NOT_FOUND;
	    		}
	    	}
	    	else if (isWindows)
	    	{
	    		imlog.info("No home dir for windows");
	    	}
			else
	    	{
	    		imlog.warning("Unrecognized os in getInstanceHomeDirectory: " + os);
	    	}
	    	
	    	// Fall back to /etc/passwd if the home directory was not found
	    	if (isWindows == false && (rc != 0 || homeDir == null || homeDir.trim().equals("")))
	    	{
				imlog.info("HomeDir was not successfully set. Trying /etc/passwd");
				// Searches /etc/passwd by the instance name, not the instance user, and cuts the
				// sixth ':' field, so 'inst1:x:1001:1001::/home/inst1:/bin/ksh' gives /home/inst1.
				// The leading ^ and the trailing ':' stop inst1 from matching inst10.
				command = "grep ^" + instance.getInstanceName().trim() + ": /etc/passwd | cut -d: -f6 ";
	    		 
	    		CommandResult result = CmdUtils.issueShellCommand(command, env, installLocation, null, fileOut);
	    		
	    		if (result != null)
	    		{
	    			rc = result.getRc();
	    			if (rc == 0)
	    			{
	    				sout = result.getStdout();	
	    				// The output is kept with its newline here and is trimmed when stored.
	    				homeDir = sout;
	    			}
	    		}
	    		else
	    		{
	    			imlog.warning("grep not found.");
	    			rc = RC_COMMAND_NOT_FOUND;
	    		}
	    	}
    	}
		catch (Exception e)
        {
			imlog.error("Exception received");
			imlog.error(e);
			rc = RC_COMMAND_FAILED;
        }
    	
    	// Final decision for non-Windows systems: a non-zero rc or a blank directory from
    	// whichever lookup ran last is a failure, and the instance is left unchanged.
    	if (isWindows == false && (rc != 0 || homeDir == null || homeDir.trim().equals("")))
    	{
    		imlog.error("Home dir could not be found for " + instance.getInstanceName());
    		
    		// At this point, homedir comes back empty, it is an error
    		rc = RC_COMMAND_FAILED;
    	}
    	else
    	{
     		instance.setInstanceHomeDir(homeDir.trim());
    	}
    	
    	return rc;
    }

    /**
     * Runs db2set -i for the instance and stores each non-blank output line unchanged (lines such
     * as NAME=value) as an instance variable, which redefineInstanceVars later replays with
     * db2set. Empty output still returns 0.
     */
    public static int setVarsForInstance(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	int rc = 0;
    	
    	if (instance ==  null || instance.getInstanceName() == null)
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		return RC_COMMAND_FAILED;
    	}
    	
    	String command = "db2set -i";
    	
    	imlog.info("Command for saving instance vars: " + command);
    	CommandResult result = issueDB2ShellCmd(instance, command, fileOut);

    	// Successful commands return 0
    	if (result != null)
    	{
        	rc = result.getRc();
			if (rc == 0)  // success
			{
				String[] lines = result.getStdout().split(NEW_LINE);
				
				// Save all of the variables read out of the system in the instance
				for (String line : lines)
				{
					if (line.trim().equals("") == false)
					{
						instance.addInstanceVar(line);
					}
				}
			}
			else
			{
				imlog.error("db2set -i failed for " + instance.getInstanceName() + ". RC: " + rc);
				rc = RC_COMMAND_FAILED;
			}
    	}
    	else
    	{
    		imlog.error("Unable to run db2set -i for " + instance.getInstanceName());
    		rc = RC_COMMAND_NOT_FOUND;
    	}
    	
    	return rc;
    }

    /*
     * Read <home>/sqllib/userprofile and save its lines in the instance
     */
    public static int saveUserprofile(DB2Instance instance, PrintWriter fileOut)
    {
    	// Copies <home>/sqllib/userprofile line by line, untrimmed, into the instance so that
    	// recreateUserProfile can rewrite the file after the instance is recreated. The home
    	// directory must already be set, for example by setInstanceHomeDirectory. A missing, empty
    	// or unreadable file only logs a warning, and the result is 0 in every case.
    	int rc = 0;
  
		File userprofile = new File(instance.getInstanceHomeDir() + "/sqllib/userprofile");
		
		imlog.logEntry();
		if (isWindows == false)
		{
			if (userprofile.exists())
			{
				if (readFileToArrayList(userprofile).isEmpty() == false)
				{
					for (String line : readFileToArrayList(userprofile))
					{
						instance.addUserprofileLine(line);
					}
				}
				else
				{
					imlog.warning("No lines found in userprofile");
				}
			}
			else
			{
				imlog.warning("Userprofile does not exist - " + userprofile.getAbsolutePath());
			}
		}
		else
		{
			imlog.info("No userprofile on windows");
		}
		imlog.logExit();
		return rc;
    }
    /**
     * Does the same as saveUserprofile for <home>/sqllib/usercshrc, supplying recreateUserCshrc;
     * here the file is read once and 0 is always returned.
     */
    public static int saveUsercshrc(DB2Instance instance, PrintWriter fileOut)
    {
    	int rc = 0;
    	File usercshrc = new File(instance.getInstanceHomeDir() + "/sqllib/usercshrc");
    	imlog.logEntry();
    	
    	if (isWindows == false)
    	{
    		if (usercshrc.exists())
    		{
    			ArrayList<String> lines = readFileToArrayList(usercshrc);
    			
    			if (lines.isEmpty() == false)
    			{
    				for (String line : lines)
    				{
    					instance.addUsercshrcLine(line);
    				}
    			}
    			else
    			{
    				imlog.warning("No lines found in userchsrc");
    			}
    		}
    		else
    		{
    			imlog.warning("userchsrc does not exist - " + usercshrc.getAbsolutePath());
    		}
    	}
		else
		{
			imlog.info("No usercshrc on windows");
		}
    	
    	imlog.logExit();
    	return rc;
    }
	// Method to backup dsm.opt file for specific instance
	public static int bkDSMOpt(String instanceName, String copyDir)
	{
		// Backs up <programdata>\<DB2 folder>\<copyDir>\<instanceName>\dsm.opt to
		// <TEMP>\<copyDir>\<instanceName>\dsm.opt, creating the temporary directory when needed.
		// Returns 1 when the source is missing or the directory cannot be created, and otherwise
		// copyFile's return code. It works only on Windows, since copyFile runs cmd.
		imlog.logEntry();
		String db2ProgDataFolder = "IBM\\DB2";
		String progDataDir =  System.getenv("programdata");
		// Fall back to the default ProgramData directory
		if(progDataDir == null){progDataDir = "C:\\ProgramData";}
		// Get the instance dir from copy dir
		String instancePDDir = progDataDir + java.io.File.separator+ db2ProgDataFolder + java.io.File.separator+ copyDir + java.io.File.separator + instanceName;
		String db2OPTFileName = instancePDDir + java.io.File.separator + "dsm.opt";
		String tempDir = System.getenv("TEMP");
		// Fall back to the default temp directory
		if(tempDir == null){tempDir = "C:\\temp";}
		// With copyDir DB2TSM1, instance SERVER1 and TEMP set to C:\Temp, the backup file is
		// C:\Temp\DB2TSM1\SERVER1\dsm.opt.
		String instancetempDir =  tempDir + java.io.File.separator + copyDir + java.io.File.separator + instanceName;
		String tempDB2OPTFileName = instancetempDir + java.io.File.separator + "dsm.opt";
		File db2OPTFile = new File(db2OPTFileName);
		File instTempDir = new File(instancetempDir);
	
		// If the file does not exist in the ProgramData dir or cannot be copied to the temp dir,
		// skip the backup and return 1

		if (!db2OPTFile.exists())
		{
			// Without a source file there is nothing to back up, and a later restDSMOpt then finds
			// no backup and returns 1 as well.
			imlog.error("File: " + db2OPTFileName + " does not exist.  Skipping backup of the file.");
			return 1;
		}
		// Create the temp directory if it does not exist
		if(!instTempDir.exists())
		{
			try
			{
				imlog.info("Directory: "+ instancetempDir+ " does not exist creating directory.");
				boolean result = instTempDir.mkdirs();
				if(!result)
				{
					imlog.error("Failed to create directory " + instancetempDir);
					imlog.error("Skipping backup of the file.");
					return 1;
				}
				else
				{
					imlog.info("Successfully created directory " + instancetempDir);
				}
			}
			catch(SecurityException se)
			{
				imlog.error("Could not create directory: " + instancetempDir);
				imlog.error("Skipping backup of the file.");
				imlog.error(se);
				return 1;
			}
		}
	 	return copyFile(db2OPTFileName,tempDB2OPTFileName);
	}
	//restore of the db2 opt file
	 public static int restDSMOpt(String instanceName, String copyDir)
	   {
		 // Reverses bkDSMOpt by copying the backed-up dsm.opt from the temporary directory into
		 // the instance's ProgramData directory. The backup file and the target directory must
		 // both exist; otherwise 1 is returned and nothing is touched.
		 imlog.logEntry();
		 	String db2ProgDataFolder = "IBM\\DB2";
			String progDataDir =  System.getenv("programdata");
			// Fall back to the default ProgramData directory
			if(progDataDir == null){progDataDir = "C:\\ProgramData";}
			String tempDir = System.getenv("TEMP");
			// Fall back to the default temp directory
			if(tempDir == null){tempDir = "C:\\temp";}
			
			String instancePDDir = progDataDir + java.io.File.separator+ db2ProgDataFolder + java.io.File.separator + copyDir + java.io.File.separator + instanceName;
			String db2OPTFileName = instancePDDir + java.io.File.separator + "dsm.opt";
			String instancetempDir =  tempDir + java.io.File.separator + copyDir + java.io.File.separator + instanceName;
			String tempDB2OPTFileName = instancetempDir + java.io.File.separator + "dsm.opt";
			File PDInstDir = new File(instancePDDir);
			File tempOPTFile = new File(tempDB2OPTFileName);
		
		   if (!tempOPTFile.exists()) 	 {
			   imlog.error("File: " + tempDB2OPTFileName + " does not exist.  Skipping restore of the file.");
			   return 1;
		   }
		   if (!PDInstDir.exists()) 	 {
			   imlog.error("Directory: " + instancePDDir + " does not exist.  Skipping restore of the file.");
			    return 1;
		   }
		int rc = copyFile(tempDB2OPTFileName,db2OPTFileName);
		// The temporary instance directory is removed whether or not the copy succeeded, and only
		// the copy's return code is returned.
		removeDirectory(instancetempDir);
		return rc;
	} 
	 /**
	  * Copies through cmd's copy command in binary mode (/B), overwriting without a prompt (/Y).
	  * Both paths are quoted so spaces are allowed. Returns the command's return code and logs its
	  * output at error or info level to match.
	  */
	 public static int copyFile(String sourceFile,String targetFile)
	 {
		  int rc = 0;
		  imlog.logEntry();
		  imlog.info("Source: " + sourceFile + " target: " + targetFile);
		  // Variable for storing command result
		  CommandResult cmdResult;
		  String command = "cmd /c copy /B /Y " + '"' + sourceFile + '"' + ' ' + '"' + targetFile + '"';
		  cmdResult = CmdUtils.issueInternalCmd(command, null, null);
		  rc = cmdResult.getRc();
		// If the return code is not 0 then log the stdout and stderr as errors
		if (rc != 0) 
		{
			imlog.error("Copy failed with return code: " + rc);
			imlog.error("Stdout: " + cmdResult.getStdout());
			imlog.error("Stderr: " + cmdResult.getStderr());
		}
		// otherwise log the stdout and stderr as info
		else 
		{
			imlog.info("Copy succeed");
			imlog.info("Stdout: " + cmdResult.getStdout());
			imlog.info("Stderr: " + cmdResult.getStderr());  
		}
		 return rc;
	 }
	//Remove Directory method takes directory path as an argument and removes that directory
	 public static int removeDirectory(String directoryPath)
	 {
		 // Deletes the whole directory tree with rmdir /S /Q, without prompting, and returns the
		 // command's return code.
		 int rc = 0;
		 imlog.logEntry();
		 imlog.info("Source Directory: " + directoryPath);
		 // Variable for storing command result
		 CommandResult cmdResult;
		 String command = "cmd /c rmdir /S /Q " + '"' + directoryPath + '"';
		 cmdResult = CmdUtils.issueInternalCmd(command, null, null);
		 rc = cmdResult.getRc();
		 // If the return code is not 0 then log the stdout and stderr as errors
		if (rc != 0) 
		{
			imlog.error("rmdir failed with return code: " + rc);
			imlog.error("Stdout: " + cmdResult.getStdout());
			imlog.error("Stderr: " + cmdResult.getStderr());
		}
		// otherwise log the stdout and stderr as info
		else
		{			
			imlog.info("rmdir succeed");
			imlog.info("Stdout: " + cmdResult.getStdout());
			imlog.info("Stderr: " + cmdResult.getStderr());
		}
		 return rc;
	 }
    /**
     * Creates the instance with db2icrt unless db2ilist already lists it, in which case
     * RC_INSTANCE_EXISTS is returned without running anything. Success is judged by an existence
     * check afterwards: if the instance is listed, rc is 0 whatever db2icrt returned.
     */
    public static int recreateInstance(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	String user = "";
    	String password = "";
    	
    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{	
    		user = instance.getInstanceUser();
    		password = instance.getPassword();
    		
    		// Construct command
        	if (isWindows)
    		{
        		// The account and password are passed with -u only when a user other than
        		// LocalSystem and a non-empty password are known; otherwise db2icrt runs without
        		// -u.
        		if ( user != null && !user.equalsIgnoreCase("LocalSystem") &&
        			 password != null && !password.equalsIgnoreCase("")   )
        		{
            		command = String.format("\"%s\\db2\\bin\\db2icrt\" %s -u \"%s\",\"%s\"", installLocation, instance.getInstanceName(), user, password);
        		}
        		else
        		{
            		command = String.format("\"%s\\db2\\bin\\db2icrt\" %s", installLocation, instance.getInstanceName());
        		}

    		}
    		else
    		{
    			user = instance.getInstanceUser();
    			
    			// The instance user appears both after -u and as the instance name, so user inst1
    			// gives <installLocation>/db2/instance/db2icrt -u inst1 inst1.
    			command = String.format("%s/db2/instance/db2icrt -u %s %s", installLocation, user, user);
    		}
    		
    		if (checkInstanceExists(instance, installLocation, fileOut) == false)
    		{
                // The password is passed to issueDB2ExtCmd separately from the command text.
                CommandResult result = issueDB2ExtCmd(instance, command, installLocation, password, fileOut);            
                
                if (isWindows)
                {
                	// Puts back the dsm.opt that dropInstance saved with bkDSMOpt, using the same
                	// DB2TSM1 copy directory. It runs even if db2icrt failed, and its return code
                	// is ignored.
                	restDSMOpt(instance.getInstanceName(), "DB2TSM1"); 
                }
                
        		if (result != null)
        		{
        			rc = result.getRc();
        			if (rc != 0) // failure
        	    	{
        				rc = RC_COMMAND_FAILED;
        	    		imlog.error("Failed to create instance");
        			}
        		}
        		else
        		{
        			rc = RC_COMMAND_NOT_FOUND;
        			imlog.warning("db2icrt not found.");
        		}
        		
        		// A second existence check overrides rc, so an instance that exists after the call
        		// counts as success.
        		if (checkInstanceExists(instance, installLocation, fileOut) == true)
            	{
            		imlog.info("Instance exists, resetting rc");
            		rc = 0;
            	}
    		}
    		else
    		{
    			imlog.info("Instance already exists");
    			
    			rc = RC_INSTANCE_EXISTS;
    		}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    	
    	imlog.logExit();
    	return rc;
    }

    /**
     * Drops the instance with db2idrop when db2ilist lists it, and falls back to db2iset -d when
     * db2idrop fails or leaves the instance listed. An instance that is not listed counts as
     * already dropped and gives 0.
     */
    public static int dropInstance(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	
    	// On Windows, dsm.opt is saved before the drop so recreateInstance can restore it after
    	// db2icrt. The instance must not be null, because its name is used before any check.
    	imlog.logEntry();
   
	    	//backup of the dsm.opt file before dropping the instance
	    	if (isWindows)
    	   bkDSMOpt(instance.getInstanceName(), "DB2TSM1"); 
	    	
    	// Construct command
	    	if (isWindows)
    		{
        		command = String.format("\"%s\\db2\\bin\\db2idrop\" %s", installLocation, instance.getInstanceName());
    		}
    		else
    		{
    			command = String.format("%s/db2/instance/db2idrop %s", installLocation, instance.getInstanceName());
    		}
        	
        	// db2iset -d is a second way to remove the instance, used only when db2idrop fails or
        	// leaves the instance listed.
        	String iset = "";
        	
        	// Construct iset command
        	if (isWindows)
        	{
        		iset = String.format("\"%s\\db2\\bin\\db2iset\" -d %s", installLocation, instance.getInstanceName());
        	}
        	else
        	{
        		iset = String.format("%s/db2/instance/db2iset -d %s", installLocation, instance.getInstanceName());
        	}
    	
    	// Verify the instance exists before we attempt to drop the instance.
    	if (checkInstanceExists(instance, installLocation, fileOut) == true)
    	{        		
        	CommandResult result = issueDB2ExtCmd(instance, command, installLocation, null, fileOut);
        	
        	if (result != null)
        	{
        		rc = result.getRc();
        		
            	// The listing is checked even after a zero return code, so a zero from db2idrop
            	// alone is not taken as proof.
            	if (rc != 0 || checkInstanceExists(instance, installLocation, fileOut))
            	{
                	imlog.info("Failed to drop instance with db2idrop");
                	imlog.info("Attempting to remove the instance with db2iset -d ");
            		result = issueDB2ExtCmd(instance, iset, installLocation, null, fileOut);
            		
            		// rc is marked as failed whatever db2iset returns; the final existence check
            		// below decides the real result.
            		rc = RC_COMMAND_FAILED;
            		
            		if (result == null || result.getRc() != 0)
            		{
            			rc = RC_COMMAND_FAILED;
                    	imlog.error("Failed to remove instance with db2iset -d ");			   
            		}		
            	}
        	}
        	else
        	{
        		rc = RC_COMMAND_NOT_FOUND;
        		imlog.warning("db2idrop not found.");
        	}
        	
    		// Verify the instance was dropped successfully
        	if (checkInstanceExists(instance, installLocation, fileOut) == false)
        	{
        		// Only the existence check after both attempts sets the result: 0 if the instance
        		// is gone and RC_COMMAND_FAILED otherwise, which also overrides
        		// RC_COMMAND_NOT_FOUND.
        		imlog.info("Instance was dropped successfully.");
        		rc = 0;
        	}
        	else
        	{
        		imlog.error("Instance was not dropped successfully.");
        		rc = RC_COMMAND_FAILED;
        	}
    	}
    	else
    	{
    		imlog.info("Instance did not exist. No need to drop it.");
    		rc = 0;
    	}
    	
    	imlog.logExit();
    	return rc;
    }

    /**
     * Drops the DAS with db2admin drop on Windows or dasdrop on Unix and maps the return code. 0
     * and 4402 give 0, 1 and 4404 give RC_NO_ADMINS_EXIST, any other code gives RC_COMMAND_FAILED,
     * and a missing result gives RC_COMMAND_NOT_FOUND.
     */
    public static int dropDAS(String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	
    	imlog.logEntry();
   
    	// Construct command
    	if (isWindows)
		{
    		command = String.format("\"%s\\db2\\bin\\db2admin\" drop", installLocation);
		}
		else
		{
			command = String.format("%s/db2/instance/dasdrop", installLocation);
		}		
    	
    	// Runs with no environment or working directory, and only the return code is used.
    	CommandResult result = CmdUtils.issueInternalCmd(command, null, null);
    	
    	if (result != null)
    	{
    		rc = result.getRc();
    		
    		// 4402: the DAS was dropped; 1 or 4404: no DAS to drop
    		if (rc == 4402)
    		{
    			rc = 0;
    			imlog.info("DAS admin dropped.");
    		}
    		else if (rc == 1 || rc == 4404)
    		{
    			rc = RC_NO_ADMINS_EXIST;

    			imlog.info("No DAS admins exist.");
    		}
    		else if (rc != 0) // failure
    		{
    			rc = RC_COMMAND_FAILED;
        		imlog.warning("Command dasdrop failed.");
    		}
		}
		else
		{
			rc = RC_COMMAND_NOT_FOUND;
    		imlog.warning("Command dasdrop not found.");
		}
    	
    	imlog.logExit();
    	return rc;
    }
    
    /**
     * Rewrites <home>/sqllib/userprofile from the lines saveUserprofile stored, pointing the
     * DSMI_DIR assignment at <installLocation>/server/bin/dbbkapi. On Windows, or when no lines
     * were saved, nothing is done and 0 is returned. A missing home or sqllib directory, or a
     * write error, gives RC_COMMAND_FAILED.
     */
    public static int recreateUserProfile(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	BufferedWriter out;
    	int rc = 0;
    	ArrayList<String> lines = null;
    	
    	imlog.logEntry();
    	
    	// Go find the saved userprofiles section for this user and recreate the file
    	if (isWindows == false && (lines = instance.getUserprofile()) != null && lines.size() > 0)
    	{
    		String homeDir = instance.getInstanceHomeDir();
    		
    		if (homeDir != null && homeDir.equalsIgnoreCase("") == false)
    		{
    			File sqllib = new File(homeDir+"/sqllib");
    			
    			if (sqllib.exists())
    			{
    				File userprofileFile = new File(sqllib, "userprofile");
    				
    				try
    				{
    					// FileWriter truncates any existing userprofile, so the file ends up
    					// holding exactly the saved lines.
    					out = new BufferedWriter(new FileWriter(userprofileFile));
    					
    					for (String line : lines)
    					{
    						if (line.contains("DSMI_DIR="))
    						{
    							// The regex consumes everything from DSMI_DIR= to the end of the
    							// line. With installLocation /new, DSMI_DIR=/old/api becomes
    							// DSMI_DIR=/new/server/bin/dbbkapi, and anything after the old
    							// value on that line is dropped too.
    							line = line.replaceFirst("DSMI_DIR=.*", "DSMI_DIR=" + installLocation + "/server/bin/dbbkapi");
    							out.write(line + NEW_LINE);
    						}
    						else
    						{
    							out.write(line + NEW_LINE);
    						}
    					}
    					
    					out.close();
    				}
    				catch (Exception e)
    				{
    					imlog.error("Error occurred writing userprofile.");
    					imlog.error(e);
    					rc = RC_COMMAND_FAILED;
    				}
    			}
    			else
    			{
    				imlog.warning("sqllib directory does not exist.  Cannot create userprofile.  Returning");
    				rc = RC_COMMAND_FAILED;
    			}
    		}
    		else
    		{
    			imlog.warning("Users home directory is not set.  Cannot recreate user profile");
   				rc = RC_COMMAND_FAILED;
    		}
    	}
    	imlog.logExit();
    	return rc;
    }
    
    /**
     * Performs the same rewrite as recreateUserProfile for <home>/sqllib/usercshrc, using the
     * lines saveUsercshrc stored.
     */
    public static int recreateUserCshrc(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	BufferedWriter out;
    	int rc = 0;
    	ArrayList<String> lines = null;
    	
    	imlog.logEntry();
    	
    	// Go find the save usercshrc section for this user and recreate the file
    	if (isWindows == false && (lines = instance.getUsercshrc()) != null && lines.size() > 0)
    	{
            String homeDir = instance.getInstanceHomeDir();
            
    		if (homeDir != null && homeDir.equalsIgnoreCase("") == false)
    		{
        		File sqllib = new File(homeDir+"/sqllib");
        		
        		if (sqllib.exists())
        		{
        			File usercshrcFile = new File(sqllib, "usercshrc");
        			
        			try
    				{
    					out = new BufferedWriter(new FileWriter(usercshrcFile));
    					
    					for (String line : lines)
    					{
    						if (line.contains("DSMI_DIR="))
    						{
    							line = line.replaceFirst("DSMI_DIR=.*", "DSMI_DIR=" + installLocation + "/server/bin/dbbkapi");
    							out.write(line + NEW_LINE);
    						}
    						else
    						{
    							out.write(line + NEW_LINE);
    						}
    					}
    					
    					out.close();
    				}
    				catch (Exception e)
    				{
    					imlog.error("Error occurred writing user cshrc.");
    					imlog.error(e);
    					rc = RC_COMMAND_FAILED;
    				}
        		}
        		else
        		{
        			imlog.warning("sqllib directory does not exist.  Cannot create user cshrc.  Returning");
        			rc = RC_COMMAND_FAILED;
        		}
    		}
    		else
    		{
    			imlog.warning("Users home directory is not set.  Cannot recreate user cshrc file");
   				rc = RC_COMMAND_FAILED;
    		}
    	}
    	imlog.logExit();

    	return rc;
    }

    /*
     * Set the global variable DB2_GRP_LOOKUP on Windows
     */
	public static int setDB2GRPLOOKUP(String installLocation, PrintWriter fileOut)     
    {
    	// On Windows a db2set failure is only logged and 0 is returned; only a missing command
    	// result gives RC_COMMAND_NOT_FOUND. Other systems return 0 without running anything.
    	int rc = 0;
		CommandResult result = null;
    	
		imlog.logEntry();
		imlog.info("In setDB2GRPLOOKUP");
    	    			
    	if (isWindows)
		{
    		imlog.info("For Windows");
    		// -g sets the variable globally rather than for one instance, so issueDB2ExtCmd is
    		// called with no instance and therefore no DB2INSTANCE in the environment.
    		String cmd = String.format("\"%s\\db2\\bin\\db2set\" %s", installLocation, "-g DB2_GRP_LOOKUP=,TOKEN");
        	imlog.info("Command for setting global var: " + cmd); 
        	result = issueDB2ExtCmd(null, cmd, null, null, fileOut);           
            
    		if (result != null)
    		{
    			rc = result.getRc();
    			if (rc != 0) // failure
    	    	{
    	    		imlog.error("Error occurred setting global var: DB2_GRP_LOOKUP");
    	    		
    	    		// don't treat this as an error
    	    		rc = 0;
    			}
    		}
    		else
    		{
    			rc = RC_COMMAND_NOT_FOUND;
    			imlog.warning("db2set not found.");
    		}
		}    			
    	else
    	{
    		return 0;
    	}
    	
    	return rc;
    }

    
    /**
     * Replays the saved instance variables with db2set, after first setting the global
     * DB2_GRP_LOOKUP on Windows, whose result is ignored. Individual db2set failures are logged
     * and ignored. rc is non-zero only for a null user on Unix, an invalid instance, or a missing
     * result from the last command run, because each command overwrites rc.
     */
    public static int redefineInstanceVars(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	CommandResult result = null;
    	String var = "";
    	String clusterVar = "";
    	String user = "", password = "";
    	boolean clusterVarFound = false;
    	
    	imlog.logEntry();
    	
    	imlog.info("Calling setDB2GRPLOOKUP");
    	setDB2GRPLOOKUP(installLocation, fileOut);
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{
	    	ArrayList<String> lines = instance.getInstanceVars();
	    	
	    	user = instance.getInstanceUser();
	    	password = instance.getPassword();
	    		
	    	// Appends to the list getInstanceVars returns, so these settings are replayed together
	    	// with the saved ones.
	    	lines.add(DB2_NO_EXIT_LIST);
	    	
	    	if (isWindows)
	    	{
	    		lines.add(DB2_GRP_LOOKUP);
	    	}
	    	
	    	if (isWindows == false && user == null)
	    	{
	    		imlog.error("User null");
	    		rc = RC_COMMAND_FAILED;
	    	}
	    	else if (lines != null && lines.size() > 0)
	    	{
	    		for (String line : lines)
	    		{
	    			var = line;
	    			
	    			if (var.contains("="))
	    			{
	    				// The split limit of 2 keeps any further '=' in the value. A value
	    				// containing a space is quoted for the shell, so X=a b becomes X="a b".
	    				String[] tokens = var.split("=", 2);
	    				
	    				if (tokens.length > 1 && tokens[1].contains(" "))
	    				{
	    					var = tokens[0] + "=\"" + tokens[1] + "\"";
	    				}
	    				
	    				// A DB2CLUSTER entry (but not DB2CLUSTERLIST) is remembered and set again
	    				// after all other variables.
	    				if (var.contains(DB2CLUSTER) && !var.contains(DB2CLUSTERLIST))
	    				{
	    					// clusterVar keeps the quoted form, and if several such entries
	    					// appear, the last one wins.
	    					clusterVarFound = true;
	    					clusterVar = var;
	    				}
	    			}
	    			
	    			command = "";	    			
	    			
	    			// On Windows, a DB2CLUSTER entry is set only by the step after the loop.
	    			if (isWindows)
	    			{
	    				// DB2CLUSTER is not set in this loop on Windows
	    				if (var.contains(DB2CLUSTER) && !var.contains(DB2CLUSTERLIST))
	    				{
	    					continue;
	    				}
	    				
	        			command = String.format("\"%s\\db2\\bin\\db2set\" %s", installLocation, var);
	            		imlog.info("Command for setting instance var: " + command);
	            		result = issueDB2ExtCmd(instance, command, null, null, fileOut);            		
	    			}
	    			else
	    			{
	        			command = String.format("db2set %s", var);
	            		imlog.info("Command for setting instance var: " + command);
	            		// On Unix, db2set runs as the instance user through su after sourcing that
	            		// user's db2profile, so the instance home directory must be set.
	            		result = issueDB2UserCmd(instance, command, null, fileOut);
	    			}
	    			
	        		if (result != null)
	        		{
	        			// A non-zero code is reset to 0, so one failing variable does not stop the
	        			// rest.
	        			rc = result.getRc();
	        			if (rc != 0) // failure
	        	    	{
	        	    		imlog.error("Error occurred setting instance var: " + var);
	        	    		
	        	    		// don't treat this as an error
	        	    		rc = 0;
	        			}
	        		}
	        		else
	        		{
	        			rc = RC_COMMAND_NOT_FOUND;
	        			imlog.warning("db2set not found.");
	        		}
	    		}
	    		
	     		if (clusterVarFound)
				{
					command = "";	    			
	    			
	    			if (isWindows)
	    			{
	        			command = String.format("\"%s\\db2\\bin\\db2set\" %s", installLocation, clusterVar);
	            		imlog.info("Command for setting instance var: " + command);
	            		result = issueDB2ExtCmd(instance, command, null, null, fileOut);            		
	    			}
	    			else
	    			{
	        			command = String.format("db2set %s", clusterVar);
	            		imlog.info("Command for setting instance var: " + command);
	            		result = issueDB2UserCmd(instance, command, null, fileOut);
	    			}
	    			
	        		if (result != null)
	        		{
	        			rc = result.getRc();
	        			if (rc != 0) // failure
	        	    	{
	        	    		imlog.error("Error occurred setting instance var: ");
	        	    		
	        	    		// don't treat this as an error
	        	    		rc = 0;
	        			}
	        		}
	        		else
	        		{
	        			rc = RC_COMMAND_NOT_FOUND;
	        			imlog.warning("db2set not found.");
	        		}	     							
				}
	     		else
	     		{
	     			imlog.info("No variables to set");
	     		}
	    	}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    		
    	imlog.logExit();
    	return rc;
    }

    // On Windows, for each DB2 instance copy the DSMI_CONFIG file named in its DB2_VENDOR_INI file
    // to <DB2INSTPROF>\<instance>\dsm.opt if that file does not exist yet
    public static Boolean copyInstanceConfig(PrintWriter fileOut) 
    {
    		// Processing stops at the first instance whose db2set lookups or DSMI_CONFIG read
    		// fail, leaving later instances untouched. fileRestored is overwritten by each copy,
    		// so true means the last copy attempted succeeded. False also covers non-Windows
    		// systems, a failed db2ilist, and the case where every dsm.opt already existed.
    		// retCode is only logged.
    		int retCode = 0;
    		String stdout = null;
    		String stderr = null;
    		boolean fileRestored = false; // return code
    		final String[] env = {"LC_ALL=C","LANG=C"};
    		
    		imlog.logEntry();
    		
    		if (!isWindows)
    		{
    			return false;
    		}
    		
    		// Use the windows short name because command names can be longer than 255 characters
    		String db2BinDir = getWindowsInstallLocation();
    		db2BinDir = CmdUtils.getWindowsShortName(db2BinDir);
    		
    		try
    		{	
    			if (!isWindows)
    			{
    				return false; // not a windows platform
    			}

    			String db2ilistCmd =  String.format("\"%s\\db2\\bin\\db2ilist.exe\"", db2BinDir);
    			imlog.info("db2ilistCmd: " + db2ilistCmd);
    			imlog.info("Running db2ilist cmd: " + db2ilistCmd);

    			// db2ilist runs from the short-name path, and a non-zero code ends the method with
    			// false before any instance is handled.
    			CommandResult result = CmdUtils.issueInternalCmd(db2ilistCmd, null, null);
    			
    			retCode = result.getRc();
     			imlog.info("rc from db2ilist " + retCode);                       
	            stdout = result.getStdout();
	            stderr = result.getStderr();

	            if (retCode != 0)
	            {
	            	imlog.error("stdout from db2ilist: " + stdout);
	                imlog.error("stderr from db2ilist: " + stderr);
					return false;
	          	}

	            // stdout will have all the instance names in a list, one per line
	            String[] tokens = stdout.split("\n");
	            imlog.info("sout has " + tokens.length + " tokens");

	            for (int i=0; i< tokens.length; i++)					
	            {
					imlog.info("token is: " + tokens[i]);	                	
	            	if (tokens[i] == null)
	            	{
	            		break;
	            	}
	            	
	            	String instance = tokens[i];
	            		
					// For each instance, read DB2_VENDOR_INI
					String commandLine = "";
	        		// db2set -i <instance> <name> prints that variable's value for the instance,
	        		// here the path of the vendor ini file.
	        		commandLine = db2BinDir + "\\db2\\bin\\db2set -i " + instance + " DB2_VENDOR_INI ";						
					imlog.info("Command for setting instance var: " + commandLine);
					 
					result  = CmdUtils.issueInternalCmd(commandLine, null, null);
					
					retCode = result.getRc();
	            	imlog.info("rc from: " + commandLine + "  " + retCode);                       
					stdout = result.getStdout();
					stderr = result.getStderr();
					
					if (retCode != 0 || stdout == null)
					{
						retCode = 1;
    		        	imlog.error( "stdout: " + stdout);
    		        	imlog.error( "stderr: " + stderr);
    		        	break;
					}
					
					// clean up filePath
					String db2VendorFile = stdout.trim();
					// CR and LF are stripped so the path can be used as a file name and in later
					// commands.
					db2VendorFile = db2VendorFile.replaceAll("[\\r\\n]","");
					
	            	// Use the windows short name of the vendor file because command names can be longer than 255 characters
					db2VendorFile = CmdUtils.getWindowsShortName(db2VendorFile);
					imlog.info("db2VendorFile: " + db2VendorFile);
					
					// A null result, from a missing vendor file or one without a leading
					// DSMI_CONFIG line, stops the loop.
					String dsmiConfigFile = getDSMI_CONFIG(db2VendorFile);	        							

					if (dsmiConfigFile == null)
					{
						imlog.error("dsmiConfigFile is null.");
						break;
					}
					imlog.info("dsmiConfigFile: " + dsmiConfigFile);
    				
	        		String instanceProfilePathStr = db2BinDir +  "\\db2\\bin\\db2set -i " + instance + " DB2INSTPROF ";
	    
					imlog.info("Command for setting instance var: " + instanceProfilePathStr);
					result  = CmdUtils.issueInternalCmd(instanceProfilePathStr, null, null);
					
					retCode = result.getRc();
		        	imlog.info("rc from: " + instanceProfilePathStr + "  " + retCode);                       

		        	stdout = result.getStdout();
		        	stderr = result.getStderr();
		        	if(retCode == 0 && stdout != null)
		        	{
		        		// clean up dir after db2set
		        		String db2InstProfDir = stdout.trim();
		        		db2InstProfDir = db2InstProfDir.replaceAll("[\\r\\n]","");
		        		
		        		// get short name of dir
		        		db2InstProfDir = CmdUtils.getWindowsShortName(db2InstProfDir);
            		    			        
            		    imlog.info("db2InstProfDir: " + db2InstProfDir);

            		    // With DB2INSTPROF C:\PROGRA~3\DB2 and instance SERVER1, the target is
            		    // C:\PROGRA~3\DB2\SERVER1\dsm.opt.
            		    String db2InstProfDirFile = db2InstProfDir + File.separator + instance + File.separator + "dsm.opt";
            		    
            		    File f = new File(db2InstProfDirFile);
            		    
            		    if (!f.exists()) 
		    		   	{
            		    	imlog.info("Copying file: " + dsmiConfigFile + " to: " + db2InstProfDir + File.separator + instance +  File.separator + "dsm.opt");

            		    	// Both paths are short names and are left unquoted. The copy runs
            		    	// through a shell in db2BinDir with the C-locale environment.
            		    	String copyCmd = "copy /Y " + dsmiConfigFile + "  " + db2InstProfDir + File.separator + instance + File.separator + "dsm.opt";

 		       				result = CmdUtils.issueShellCommand(copyCmd, env, db2BinDir, null, fileOut);	 		       		
		    				retCode = result.getRc();
		    		     	imlog.info("rc from: " + copyCmd + "   Return code:  "+ retCode);

		    		        stdout = result.getStdout();
	    			        stderr = result.getStderr();
	    			        
	    			        if (retCode != 0)
	    			        {    		    			        	
	    			        	imlog.error( "stdout: " + stdout);    		    			        	
	    			        	imlog.error( "stderr: " + stderr);
	    			        	fileRestored = false;
	    			        }
	    			        if (retCode == 0)
	    			        {
	    			        	imlog.info( "stdout: " + stdout);    		    			        	
	    			        	imlog.info( "stderr: " + stderr);    		    			        	
	    			        	fileRestored = true;
	    			        }
		    		   	}
            		    else
            		    {
            		    	imlog.info("File Exist: " + db2InstProfDir + File.separator + instance + "dsm.opt");
            		    }
					}
					else
					{
						retCode = 1;
    		        	imlog.error( "stdout: " + stdout);

    		        	imlog.error( "stderr: " + stderr);

    		        	break;
					}
	            }
	    	}	    		
	    	catch (FileNotFoundException e) {
	    		imlog.error(e);
	    		// Any exception ends the loop, and the method returns whatever fileRestored held
	    		// at that point.
	    		retCode = 3;
	    	} catch (Exception e) {
	    		imlog.error(e);
	    		retCode = 3;
	    	}           
    		imlog.info("rc: " + retCode);
    		imlog.logExit();
    		
    		return fileRestored;
    	}
    

    /**
     * Reads DSMI_CONFIG from the given ini file. Each line is split on '=', and while the key part
     * contains DSMI_CONFIG the value is trimmed, stripped of CR and LF, and converted to a short
     * name. The first line whose key lacks DSMI_CONFIG ends the scan, so only leading DSMI_CONFIG
     * lines count and the last of them wins. Returns null when the file is missing or no leading
     * line matches.
     */
    public static String getDSMI_CONFIG(String dsmFile) throws IOException
    {
    	String dsmiConfigFile = null;
    	String line =  null;
    	BufferedReader br = null;
    	String[] fields = null;
    	final String DSMI_CONFIG = "DSMI_CONFIG";
    	
    	File fDSMInstConfig = new File(dsmFile);      
       
    	if (fDSMInstConfig.exists() == false)
    	{
			imlog.error("File: " +  dsmFile + " does not exist.");
			return dsmiConfigFile;
		}
    	
    	// Open dsm.opt file
    	br = new BufferedReader(new FileReader(fDSMInstConfig));

    	try {
    		while (( line = br.readLine() ) != null) 
    		{       		
    			// Extract only DSMI_CONFIG value from dsm.opt
    			imlog.info("Line = " + line);
    			fields = line.split("=");
    			imlog.info("fields[0]: " + fields[0] + " fields[1]: " +  fields[1]);
    			if (fields[0].contains(DSMI_CONFIG))
    			{
    				// The line DSMI_CONFIG = C:\cfg\dsm.opt gives C:\cfg\dsm.opt, which is then
    				// shortened.
    				dsmiConfigFile = fields[1].trim();
    				dsmiConfigFile = dsmiConfigFile.replaceAll("[\\r\\n]","");
    				dsmiConfigFile = CmdUtils.getWindowsShortName(dsmiConfigFile);
    				imlog.info("fields[0]: " + fields[0] + " fields[1]: " +  fields[1]+ " dsmiConfigFile: " +  dsmiConfigFile);
    			}			
    			else
    			{
    				// Reading stops here rather than skipping the line, so a DSMI_CONFIG line
    				// after any other line is never seen.
    				break;
    			}
    		}
    	} finally {
    		br.close();
    	}

    	return dsmiConfigFile;
    }

    /**
     * Restores the saved default database path with update dbm cfg using DFTDBPATH, through db2
     * with DB2INSTANCE on Windows or as the instance user on Unix. A failed update is logged and 0
     * is returned, and an empty saved path only logs a warning. Non-zero results come only from a
     * null user on Unix, an invalid instance, or no command result.
     */
    public static int redefineDefaultDBPath(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	CommandResult result = null;
    	String user = "", password = "";
    	String defaultDbPath = "";
    	
    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{
	    	user = instance.getInstanceUser();
	    	password = instance.getPassword();
	    	
	    	defaultDbPath = instance.getDefaultDbPath();
	    	
	    	if (isWindows == false && user == null)
	    	{
	    		imlog.error("User null");
	    		rc = RC_COMMAND_FAILED;
	    	}
	    	else if (defaultDbPath != null && defaultDbPath.equals("") == false )
	    	{
	    			command = "";	    			
	    			
	    			// Construct command
	    			if (isWindows)
	    			{
	        			command = String.format("\"%s\\db2\\bin\\db2\" update dbm cfg using DFTDBPATH %s", installLocation, defaultDbPath);
	            		imlog.info("Command for updating default database path: " + command);
	            		result = issueDB2ExtCmd(instance, command, null, null, fileOut);            		
	    			}
	    			else
	    			{
	        			command = String.format("db2 update dbm cfg using DFTDBPATH %s", defaultDbPath);
	            		imlog.info("Command for updating default database path: " + command);
	            		result = issueDB2UserCmd(instance, command, null, fileOut);
	    			}
	    			
	        		if (result != null)
	        		{
	        			rc = result.getRc();
	        			if (rc != 0) // failure
	        	    	{
	        	    		imlog.error("Error occurred setting default db path: " + defaultDbPath);
	        	    		
	        	    		// don't treat this as an error
	        	    		rc = 0;
	        			}
	        		}
	        		else
	        		{
	        			rc = RC_COMMAND_NOT_FOUND;
	        			imlog.warning("db2 command not found.");
	        		}
	    	}
	    	else
	    	{
   				imlog.warning("No default database path saved.");
	    	}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    		
    	imlog.logExit();
    	return rc;
    }

    /**
     * Catalogs each saved database of the instance with catalog db <name> on <path>. A database
     * that is already cataloged (SQL1005N) counts as success. Any other failure, or a missing
     * result, adds a warning status to db2PostInstallStatusObjects while rc stays 0. Only a null
     * user on Unix or an invalid instance returns RC_COMMAND_FAILED.
     */
    public static int catalogDatabases(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	CommandResult result = null;
    	String path = "";
    	String user = "", password = "";
    	
    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{
	    	ArrayList<DB2Database> databases = instance.getDatabases();
	    	
	    	user = instance.getInstanceUser();
	    	password = instance.getPassword();
	    		
	    	if (isWindows == false && user == null)
	    	{
	    		imlog.error("User null");
	    		rc = RC_COMMAND_FAILED;
	    	}
	    	else if (databases != null && databases.size() > 0)
	    	{
	    		for (DB2Database db : databases)
	    		{
	    			path = db.getDatabaseDirectory();
	    			String alias = db.getDatabaseAlias();
	    			String name = db.getDatabaseName();
	    			
	    			imlog.info("Cataloging database with name: " + name + " and alias: " + alias + " and path: " + path);
	    			
	    			// Construct command
	    			if (isWindows)
	    			{
	        			command = String.format("\"%s\\db2\\bin\\db2\" catalog db %s on %s", installLocation, name, path);
	        			result = issueDB2ExtCmd(instance, command, null, null, fileOut);            		
	    			}
	    			else
	    			{
	        			// With name DB1 and path /dbdir, the Unix command is db2 catalog db DB1 on
	        			// /dbdir, run as the instance user.
	        			command = String.format("db2 catalog db %s on %s", name, path);
	        			result = issueDB2UserCmd(instance, command, null, fileOut);
	    			}
	    			imlog.info("Command for cataloging database: " + command);
	    			
	        		if (result != null)
	        		{
	        			rc = result.getRc();
	        			if (rc == 0) // success
	        	    	{
	        	    		imlog.info("Database " + name +" cataloged successfully.");
	        			}
	        			else if(result.getStdout().contains(DATABASE_ALREADY_CATALOGED) == true)
	        			{
		    				imlog.info("Database already cataloged");
		    				rc = 0;
	        			}
		    			else
	    				{
	        	    		imlog.error("An error occurred catalog database: " + name);
	        	    		
	        	    		// The message arguments are the database name, the instance user, and
	        	    		// both the failed catalog command and an upgrade database command to
	        	    		// run by hand.
	        	    		db2PostInstallStatusObjects.add(IMStatuses.WARNING.get(Messages.DB2CatalogFailedMsgNum, "", "", 0, Messages.DB2CatalogFailedMsg, 
							new Object[] { name, instance.getInstanceUser(), command + "\n" + "db2 upgrade database " + name }));
	        	    		
	        	    		// don't treat this as an error
	        	    		rc = 0;
	    				}
	        		}
	        		else
	        		{
	        			// don't treat this as an error
	        			rc = 0;
	        			
	        			db2PostInstallStatusObjects.add(IMStatuses.WARNING.get(Messages.DB2CatalogFailedMsgNum, "", "", 0, Messages.DB2CatalogFailedMsg, 
						new Object[] { name, instance.getInstanceUser(), command + "\n" + "db2 upgrade database " + name }));
	        		}
	    		}
	    	}
	    	else
	    	{
   				imlog.info("No database to catalog");
	    	}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    	
    	imlog.logExit();
    	return rc;
    }

    /**
     * Runs upgrade database for each saved database and returns 0 whatever happens to each one. On
     * Unix, a failure mentioning SQL1762N in stdout or stderr is retried once after a 60-second
     * sleep. SQL1103W is treated as already upgraded; other failures and missing results add a
     * warning status holding the command. The instance must be non-null, because its databases and
     * user are read before the null check.
     */
    public static int upgradeDatabase(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	CommandResult result = null;
    	String path = "";
    	String user = "", password = "";
        ArrayList<DB2Database> databases = instance.getDatabases();
        user = instance.getInstanceUser();
        password = instance.getPassword();
        
    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{

    		if (isWindows == false && user == null)
    		{
    			imlog.error("User null");
    			rc = RC_COMMAND_FAILED;
    		}
    		else if (databases != null && databases.size() > 0)
    		{
    			for (DB2Database db : databases)
    			{
    				path = db.getDatabaseDirectory();
    				String alias = db.getDatabaseAlias();
    				String name = db.getDatabaseName();

    				imlog.info("Upgrading database with name: " + name + " and alias: " + alias + " and path: " + path);

    				// Construct command
    				if (isWindows)
    				{
    					command = String.format("\"%s\\db2\\bin\\db2\" upgrade database %s", installLocation, name);
    					result = issueDB2ExtCmd(instance, command, null, null, fileOut);           		
    				}
    				else
    				{
    					command = String.format("db2 upgrade database %s", name);
    					result = issueDB2UserCmd(instance, command, null, fileOut);

    					// retry once after a minute when the upgrade fails with SQL1762N
    					if (result != null && result.getRc() != 0) {
    						if (result.getStdout().contains("SQL1762N") == true || result.getStderr().contains("SQL1762N")){
    							imlog.warning("Sleeping 60 seconds and retrying the db2 upgrade command");
    							try {
    								Thread.sleep(60000);
    							} catch (InterruptedException e) {
    								imlog.error(e);
    							}
    							// Only the second attempt's result is kept; if it fails again, it
    							// is handled like any other failure below.
    							result = issueDB2UserCmd(instance, command, null, fileOut);
    						}
    					}
    				}
    				imlog.info("Command for upgrading database: " + command);


    				if (result != null)
    				{
    					rc = result.getRc();
    					if (rc != 0) // failure
    					{
    						if (result.getStdout().contains("SQL1103W") == true || result.getStderr().contains("SQL1103W"))
    						{
    							imlog.info("Database was previously upgraded");
    							rc = 0;
    						}
    						else
    						{

    							imlog.error("An error occurred upgrading database: " + name);

    							db2PostInstallStatusObjects.add(IMStatuses.WARNING.get(Messages.DB2UpgradeFailedMsgNum, "", "", 0, Messages.DB2UpgradeFailedMsg, 
    									new Object[] { name, instance.getInstanceUser(), command }));

    							// don't treat this as an error
    							rc = 0;
    						}
    					}
    					else
    					{
    						imlog.info("Database " + name +" upgraded successfully.");
    					}
    				}
    				else
    				{
    					// don't treat this as an error
    					rc = 0;

    					imlog.error("An error occurred upgrading database: " + name);
    					db2PostInstallStatusObjects.add(IMStatuses.WARNING.get(Messages.DB2UpgradeFailedMsgNum, "", "", 0, Messages.DB2UpgradeFailedMsg, 
    							new Object[] { name, instance.getInstanceUser(), command }));

    				}
    			}
    		}
    		else
    		{
    			imlog.info("No databases found to upgrade");
    		}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}

    	imlog.logExit();
    	return rc;
    }

    /**
     * Runs db2updv111 -d <name> for each saved database, ignores every failure, and returns 0
     * unless the instance is invalid. On Unix with a password set, the command goes through
     * issueDB2UserCmd. Without a password it builds its own su command and runs it through
     * issueDB2ShellCmd, which first sources the instance db2profile in the calling shell as well.
     * The instance must be non-null, since getDatabases is called before the check.
     */
    public static int db2updv111(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;    	
    	CommandResult result = null;
        ArrayList<DB2Database> databases = instance.getDatabases();

    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)    	
    	{
    		if (databases != null && databases.size() > 0)
    		{
    			for (DB2Database db : databases)
    			{
    				String name = db.getDatabaseName();
    				
    				imlog.info("Running db2updv111 database with name: " + name);
    				
    				// Construct command
    				if (isWindows)
    				{
        				command = String.format("\"%s\\db2\\bin\\db2updv111.exe\" -d %s", installLocation, name);
        				imlog.info("Command for v11 update database: " + command);
        				result = issueDB2ExtCmd(instance, command, null, null, fileOut);           		
    				}
                	else
                	{
                		if(instance.getPassword() != null)
                		{
                    		command = String.format("db2updv111 -d %s", name);
                    		imlog.info("Command for v11 update database: " + command);
                			result = issueDB2UserCmd(instance, command, null, fileOut); 
                		}
                		else
                		{
                			// With user inst1, home /home/inst1 and database DB1, this gives su -
                			// inst1 -c '. /home/inst1/sqllib/db2profile;db2updv111 -d DB1'.
                			command = String.format("su - %s -c '. %s/sqllib/db2profile;db2updv111 -d %s'", 
                					instance.getInstanceUser(), instance.getInstanceHomeDir(), name);      
                			imlog.info("Command for v11 update database: " + command);
                			result = issueDB2ShellCmd(instance, command, fileOut);
                		}
                	}

    				if (result != null)
    				{
    					rc = result.getRc();
    					if (rc != 0) // failure
    					{
    						imlog.info("Command failed: " + command + ".  Continuing with upgrade.");
    						rc = 0;
    					}
    					else
    					{
    						imlog.info("Database " + name +" updated successfully.");
    					}
    				}
    				else
    				{
    					rc = 0;
    					
    					imlog.info("Command failed: " + command + ".  Continuing with upgrade.");
    				}
    			}
    		}
    		else
    		{
    			imlog.info("No databases found to upgrade");
    		}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    	
    	imlog.logExit();
    	return rc;
    }
    
    /**
     * True when db2ilist under installLocation prints a line equal to the instance name. A failed
     * or missing command, or a null instance or name, gives false.
     */
    private static boolean checkInstanceExists(DB2Instance instance, String installLocation, PrintWriter fileOut)
    {
    	String command = "";
    	int rc = 0;
    	boolean exists = false;
    	CommandResult result = null;
    	
    	imlog.logEntry();
    	
    	if (instance != null && instance.getInstanceName() != null)
    	{
        	if (isWindows)
    		{
        		command = String.format("\"%s\\db2\\bin\\db2ilist.exe\"", installLocation);
        		
    		}
        	else
        	{
        		command = String.format("%s/db2/instance/db2ilist", installLocation);
        	}
        	
        	result = issueDB2ExtCmd(instance, command, installLocation, null, fileOut);            		
    			

    		if (result != null)
    		{
    			// Successful db2ilist will return 0
    			if (result.getRc() == 0)
    			{
	    			String stdout = result.getStdout();
	    			String[] instanceNames = stdout.split(NEW_LINE);
	    			for (String line : instanceNames)
	    			{
	    				// The name is used as a regular expression matched against the whole line,
	    				// so SERVER1 matches 'SERVER1' but not 'SERVER10' or 'SERVER1 clustered'.
	    				if (line.matches("^" + instance.getInstanceName() + "$")) // match the whole line
	    				{
	    					exists = true;
	    					break;
	    				}
	    			}
    			}
    			else
    			{
    				imlog.error("Error occurred issuing db2ilist command");
    				exists = false;
    			}
    		}
    		else
    		{
    			rc = RC_COMMAND_NOT_FOUND;
    			imlog.warning("db2ilist does not exist");
    			exists = false;
    		}
    	}
    	else
    	{
    		String field = (instance == null) ? "instance" : "instanceName";
    		imlog.error("Invalid instance was passed in with null for " + field);
    		rc = RC_COMMAND_FAILED;
    	}
    	
    	imlog.logExit();
    	return exists;
    	
    }
    
    /**
     * Parses the instance-info XML into DB2Instance objects. parseInstance flattens each Instance
     * element into rows of parallel lists, which are then grouped through a map keyed by instance
     * name. A repeated name replaces the earlier object, and all rows for that name attach to the
     * newer one. Any exception is logged and an empty set is returned, because results are added
     * only at the end.
     */
    private static HashSet<DB2Instance> readXMLFile(String filePath)
    {
    	HashSet<DB2Instance> list = new HashSet<DB2Instance>();
    	
    	try (BufferedReader br = new BufferedReader(new FileReader(filePath)))
    	{
    		// Create instance of DocumentBuilderFactory
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    		// Do not resolve external entities
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setXIncludeAware(false);
    		factory.setExpandEntityReferences(false);
    			
    		// Use the factory to create the DocumentBuilder
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		
    		// Use the builder to parse the xml file to create a Document object
    		Document doc = builder.parse(new InputSource(br));
    		
    		// normalize text representation
            doc.getDocumentElement().normalize();
            
            // Find the instance nodes
    		NodeList instanceEntries = doc.getElementsByTagName(INSTANCE_ENTRY_TAG);
    		
    		// A file with no Instance elements gives an empty set.
    		if (instanceEntries != null && instanceEntries.getLength() > 0)
    		{
    			ArrayList<String[]> instances = new ArrayList<String[]>();
    			ArrayList<String[]> databases = new ArrayList<String[]>();
    			ArrayList<String[]> variables = new ArrayList<String[]>();
    			ArrayList<String[]> userprofile = new ArrayList<String[]>();
    			ArrayList<String[]> usercshrc = new ArrayList<String[]>();
    			HashMap<String, DB2Instance> instancesForResult = new HashMap<String, DB2Instance>();
    			DB2Instance instance = null;
    			
    			imlog.info("Test");
    			
    			for (int i = 0; i < instanceEntries.getLength(); i++)
    			{
    				Node entry = instanceEntries.item(i);
    				
    				if (entry.getNodeType() == Node.ELEMENT_NODE)
    				{
    					Element instanceElement = (Element)entry;
    					parseInstance(instanceElement, instances, databases, variables, userprofile, usercshrc);
    					
    					// Relies on parseInstance adding exactly one row to instances per element,
    					// so row i belongs to element i. The row fields are the name, the user and
    					// the default path.
    					instance = new DB2Instance(instances.get(i)[0], instances.get(i)[1]);
    					instance.setDefaultDbPath(instances.get(i)[2]);
    					instancesForResult.put(instance.getInstanceName(), instance);
    				}
    			}    			
    		
    			for (String[] instanceArray: databases)
    			{
    				if (instanceArray != null && instanceArray.length >= 6)
    				{
	    				String instanceName = instanceArray[0];
	    				String dbAlias = instanceArray[3];
	    				String dbName = instanceArray[4];
	    				String dbDir = instanceArray[5];
	    				
	    				// Rows with alias None are the placeholders parseInstance writes for
	    				// instances without databases, and they are not added as databases.
	    				if (dbAlias.equals("None") == false)
	    				{
	    					instance = instancesForResult.get(instanceName);
		    				
		    				instance.addDatabase(dbName, dbAlias, dbDir);
	    				}
    				}
    			}
    			
    			for (String[] instanceArray: variables)
    			{
    				if (instanceArray != null && instanceArray.length == 2)
    				{
    					String instanceName = instanceArray[0];
    					String variable = instanceArray[1];
    					
    					// Each row's instance name must already be a key in the map built above.
    					// Variable, userprofile and usercshrc rows are attached to that instance
    					// in document order.
    					instance = instancesForResult.get(instanceName);
    					
    					instance.addInstanceVar(variable);
    				}
    			}

    			for (String[] instanceArray: userprofile)
    			{
    				if (instanceArray != null && instanceArray.length == 2)
    				{	
    					String instanceName = instanceArray[0];
 					   String profile = instanceArray[1];
 					   
 					   instance = instancesForResult.get(instanceName);
 					   
 					   instance.addUserprofileLine(profile);
    				}
    			}

    			for (String[] instanceArray : usercshrc)
    			{
    				if (instanceArray != null && instanceArray.length == 2)
    				{
    					String instanceName = instanceArray[0];
    					String cshrc = instanceArray[1];
    					
    					instance = instancesForResult.get(instanceName);
    					
    					instance.addUsercshrcLine(cshrc);
    				}
    			}
    			
    			list.addAll(instancesForResult.values());
    		}
    	}
    	catch (Exception e)
    	{
    		imlog.error(e);
    	}

    	return list;
    }

    /**
     * Flattens one Instance element into the caller's lists. It adds one row [name, user,
     * defaultPath] to instances, and one row per complete Database to databases as [name, user,
     * defaultPath, alias, dbName, dbDir]. It also adds [name, line] rows to variables, userprofile
     * and usercshrc. Each text value is the trimmed value of the element's first child node.
     */
    private static void parseInstance(Element instanceElement,
    		ArrayList<String[]> instances, ArrayList<String[]> databases,
    		ArrayList<String[]> variables, ArrayList<String[]> userprofile, ArrayList<String[]> usercshrc)
    {
    	String instanceName = null;
    	String instanceUser = null;
    	String defaultPath = null;
    	String dbAlias = null;
    	String dbName = null;
    	String dbDir = null;
    	String variable = null;
    	
    	NodeList instanceNames = instanceElement.getElementsByTagName(INSTANCE_NAME_TAG);
		if (instanceNames != null && instanceNames.getLength() > 0)
		{
			Element instanceNameElement = (Element)instanceNames.item(0);
			NodeList textInstanceNameList = instanceNameElement.getChildNodes();
			if (textInstanceNameList != null && textInstanceNameList.getLength() > 0)
			{
				// getElementsByTagName searches all descendants, and only the first InstanceName
				// found is used; the user and default path are read the same way.
				instanceName = textInstanceNameList.item(0).getNodeValue().trim();
				imlog.info("instanceName is " + instanceName);
			}
		}
		
		NodeList instanceUsers = instanceElement.getElementsByTagName(INSTANCE_USER_TAG);
		if (instanceUsers != null && instanceUsers.getLength() > 0)
		{
			Element instanceUserElement = (Element)instanceUsers.item(0);
			NodeList textInstanceUserList = instanceUserElement.getChildNodes();
			if (textInstanceUserList != null && textInstanceUserList.getLength() > 0)
			{
				instanceUser = textInstanceUserList.item(0).getNodeValue().trim();
				imlog.info("instanceUser is " + instanceUser);
			}
		}

		NodeList defaultPaths = instanceElement.getElementsByTagName(DEFAULT_PATH_TAG);
		if (defaultPaths != null && defaultPaths.getLength() > 0)
		{
			Element defaultPathElement = (Element)defaultPaths.item(0);
			NodeList textDefaultPathList = defaultPathElement.getChildNodes();
			if (textDefaultPathList != null && textDefaultPathList.getLength() > 0)
			{
				defaultPath = textDefaultPathList.item(0).getNodeValue().trim();
				imlog.info("defaultPath is " + defaultPath);
			}
		}
		
		// Add the instance and the databases
		NodeList databaseList = instanceElement.getElementsByTagName(DATABASE_TAG);
		String[] instanceArray, databaseArray;
		
		// When Database elements exist, the instance row is added even if the name, user or path
		// is null. Without them, it is added only when the name is known, together with a None
		// placeholder row.
		if (databaseList != null && databaseList.getLength() != 0)
		{
			instanceArray = new String[3];
			instanceArray[0] = instanceName;
			instanceArray[1] = instanceUser;
			instanceArray[2] = defaultPath;
			
			imlog.info("Adding new entry");
			instances.add(instanceArray);
			
			// Parse all databases for this instance
			for (int i = 0; i < databaseList.getLength(); i++)
			{
				Element dbElement = (Element)databaseList.item(i);
				NodeList dbInfo = dbElement.getChildNodes();
				
				if (dbInfo != null && dbInfo.getLength() > 0)
				{
					for (int j = 0; j < dbInfo.getLength(); j++)
					{
						Node dbInfoEntry = dbInfo.item(j);

						if (dbInfoEntry.getNodeType() == Node.ELEMENT_NODE)
						{
							Element dbInfoElement = (Element)dbInfoEntry;
							
							if (dbInfoElement.getTagName().equals(DBALIAS_TAG))
							{
								NodeList dbAliasInfo = dbInfoElement.getChildNodes();

								if (dbAliasInfo != null && dbAliasInfo.getLength() > 0)
								{
									dbAlias = dbAliasInfo.item(0).getNodeValue().trim();
									imlog.info("dbAlias is " + dbAlias);
								}
							}
							else if (dbInfoElement.getTagName().equals(DBNAME_TAG))
							{
								NodeList dbNameInfo = dbInfoElement.getChildNodes();

								if (dbNameInfo != null && dbNameInfo.getLength() > 0)
								{
									dbName = dbNameInfo.item(0).getNodeValue().trim();
									imlog.info("dbName is " + dbName);
								}
							}
							else if (dbInfoElement.getTagName().equals(DBDIR_TAG))
							{
								NodeList dbDirInfo = dbInfoElement.getChildNodes();

								if (dbDirInfo != null && dbDirInfo.getLength() > 0)
								{
									dbDir = dbDirInfo.item(0).getNodeValue().trim();
									imlog.info("dbDir is " + dbDir);
								}
							}
						}
					}
					
					imlog.info("Checking all fields");
					
					// A database row needs the instance name, user and default path plus the
					// database name and directory; a missing alias becomes an empty string. The
					// three database fields are cleared only after a complete row, so values from
					// an incomplete Database element carry over into the next one.
					if (instanceName != null &&
						instanceUser != null &&
						defaultPath != null  &&
						dbName != null &&
						dbDir != null)
					{
						databaseArray = new String[6];
						databaseArray[0] = instanceName;
						databaseArray[1] = instanceUser;
						databaseArray[2] = defaultPath;
						
						if (dbAlias != null)
						{
							databaseArray[3] = dbAlias;
						}
						else
						{
							databaseArray[3] = "";
						}
						
						databaseArray[4] = dbName;
						databaseArray[5] = dbDir;
						
						imlog.info("Adding new entry");
						databases.add(databaseArray);
						
						dbAlias = null;
						dbName = null;
						dbDir = null;
					}
				}
			}
		}
		else
		{
			instanceArray = new String[3];
			instanceArray[0] = instanceName;
			instanceArray[1] = instanceUser;
			instanceArray[2] = defaultPath;
			
			databaseArray = new String[6];
			databaseArray[0] = instanceName;
			databaseArray[1] = instanceUser;
			databaseArray[2] = defaultPath;
			databaseArray[3] = "None";
			databaseArray[4] = "None";
			databaseArray[5] = "None";
			
			imlog.info("Checking all fields");
			
			if (instanceName != null)
			{
				imlog.info("Adding new entry");
				instances.add(instanceArray);
				databases.add(databaseArray);
			}
		}
		
		// Add the variables for the instance
		NodeList varList = instanceElement.getElementsByTagName(VARIABLES_TAG);
		if (varList != null && varList.getLength() > 0)
		{
			for (int i = 0; i < varList.getLength(); i++)
			{
				Element varElement = (Element)varList.item(i);
				NodeList varInfo = varElement.getChildNodes();
				
				if (varInfo != null && varInfo.getLength() > 0)
				{
					for (int j = 0; j < varInfo.getLength(); j++)
					{
						Node varEntry = varInfo.item(j);
						
						if (varEntry.getNodeType() == Node.ELEMENT_NODE)
						{
							Element varInfoElement = (Element)varEntry;
	
							if (varInfoElement.getTagName().equals(VARIABLE_TAG))
							{
								NodeList variableInfo = varInfoElement.getChildNodes();
								
								if (variableInfo != null && variableInfo.getLength() > 0)
								{
									variable = variableInfo.item(0).getNodeValue().trim();
									imlog.info("Variable is " + variable);
								}
							}
						}
						
						imlog.info("Checking variable fields");
						
						// This runs for every child node, including whitespace text nodes.
						// variable is reset after each row, so each Variable element yields one
						// row.
						if (instanceName != null &&
							variable != null)
						{
							instanceArray = new String[2];
							instanceArray[0] = instanceName;
							instanceArray[1] = variable;
							
							imlog.info("Adding new variable" + variable);
							variables.add(instanceArray);
							
							variable = null;
						}
					}
				}
			}
		}

	   // AddUserProfile 
	   NodeList userprofileinfo = instanceElement.getElementsByTagName(USERPROFILE_TAG);
	   // Each Userprofile element holds one line of the file. Lines are trimmed here, unlike
	   // saveUserprofile, which keeps whitespace.
	   if (userprofileinfo != null && userprofileinfo.getLength() > 0) {
		   String profileLine = null;

		   for (int i = 0; i < userprofileinfo.getLength(); i++) {
			   Node usrpinfo = userprofileinfo.item(i);
			   if (usrpinfo.getNodeType() == Node.ELEMENT_NODE) {
				   Element usrpElement = (Element) usrpinfo;
				   NodeList profilelist = usrpElement.getChildNodes();

				   if (profilelist != null && profilelist.getLength() > 0) {
					   profileLine = profilelist.item(0).getNodeValue().trim();
					   imlog.info("profile line is " + profileLine);
				   }
				   if (instanceName != null && profileLine != null) {
					   instanceArray = new String[2];
					   instanceArray[0] = instanceName;
					   instanceArray[1] = profileLine;
					   userprofile.add(instanceArray);
					   profileLine = null;
				   }
			   }
		   }
	   }

	   // AddUserCshrc
	   NodeList usercshrcinfo = instanceElement.getElementsByTagName(USERCSHRC_TAG);
	   if (usercshrcinfo != null && usercshrcinfo.getLength() > 0) {
		   String cshrcLine = null;

		   for (int i = 0; i < usercshrcinfo.getLength(); i++) {
			   Node cshrcinfo = usercshrcinfo.item(i);
			   if (cshrcinfo.getNodeType() == Node.ELEMENT_NODE) {
				   Element cshrcElement = (Element) cshrcinfo;
				   NodeList cshrcinfoList = cshrcElement.getChildNodes();

				   if (cshrcinfoList != null && cshrcinfoList.getLength() > 0) {
					   cshrcLine = cshrcinfoList.item(0).getNodeValue().trim();
					   imlog.info("cshrc line is " + cshrcLine);
				   }
				   if (instanceName != null && cshrcLine != null) {
					   instanceArray = new String[2];
					   instanceArray[0] = instanceName;
					   instanceArray[1] = cshrcLine;
					   usercshrc.add(instanceArray);
					   cshrcLine = null;
				   }
			   }
		   }
	   }
    }
    
    /**
     * Reads a registry value through the platform operations provider with a maximum size of 256.
     * Exceptions from acquiring the provider or from the read are passed to the caller.
     */
    private static String getKey(String inputKey) throws CoreException
    {
    	String key = null;

		IPlatformOperationsProvider provider = PlatformOperationsProvider
				.getProvider();
		int maxSize = 256;
		key = provider.regRead(inputKey, false, maxSize);
		return key;
    }
    // Issue a db2 command as the instance user
    private static CommandResult issueDB2UserCmd(DB2Instance instance, String command, String workingDir, PrintWriter fileOut) 
	{
    	// On Windows the instance is selected through DB2INSTANCE in the environment. On Unix the
    	// command runs as the instance user via su - after sourcing <home>/sqllib/db2profile, so
    	// the home directory must be set.
    	String[] env = null;
    	String newCommand = command;
    		  
    	if (isWindows)
    	{
    		env = new String[] { "DB2INSTANCE=" + instance.getInstanceName(),
    								 "DB2CLP=**$$**",
    								 "DB2LANG=en_US" };
    	}
    	else
    	{
    		env = new String[] { "LC_ALL=C","LANG=C" };
    		String instProfileCmd = ". " + instance.getInstanceHomeDir()+ "/sqllib/db2profile;";
    		String suCommand = "su - " + instance.getInstanceUser() + " -c ";
    		// User inst1, home /home/inst1 and command db2set X=1 give su - inst1 -c '.
    		// /home/inst1/sqllib/db2profile;db2set X=1'. The command is wrapped in single quotes,
    		// so it must not contain a single quote itself.
    		newCommand = suCommand + "'" + instProfileCmd + command + "'";
    	}
		
		return CmdUtils.issueShellCommand(newCommand, env, workingDir, null, fileOut);
	} 
	
    
    
    /**
     * Works like issueDB2UserCmd but without su: on Unix the instance db2profile is sourced in the
     * current user's shell, and no working directory is passed.
     */
    private static CommandResult issueDB2ShellCmd(DB2Instance instance, String command, PrintWriter fileOut) 
	{
		String[] env = null;
    	String newCommand = command;
  
    	if (isWindows)
    	{
    		env = new String[] { "DB2INSTANCE=" + instance.getInstanceName(),
    								 "DB2CLP=**$$**",
    								 "DB2LANG=en_US" };
    	}
    	else
    	{
    		String instProfileCmd = ". " + instance.getInstanceHomeDir() + "/sqllib/db2profile;";
    		newCommand = instProfileCmd + command;
    		env = new String[] {"LC_ALL=C","LANG=C" };
    	}
		
		return CmdUtils.issueShellCommand(newCommand, env, null, null, fileOut);       
	} 
	
    /**
     * Runs the command directly through CmdUtils.issueCommandExt, passing workingDir and password
     * along. Only the environment differs by platform. On Windows, DB2INSTANCE is added when an
     * instance is given, which lets setDB2GRPLOOKUP pass null. On Unix the instance is ignored and
     * only the C locale is set.
     */
    private static CommandResult issueDB2ExtCmd(DB2Instance instance, String command, String workingDir, String password, PrintWriter fileOut) 
    {
		String[] env = null;
    	String newCommand = command;
		
    	if (isWindows)
    	{
    		if (instance != null)
    		{
    			env = new String[] { "DB2INSTANCE=" + instance.getInstanceName(),
    					 "DB2CLP=**$$**",
    					 "DB2LANG=en_US" };
    		}
    		else
			{
    			env = new String[] { "DB2CLP=**$$**", "DB2LANG=en_US" };
			}
    	}
    	else
    	{
    		env = new String[] {"LC_ALL=C","LANG=C" };
    	}
			
		return CmdUtils.issueCommandExt(newCommand, env, workingDir, password, fileOut);       
	}
    
    /*
     * Read file into array list
     * Don't trim white space on lines
     */
    private static ArrayList<String> readFileToArrayList(File file)
    {
    	// Returns the file's lines without trimming. Any read error yields an empty list even if
    	// some lines were read, so callers see an unreadable file as empty.
    	ArrayList<String> result = new ArrayList<String>();
    	
    	try
    	{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			
			while ((line = br.readLine()) != null)
			{
				result.add(line);
			}
			
			br.close();
    	}
    	catch (Exception e)
    	{
    		imlog.error("Exception occurred reading " + file.getAbsolutePath());
    		imlog.error(e);
    		result.clear();
    	}
    	
    	return result;
    }
    
    /**
     * Returns the parent of the server path stored in the registry, falling back to a fixed
     * default path. A null registry value makes new File throw NullPointerException, which the
     * catch turns into the default. A path without a parent gives null, which the check below
     * handles.
     */
    public static String getWindowsInstallLocation()
    {
    	String installPath = null;
    	File temp = null;
    	String defaultPath = "C:\\Program Files\\Tivoli\\TSM";
    	
    	try
    	{
    		installPath = getKey(WINDOWS_INSTALL_PATH);
    		temp = new File(installPath);
    		// For example, C:\App\server becomes C:\App.
    		installPath = temp.getParent();
    	}
    	catch (Exception e)
    	{
    		installPath = defaultPath;
    		imlog.info("Failed to read server install key, using default path");
    		imlog.info(e);
    	}
    	
    	if (installPath == null)
    	{
    		imlog.info("Failed to read server install key, using default path");
    		installPath = defaultPath;
    	}
    	
    	return installPath;
    }
}
