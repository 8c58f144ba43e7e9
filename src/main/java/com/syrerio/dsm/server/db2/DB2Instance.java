/*
 * Holds one DB2 instance's install state: its name, owning user, home directory, default database
 * path, cataloged databases, instance variables, shell profile lines and a password kept
 * encrypted. Instances are identified by name alone, ignoring case, so a HashSet holds at most one
 * entry per name. The static methods save such a set to INSTANCE_LIST_FILE by Java serialization,
 * read it back or delete the file with a shell command. toInstanceString renders the state as
 * key=value lines, and toScript builds a shell script that checks the caller is the instance
 * owner.
 */
package com.syrerio.dsm.server.db2;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.common.core.api.utils.EncryptionUtils;
import com.syrerio.dsm.server.install.utils.CmdUtils;
import com.syrerio.dsm.server.install.utils.InstallConstants;
import com.syrerio.dsm.server.install.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * compareTo compares names case-sensitively while equals and hashCode ignore case, so "db2inst1"
 * and "DB2INST1" are equal yet do not compare as zero.
 */
public class DB2Instance implements InstallConstants, Serializable, Comparable<DB2Instance> {

    /**
     * Files written by writeInstanceListToFile carry this value. If it changes, reading an older
     * file fails in readObject, and readInstanceListFromFile then logs the exception and returns
     * an empty set.
     */
    private static final long serialVersionUID = 1L;

    // -----------------
    // Class Variables
    // -----------------
    private static ILogger mylog = IMLogger.getLogger("DB2Instance");
    /**
     * Both loggers are static, so they are not serialized with an instance and are present again
     * after deserialization.
     */
    private static LogUtils imlog = new LogUtils(mylog);

    // -----------------
    // Private Variables
    // -----------------
    private String instanceName = null;
    private String instanceUser = null;
    /**
     * Only the EncryptionUtils result is stored, so the serialized list file holds the encrypted
     * text; getPassword decrypts it on every call.
     */
    private String encryptedPassword = null;
    private String defaultDbPath = null;
    private String instanceHomeDir = null;
    /**
     * Read through skipInstanceUpgrade rather than a getter of the usual name.
     */
    private boolean skipInstance = false;

    /**
     * The constructor creates these four lists and the shown code never nulls them, so the add
     * methods and toInstanceString need no null checks. The getters hand out the live lists, so a
     * caller's edits change this object.
     */
    private ArrayList<String> instanceVars = null;
    private ArrayList<DB2Database> databases = null;
    private ArrayList<String> userprofile = null;
    private ArrayList<String> usercshrc = null;

    private boolean secondaryNode = false;

    // ----------------
    // Constructor
    // ----------------
    public DB2Instance(String name, String userid) {
        // name must be non-null, because compareTo, equals and hashCode all call methods on it.
        this.instanceName = name;
        this.instanceUser = userid;
        this.databases = new ArrayList<DB2Database>();
        this.instanceVars = new ArrayList<String>();
        this.userprofile = new ArrayList<String>();
        this.usercshrc = new ArrayList<String>();
        this.skipInstance = false;
    }

    /**
     * DB2Database takes the alias before the name, unlike this method. An entry already present,
     * as judged by DB2Database.equals, is removed and the new one appended, so re-adding a
     * database replaces it and moves it to the end of the list; the log shows a "Removing" line
     * followed by an "Adding" line.
     */
    public void addDatabase(String dbname, String dbalias, String dbdir) {
        DB2Database newDB = new DB2Database(dbalias, dbname, dbdir);
        if (this.databases.contains(newDB)) {
            int index = this.databases.indexOf(newDB);
            DB2Database oldDB = this.databases.get(index);
            imlog.info("Removing database " + oldDB.getDatabaseName() + " -> " + oldDB.getDatabaseAlias() + " (" + oldDB.getDatabaseDirectory() + ")");
            this.databases.remove(newDB);
        }
        imlog.info("Adding database " + dbname + " -> " + dbalias + " (" + dbdir + ")");
        this.databases.add(newDB);
    }

    public void addInstanceVar(String ivar) {
        this.instanceVars.add(ivar);
    }

    public void addUsercshrcLine(String cshrcLine) {
        this.usercshrc.add(cshrcLine);
    }

    public void addUserprofileLine(String profLine) {
        this.userprofile.add(profLine);
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(DB2Instance object) {
        // Throws NullPointerException if either instance name is null.
        return this.instanceName.compareTo(object.getInstanceName());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Only the name is compared, ignoring case; user, paths, databases and password play no
        // part.
        if (obj instanceof DB2Instance) {
            DB2Instance di = (DB2Instance) obj;
            if (this.instanceName.equalsIgnoreCase(di.instanceName)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public ArrayList<DB2Database> getDatabases() {
        return this.databases;
    }

    public String getDefaultDbPath() {
        return this.defaultDbPath;
    }

    public String getInstanceHomeDir() {
        return this.instanceHomeDir;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public String getInstanceUser() {
        return this.instanceUser;
    }

    public ArrayList<String> getInstanceVars() {
        return this.instanceVars;
    }

    /**
     * Returns null when setPassword was never called; otherwise the text is decrypted afresh on
     * each call.
     */
    public String getPassword() {
        if (this.encryptedPassword == null) {
            return null;
        }
        return (EncryptionUtils.decrypt(this.encryptedPassword));
    }

    public boolean getSecondaryNode() {
        return this.secondaryNode;
    }

    public ArrayList<String> getUsercshrc() {
        return this.usercshrc;
    }

    public ArrayList<String> getUserprofile() {
        return this.userprofile;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Folded to upper case, as equals ignores case.
        return this.instanceName.toUpperCase(Locale.ROOT).hashCode();
    }

    public void setDefaultDbPath(String dbpath) {
        this.defaultDbPath = dbpath;
    }

    public void setInstanceHomeDir(String instanceHomeDir) {
        // Trims surrounding whitespace from the path, and a null argument throws
        // NullPointerException.
        this.instanceHomeDir = instanceHomeDir.trim();
    }

    public void setInstanceUser(String instanceUser) {
        this.instanceUser = instanceUser;
    }

    public void setPassword(String pw) {
        this.encryptedPassword = EncryptionUtils.encrypt(pw);
    }

    public void setSecondaryNode(boolean secondaryNode) {
        this.secondaryNode = secondaryNode;
    }

    public void setSkipInstance(boolean skip) {
        this.skipInstance = skip;
    }

    public boolean skipInstanceUpgrade() {
        return this.skipInstance;
    }

    /**
     * Fields never set print as the text "null". For instance db2inst1 owned by db2inst1 with one
     * database, the output holds the name, user, home and dftdbpath lines followed by one
     * DATABASE=alias:name:directory line. The DB2IVAR, PROFILE and CSHRC lines come after that, in
     * the order they were added.
     */
    public String toInstanceString() {

        String text = "";

        text += "instanceName=" + instanceName + NEW_LINE;
        text += "instanceUser=" + instanceUser + NEW_LINE;

        text += "instanceHome=" + this.instanceHomeDir + NEW_LINE;
        text += "dftdbpath=" + this.defaultDbPath + NEW_LINE;

        for (DB2Database db : getDatabases()) {
            text += "DATABASE=" + db.getDatabaseAlias() + ":" + db.getDatabaseName() + ":" + db.getDatabaseDirectory() + NEW_LINE;
        }

        for (String var : getInstanceVars()) {
            text += "DB2IVAR=" + var + NEW_LINE;
        }

        for (String line : getUserprofile()) {
            text += "PROFILE=" + line + NEW_LINE;
        }

        for (String line : getUsercshrc()) {
            text += "CSHRC=" + line + NEW_LINE;
        }

        return text;
    }

    /**
     * installDir goes into db2InstallDir exactly as given. The script exits with code 1 when run
     * as root and code 2 when run by any user other than db2user.
     */
    public String toScript(String installDir) {

        StringBuilder script = new StringBuilder();

        script.append("#!/bin/sh\n");
        script.append("################################################################################\n");
        script.append("# This script will check perform a few checks and recreate the db2 instance    #\n");
        script.append("# and catalog the TSM database.  If a failure occurred during an upgrade       #\n");
        script.append("# installation, this script can be used to diagnose the failure and            #\n");
        script.append("# once the issues are corrected, upgrade the TSM database.                     #\n");
        script.append("################################################################################\n");
        script.append("\n");

        script.append("db2instance=" + this.instanceName + "\n");
        script.append("db2user=" + this.instanceUser + "\n");
        script.append("db2InstallDir=" + installDir + "\n");
        script.append("currentUserid=`id -un`\n");

        script.append("if [ $currentUserid = \"root\" ]; then\n");
        script.append("  echo \"Script must be ran as instance user\"\n");
        script.append("  exit 1\n");
        script.append("fi\n");
        script.append("\n");
        
        script.append("if [ $currentUserid != $db2user ]; then\n");
        script.append("  echo \"The owner of this instance is $db2user.  The script must be ran as $db2user\"\n");
        script.append("  exit 2\n");
        script.append(" fi\n");
        script.append("\n");

        // The grep pattern is anchored at both ends, so only a db2ilist line exactly equal to the
        // instance name matches.
        script.append(" db2ilistoutput=`$db2InstallDir/instance/db2ilist | grep ^$db2instance$`\n");
        

        return script.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return instanceName;
    }

    /**
     * Uses "del" on Windows and "rm -f" elsewhere. Only the command's return code decides the
     * result, true for 0.
     */
    public static boolean deleteInstanceFile() {

        File fInstanceFile = new File(INSTANCE_LIST_FILE);

        String cmd = null;

        if (isWindows) {
            cmd = "del " + fInstanceFile.getAbsolutePath();
        } else {
            cmd = "rm -f " + fInstanceFile.getAbsolutePath();
        }

        imlog.logEntry();

        imlog.info("Instance File: " + fInstanceFile.getAbsolutePath());

        // With -f, rm also returns 0 when the file is already absent, so on non-Windows systems a
        // missing file still counts as deleted.
        int rc = CmdUtils.issueShellCommand(cmd).getRc();

        imlog.logExit();

        if (rc == 0) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static HashSet<DB2Instance> readInstanceListFromFile() {
        File fInstanceFile = new File(INSTANCE_LIST_FILE);
        HashSet<DB2Instance> instances = new HashSet<DB2Instance>();

        if (fInstanceFile.exists()) {
            try (ObjectInputStream objectIn = new ObjectInputStream(new BufferedInputStream(
                        new FileInputStream(fInstanceFile.getAbsolutePath())))) {

                Object object = objectIn.readObject();

                if (object instanceof HashSet) {
                    HashSet<Object> set = (HashSet<Object>) object;
                    // keep only the entries that really are instances
                    for (Object o : set) {
                        // Elements of other types are silently dropped. Re-adding through this
                        // set's equals keeps one entry per case-insensitive name.
                        if (o instanceof DB2Instance) {
                            instances.add((DB2Instance) o);
                        }
                    }
                } else {
                    return instances;
                }
            } catch (Exception e) {
                imlog.warning(e);
            }
        } else {
            imlog.info("No instance list file was found.");
        }
        return instances;
    }

    /**
     * write hashset serialized object to the instance list file
     * 
     * @param instances
     */
    public static void writeInstanceListToFile(HashSet<DB2Instance> instances) {

        // Errors are logged, not thrown, so the caller gets no signal that the write failed.
        File fInstanceFile = new File(INSTANCE_LIST_FILE);
        imlog.logEntry();
        // Creates any missing parent directories first, since FileOutputStream does not create
        // them.
        if (!fInstanceFile.getParentFile().exists()) {
            boolean created = fInstanceFile.getParentFile().mkdirs();
            imlog.info("instance file directory doesnt exist. Creating with result: " + created);
        }
        if (fInstanceFile.exists()) {
            // The old file is deleted before the new stream opens, so the result holds only this
            // set.
            boolean deleted = fInstanceFile.delete();
            imlog.info("Object file existed. Deleting with result: " + deleted);
        }
        try (ObjectOutputStream objectOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fInstanceFile)))) {
            objectOut.writeObject(instances);
            objectOut.flush();
        } catch (Exception e) {
            imlog.warning(e);
        }
        imlog.logExit();
    }

}
