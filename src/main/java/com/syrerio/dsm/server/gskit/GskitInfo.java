/*
 * Builds the shell commands that install, force-remove or normally remove the two 64-bit GSKit
 * packages (crypt and SSL) on Linux, HP-UX, Solaris and AIX, and finds and compares the installed
 * GSKit version. Each public method branches on the os string. On Linux the private isDebian check
 * picks between the dpkg and rpm command forms, and install on x86_64 RPM systems also asks
 * isFipsMode. getInstalledVersion runs a query tool, parses its output into a version string and
 * caches the first one found in static state, which isGskitInstalled then compares with the
 * version to install. The install and uninstall commands are only returned, not run here; only the
 * version query, lsb_release and FIPS probes are run.
 */
package com.syrerio.dsm.server.gskit;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.CommandResult;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;

import org.osgi.framework.Version;

public class GskitInfo implements InstallConstants {
	protected static final String GSKIT_DEPENDENTS_VAR = "user.TSM_GSKIT_DEPENDENTS"; // $NON-NLS-1$
	/**
	 * Cached result of the package-tool probe in isDebian; only meaningful once isDebianDetermined
	 * is true.
	 */
	private static boolean isDebian = false;
	/**
	 * Set once isDebian reaches a firm answer; stays false when lsb_release fails, so the probe is
	 * retried on the next call.
	 */
	private static boolean isDebianDetermined = false;
	
	/**
	 * HP-UX package names, used both as the depot sub-path and as the product to install or
	 * remove.
	 */
	private static final String HPUX_GSKIT_CRYPT_PKG= "gskcrypt64"; // $NON-NLS-1$
	private static final String HPUX_GSKIT_SSL_PKG="gskssl64"; // $NON-NLS-1$
	
	private static final String DEB_GSKIT_CRYPT_PKG= "gskcrypt64"; // $NON-NLS-1$
	private static final String DEB_GSKIT_SSL_PKG="gskssl64"; // $NON-NLS-1$
	
	private static ILogger mylog = IMLogger.getLogger("GskitInfo");
	private static LogUtils imlog = new LogUtils(mylog);

	private static final String RPM_FORCE_UNINSTALL_CMD = "/bin/rpm -e --nodeps %s %s";
	private static final String DEB_FORCE_UNINSTALL_CMD = "/usr/bin/dpkg --ignore-depends=gskcrypt64,gskssl64 -r gskcrypt64 gskssl64"; // $NON-NLS-1$
	private static final String HPUX_FORCE_UNINSTALL_CMD = "/usr/sbin/swremove -x mount_all_filesystems=false -x enforce_dependencies=false %s";
	private static final String SUN_FORCE_UNINSTALL_CMD = "/usr/sbin/pkgrm -n -a ./admin gsk%scry64 gsk%sssl64";
	
	private static final String RPM_NORMAL_UNINSTALL_CMD = "/bin/rpm -e %s %s";
	private static final String DEB_NORMAL_UNINSTALL_CMD = "/usr/bin/dpkg -r %s %s"; // $NON-NLS-1$
	private static final String HPUX_NORMAL_UNINSTALL_CMD = "/usr/sbin/swremove -x mount_all_filesystems=false %s";
	private static final String SUN_NORMAL_UNINSTALL_CMD = "/usr/sbin/pkgrm -n gsk%sssl64 gsk%scry64";
	private static final String AIX_NORMAL_UNINSTALL_CMD = "/usr/sbin/installp -u GSKit%s.gskssl64.ppc.rte GSKit%s.gskcrypt64.ppc.rte";
	
	private static final String RPM_INSTALL_CMD = "/bin/rpm -i --force --nodeps %s %s";
	private static final String DEB_INSTALL_CMD = "/usr/bin/dpkg -i %s %s"; // $NON-NLS-1$
	private static final String HPUX_INSTALL_CMD = "/usr/sbin/swinstall -x ask=as_needed -x mount_all_filesystems=false -s %s/%s %s";
	private static final String SUN_INSTALL_CMD = "/usr/sbin/pkgadd -n -a %s/admin -d %s gsk%scry64 gsk%sssl64";
	private static final String AIX_INSTALL_CMD = "/usr/sbin/installp -acg -d %s GSKit%s.gskssl64.ppc.rte GSKit%s.gskcrypt64.ppc.rte";
	
	/**
	 * The doubled %% come out of String.format as single % so rpm receives its own query tags; the
	 * two %s take major and minor, so with 8 and 0 the query names gskcrypt64-8.0.
	 */
	private static final String RPM_CHECKGSKIT_CMD = "/bin/rpm -q --qf '%%{INSTPREFIXES}:%%{NAME}-%%{VERSION}-%%{RELEASE}.%%{ARCH}\\n' gskcrypt64-%s.%s";
	// Prints the form that the RPM query prints, so both are read alike: /usr/local:gskcrypt64-<version>
	private static final String DEB_CHECKGSKIT_CMD = "/usr/bin/dpkg-query -W -f=/usr/local:${Package}-${Version}\\n gskcrypt64";
	private static final String HPUX_CHECKGSKIT_CMD = "/usr/sbin/swlist -v -a revision gskcrypt64";
	private static final String SUN_CHECKGSKIT_CMD = "/usr/bin/pkginfo -l gsk%scry64";
	private static final String AIX_CHECKGSKIT_CMD = "/usr/bin/lslpp -lqc GSKit%s.gskcrypt64.ppc.rte";
	/**
	 * First non-null version found by getInstalledVersion, trimmed; once set it is returned for
	 * every later call, whatever os, major or minor is passed.
	 */
	private static String installedVersion = null;
	
	
	/**
	 * Returns the commands for the given os in the order they are to be run, or null for an
	 * unknown os. gskitVersion.toString() names the Linux package files, while only its major
	 * number is used on Solaris and AIX; the directory argument is used on HP-UX, Solaris and AIX
	 * only.
	 */
	public static String[] getInstallCmds(String os, String arch, String directory, Version gskitVersion, PrintWriter errorOutput) {
		String[] cmds = null;
		String gskitVerMajor = gskitVersion.getMajor()+"";
		imlog.info("Major: " + gskitVerMajor);
		
		if (os.equals("linux")){	
			
			String sslPackage = null;
			String cryptPackage = null;
			String cmd = null;
			
			if (isDebian()){
				String linuxFlavor = null;
				if(arch.equals("ppcle")){
					linuxFlavor = "_ppc64el";
				}else {
					linuxFlavor = ".linux.x86_64";
				}
				// Example: version 8.0.55 on ppcle gives gskcrypt64-8.0.55_ppc64el.deb; any other
				// arch gets the .linux.x86_64 suffix.
				cryptPackage = String.format ("gskcrypt64-%s%s.deb", gskitVersion.toString(),linuxFlavor); // $NON-NLS-1$	
				sslPackage = String.format ("gskssl64-%s%s.deb", gskitVersion.toString(),linuxFlavor); // $NON-NLS-1$	
				cmd = String.format (DEB_INSTALL_CMD,cryptPackage, sslPackage);
			}
			else if (arch.equals("x86_64") && isFipsMode(errorOutput)) {
					cryptPackage = String.format ("gskcrypt64-%s.linux.%s_pd.rpm", gskitVersion.toString(),arch); // $NON-NLS-1$	
					sslPackage = String.format ("gskssl64-%s.linux.%s_pd.rpm", gskitVersion.toString(),arch); // $NON-NLS-1$	
					// --force --nodeps lets rpm install over an existing copy without dependency
					// checks; both packages go in one rpm call.
					cmd = String.format (RPM_INSTALL_CMD,cryptPackage, sslPackage);
			}
			else {
				cryptPackage = String.format ("gskcrypt64-%s.linux.%s.rpm", gskitVersion.toString(),arch); // $NON-NLS-1$	
				sslPackage = String.format ("gskssl64-%s.linux.%s.rpm", gskitVersion.toString(),arch); // $NON-NLS-1$	
				cmd = String.format (RPM_INSTALL_CMD,cryptPackage, sslPackage);
			}
			
			imlog.info("OS is Linux");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else if (os.equals("hpux")){
			// HP-UX gets two swinstall commands, crypt first, each reading from
			// <directory>/<package>.
			String cryptCmd = String.format(HPUX_INSTALL_CMD, directory,HPUX_GSKIT_CRYPT_PKG, HPUX_GSKIT_CRYPT_PKG); // $NON-NLS-1$
			String sslCmd = String.format(HPUX_INSTALL_CMD, directory,HPUX_GSKIT_SSL_PKG, HPUX_GSKIT_SSL_PKG); // $NON-NLS-1$
						
			imlog.info("OS is hpux");
			
			cmds = new String[] {cryptCmd, sslCmd};
			imlog.info("Returning commands " + cryptCmd + "\n" + sslCmd);
		} else if (os.equals("solaris")){
			// The directory fills both the admin file path and the -d source; major 8 builds
			// package names such as gsk8cry64 and gsk8ssl64.
			String cmd = String.format (SUN_INSTALL_CMD, directory, directory, gskitVerMajor, gskitVerMajor); 
			
			imlog.info("OS is solaris");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else if (os.equals("aix")){
			// installp -acg applies from directory; with major 8 the filesets are
			// GSKit8.gskssl64.ppc.rte and GSKit8.gskcrypt64.ppc.rte.
			String cmd = String.format(AIX_INSTALL_CMD, directory, gskitVerMajor, gskitVerMajor);
			
			
			imlog.info("OS is aix");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else {
			imlog.error("Unrecognized os: " + os);
		}
		
		return cmds;
	}
	
	/**
	 * Builds commands that remove GSKit while skipping dependency checks, or returns null for an
	 * unknown os. versionString must have at least three characters: major and minor are the
	 * single characters at index 0 and 2, so "8.0.55" gives 8 and 0, and only single-digit fields
	 * are read.
	 */
	public static String[] getForceUninstallCmds(String os, String arch, String versionString) {
		String[] cmds = null;
		String major = versionString.charAt(0)+"";
		String minor = versionString.charAt(2)+"";
		String sslPackage = null;
		String cryptPackage = null;
		String cmd = null;
		
		imlog.info("Major: " +  major + ", Minor: " + minor);
		
		if (os.equals("linux")) {
			
			// Debian removal uses the fixed dpkg command naming gskcrypt64 and gskssl64 with their
			// dependencies ignored.
			if (isDebian()){
				cryptPackage = String.format (DEB_GSKIT_CRYPT_PKG, versionString); // $NON-NLS-1$	
				sslPackage = String.format (DEB_GSKIT_SSL_PKG, versionString); // $NON-NLS-1$	
				cmd = String.format (DEB_FORCE_UNINSTALL_CMD,cryptPackage, sslPackage);
			}else {
				// RPM removal names the versioned packages, e.g. gskcrypt64-8.0.55, and --nodeps
				// removes them even if other packages depend on them.
				cryptPackage = String.format ("gskcrypt64-%s", versionString); // $NON-NLS-1$	
				sslPackage = String.format ("gskssl64-%s", versionString); // $NON-NLS-1$	
				cmd = String.format (RPM_FORCE_UNINSTALL_CMD,cryptPackage, sslPackage);
			}
			
			imlog.info("OS is Linux");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else if (os.equals("hpux")) {
			String cryptCmd = String.format(HPUX_FORCE_UNINSTALL_CMD, HPUX_GSKIT_CRYPT_PKG); 
			String sslCmd = String.format(HPUX_FORCE_UNINSTALL_CMD, HPUX_GSKIT_SSL_PKG); 
						
			imlog.info("OS is hpux");
			cmds = new String[] {cryptCmd, sslCmd};
			imlog.info("Returning commands " + cryptCmd + "\n" + sslCmd);
		} else if (os.equals("solaris")) {
			// Solaris reads the admin file ./admin relative to the current directory, through
			// pkgrm -a.
			cmd = String.format(SUN_FORCE_UNINSTALL_CMD, major, major);
			
			imlog.info("OS is solaris");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else if (os.equals("aix")) {
			// AIX has no forced form here; it gets the same installp -u command as a normal
			// uninstall.
			cmd = String.format(AIX_NORMAL_UNINSTALL_CMD, major, major);
			
			imlog.info("OS is aix");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else {
			imlog.error("Unrecognized os: " + os);
		}
		
		return cmds;
	}
	
	/**
	 * Builds commands that remove GSKit with dependency checks kept, or returns null for an
	 * unknown os; only the first character of versionString is read, as the major number in the
	 * Solaris and AIX package names.
	 */
	public static String[] getNormalUninstallCmds(String os, String arch, String versionString) {
		String[] cmds = null;
		String major = versionString.charAt(0)+"";
		String cmd = null;
		
		imlog.info("Major: " +  major);
		
		if (os.equals("linux")) {
			String sslPackage = String.format ("gskssl64"); // $NON-NLS-1$	
			String cryptPackage = String.format ("gskcrypt64"); // $NON-NLS-1$	
			String gskCmd = null;
			
				// Linux removes by bare package name, so whichever version is installed is
				// removed.
				if (isDebian()){
					gskCmd = String.format (DEB_NORMAL_UNINSTALL_CMD,cryptPackage, sslPackage);
				}else {
					gskCmd = String.format (RPM_NORMAL_UNINSTALL_CMD,cryptPackage, sslPackage);
				}
			
				
			imlog.info("OS is Linux");
				cmds = new String[] {gskCmd};
				imlog.info("Returning command " + gskCmd);
		} else if (os.equals("hpux")) {
			String cryptCmd = String.format(HPUX_NORMAL_UNINSTALL_CMD, HPUX_GSKIT_CRYPT_PKG); 
			String sslCmd = String.format(HPUX_NORMAL_UNINSTALL_CMD, HPUX_GSKIT_SSL_PKG); 
						
			imlog.info("OS is hpux");
			// The SSL package is removed before the crypt package, the reverse of the install
			// order.
			cmds = new String[] {sslCmd, cryptCmd};
			imlog.info("Returning commands " + cryptCmd + "\n" + sslCmd);
		} else if (os.equals("solaris")) {
			cmd = String.format(SUN_NORMAL_UNINSTALL_CMD, major, major);
			
			imlog.info("OS is solaris");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else if (os.equals("aix")) {
			cmd = String.format(AIX_NORMAL_UNINSTALL_CMD, major, major);
			
			imlog.info("OS is aix");
			cmds = new String[] {cmd};
			imlog.info("Returning command " + cmd);
		} else {
			imlog.error("Unrecognized os: " + os);
		}
		
		return cmds;
	}
	

	
	/**
	 * Returns true only when an installed GSKit is found whose major number, the text before the
	 * first dot, equals that of toInstall; e.g. installed 8.0.55-12 against 8.0.50 compares 8 with
	 * 8 and gives true. A null or undotted version, or a prefix that is not a number, gives false.
	 */
	public static boolean isGskitInstalled(Version toInstall, String os, PrintWriter errorStream) {
		boolean installed = false;
		int major = toInstall.getMajor();
		int minor = toInstall.getMinor();
		
		String versionString = getInstalledVersion(os, major+"", minor+"", errorStream);
		imlog.info("Version String: "+ versionString);
		
		// indexOf('.') > 0 requires at least one character before the dot, so the parsed prefix is
		// never empty.
		if (versionString != null && versionString.indexOf('.')>0) {
			try {
				int installedMajor = Integer.parseInt(versionString.substring(0, versionString.indexOf('.')));
				
				imlog.info("Comparing " + major + " to " + installedMajor);
				if (installedMajor == major) { installed = true; }
			} catch (Exception e) {
				imlog.error("Could not parse versionString: " + versionString);
			}
		}
		
		imlog.info("isGksitInstalled? " + installed);
		return installed;
	}

	/**
	 * Runs the platform query tool and parses its output into a version string, returning null
	 * when nothing is found or the tool fails. A found value is cached in installedVersion, so
	 * later calls skip the query entirely.
	 */
	public static String getInstalledVersion(String os, String major, String minor, PrintWriter errorStream) {
		String cmd = null;
		String[] lines = null;
		String versionString = null;
		CommandResult result = null;
		int rc = 0;
        
		if (installedVersion != null){ 
			versionString=installedVersion;
			imlog.info("Returning cached value: "+ installedVersion);
		}
		else if (os.equals("linux")) {
			if (isDebian()){
				// The dpkg-query format has no specifiers, so major and minor are ignored and
				// whichever gskcrypt64 is installed is reported.
				cmd = String.format(DEB_CHECKGSKIT_CMD, major, minor);
			}else {
				cmd = String.format(RPM_CHECKGSKIT_CMD, major, minor);
			}
			result = CmdUtils.issueCommand(cmd, null, errorStream);
			
			rc = result.getRc();
			imlog.info("Version Check returned rc: " + rc);
			if (rc == 0 ) {
				// Output is split on the platform line separator; every line is read, and a later
				// /usr/local line overwrites an earlier version.
				lines = result.getStdout().split(System.getProperty("line.separator"));
				
				for (int i = 0; i < lines.length; i++){
					if (lines[i] == null || lines[i].isEmpty() || !lines[i].contains("gskcrypt64")) {
						imlog.error("GSKIT not found on system");
					} else {
						imlog.info("version line: "+lines[i]);
						String searchString = "gskcrypt64-";
						// endIndex points just past gskcrypt64-; e.g.
						// /usr/local:gskcrypt64-8.0.55-12.x86_64 leaves 8.0.55-12.x86_64 before
						// the suffix is stripped.
						int endIndex = lines[i].indexOf(searchString)+searchString.length();
						if ( endIndex >= 0 ) {
							// Only packages with /usr/local as install prefix are taken.
							if ( lines[i].contains("/usr/local") ) {	
								versionString = lines[i].substring(endIndex).trim();
								
								// Architecture suffixes to strip from the version
								String ext1 = ".x86_64";		
								String ext2 = ".s390x";
								String ext3 = ".ppc64le";
								String ext4 = ".ppc64";
								String ext5 = ".ppc";
								
								if (versionString.contains(ext1)) {
									versionString = versionString.replace(ext1,"");
								}
								if (versionString.contains(ext2)) {
									versionString = versionString.replace(ext2,"");
								}
								// .ppc64le is tested before .ppc64 and .ppc; removing .ppc first
								// would leave 64le behind.
								if (versionString.contains(ext3)) {
									versionString = versionString.replace(ext3,"");
								}
								if (versionString.contains(ext4)) {
									versionString = versionString.replace(ext4,"");
								}
								if (versionString.contains(ext5)) {
									versionString = versionString.replace(ext5,"");
								}
								
								imlog.info("Found version: "+versionString);
							}
						} else {
							imlog.error("Invalid format of RPM found");
						}
					}
				}
			}
		} 
		
		else if (os.equals("hpux")) {
			cmd = HPUX_CHECKGSKIT_CMD;
			result = CmdUtils.issueCommand(cmd, null, errorStream);
			
			rc = result.getRc();
			imlog.info("Version Check returned rc: " + rc);
			
			if (rc == 0) {
				String stdout = result.getStdout();
				// swlist lines starting with revision hold the version as their second
				// whitespace-separated token.
				lines = stdout.split("\n");
								
				for (String s : lines) {
					if (s.startsWith("revision")) {
						imlog.info("revision: " + s);
						String[] line = s.split("\\s+");
						
						if (line.length >= 2) {
							versionString = line[1];
							// The major check runs only when both values contain a dot; otherwise
							// nothing is tested, the loop continues, and the last revision line's
							// value stands. On a mismatch versionString is reset so a wrong major
							// is not returned.
							if (versionString.indexOf('.')>0 && major.indexOf('.')>0) {
								String[] split1 = versionString.split("[.]");
								String[] split2 = major.split("[.]");
								
								String testVals = split1[0];
								String majorVals = split2[0];
								
								imlog.info("Comparing " + testVals + " to " + majorVals + ".");
								if (testVals.equals(majorVals)) {
									imlog.info("Found version: "+versionString);
									break;
								} else {
									imlog.info("Not correct major version");
									versionString = null;
								}
							}
						} else {
							imlog.error("Invalid format of parse line");
						}
					}
				}
			}
		} 
		
		else if (os.equals("solaris")) {
			cmd = String.format(SUN_CHECKGSKIT_CMD, major);
			result = CmdUtils.issueCommand(cmd, null, errorStream);
			
			rc = result.getRc();
			imlog.info("Version Check returned rc: " + rc);
			
			if ( rc == 0 ) {
				// Each pkginfo -l line is trimmed, and the break makes the first VERSION: line
				// win.
				lines = result.getStdout().split("\n");
								
				for (String s : lines) {
					s = s.trim();
					if (s.contains("VERSION:")) {
						imlog.info("version: " + s);
						String[] line = s.split("\\s+");
						
						// Line has the form "VERSION:  <version>"
						if (line.length >= 2) {
							versionString = line[1];
							imlog.info("Found version: "+ versionString);
							break;
						} else {
							imlog.error("Invalid format of parse line");
						}
					}
				}
			}
		} 
		
		
		else if (os.equals("aix")) {
			cmd = String.format(AIX_CHECKGSKIT_CMD, major);
			result = CmdUtils.issueCommand(cmd, null, errorStream);
			
			rc = result.getRc();
			imlog.info("Version Check returned rc: " + rc);
			
			if (rc == 0 ) {
				String stdout = result.getStdout();
				lines = result.getStdout().split(":");
								
				imlog.info("version: " + stdout);
				
				// Colon-separated output; the third field holds the level
				if (lines.length >= 3) {
					versionString = lines[2];
					imlog.info("Found verison: "+versionString);
				} else {
					imlog.error("Invalid format of parse line");
				}
			}
		}
		
		else {
			imlog.error("Unrecognized OS: " + os);
		}
		
		// Only the first non-null result is trimmed and cached; a cached value is returned as it
		// is.
		if (installedVersion == null && versionString != null) {
			versionString = versionString.trim();
			installedVersion = versionString;
		}
		
		imlog.info("Returning version: "+ versionString);
		return versionString;
	}
	
	/**
	 * Reports true only when the installed version has the same major number as versionToInstall
	 * and compares lower; a different major gives false. installedGskitVrmf must parse as an OSGi
	 * Version (after the Linux rewrite), or the Version constructor throws
	 * IllegalArgumentException.
	 */
	public static boolean isInstalledGskitDownlevel(String os, String installedGskitVrmf, Version versionToInstall ) {
		boolean downlevel = false;
		
		imlog.info("Enter isInstalledGskitDownlevel");
		if (os.equals("linux")) {
			installedGskitVrmf = installedGskitVrmf.replace('-', '.').replace("le",""); // $NON-NLS-1$

			Version installedVer = new Version(installedGskitVrmf);
			imlog.info("InstalledVer: " + installedVer.toString());
			imlog.info("VerToInstall: " + versionToInstall.toString());

			if (installedVer.getMajor() != versionToInstall.getMajor()){ //There was a GSKit major version mismatch so just say it's not downlevel.
				downlevel = false;					
			}else {
				// Both sides are compared as the strings from Version.toString(), so differing
				// part counts return BAD_LENGTH from the constants instead of an ordering.
				int verComp = compareVersion(installedVer.toString(), versionToInstall.toString()); 		 	 			
				if (verComp < 0 ) {
					downlevel = true;
				}
			}
		} else if (os.equals("hpux") || os.equals("solaris") || os.equals("aix") ) {
			Version installedVer = new Version(installedGskitVrmf);
			imlog.info("InstalledVer: " + installedVer.toString());
			if (installedVer.getMajor() != versionToInstall.getMajor()){ //There was a GSKit major version mismatch so just say it's not downlevel.
				downlevel = false;					
			}else {
				
				int verComp = compareVersion(installedVer.toString(), versionToInstall.toString()); 		 	 			
				if (verComp < 0 ) {
					downlevel = true;
				}	
			}
		} else {
			imlog.error("Unrecognized OS: " + os);
		}
		
		imlog.info("isInstalledGskitDownlevel: " + downlevel); // $NON-NLS-1$
		return downlevel;
	}
	
	/**
	 * Decides whether this Linux host uses dpkg by checking which of /bin/rpm and /usr/bin/dpkg
	 * exist; if exactly one exists it decides at once. Otherwise lsb_release -i output containing
	 * Ubuntu means Debian and anything else means RPM. A firm answer is cached in the static
	 * fields.
	 */
	private static boolean isDebian(){
		boolean isDebianBased = false;
		
		imlog.info("Enter isDebian"); // $NON-NLS-1$
		
		if (!isDebianDetermined) {		
			File rpm = new File ("/bin/rpm"); // $NON-NLS-1$
			File dpkg = new File ("/usr/bin/dpkg"); // $NON-NLS-1$
			int rc;
			String lsbOutput;
			
			imlog.info(String.format("RPM program: %s, exists: "+ rpm.exists(), rpm.getAbsolutePath())); // $NON-NLS-1$
			imlog.info(String.format("DEB program: %s, exists: "+ dpkg.exists(), dpkg.getAbsolutePath())); // $NON-NLS-1$
			
			if( rpm.exists() && !dpkg.exists() ) {
				imlog.info("This is an RPM-based system"); // $NON-NLS-1$
				isDebianBased = false;
				isDebianDetermined = true;
				isDebian = false;
			} else if (!rpm.exists() && dpkg.exists()) {
				imlog.info("This is a DEBIAN-based system"); // $NON-NLS-1$
				isDebianBased = true;
				isDebianDetermined = true;
				isDebian = true;
			} else { // both or neither package tool present: ask lsb_release
				CommandResult result = CmdUtils.issueShellCommand("/usr/bin/lsb_release -i"); // $NON-NLS-1$
				
				rc = result.getRc();
				imlog.info("lsb_release -i returned rc " + rc); // $NON-NLS-1$
				
				if (rc == 0) {
					lsbOutput = result.getStdout();
					int pos = lsbOutput.indexOf("Ubuntu"); // $NON-NLS-1$
					
					if (pos >= 0) {
						imlog.info("lsb_release -i shows Ubuntu - debian"); // $NON-NLS-1$
						isDebianBased = true;
					} else {
						pos = lsbOutput.indexOf("RedHat"); // $NON-NLS-1$
						if (pos >= 0) {
							imlog.info("lsb_release -i shows RedHat - RPM"); // $NON-NLS-1$
						} else {
							imlog.info("lsb_release -i shows: " + lsbOutput + ".  Assuming RPM"); // $NON-NLS-1$ // $NON-NLS-2$
						}
					}
					isDebianDetermined = true;
					isDebian = isDebianBased;
				} // else report RPM without caching the result
			}
		} else {
			imlog.info("isDebian previously determined to be " + isDebian); // $NON-NLS-1$
			isDebianBased = isDebian;
		}
		
		imlog.info("isDebian: " + isDebianBased); // $NON-NLS-1$
		return isDebianBased;
	}
	
	
	/**
	 * Returns true when either probe reports FIPS: the sysctl output must contain
	 * crypto.fips_enabled = 1, and the /proc fallback runs only if sysctl did not report it,
	 * accepting any 1 in its output. Failing commands leave the answer false, and nothing is
	 * cached, so each call runs the probes again.
	 */
	private static boolean isFipsMode(PrintWriter errorStream) {
		boolean isFipsMode = false;
		CommandResult result = null;
		String cmd = "/usr/sbin/sysctl crypto.fips_enabled"; // $NON-NLS-1$
		String cmd1 = "cat /proc/sys/crypto/fips_enabled"; // $NON-NLS-1$
		String val = ""; // $NON-NLS-1$
		CommandResult result1 = null;
	
		int rc = -1;
    
		imlog.info("Enter isFipsMode"); // $NON-NLS-1$
        
		result = CmdUtils.issueCommand(cmd, null, errorStream);
        
		rc = result.getRc();
		imlog.info(cmd + " returned rc " + rc); // $NON-NLS-1$
		
		if (rc == 0) {
			val = result.getStdout();
			if (val == null || val.isEmpty() || !val.contains("crypto.fips_enabled = 1")) {
				imlog.info(cmd + " is null or empty.");
			} else {
				imlog.info(cmd + ": " + val);
				isFipsMode = true;
			}
		}
        
		if ( !isFipsMode ) {
			result1 = CmdUtils.issueCommand(cmd1, null, errorStream);
        
			rc = result1.getRc();
			imlog.info(cmd1 + " returned rc " + rc); // $NON-NLS-1$
            
			if (rc == 0) {
				val = result1.getStdout();
				if (val == null || val.isEmpty() || !val.contains("1")) {
					imlog.info(cmd1 + " is null or empty.");
				} else {
					imlog.info(cmd1 + ": " + val);
					isFipsMode = true;
				}
			}
		}
		imlog.info("isFipsMode: " + isFipsMode);
		return isFipsMode;
	}
	
/**
 * Compares two versions part by part after splitting on s or a dot, e.g. 1.2s5 becomes 1, 2, 5.
 * Returns 0 if all parts match, BAD_LENGTH if part counts differ, and otherwise the result for the
 * first differing part.
 */
private static int compareVersion(String string1, String string2) {
		
		String[] vals1 = string1.split("s|\\.");
		String[] vals2 = string2.split("s|\\.");
		int i = 0;
		
		if (vals1.length != vals2.length) {
			imlog.info("Version size mismatch.");
			return BAD_LENGTH;
		}
	
		// Parts are compared as text; i stops at the first unequal part or at the end.
		while (i<vals1.length && vals1[i].compareTo(vals2[i])==0) {
			i++;
		}
	
		if (i<vals1.length) {
			// A longer part counts as larger, which orders digit strings numerically when they
			// have no leading zeros: 9 against 12 gives -1, since 12 is longer.
			if (vals1[i].length() > vals2[i].length())
				return 1; // something like 1.2s2 and 1.1s1
			else if(vals1[i].length() < vals2[i].length())	
				return -1;
			else
				// When comparing 1.2s5a with 1.2s5
				return vals1[i].compareTo(vals2[i]);
			
		} else {
			return 0;
		}
	}
}
