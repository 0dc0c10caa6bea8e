package com.brasadex.sync;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 and a free port, with one user "sync" who may write in home.
 */
public class LocalFtpServer {

	public final File home;
	private final DefaultFtpServer server;

	public LocalFtpServer(File home) throws FtpException {
		this.home = home;
		home.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, and port() reads back the one actually bound.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("sync");
		user.setPassword("secret");
		// The user's home is the absolute path, so a relative home folder still resolves after
		// start.
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		server = (DefaultFtpServer) factory.createServer();
		server.start();
	}

	/** Settings of a client of this server, with ftpPort alone set. */
	public Properties config(String clientId, File localRoot) {
		Properties props = new Properties();
		props.setProperty("clientId", clientId);
		props.setProperty("localRoot", localRoot.getPath());
		props.setProperty("remotePath", "sync");
		props.setProperty("ftpServer", "127.0.0.1");
		props.setProperty("ftpPort", String.valueOf(port()));
		props.setProperty("ftpUser", "sync");
		props.setProperty("ftpPassword", "secret");
		props.setProperty("ftpTtlMs", "60000");
		return props;
	}

	public int port() {
		return server.getListener("default").getPort();
	}

	/**
	 * Live counters of logins and open connections, which tests read to check session reuse and
	 * idle logout.
	 */
	public FtpStatistics statistics() {
		return server.getServerContext().getFtpStatistics();
	}

	public void stop() {
		server.stop();
	}
}
