/*
 * Tests FtpUtil's name parsing and remote listing, and FtpTemplate's session reuse and idle
 * logout, against a fresh LocalFtpServer for each test.
 */
package com.brasadex.sync;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LocalFtpServer server;

	@Before
	public void startServer() throws Exception {
		server = new LocalFtpServer(tmp.newFolder("ftp"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void revisionIsTheNumberAfterTheLastDash() {
		FtpUtil ftp = new FtpUtil(server.config("A1", tmp.getRoot()));
		// The revision is the number between the last dash and the extension: "A1-42.sql" gives
		// 42, while a non-number or a name with no dash gives -1.
		assertEquals(42, ftp.getRevision("A1-42.sql"));
		assertEquals(-1, ftp.getRevision("A1-x.sql"));
		assertEquals(-1, ftp.getRevision("archive"));
	}

	@Test
	public void filesAfterDateSkipsOlderThanADayAndThoseHeldLocally() throws Exception {
		File remote = new File(server.home, "sync");
		File root = tmp.newFolder("A1");
		SyncManagerTest.write(new File(remote, "A1-1.sql"), "insert into t values (1);\n");
		// This file is three days older than the given date, so it is skipped.
		new File(remote, "A1-1.sql").setLastModified(System.currentTimeMillis() - 3 * 86400000L);
		SyncManagerTest.write(new File(remote, "A1-2.sql"), "insert into t values (2);\n");
		SyncManagerTest.write(new File(remote, "A1-3.sql"), "insert into t values (3);\n");
		// A1-3 already sits in the local root, so it is not fetched again, even though its remote
		// copy is recent.
		SyncManagerTest.write(new File(root, "A1-3.sql"), "insert into t values (3);\n");

		final List<String> fetched = new ArrayList<String>();
		new FtpUtil(server.config("A1", root)).getRemoteFilesAfter(new Date(), "", "processed",
				new FileProcessorAdaptor() {
					@Override
					public void process(File file) {
						fetched.add(file.getName());
					}
				});
		assertEquals(Arrays.asList("A1-2.sql"), fetched);
	}

	@Test
	public void templateReusesItsSessionAndLogsOutWhenIdle() throws Exception {
		// The last argument is the idle time in milliseconds; after 500 ms without use, the
		// template logs out.
		FtpTemplate template = new FtpTemplate("127.0.0.1", server.port(), "sync", "secret", "sync", null, null,
				500);
		final List<FTPClient> clients = new ArrayList<FTPClient>();
		FtpProcess process = new FtpProcess() {
			public void execute(FTPClient ftp) {
				clients.add(ftp);
			}
		};
		template.execute(process);
		template.execute(process);
		// Both calls get the same FTPClient, and the server counts a single login.
		assertSame(clients.get(0), clients.get(1));
		assertEquals(1, server.statistics().getTotalLoginNumber());

		// Polls for up to about five seconds until the idle logout has closed the connection.
		for (int i = 0; i < 50 && server.statistics().getCurrentConnectionNumber() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, server.statistics().getCurrentConnectionNumber());

		// After the idle logout, a call opens a new session and logs in a second time.
		template.execute(process);
		assertNotSame(clients.get(1), clients.get(2));
		assertEquals(2, server.statistics().getTotalLoginNumber());
	}

	@Test
	public void executeStartedDuringAnIdleLogoutRunsOnANewSession() throws Exception {
		final CountDownLatch loggingOut = new CountDownLatch(1);
		FtpTemplate template = new FtpTemplate("127.0.0.1", server.port(), "sync", "secret", "sync", null, null,
				200) {
			@Override
			protected void logout() throws ConnectionException {
				loggingOut.countDown();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				super.logout();
			}
		};
		FtpProcess list = new FtpProcess() {
			public void execute(FTPClient ftp) throws IOException {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				ftp.listFiles();
			}
		};
		template.execute(new FtpProcess() {
			public void execute(FTPClient ftp) {
			}
		});
		assertTrue(loggingOut.await(5, TimeUnit.SECONDS));
		template.execute(list);
	}
}
