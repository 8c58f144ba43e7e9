/*
 * A serializable value holder for one database, set once in the constructor and only read
 * afterwards.
 */
package com.syrerio.dsm.server.db2;

import java.io.Serializable;
import java.util.Locale;

/**
 * One catalogued database of an instance, saved with the instance in the instance list file. Two
 * entries are the same database when their aliases match ignoring case.
 */
public class DB2Database implements Serializable {

    private static final long serialVersionUID = 1L;

    private String databaseAlias = null;
    private String databaseName = null;
    private String databaseDirectory = null;

    public DB2Database(String alias, String name, String directory) {
        this.databaseAlias = alias;
        this.databaseName = name;
        this.databaseDirectory = directory;
    }

    public String getDatabaseAlias() {
        return this.databaseAlias;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public String getDatabaseDirectory() {
        return this.databaseDirectory;
    }

    public boolean equals(Object obj) {
        return (obj instanceof DB2Database) && this.databaseAlias.equalsIgnoreCase(((DB2Database) obj).databaseAlias);
    }

    public int hashCode() {
        // Upper-cased in the root locale so that aliases equal under equalsIgnoreCase get one
        // hash: "tsmdb1" and "TSMDB1" both hash as "TSMDB1". The alias must not be null, here or
        // in equals.
        return this.databaseAlias.toUpperCase(Locale.ROOT).hashCode();
    }
}
