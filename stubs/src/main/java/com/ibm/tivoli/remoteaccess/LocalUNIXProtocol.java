// Stand-in for the remote-execution library: a session on this UNIX machine.
package com.ibm.tivoli.remoteaccess;

public class LocalUNIXProtocol extends BaseProtocol {
}
