package com.syrerio.dsm.server.db2;

/**
 * Marks the classes that issue DB2 commands. It has no members.
 */
public interface DB2Commands {
}
