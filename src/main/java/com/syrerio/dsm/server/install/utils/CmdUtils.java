package com.syrerio.dsm.server.install.utils;

import com.ibm.cic.agent.core.api.ILogger;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.log.FileHandler;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;
import com.ibm.log.PDLogger;
import com.ibm.log.PDXMLFormatter;
import com.ibm.tivoli.remoteaccess.BaseProtocol;
import com.ibm.tivoli.remoteaccess.LocalWindowsProtocol;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.SSHProtocol;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.ibm.tivoli.remoteaccess.log.JLogAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 
 * A class which provides methods to issue various types of commands.
 *
 */
public class CmdUtils implements InstallConstants {
	private static ILogger mylog = IMLogger.getLogger(CmdUtils.class.getCanonicalName());
	private static LogUtils imlog = new LogUtils(mylog);
	/**
	 * Issues a command and returns the result in a CommandResult object
	 * @param command the command to issue
	 * @param env the environment variables to set
	 * @param cwd the current working directory
	 * @return a CommandResult containg the command result
	 */
	public static CommandResult issueInternalCmd(String command, String []env, String cwd){
		String returnOutput = new String();
		String returnError = new String();
		File dir = null;
		CommandResult cmdResult = null;
		Process process = null;
		int rc = 0;

		if (cwd != null) {
			dir = new File(cwd);
		}

		imlog.info("Command: "+command);

		try {
			if (env != null && env.length > 0) {
				//Get all the variables from the current environment and add the new ones to a list
				Map<String, String> currentEnv = System.getenv();
				List<String> envList = new ArrayList<String>();
				for(String name : currentEnv.keySet()){
					envList.add(name + "=" + currentEnv.get(name) );
				}
				for(String envStr : env){
					envList.add(envStr);
				}
				//Convert the list back to an array
				env = envList.toArray(env);
			}

			Runtime runtime = Runtime.getRuntime();
			if (runtime != null) {
				process = runtime.exec(command, env, dir);
				OutputWatcher outputWatcher = new OutputWatcher(process.getInputStream());
				OutputWatcher errorWatcher = new OutputWatcher(process.getErrorStream());
				outputWatcher.start();
				errorWatcher.start();
				// Both watcher threads drain stdout and stderr while waitFor blocks, so a child
				// that fills a pipe buffer cannot stall. The joins that follow make sure all
				// output has been read before getOutput is called.
				rc = process.waitFor();
				outputWatcher.join();
				errorWatcher.join();
				returnOutput = outputWatcher.getOutput();
				returnError = errorWatcher.getOutput();
				cmdResult = new CommandResult(command, returnOutput, returnError, rc);
			} else {
				//since Runtime is null use a rc of -2
				rc = RC_COMMAND_FAILED;
				cmdResult = null;
			}
		} catch (Exception ex) {
			imlog.warning("An exception occurred while issuing command");
			imlog.warning(ex.getMessage());
		}

		if (cmdResult != null) {
			imlog.info("Command: "+command);
			imlog.info("stdout:\n "+cmdResult.getStdout());
			imlog.info("stderr:\n "+cmdResult.getStderr());
			imlog.info("RC: "+cmdResult.getRc());
		} else {
			imlog.warning("Returning command not found result");
			// The placeholder uses rc -1 so callers that only check for rc 0, like checkCmd, treat
			// it as failure.
			cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
		}
		return cmdResult;
	}

	/**
	 * Issues a command as the user provided. It uses a local RXA connection to handle this.
	 * @param command the command to run
	 * @param env the environment to use when running the command
	 * @param cwd the directory to set the current working directory to.
	 * @param user the user to run the comand as
	 * @param passwd the password used for running the command
	 * @param outstream not used
	 * @return the result of the running the command, or null if the connection could not be prepared.
	 */
	public static CommandResult issueCommandAsUser(String command, String []env, String cwd, String user, byte[] passwd, PrintWriter outstream){
		// outstream is passed on but unused, and nothing extra is masked.
		return issueCommandAsUser(command, env, cwd, user, passwd, outstream, null);
	}
	
	public static CommandResult issueCommandAsUser(String command, String []env, String cwd, String user, byte[] passwd, PrintWriter outstream, String[] obscure){
		File dir = null;
		CommandResult cmdResult = null;
		BaseProtocol bp=null;
		int rc = 0;

		if (cwd != null) {
			dir = new File(cwd);
		}
		bp = getConnectionAsUser(user, passwd);
		if (bp == null) {
			return null;
		}

		String protectedCmd = "";
		try {
			// The password bytes are decoded as UTF-8 so they can be matched against the command
			// text. The masked copy is only used for logging; the real command is what gets run.
			String password = passwd != null ? new String(passwd, "UTF-8") : null;

			if(password != null) {
				// Pattern.quote makes regex metacharacters in the password match literally. The
				// replacement "xxx" holds no $ or backslash, so it is inserted as is.
				protectedCmd = command.replaceAll(Pattern.quote(password), "xxx");
			} else {
				protectedCmd = command;
			}

			// Each non-null obscure entry is masked in the logged copy, and null entries are
			// skipped.
			if (obscure != null) {
				for (int i=0; i<obscure.length; i++) {
					if (obscure[i] != null) {
						protectedCmd = protectedCmd.replaceAll(Pattern.quote(obscure[i]), "xxx");
					}
				}
			}
		} catch(UnsupportedEncodingException e) {
			imlog.error(e);
		}

		imlog.info("Command: "+protectedCmd);

		// The casts rely on getConnectionAsUser building a LocalWindowsProtocol on Windows and an
		// SSHProtocol elsewhere.
		if (isWindows) {
			if (env != null) {
				// Each entry must contain '='. Only the text between the first and second '='
				// becomes the value, and an entry without '=' throws outside the ConnectException
				// handler.
				for(String envStr : env){
					//we assume name=value
					try {
						((WindowsProtocol) bp).setEnv(envStr.split("=")[0], envStr.split("=")[1]);
					} catch(ConnectException ex){
						imlog.error("Connect exception occurred");
						imlog.error(ex);
						imlog.info("Trying to reestablish connection");
						// After a reconnect, the setEnv that failed is not repeated. The loop
						// carries on with the next entry on the new session.
						bp = getConnectionAsUser(user, passwd);
						if (bp == null) {
							rc = RC_COMMAND_FAILED;
							break;
						}
					}
				}
			}
			// rc is non-zero only when a reconnect failed, and in that case the working directory
			// and the run are both skipped.
			if (rc == 0 && cwd != null) {
				try {
					((WindowsProtocol) bp).setCurrentDirectory(dir.getAbsolutePath());	
				} catch (ConnectException ex) {
					imlog.warning("Connect exception occurred");
					imlog.warning(ex);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd);
					if (bp != null) {
						rc =0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e){
					// A missing working directory is only logged, and the command still runs in
					// the session's current directory.
					imlog.warning("Working dir not found. Continuing");
				}
			}
		} else {
			if (env != null) {
				for(String envStr : env){
					//we assume name=value
					try {
						((SSHProtocol) bp).setEnv(envStr.split("=")[0], envStr.split("=")[1]);
					} catch(ConnectException ex){
						imlog.warning("Connect exception occurred");
						imlog.warning(ex);
						imlog.info("Trying to reestablish connection");
						bp = getConnectionAsUser(user, passwd);
						if (bp == null) {
							rc = RC_COMMAND_FAILED;
							break;
						}
					}
				}
			}
			if (rc == 0 && cwd != null) {
				try {
					((SSHProtocol) bp).setCurrentDirectory(dir.getAbsolutePath());	
				} catch (ConnectException ex) {
					imlog.warning("Connect exception occurred");
					imlog.warning(ex);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd);
					if (bp != null) {
						rc =0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e){
					imlog.warning("Working dir not found. Continuing");
				}
			}
		}
		
		if (rc == 0) {
			boolean retry = true;
			// This allows at most three attempts. A retry happens only after a ConnectException
			// followed by a successful reconnect. A FileNotFoundException leaves retry false, so
			// the loop ends with rc -1 and no result.
			for (int i=0; i<3 && retry; i++) {
				retry = false;
				try {
					ProgramOutput result = null;
					if (isWindows) {
						result = ((WindowsProtocol) bp).run(command, null, 0, false, false);
						
					} else {
						result = bp.run(command);
					}
					cmdResult = new CommandResult(result.getCommandLine(), result.getStdout(), result.getStderr(), result.getReturnCode());						
					break;
				} catch (ConnectException e) {
					imlog.warning("Connect exception occurred");
					imlog.warning(e);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd);
					if (bp != null) {
						retry = true;
						rc = 0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e) {
					//Assume this is the command not found. No retries for that.
					imlog.warning("Command not found!");
					imlog.warning(e);
					rc = RC_COMMAND_NOT_FOUND;
				}
			}

			if (cmdResult != null) {
				imlog.info("Command: "+protectedCmd);
				imlog.info("stdout:\n "+cmdResult.getStdout());
				imlog.info("stderr:\n "+cmdResult.getStderr());
				imlog.info("RC: "+cmdResult.getRc());
			} else {
				imlog.warning("Returning command not found result");
				cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
			}
		}
		// Returns null when no connection could be made, or when reconnecting during env or cwd
		// setup failed (rc -2), because then the run block is skipped entirely.
		return cmdResult;
	}

	/**
	 * Issues a command through the shell as the user provided. It uses a local RXA connection to handle this.
	 * @param command the command to run
	 * @param env the environment to use when running the command
	 * @param cwd the directory to set the current working directory to.
	 * @param user the user to run the comand as
	 * @param passwd the password used for running the command
	 * @param outstream not used
	 * @return the result of the running the command, or null if the connection could not be prepared.
	 */
	public static CommandResult issueShellCommandAsUser(String command, String []env, String cwd, String user, String passwd, PrintWriter outstream){
		return issueShellCommandAsUser(command, env, cwd, user, passwd, outstream, null);
	}

	public static CommandResult issueShellCommandAsUser(String command, String []env, String cwd, String user, String passwd, PrintWriter outStream, String[] obscure){
		File dir = null;
		CommandResult cmdResult = null;
		BaseProtocol bp=null;
		int rc = 0;
		boolean obscurePassword = false;
		String protectedCmd = "";
		String shell = "/bin/sh";
		String shellOpts = "-c";

		if (cwd != null) {
			dir = new File(cwd);
		}
		bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
		if (bp == null) {
			return null;
		}

		obscurePassword = passwd != null;

		if (isWindows) {
			shell = "cmd";
			shellOpts = "/c";
		}

		// The command is wrapped into a single string for the RXA run, e.g. ls -l becomes /bin/sh
		// -c "ls -l". Double quotes inside the command are not escaped.
		command = shell + " " + shellOpts + " \"" + command + "\"";

		// Masking happens after wrapping, so the logged string shows the shell prefix with the
		// password hidden.
		if(obscurePassword) {
			protectedCmd = command.replaceAll(Pattern.quote(passwd), "xxx");
		} else {
			protectedCmd = command;
		}

		if (obscure != null) {
			for (int i=0; i<obscure.length; i++) {
				if (obscure[i] != null) {
					protectedCmd = protectedCmd.replaceAll(Pattern.quote(obscure[i]), "xxx");
				}
			}
		}

		imlog.info("Command: "+protectedCmd);
		imlog.info("Issuing command as user: "+user);

		if (isWindows) {
			if (env != null) {
				for(String envStr : env){
					//we assume name=value
					try {
						((WindowsProtocol) bp).setEnv(envStr.split("=")[0], envStr.split("=")[1]);
					} catch(ConnectException ex){
						imlog.error("Connect exception occurred");
						imlog.error(ex);
						imlog.info("Trying to reestablish connection");
						bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
						if (bp == null) {
							rc = RC_COMMAND_FAILED;
							break;
						}
					}
				}
			}
			if (rc == 0 && cwd != null) {
				try {
					((WindowsProtocol) bp).setCurrentDirectory(dir.getAbsolutePath());	
				} catch (ConnectException ex) {
					imlog.warning("Connect exception occurred");
					imlog.warning(ex);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
					if (bp != null) {
						rc =0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e){
					imlog.warning("Working dir not found. Continuing");
				}
			}
		} else {
			if (env != null) {
				for(String envStr : env){
					//we assume name=value
					try {
						((SSHProtocol) bp).setEnv(envStr.split("=")[0], envStr.split("=")[1]);
					} catch(ConnectException ex){
						imlog.warning("Connect exception occurred");
						imlog.warning(ex);
						imlog.info("Trying to reestablish connection");
						bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
						if (bp == null) {
							rc = RC_COMMAND_FAILED;
							break;
						}
					}
				}
			}
			if (rc == 0 && cwd != null) {
				try {
					((SSHProtocol) bp).setCurrentDirectory(dir.getAbsolutePath());	
				} catch (ConnectException ex) {
					imlog.warning("Connect exception occurred");
					imlog.warning(ex);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
					if (bp != null) {
						rc =0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e){
					imlog.warning("Working dir not found. Continuing");
				}
			}
		}
		
		if (rc == 0) {
			boolean retry = true;
			for (int i=0; i<3 && retry; i++) {
				retry = false;
				try {
					ProgramOutput result = null;
					if (isWindows) {
						result = ((WindowsProtocol) bp).run(command, null, 0, false, false);
					} else {
						result = bp.run(command);
					}
					cmdResult = new CommandResult(result.getCommandLine(), result.getStdout(), result.getStderr(), result.getReturnCode());
					break;
				} catch (ConnectException e) {
					imlog.warning("Connect exception occurred");
					imlog.warning(e);
					imlog.info("Trying to reestablish connection");
					bp = getConnectionAsUser(user, passwd != null ? passwd.getBytes() : null);
					if (bp != null) {
						retry = true;
						rc = 0;
					} else {
						rc = RC_COMMAND_FAILED;
					}
				} catch (FileNotFoundException e) {
					//Assume this is the command not found. No retries for that.
					imlog.warning("Command not found!");
					imlog.warning(e);
					rc = RC_COMMAND_NOT_FOUND;
				}
			}

			if (cmdResult != null) {
				// The command line reported back by RXA is masked again before logging, since it
				// is not the already masked protectedCmd.
				String issuedCmd = obscurePassword ? cmdResult.getIssuedCommand().replaceAll(Pattern.quote(passwd), "xxx") : cmdResult.getIssuedCommand();
				if (obscure != null) {
					for (int i=0; i<obscure.length; i++) {
						if (obscure[i] != null) {
							issuedCmd = issuedCmd.replaceAll(Pattern.quote(obscure[i]), "xxx");
						}
					}
				}
				imlog.info("Command: "+issuedCmd);
				// NEW_LINE comes from InstallConstants.
				imlog.info("stdout: "+NEW_LINE+cmdResult.getStdout());
				imlog.info("stderr: "+NEW_LINE+cmdResult.getStderr());
				imlog.info("RC: "+cmdResult.getRc());
			} else {
				imlog.warning("Returning command not found result");
				cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
			}
		}
		return cmdResult;
	}

	/**
	 * Issues a command and returns the result in a CommandResult object
	 * @param command the command to issue
	 * @param cwd the current working directory
	 * @param outstream the writer to write the command results to
	 * @return a CommandResult containg the command result
	 */
	public static CommandResult issueCommand(String command, String cwd, PrintWriter outStream){
		// A timeout of 0 means no watchdog thread is started.
		return issueCommandExt(command, null, cwd, null, outStream, 0);
	}

	public static CommandResult issueCommand(String command, String cwd, PrintWriter outStream, long timeout){
		return issueCommandExt(command, null, cwd, null, outStream, timeout);
	}

	public static CommandResult issueCommandExt(String command, String []env, String cwd, String obscure, PrintWriter outStream){
		return issueCommandExt(command, env, cwd, obscure, outStream, 0);
	}

	public static CommandResult issueCommandExt(String command, String []env, String cwd, String obscure, PrintWriter outStream, long timeout){
		String returnOutput = new String();
		String returnError = new String();
		File dir = null;
		CommandResult cmdResult = null;
		boolean obscurePassword = false;
		String protectedCmd = "";
		Process process = null;
		int rc = 0;

		if (cwd != null) {
			dir = new File(cwd);
		}

		obscurePassword = obscure != null;

		if(obscurePassword) {
			protectedCmd = command.replaceAll(Pattern.quote(obscure), "xxx");
		} else {
			protectedCmd = command;
		}

		imlog.info("Command: "+protectedCmd);

		try {
			if (env != null && env.length > 0) {
				//Get all the variables from the current environment and add the new ones to a list
				Map<String, String> currentEnv = System.getenv();
				List<String> envList = new ArrayList<String>();
				for(String name : currentEnv.keySet()){
					envList.add(name + "=" + currentEnv.get(name) );
				}
				for(String envStr : env){
					// Entries are appended in name=value form as given, after the inherited
					// variables.
					envList.add(envStr);
				}
				//Convert the list back to an array
				env = envList.toArray(env);
			}

			Runtime runtime = Runtime.getRuntime();

			if (runtime != null) {
				process = runtime.exec(command, env, dir);
				// A ProcessTimeout watchdog is started only for a positive timeout. With 0 or a
				// negative value, waitFor blocks until the process exits.
				if (timeout > 0) {
					new Thread(new ProcessTimeout(process, timeout)).start();
				}
				OutputWatcher outputWatcher = new OutputWatcher(process.getInputStream());
				OutputWatcher errorWatcher = new OutputWatcher(process.getErrorStream());
				outputWatcher.start();
				errorWatcher.start();
				rc = process.waitFor();
				outputWatcher.join();
				errorWatcher.join();
				returnOutput = outputWatcher.getOutput();
				returnError = errorWatcher.getOutput();
				cmdResult = new CommandResult(command, returnOutput, returnError, rc);
			} else {
				//since Runtime is null use a rc of -2
				rc = RC_COMMAND_FAILED;
				cmdResult = null;
			}
		} catch (Exception ex) {
			imlog.warning("An exception occurred while issuing command");
			imlog.warning(ex.getMessage());
		}

		if (cmdResult != null) {
			// Results go to outStream rather than imlog, so outStream must be non-null whenever
			// the command actually ran.
			outStream.printf("Command: %s"+NEW_LINE, protectedCmd);
			outStream.printf("stdout:\n %s"+NEW_LINE, cmdResult.getStdout());
			outStream.printf("stderr:\n %s"+NEW_LINE, cmdResult.getStderr());
			outStream.printf("RC: %d"+NEW_LINE, cmdResult.getRc());
		} else {
			imlog.warning("Returning command not found result");
			cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
		}
		return cmdResult;
	}
	/**
	 * Issues a command through the shell and returns the result in a CommandResult object
	 * @param command the command to issue
	 * @param env the environment variables to set ( in name=value format)
	 * @param cwd the current working directory
	 * @param obscure a string to hide in the logged command
	 * @param outstream the writer to write the command results to
	 * @return a CommandResult containg the command result
	 */
	public static CommandResult issueShellCommand(String command, String []env, String cwd, String obscure, PrintWriter outStream){
		String returnOutput = new String();
		String returnError = new String();
		File dir = null;
		CommandResult cmdResult = null;
		boolean obscurePassword = false;
		String protectedCmd;
		Process process = null;
		int rc = 0;
		String shell = "/bin/sh";
		String shellOpts = "-c";

		if (cwd != null) {
			dir = new File(cwd);
		}

		protectedCmd = command;

		obscurePassword = obscure != null;
		if(obscurePassword) {
			protectedCmd = protectedCmd.replaceAll(Pattern.quote(obscure), "xxx");
		}

		if (isWindows) {
			shell = "cmd";
			shellOpts = "/c";
		}

		imlog.info("Command: "+protectedCmd);

		try {
			if (env != null && env.length > 0) {
				//Get all the variables from the current environment and add the new ones to a list
				Map<String, String> currentEnv = System.getenv();
				List<String> envList = new ArrayList<String>();
				for(String name : currentEnv.keySet()){
					envList.add(name + "=" + currentEnv.get(name) );
				}
				for(String envStr : env){
					envList.add(envStr);
				}
				//Convert the list back to an array
				env = envList.toArray(env);
			}

			Runtime runtime = Runtime.getRuntime();
			if (runtime != null) {
				// The array form hands the command to the shell as one argument, so no extra
				// quoting is added here, unlike the string wrapping used by
				// issueShellCommandAsUser.
				process = runtime.exec(new String[] {shell, shellOpts, command}, env, dir);
				OutputWatcher outputWatcher = new OutputWatcher(process.getInputStream());
				OutputWatcher errorWatcher = new OutputWatcher(process.getErrorStream());
				outputWatcher.start();
				errorWatcher.start();
				rc = process.waitFor();
				outputWatcher.join();
				errorWatcher.join();
				returnOutput = outputWatcher.getOutput();
				returnError = errorWatcher.getOutput();
				// This stores the masked command, whereas issueCommandExt stores the raw command
				// in its result.
				cmdResult = new CommandResult(protectedCmd, returnOutput, returnError, rc);
			} else {
				//since Runtime is null use a rc of -2
				rc = RC_COMMAND_FAILED;
				cmdResult = null;
			}
		} catch (Exception ex) {
			imlog.warning("An exception occurred while issuing command");
			imlog.warning(ex);
		}

		if (cmdResult != null) {
			outStream.printf("Command: %s"+NEW_LINE, protectedCmd);
			outStream.printf("stdout:\n %s"+NEW_LINE, cmdResult.getStdout());
			outStream.printf("stderr:\n %s"+NEW_LINE, cmdResult.getStderr());
			outStream.printf("RC: %d"+NEW_LINE, cmdResult.getRc());
		} else {
			imlog.warning("Returning command not found result");
			cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
		}
		return cmdResult;
	}

	public static CommandResult issueShellCommandInternal(String command, String []env, String cwd, String obscure, LogUtils outLog){
		return issueShellCommandInternal(command, env, cwd, obscure, outLog, 0);
	}
	
	public static CommandResult issueShellCommandInternal(String command, String []env, String cwd, String obscure, LogUtils outLog, long timeout){
		String returnOutput = new String();
		String returnError = new String();
		File dir = null;
		CommandResult cmdResult = null;
		boolean obscurePassword = false;
		String protectedCmd;
		Process process = null;
		int rc = 0;
		String shell = "/bin/sh";
		String shellOpts = "-c";

		if (cwd != null) {
			dir = new File(cwd);
		}

		protectedCmd = command;

		obscurePassword = obscure != null;
		if(obscurePassword) {
			protectedCmd = protectedCmd.replaceAll(Pattern.quote(obscure), "xxx");
		}

		if (isWindows) {
			shell = "cmd";
			shellOpts = "/c";
		}

		imlog.info("Command: "+protectedCmd);

		try {
			if (env != null && env.length > 0) {
				//Get all the variables from the current environment and add the new ones to a list
				Map<String, String> currentEnv = System.getenv();
				List<String> envList = new ArrayList<String>();
				for(String name : currentEnv.keySet()){
					envList.add(name + "=" + currentEnv.get(name) );
				}
				for(String envStr : env){
					envList.add(envStr);
				}
				//Convert the list back to an array
				env = envList.toArray(env);
			}

			Runtime runtime = Runtime.getRuntime();
			if (runtime != null) {
				process = runtime.exec(new String[] {shell, shellOpts, command}, env, dir);
				if (timeout > 0) {
					new Thread(new ProcessTimeout(process, timeout)).start();
				}
				OutputWatcher outputWatcher = new OutputWatcher(process.getInputStream());
				OutputWatcher errorWatcher = new OutputWatcher(process.getErrorStream());
				outputWatcher.start();
				errorWatcher.start();
				rc = process.waitFor();
				outputWatcher.join();
				errorWatcher.join();
				returnOutput = outputWatcher.getOutput();
				returnError = errorWatcher.getOutput();
				cmdResult = new CommandResult(protectedCmd, returnOutput, returnError, rc);
			} else {
				//since Runtime is null use a rc of -2
				rc = RC_COMMAND_FAILED;
				cmdResult = null;
			}
		} catch (Exception ex) {
			imlog.warning("An exception occurred while issuing command");
			imlog.warning(ex.getMessage());
		}

		if (cmdResult != null) {
			outLog.info("Command: "+protectedCmd);

			outLog.info("stdout:"+NEW_LINE+cmdResult.getStdout());
			outLog.info("stderr:"+NEW_LINE+cmdResult.getStderr());
			outLog.info("RC: "+cmdResult.getRc());
		} else {
			imlog.warning("Returning command not found result");
			cmdResult = new CommandResult("COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", "COMMAND_NOT_FOUND", RC_COMMAND_NOT_FOUND);
		}
		return cmdResult;
	}

	public static CommandResult issueShellCommand(String command){
		return issueShellCommandInternal(command, null, null, null, imlog);
	}
	public static CommandResult issueShellCommand(String command, long timeout){
		return issueShellCommandInternal(command, null, null, null, imlog, timeout);
	}

	public static boolean checkCmd(String cmd) {
		// Returns false for any non-zero rc, including the -1 of the COMMAND_NOT_FOUND
		// placeholder.
		if (issueShellCommand(cmd).getRc() == 0)
			return true;
		else
			return false;

	}

	//timeout version
	public static boolean checkCmd(String cmd, long timeout) {
		if (issueShellCommandInternal(cmd, null, null, null, imlog, timeout).getRc() == 0)
			return true;
		else
			return false;

	}

	/**
	 * Escapes a string so that it can be passed as part of a shell command to windows
	 * @param str the string to escape
	 * @return The escaped string
	 */
	public static String windowsShellEscape(String str){
		String replaceStr = str;
		//our list of symbols to escape
		replaceStr = replaceStr.replaceAll(Pattern.quote("^"), "^^");
		replaceStr = replaceStr.replaceAll(Pattern.quote("&"), "^&");
		replaceStr = replaceStr.replaceAll(Pattern.quote("<"), "^<");
		replaceStr = replaceStr.replaceAll(Pattern.quote(">"), "^>");

		return replaceStr;
	}

	/**
	 * Turn the input fileName to a Windows short name form which removes ambiguous characters and is a shorter sting overall.
	 *
	 * Example:
	 *
	 * get the Windows Short name for: C:\Program Files\IBM\Installation Manager\eclipse\tools\imcl
	 * Short name is: C:\PROGRA~1\IBM\INSTAL~1\eclipse\tools\imcl
	 *
	 * @param fileName
	 * @return the Windows short name, or the given fileName if there were errors
	 */	
	public static String getWindowsShortName(String fileName) {
		String shortName = fileName;
		if (isWindows) {
			if (fileName != null) {
				imlog.info("Finding the Windows short name for: " + fileName);
				// %~fsI expands to the full short path of the quoted name. A single % is used
				// because the line runs through cmd /c and not from a batch file.
				String shortNameCommand = "for %I in (\"" + fileName.toUpperCase() + "\") do @echo %~fsI"; 
				CommandResult result = issueShellCommand(shortNameCommand); 
				if (result.getRc() == 0) {
					String output = result.getStdout();
					if (output != null && output.length() > 0) {
						// Strips the CRLF that echo appends, e.g. "C:\PROGRA~1\IBM\r\n" becomes
						// "C:\PROGRA~1\IBM".
						shortName = output.replaceAll("\\r\\n", ""); // Remove all of the newline characters 
						imlog.info("Short name is: " + shortName);
					} else {
						imlog.warning("Empty output when getting the Windows short name for: " + fileName);
					}
				} else {
					imlog.warning("A problem occured getting the Windows short name for: " + fileName);
				}
			} else {
				imlog.warning("getWindowsShortName called with a null fileName");
			}
		} else {
			imlog.warning("getWindowsShortName should only be called on Windows systems");
		}
		return shortName;
	}

	/**
	 * This is a static cache with one session per user name, shared by all calls. clearConnections
	 * ends every session and empties it.
	 */
	private static HashMap<String, BaseProtocol> connections = new HashMap<String, BaseProtocol>();
	private static BaseProtocol getConnectionAsUser(String username, byte[] password) {
		BaseProtocol bp = null;
		setupRXALogging();
		if (connections.containsKey(username)) {
			bp = connections.get(username);
			// getEpochTime serves as a liveness probe. If it throws, or the session has ended, the
			// cached session is evicted and a new one is built below.
			if (bp.inSession()) {
				try {
					imlog.info("Returning existing session at time: "+bp.getEpochTime());
				} catch (Exception e) {
					imlog.warning("Session timed out. Recreating");
					connections.remove(username);
					bp = null;
				}
			} else {
				connections.remove(username);
				bp = null;
			}
		} 
		if (bp == null) {
			if (isWindows) {
				bp = new LocalWindowsProtocol();
			} else {
				// This opens an SSH session to the loopback address with the user's credentials,
				// so commands run as that user.
				bp = new SSHProtocol(username, password, "127.0.0.1");
			}
			// The timeout is 180000 ms, which is three minutes.
			bp.setTimeout(180000);
			try {
				bp.beginSession();
				// A session is cached only after beginSession succeeds. On failure, null is
				// returned and nothing is cached.
				connections.put(username, bp);
				imlog.info("Created new connection for user: "+username);
			} catch(Exception e) {
				imlog.warning("Error connection with RXA");
				imlog.warning(e);
				bp = null;
			}
		} 
		return bp;
	}

	public static void clearConnections() {
		//close all connections
		for (String key : connections.keySet()) {
			try {
				connections.get(key).endSession();
			} catch (Exception ex) {
				imlog.info("Exception occured ending session");
			}
		}
		//remove connections
		connections.clear();
	}
	
	public static void stopRXALogging() {
		imlog.logEntry();
		try {
			BaseProtocol.stopLogging();
		} catch (Exception ex) {
			imlog.info("Exception stopping up RXA logging");
			imlog.info(ex);
		}
	}

	//Log RXA trace and messages to the Installation Manager native tsm_logs directory
	public static void setupRXALogging() {
		imlog.logEntry();
		// The isLogging guard makes this safe to call on every getConnectionAsUser, since the
		// handlers are attached only once.
		if (!BaseProtocol.isLogging()) {
			try {
				String fs = "/";
				// On Unix this fixed directory is used, and on Windows it is replaced below.
				String rxaLogDir = "/var/ibm/InstallationManager/logs/native/tsm_logs";
				if (isWindows) {
					fs  = "\\";
					//get the programdata and systemdrive variables
					Map<String, String> env = System.getenv();
					Set<String> keys = env.keySet();
					String sysDrive = "";
					String dataDir = "";
					for (String key : keys) {
						// Names are trimmed and compared without case because Windows environment
						// names are case-insensitive.
						if (key.trim().equalsIgnoreCase("programdata")) {
							dataDir = env.get(key);
							imlog.info("Found |"+key+"| with value |"+dataDir+"|");
						} else if (key.trim().equalsIgnoreCase("systemdrive")) {
							sysDrive = env.get(key);
							imlog.info("Found |"+key+"| with value |"+sysDrive+"|");
						}
					}
					// When neither variable is found, this falls back to C:\ProgramData. For
					// example, with only SYSTEMDRIVE=D: set, it gives D:\ProgramData.
					if (dataDir.equals("")) {
						if (sysDrive.equals("")) {
							sysDrive = "C:";
						}
						dataDir = sysDrive+fs+"ProgramData";
					}
					rxaLogDir = dataDir+"\\IBM\\Installation Manager\\logs\\native\\tsm_logs";
				}
				// A failed mkdirs does not stop setup. Creating the FileHandlers below may then
				// fail and be caught at the end.
				File rxaLog = new File(rxaLogDir);
				if (!rxaLog.exists()) {
					if (rxaLog.mkdirs()) {
						imlog.info(rxaLogDir+" was created");
					} else {
						imlog.info("Unable to create "+rxaLogDir);
						imlog.info("RXA logging may not be enabled");
					}
				} else {
					imlog.info(rxaLogDir+" already exists");
				}
				PDLogger rxaLogger = new PDLogger();
				// Trace events go to rxa_trace.log in XML form, and messages go to rxa_message.log
				// with that handler's own formatting.
				LevelFilter traceFilter = new LevelFilter("trcFilter", Level.DEBUG_MAX);
				FileHandler traceHandler = new FileHandler("trcHandler",rxaLogDir+fs+"rxa_trace.log");
				traceHandler.setFormatter(new PDXMLFormatter());
				traceFilter.addLogEventListener(traceHandler);
				LevelFilter msgFilter = new LevelFilter("msgFilter", Level.INFO);
				FileHandler messageHandler = new FileHandler("msgHandler",rxaLogDir+fs+"rxa_message.log");
				msgFilter.addLogEventListener(messageHandler);
				// The logger passes everything down to DEBUG_MAX, so the trace filter receives all
				// events while the message filter keeps INFO and above.
				rxaLogger.setLevel(Level.DEBUG_MAX);
				rxaLogger.addLogEventListener(traceFilter);
				rxaLogger.addLogEventListener(msgFilter);
				BaseProtocol.setLogger(JLogAdapter.getLogger(rxaLogger));
				BaseProtocol.startLogging();
			} catch (Exception ex) {
				imlog.info("Exception setting up RXA logging");
				imlog.info(ex);
			}
		} else {
			imlog.info("RXA logging already started");
		}
		imlog.logExit();
	}
}
