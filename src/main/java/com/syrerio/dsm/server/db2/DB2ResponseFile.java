/*
 * Builds the text of a db2 silent-install response file for a platform name by filling one of five
 * fixed templates with String.format. Each template starts with the product, license acceptance,
 * an install path for FILE and a CUSTOM install type, and continues with the same language lines.
 * The Unix templates add PACKAGE_LOCATION and component options, while the Windows template
 * instead sets the copy name, process killing and default-copy options.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;

import java.io.File;

public class DB2ResponseFile {
    /**
     * Product keyword shared by the PROD line of every template.
     */
    private static final String PRODUCT = "DB2_SERVER_EDITION";
    
    /**
     * Unlike the Linux, AIX and Solaris templates, this one has no INSTALL_TSAMP line; it also
     * serves as the default for unknown names on non-Windows hosts.
     */
    private static final String hpuxResponseFileTemplate =
        "PROD="+PRODUCT+"\n" +
        "LIC_AGREEMENT=ACCEPT\n" +
        "FILE=%s\n" +
        "INSTALL_TYPE=CUSTOM\n" +
        "PACKAGE_LOCATION=%s\n" +
        "COMP=LDAP_EXPLOITATION\n" +
        "LANG=BR\n" +
        "LANG=CN\n" +
        "LANG=CZ\n" +
        "LANG=DE\n" +
        "LANG=ES\n" +
        "LANG=FR\n" +
        "LANG=IT\n" +
        "LANG=JP\n" +
        "LANG=KR\n" +
        "LANG=PL\n" +
        "LANG=RU\n" +
        "LANG=TW\n" +
        "INSTALL_ITMA=NO\n";
    
    /**
     * Matches the AIX template except that it leaves out COMP=LDAP_EXPLOITATION.
     */
    private static final String linuxResponseFileTemplate =
        "PROD="+PRODUCT+"\n" +
        "LIC_AGREEMENT=ACCEPT\n" +
        "FILE=%s\n" +
        "INSTALL_TYPE=CUSTOM\n" +
        "PACKAGE_LOCATION=%s\n" +
        "LANG=BR\n" +
        "LANG=CN\n" +
        "LANG=CZ\n" +
        "LANG=DE\n" +
        "LANG=ES\n" +
        "LANG=FR\n" +
        "LANG=IT\n" +
        "LANG=JP\n" +
        "LANG=KR\n" +
        "LANG=PL\n" +
        "LANG=RU\n" +
        "LANG=TW\n" +
        "INSTALL_TSAMP=NO\n" +
        "INSTALL_ITMA=NO\n";
    
    private static final String aixResponseFileTemplate =
        "PROD="+PRODUCT+"\n" +
        "LIC_AGREEMENT=ACCEPT\n" +
        "FILE=%s\n" +
        "INSTALL_TYPE=CUSTOM\n" +
        "PACKAGE_LOCATION=%s\n" +
        "COMP=LDAP_EXPLOITATION\n" +
        "LANG=BR\n" +
        "LANG=CN\n" +
        "LANG=CZ\n" +
        "LANG=DE\n" +
        "LANG=ES\n" +
        "LANG=FR\n" +
        "LANG=IT\n" +
        "LANG=JP\n" +
        "LANG=KR\n" +
        "LANG=PL\n" +
        "LANG=RU\n" +
        "LANG=TW\n" +
        "INSTALL_TSAMP=NO\n" +
        "INSTALL_ITMA=NO\n";
    
    /**
     * Identical in content to the AIX template.
     */
    private static final String solarisResponseFileTemplate =
        "PROD="+PRODUCT+"\n" +
        "LIC_AGREEMENT=ACCEPT\n" +
        "FILE=%s\n" +
        "INSTALL_TYPE=CUSTOM\n" +
        "PACKAGE_LOCATION=%s\n" +
        "COMP=LDAP_EXPLOITATION\n" +
        "LANG=BR\n" +
        "LANG=CN\n" +
        "LANG=CZ\n" +
        "LANG=DE\n" +
        "LANG=ES\n" +
        "LANG=FR\n" +
        "LANG=IT\n" +
        "LANG=JP\n" +
        "LANG=KR\n" +
        "LANG=PL\n" +
        "LANG=RU\n" +
        "LANG=TW\n" +
        "INSTALL_TSAMP=NO\n" +
        "INSTALL_ITMA=NO\n";
    
    /**
     * Has a single %s, for FILE; String.format ignores the package location passed as the second
     * argument, so no PACKAGE_LOCATION line appears.
     */
    private static final String windowsResponseFileTemplate =
        "PROD="+PRODUCT+"\n" +
        "LIC_AGREEMENT=ACCEPT\n" +
        "FILE=%s\n" +
        "INSTALL_TYPE=CUSTOM\n" +
        "KILL_PROCESSES=YES\n" +
        "DB2_COPY_NAME=DB2TSM1\n" +
        "DEFAULT_COPY=YES\n" +
        "DEFAULT_CLIENT_INTERFACE_COPY=NO\n" +
        "AUTOSTART_FIRST_STEPS=NO\n" +
        "COMP=DOTNET_DATA_PROVIDER\n" +
        "LANG=BR\n" +
        "LANG=CN\n" +
        "LANG=CZ\n" +
        "LANG=DE\n" +
        "LANG=ES\n" +
        "LANG=FR\n" +
        "LANG=IT\n" +
        "LANG=JP\n" +
        "LANG=KR\n" +
        "LANG=PL\n" +
        "LANG=RU\n" +
        "LANG=TW\n";
    
    /**
     * @param platform - varable that is pass in
     * @param packageLocation - location of db2 installable media
     * @param installPath - directory that db2 is installed into
     * @return the response file
     */
    public static String getResponseFileText(String platform, String packageLocation, String installPath) {
        String responsefile = "";
        ILogger mylog = IMLogger.getLogger("DB2ResponseFile");
        mylog.info("Platform passed into getResponseFile: " + platform);
        
        // Matching is exact and case-sensitive, so "Linux" falls through to the default branch,
        // and a null platform throws NullPointerException here.
        if (platform.equals("linux")) {
            // Arguments follow template order, so linux with /media and /opt/db2 yields
            // FILE=/opt/db2 and PACKAGE_LOCATION=/media.
            responsefile = String.format(linuxResponseFileTemplate, installPath, packageLocation);
        } else if (platform.equals("hpux")) {
            responsefile = String.format(hpuxResponseFileTemplate, installPath, packageLocation);
        } else if (platform.equals("solaris")) {
            responsefile = String.format(solarisResponseFileTemplate, installPath, packageLocation);
        } else if (platform.equals("aix")) {
            responsefile = String.format(aixResponseFileTemplate, installPath, packageLocation);
        } else if (platform.equals("win32")) {
            responsefile = String.format(windowsResponseFileTemplate, installPath, packageLocation);                
        } else {
            // otherwise return default response file
            mylog.warning("Unknown os passed in.  Using default response file.");
            // For an unknown name the host's file separator picks the template: a backslash
            // selects Windows and any other separator selects the hpux one.
            if (File.separator.equals("\\")) {
                responsefile = String.format(windowsResponseFileTemplate, installPath, packageLocation);
            } else {
                responsefile =  String.format(hpuxResponseFileTemplate, installPath, packageLocation);
            }
        }
        return responsefile;
    }
    
}
