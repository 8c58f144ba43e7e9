/*
 * Checks that getResponseFileText picks a template by platform. Linux gets the full text with FILE
 * and PACKAGE_LOCATION filled in, AIX and Solaris share one with LDAP and TSAMP lines, HP-UX and
 * z/OS share one without TSAMP, and Windows gets a copy name and no package location.
 */
package com.syrerio.dsm.server.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DB2ResponseFileTest {

  @Test
  void eachPlatformGetsItsTemplate() {
    String linux = DB2ResponseFile.getResponseFileText("linux", "/tmp/db2tmp/ese", "/opt/tivoli/tsm/db2");
    assertTrue(linux.startsWith("PROD=DB2_SERVER_EDITION\nLIC_AGREEMENT=ACCEPT\nFILE=/opt/tivoli/tsm/db2\nINSTALL_TYPE=CUSTOM\nPACKAGE_LOCATION=/tmp/db2tmp/ese\nLANG=BR\n"), linux);
    assertTrue(linux.endsWith("INSTALL_TSAMP=NO\nINSTALL_ITMA=NO\n"), linux);

    String aix = DB2ResponseFile.getResponseFileText("aix", "/m", "/d");
    assertTrue(aix.contains("PACKAGE_LOCATION=/m\nCOMP=LDAP_EXPLOITATION\n") && aix.contains("INSTALL_TSAMP=NO\n"), aix);
    // Equal output for equal paths shows the two platform names map to one template.
    assertEquals(aix, DB2ResponseFile.getResponseFileText("solaris", "/m", "/d"));

    String hpux = DB2ResponseFile.getResponseFileText("hpux", "/m", "/d");
    assertFalse(hpux.contains("INSTALL_TSAMP"), hpux);
    assertEquals(hpux, DB2ResponseFile.getResponseFileText("zos", "/m", "/d"));

    String windows = DB2ResponseFile.getResponseFileText("win32", "C:\\db2tmp", "C:\\tsm\\db2");
    assertTrue(windows.contains("FILE=C:\\tsm\\db2\n") && windows.contains("DB2_COPY_NAME=DB2TSM1\n"), windows);
    assertFalse(windows.contains("PACKAGE_LOCATION"), windows);
  }
}
