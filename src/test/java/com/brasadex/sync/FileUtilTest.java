/*
 * Checks FileUtil against logs in a temporary folder whose modification times are set by hand. It
 * covers the newest date among files with a given prefix, the epoch when nothing matches or the
 * folder is missing, and deletion of prefixed logs up to a cut-off date.
 */
package com.brasadex.sync;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File log(String name, long modified) throws IOException {
		File file = tmp.newFile(name);
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void removesOldLogsOfThePrefixAndFindsTheNewestDate() throws IOException {
		File old = log("synched-A1-1.sql", 1000000L);
		File bound = log("synched-A1-2.sql", 2000000L);
		File recent = log("synched-A1-3.sql", 3000000L);
		File current = log("A1-4.sql", 1000000L);
		FileUtil util = new FileUtil(tmp.getRoot().getPath());

		assertEquals(new Date(3000000L), util.getRecentLogDate("synched-"));
		assertEquals(new Date(0), util.getRecentLogDate("B1"));

		// bound's time equals the cut-off and is still removed, so the cut-off is inclusive;
		// current is just as old but lacks the prefix, so it stays.
		util.removeLogsBefore(new Date(2000000L), "synched-");
		assertFalse(old.exists());
		assertFalse(bound.exists());
		assertTrue(recent.exists());
		assertTrue(current.exists());

		// A folder that does not exist yields the epoch and lets the removal pass without an
		// exception.
		FileUtil missing = new FileUtil(new File(tmp.getRoot(), "missing").getPath());
		assertEquals(new Date(0), missing.getRecentLogDate("synched-"));
		missing.removeLogsBefore(new Date(), "synched-");
	}
}
