/*
 * Keeps one FTP connection open across calls and closes it after it sits idle. execute logs in
 * lazily, connecting, authenticating and changing into the remote root directory (creating it if
 * missing), then hands the client to an FtpProcess; any failure becomes a ConnectionException. The
 * constructor starts a thread that loops forever, sleeping ftpTtl in TimeUnit.MICROSECONDS per
 * pass and logging out once the last execute began at least ftpTtl ms ago and none is running.
 * lastAccessTime, the processing flag, loggedIn and client are shared between that thread and
 * callers of execute.
 */
package com.brasadex.sync;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;

public class FtpTemplate {

	private static final Logger logger = Logger.getLogger(FtpTemplate.class);
	
	private String server;
	private Integer port;
	private String username;
	private String password;
	
	/**
	 * True only after login succeeded; logout resets it together with client, so the next execute
	 * logs in again.
	 */
	private boolean loggedIn = false;
	private boolean processing = false;
	
	private FTPClient client;
	/**
	 * Set at construction and at the start of each execute; the idle check measures from here.
	 */
	private long lastAccessTime;

	private String remoteRootDirectory;
	
	private InetAddress localAddress;
	private Integer localPort;
	
	public FtpTemplate(final String server, final Integer port,
			final String username, final String password, String remoteDirectory,
			InetAddress localAddress, Integer localPort, final long ftpTtl) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
		lastAccessTime = System.currentTimeMillis();
		
		remoteRootDirectory = remoteDirectory;
		
		this.localAddress = localAddress;
		this.localPort = localPort;
		
		// Runs for the life of the program; nothing in the loop ever leaves it.
		new Thread() {
			@Override
			public void run() {

				while (true) {

					try {

						TimeUnit.MICROSECONDS.sleep(ftpTtl);
						// Logs out only after at least ftpTtl ms since the last execute, and never
						// while an execute is running; an execute starting meanwhile waits for it.
						synchronized (FtpTemplate.this) {
							if (System.currentTimeMillis() - lastAccessTime >= ftpTtl) {
								if (loggedIn && !isProcessing()) 
									logout();
							}
						}

					} catch (Throwable e) {
						// Catching Throwable keeps the watcher loop alive after any failure in
						// sleep or logout.
						logger.warn("Unexpected exception occurred while managing ftp connection " + e);
						e.printStackTrace();
					}

				}

			}
		}.start();

	}

	public void execute(FtpProcess process) throws ConnectionException {
		// Marks the template busy before anything else, so the watcher will not log out during the
		// login or the process.
		setProcessing(true);
		lastAccessTime = System.currentTimeMillis();
		try {

			// An existing session is reused; only the first call, or the first after an idle
			// logout, pays for connect and login.
			if (!loggedIn) {
				client = login();
				loggedIn = true;
			}
			
			process.execute(client);

		} catch (Throwable e) {
			// Everything, including a ConnectionException thrown by the process itself, is
			// rewrapped in a new ConnectionException.
			logger.error("Unable to continue FTP transaction due to error " + e.toString());
			throw new ConnectionException("Unable to continue FTP transaction", e);
		} finally {
			// Cleared even on failure, otherwise the watcher would never log out again.
			setProcessing(false);
		}
	}

	protected FTPClient login() throws ConnectionException {
		FTPClient ftp = new FTPClient();

		logger.debug("Logging in to ftp server [...]");
		
		try {
			
			logger.debug("Connecting to host " + server + ":" + port + " via " + localAddress + ":" + localPort);

			// Binding to a local address and port happens only when all three values are set;
			// otherwise the connection uses the set port, or the default one, and any local address.
			if (port != null && localAddress != null && localPort != null) 
				ftp.connect(server, port, localAddress, localPort);
			 else if (port != null)
				ftp.connect(server, port);
			 else 
				ftp.connect(server);
			
		} catch (SocketException e) {
			throw new ConnectionException("Unable to connect to server '"
					+ server + "' caused by " + e, e);
		} catch (IOException e) {
			throw new ConnectionException("Unable to connect to server '"
					+ server + "' caused by " + e, e);
		}

		try {
			// login returns false for rejected credentials rather than throwing, so that case is
			// turned into an exception here.
			if (!ftp.login(username, password)) {
				throw new ConnectionException("Unable to login to server '"
						+ server + "' using '" + username + "'");
			}
		} catch (IOException e) {
			throw new ConnectionException("Unable to login to server '"
					+ server + "' using '" + username + "' caused by " + e, e);
		}

		try {
			changeToRoot(ftp);
		} catch (IOException e) {
			throw new ConnectionException(
					"Unable to change to root directory " + remoteRootDirectory 
							+ "' caused by " + e, e);
		}

		logger.debug("Login successful!");
		
		return ftp;
	}

	protected void logout() throws ConnectionException {

		// No-op when no client was ever created or it was already cleared.
		if (client == null)
			return;
		
		logger.debug("Logging out from ftp server [...]");
		
		try {

			client.logout();
			client.disconnect();
			logger.debug("Logout successful!");

		} catch (Exception e) {
			logger.warn("Unable to disconnect gracefully from server '"
					+ server + "'");
		} finally {
			// Reset even when logout or disconnect failed, so a broken session is dropped instead
			// of reused.
			loggedIn = false;
			client = null;
		}
	}

	private void changeToRoot(FTPClient ftp) throws IOException, ConnectionException {
		// Tries the directory first; only when that fails is it created and entered again, and
		// either failure aborts login.
		if (!ftp.changeWorkingDirectory(remoteRootDirectory)) {
			
			if (!ftp.makeDirectory(remoteRootDirectory) || !ftp.changeWorkingDirectory(remoteRootDirectory)) {
				throw new ConnectionException("Unable to change to root directory "
						+ remoteRootDirectory);
			}
			
		}
	}

	/**
	 * Both accessors are synchronized so the watcher thread sees the flag written by the thread
	 * running execute.
	 */
	public synchronized boolean isProcessing() {
		return processing;
	}

	public synchronized void setProcessing(boolean processing) {
		this.processing = processing;
	}
}
