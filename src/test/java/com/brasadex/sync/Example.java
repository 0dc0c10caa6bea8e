/*
 * Runs the whole sync round trip against one in-process FTP server under a temporary folder,
 * printing each step. Client A1 records two SQL statements and syncs them up. A back end then
 * downloads each uploaded log, copies it to a "processed-" file, uploads that copy and deletes the
 * original. Client B1 syncs last and prints every statement it receives. Each role keeps its own
 * local root, and all of them share the server's remote folder.
 */
package com.brasadex.sync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Client A1 records and syncs, the back end processes and publishes, client B1 syncs and receives
 * A1's statements, all through an in-process FTP server.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("sync-example").toFile();
		LocalFtpServer server = new LocalFtpServer(new File(dir, "ftp"));

		SyncManager a = new SyncManager(server.config("A1", new File(dir, "A1")));
		a.record("insert into person values (1, 'Ana')");
		a.record("update person set name = 'Ana Maria' where id = 1");
		a.sync();
		System.out.println("A1 recorded and synced two statements");

		SyncManager backEnd = new SyncManager(server.config("BE", new File(dir, "BE")));
		final List<String> logs = new ArrayList<String>();
		// The processor only copies each file and collects its name, and publishing waits until
		// process has returned.
		backEnd.process(new FileProcessorAdaptor() {
			@Override
			public void process(File file) throws IOException {
				Files.copy(file.toPath(), new File(file.getParentFile(), "processed-" + file.getName()).toPath());
				logs.add(file.getName());
			}
		});
		// Each processed copy replaces its original on the server, so B1 sees only published logs.
		for (String log : logs) {
			backEnd.uploadFile("processed-" + log);
			backEnd.removeRemoteFile(log);
			System.out.println("back end published processed-" + log);
		}

		SyncManager b = new SyncManager(server.config("B1", new File(dir, "B1")));
		// The listener prints each statement as B1 reads it and ignores progress.
		b.addListener(new SyncProgressListener() {
			@Override
			public void onSqlRead(String sql) {
				System.out.println("B1 received: " + sql);
			}

			@Override
			public void updateProgress(double percentage) {
			}
		});
		b.sync();

		server.stop();
		// The FTP session threads never end by themselves.
		System.exit(0);
	}
}
