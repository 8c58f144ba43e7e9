// Stand-in for the logging library: formats events as XML.
package com.ibm.log;

import java.util.logging.XMLFormatter;

public class PDXMLFormatter extends XMLFormatter {
}
