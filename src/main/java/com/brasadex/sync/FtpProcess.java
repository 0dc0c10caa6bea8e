/*
 * One unit of work run against a supplied Apache Commons Net FTPClient.
 */
package com.brasadex.sync;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public interface FtpProcess {

	void execute(FTPClient ftp) throws IOException, ConnectionException;
	
}
