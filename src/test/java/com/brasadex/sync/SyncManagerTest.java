/*
 * Drives SyncManager end to end against a LocalFtpServer that is started fresh for each test. Each
 * client id gets its own local root under the temporary folder, and all clients share the remote
 * folder home/sync. Recorder captures what listeners receive, and write and read seed and inspect
 * files as UTF-8. The tests cover recording, upload, back-end processing and publishing,
 * downloading processed logs, the .revision file, progress reports, failed transfers and error
 * reporting.
 */
package com.brasadex.sync;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LocalFtpServer server;
	private File remote;

	@Before
	public void startServer() throws Exception {
		server = new LocalFtpServer(tmp.newFolder("ftp"));
		// Server-side folder that the config's remotePath "sync" maps to, used to seed and inspect
		// remote files directly.
		remote = new File(server.home, "sync");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Collects what a SyncManager hands its listeners. */
	static class Recorder extends SyncProgressListener {
		final List<String> sql = new ArrayList<String>();
		final List<Double> progress = new ArrayList<Double>();
		final List<Throwable> errors = new ArrayList<Throwable>();

		@Override
		public void onSqlRead(String statement) {
			sql.add(statement);
		}

		@Override
		public void updateProgress(double percentage) {
			progress.add(percentage);
		}

		@Override
		public void onError(Throwable e) {
			errors.add(e);
		}
	}

	private File root(String clientId) {
		return new File(tmp.getRoot(), clientId);
	}

	/**
	 * A null recorder leaves the manager without listeners.
	 */
	private SyncManager client(String clientId, Recorder recorder) {
		SyncManager manager = new SyncManager(server.config(clientId, root(clientId)));
		if (recorder != null)
			manager.addListener(recorder);
		return manager;
	}

	static void write(File file, String text) throws IOException {
		// Creating parents first lets tests seed the remote folder or a local root before any
		// client has created it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void recordAppendsStatementsToTheClientLog() throws IOException {
		SyncManager a = client("A1", null);
		a.record("insert into t values (1)");
		// The statement is trimmed and gets a single trailing semicolon, so " insert into t values
		// (2); " is stored as "insert into t values (2);".
		a.record(" insert into t values (2); ");

		File[] logs = root("A1").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("A1-\\d+\\.sql"));
		assertEquals("insert into t values (1);\ninsert into t values (2);\n", read(logs[0]));
	}

	@Test
	public void statementsOfOneClientReachAnotherThroughTheBackEnd() throws IOException {
		remote.mkdirs();
		Recorder fromA = new Recorder();
		SyncManager a = client("A1", fromA);
		a.record("insert into t values (1)");
		a.record("insert into t values (2)");
		a.sync();

		// After sync, exactly one log is on the server, and the local copy has been renamed with
		// the "synched-" prefix.
		String[] uploaded = remote.list();
		assertEquals(1, uploaded.length);
		String log = uploaded[0];
		assertTrue(new File(root("A1"), "synched-" + log).exists());

		// A stale copy left by an earlier publish is replaced by the upload.
		write(new File(remote, "processed-" + log), "stale;\n");
		final SyncManager backEnd = client("BE", null);
		final List<String> received = new ArrayList<String>();
		backEnd.process(new FileProcessorAdaptor() {
			@Override
			public void process(File file) throws IOException {
				// The copy is written beside the downloaded file, so uploadFile finds it by name
				// and overwrites the stale remote copy; the check after removeRemoteFile confirms
				// only that copy remains.
				Files.copy(file.toPath(), new File(file.getParentFile(), "processed-" + file.getName()).toPath());
				received.add(file.getName());
			}
		});
		assertEquals(Arrays.asList(log), received);
		backEnd.uploadFile("processed-" + log);
		backEnd.removeRemoteFile(log);
		assertArrayEquals(new String[] { "processed-" + log }, remote.list());

		Recorder fromB = new Recorder();
		SyncManager b = client("B1", fromB);
		b.sync();
		// B1 receives the statements in file order, and .revision then holds the log's revision
		// number followed by a newline.
		assertEquals(Arrays.asList("insert into t values (1);", "insert into t values (2);"), fromB.sql);
		assertEquals(backEnd.getFtpUtil().getRevision(log) + "\n", read(new File(root("B1"), ".revision")));

		// A1 skips its own processed file, but not that of client A10.
		write(new File(remote, "processed-A10-1.sql"), "insert into t values (3);\n");
		a.sync();
		// Only the A10 statement arrives, so A1 must match its own files by "A1-" and not by "A1"
		// alone.
		assertEquals(Arrays.asList("insert into t values (3);"), fromA.sql);
	}

	@Test
	public void syncWithNothingNewKeepsTheRevision() throws IOException {
		write(new File(remote, "processed-C1-100.sql"), "insert into t values (1);\n");
		SyncManager b = client("B1", null);
		// The second sync finds nothing new, so the revision stays at 100.
		b.sync();
		b.sync();

		assertEquals("100\n", read(new File(root("B1"), ".revision")));
	}

	@Test
	public void listRemoteFilesConnectsToFtpPortAloneAndLogsEachFile() throws IOException {
		write(new File(remote, "A1-5.sql"), "insert into t values (1);\n");
		write(new File(remote, "processed-B1-4.sql"), "insert into t values (2);\n");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// The logger's level is saved and restored in finally, so raising it to DEBUG does not
		// leak into other tests.
		Level level = FtpUtil.logger.getLevel();
		FtpUtil.logger.addAppender(appender);
		FtpUtil.logger.setLevel(Level.DEBUG);
		try {
			client("A1", null).listRemoteFiles();
		} finally {
			FtpUtil.logger.removeAppender(appender);
			FtpUtil.logger.setLevel(level);
		}

		// Each remote file name is logged on its own tab-indented line.
		assertTrue(log.toString().contains("\tA1-5.sql"));
		assertTrue(log.toString().contains("\tprocessed-B1-4.sql"));
	}

	@Test
	public void firstSyncCreatesTheRemotePathAndWorksInsideIt() throws IOException {
		SyncManager a = client("A1", null);
		a.record("insert into t values (1)");
		a.sync();

		// The first sync creates "sync" under the home and leaves nothing else there.
		assertArrayEquals(new String[] { "sync" }, server.home.list());
		assertEquals(1, remote.list().length);
	}

	@Test
	public void processHandsOnlyUploadedLogsToTheProcessorInCallbackOrder() throws IOException {
		write(new File(remote, "A1-5.sql"), "insert into t values (1);\n");
		write(new File(remote, "processed-B1-4.sql"), "insert into t values (2);\n");
		// Neither the "processed-" file nor the ".tmp" file may be handed to the processor.
		write(new File(remote, "B1-6.sql.tmp"), "insert into t values (3);\n");

		final List<String> calls = new ArrayList<String>();
		client("BE", null).process(new FileProcessor() {
			public void onBeforeBatch(long sizeInBytes) {
				calls.add("beforeBatch");
			}

			public void onBeforeProcess(long sizeInBytes) {
				calls.add("beforeProcess");
			}

			public void onByteReceived(int b) {
				// Consecutive byte callbacks collapse into one "byte" entry, so the expected list
				// does not depend on the file size.
				if (!calls.get(calls.size() - 1).equals("byte"))
					calls.add("byte");
			}

			public void process(File file) {
				calls.add("process " + file.getName());
			}

			public void onAfterProcess(File file) {
				calls.add("afterProcess");
			}

			public void onAfterBatch() {
				calls.add("afterBatch");
			}
		});

		assertEquals(Arrays.asList("beforeBatch", "beforeProcess", "byte", "process A1-5.sql", "afterProcess",
				"afterBatch"), calls);
	}

	@Test
	public void aFailedDownloadIsNeitherProcessedNorKept() throws IOException {
		write(new File(remote, "A1-5.sql"), "insert into t values (1);\n");
		final List<String> processed = new ArrayList<String>();
		// This processor deletes the remote file after onBeforeProcess, so the download that
		// follows finds nothing.
		FileProcessor removedBeforeDownload = new FileProcessorAdaptor() {
			@Override
			public void onBeforeProcess(long sizeInBytes) {
				new File(remote, "A1-5.sql").delete();
			}

			@Override
			public void process(File file) {
				processed.add(file.getName());
			}
		};
		// This processor throws during the transfer.
		FileProcessor brokenTransfer = new FileProcessorAdaptor() {
			@Override
			public void onByteReceived(int b) {
				throw new IllegalStateException("transfer broken");
			}
		};
		for (FileProcessor processor : Arrays.asList(brokenTransfer, removedBeforeDownload)) {
			try {
				client("BE", null).process(processor);
				fail();
			} catch (DataSyncException expected) {
			}
			// In both cases process must throw DataSyncException and must leave no partial local
			// copy.
			assertFalse(new File(root("BE"), "A1-5.sql").exists());
		}
		assertTrue(processed.isEmpty());
	}

	@Test
	public void progressOfEachSyncGoesUpInSmallStepsToOne() throws IOException {
		StringBuilder statements = new StringBuilder();
		for (int i = 0; i < 100; i++)
			statements.append("insert into t values (" + i + ");\n");
		Recorder recorder = new Recorder();
		SyncManager b = client("B1", recorder);
		for (int revision = 100; revision <= 200; revision += 100) {
			// Each round adds a newer processed log of 100 statements, so both the first sync and
			// a later one are checked.
			write(new File(remote, "processed-C1-" + revision + ".sql"), statements.toString());
			recorder.progress.clear();
			b.sync();

			// 100 statements allow up to about 102 reports; more than 10 shows the steps are
			// small.
			assertTrue(recorder.progress.size() > 10 && recorder.progress.size() <= 102);
			double previous = 0;
			for (double percentage : recorder.progress) {
				assertTrue(percentage >= previous && percentage <= 1);
				previous = percentage;
			}
			assertEquals(1, previous, 0);
		}
	}

	@Test
	public void failedSyncReportsTheErrorAndKeepsRevisionAndLog() throws IOException {
		Properties config = server.config("A1", root("A1"));
		config.setProperty("ftpPassword", "wrong");
		SyncManager a = new SyncManager(config);
		Recorder recorder = new Recorder();
		a.addListener(recorder);
		write(new File(root("A1"), ".revision"), "7\n");
		a.record("insert into t values (1)");

		try {
			a.sync();
			fail();
		} catch (DataSyncException expected) {
		}
		assertEquals(1, recorder.errors.size());
		assertEquals("7\n", read(new File(root("A1"), ".revision")));
		assertFalse(Arrays.asList(root("A1").list()).toString().contains("synched-"));
	}
}
