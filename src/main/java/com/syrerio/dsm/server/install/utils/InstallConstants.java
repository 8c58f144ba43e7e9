/*
 * Constants shared by the install utilities, declared in an interface so that implementing classes
 * such as DeleteDirectory use them without qualification. The Windows check is made once, and the
 * line ending and instance list path follow from it. The locale map turns a language code into the
 * code DB2 accepts.
 */
package com.syrerio.dsm.server.install.utils;

import java.io.File;
import java.util.HashMap;

public interface InstallConstants {

  /**
   * A backslash path separator is taken to mean Windows; the value is fixed when the interface is
   * first initialized.
   */
  static final boolean isWindows = (File.separatorChar == '\\');
  static final String NEW_LINE = (isWindows) ? "\r\n" : "\n";

  // file that holds the serialized instanceList object.
  static final String INSTANCE_LIST_FILE = (isWindows) ? System.getenv("PROGRAMDATA") + "\\" + "IBM\\TIVOLI\\TSM\\instanceList.obj" : "/etc/tivoli/tsm/instanceList.obj";

  // generic return codes for scripts
  static final int RC_OK = 0;
  /**
   * The generic failures are negative and the script-specific codes start at 100, so neither
   * clashes with RC_OK.
   */
  static final int RC_COMMAND_NOT_FOUND = -1;
  static final int RC_COMMAND_FAILED = -2;

  // Specific return codes for scripts
  static final int RC_NO_DATABASES_FOUND = 100;
  static final int RC_INSTANCE_EXISTS = 101;
  static final int RC_NO_ADMINS_EXIST = 102;

  // IM platform names
  static final String PLATFORM_AIX = "aix";
  static final String PLATFORM_HPUX = "hpux";
  static final String PLATFORM_SOLARIS = "solaris";
  static final String PLATFORM_LINUX = "linux";
  static final String PLATFORM_WINDOWS = "win32";

  static final String TSM_DB_COPY_NAME = "DB2TSM1";

  static final int BAD_LENGTH = -9999;

  static final String GSKIT_INSTALLED_VERSION = "user.TSM_GSKIT_INSTALLED_VERSION";

  // maps language codes to the locale codes supported by DB2
  static final HashMap<String, String> DB2_SUPPORTED_LOCALES = new HashMap<String, String>() {

	// Needed because the anonymous HashMap subclass is Serializable.
	private static final long serialVersionUID = 1L;

	{
      put("ar", "ar");
      put("br", "br");
      // Several codes share one DB2 code: "pt" and "br" both give "br", and "ja" gives "jp".
      put("pt", "br");
      put("bg", "bg");
      put("cn", "cn");
      put("tw", "tw");
      put("hr", "hr");
      put("cz", "cz");
      put("cs", "cz");
      put("dk", "dk");
      put("da", "dk");
      put("nl", "nl");
      put("en", "en");
      put("fi", "fi");
      put("fr", "fr");
      put("de", "de");
      put("el", "el");
      put("hu", "hu");
      put("id", "id");
      put("it", "it");
      put("jp", "jp");
      put("ja", "jp");
      put("kr", "kr");
      put("ko", "kr");
      put("lt", "lt");
      put("no", "no");
      put("pl", "pl");
      put("ro", "ro");
      put("ru", "ru");
      put("sk", "sk");
      put("sl", "sl");
      put("se", "se");
      put("sv", "se");
      put("tr", "tr");
      // get returns null for a language not listed, so callers must handle an unsupported code.
      put("zh", "zh");
    }
  };

}
