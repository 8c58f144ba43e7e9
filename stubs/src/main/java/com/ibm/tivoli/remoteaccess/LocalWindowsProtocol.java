// Stand-in for the remote-execution library: a session on this Windows machine.
package com.ibm.tivoli.remoteaccess;

public class LocalWindowsProtocol extends WindowsProtocol {
}
