/*
 * Manages SQL log files that share a name prefix in one local directory, creating that directory
 * on first use. appendSqlLog writes to the prefix file with the newest modification time, and
 * getRecentLog creates a prefix-millis.sql file when none matches. closeLog renames a log with a
 * synched- prefix, so later prefix lookups skip it unless the prefix itself matches the new name.
 * removeLogsBefore and getRecentLogDate scan the same directory by modification time.
 */
package com.brasadex.sync;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger logger = Logger.getLogger(FileUtil.class);
	
	private String localRootDir;
	
	public FileUtil(String localRootDir) {
		this.localRootDir = localRootDir;
	}
	
	public void removeLogsBefore(Date date, String prefix) {
		logger.debug("Deleting old files [...]");
		File file = getDirectory(localRootDir);
		File[] files = file.listFiles();
		for (File f : files) {
			// Uses <=, so a file modified exactly at date is deleted too; files whose names lack
			// the prefix are never touched.
			if (f.lastModified() <= date.getTime() && f.getName().startsWith(prefix)) {
				logger.debug("Deleting file " + f.getName() + " [...]");
				f.delete();
			}
		}
		logger.debug("Deleting old files done.");
	}
	
	public Date getRecentLogDate(String prefix) {
		logger.debug("Getting most recent file date [...]");
		File file = getDirectory(localRootDir);
		File[] files = file.listFiles();
		// Starts at the epoch, so with no matching file the result is new Date(0); strict > keeps
		// the first of equal timestamps in listing order.
		Date recent = new Date(0);
		for (File f : files) {
			if (f.lastModified() > recent.getTime() && f.getName().startsWith(prefix)) {
				recent = new Date(f
						.lastModified());
				
			}
		}
		logger.debug("Getting most recent file date done.");
		return recent;
	}

	public File getRecentLog(String prefix) throws IOException {
		logger.debug("Getting most recent log [...]");
		File file = getDirectory(localRootDir);
		File[] files = file.listFiles();
		Date recent = new Date(0);
		File latestFile = null;
		for (File f : files) {
			if (f.lastModified() > recent.getTime() && f.getName().startsWith(prefix)) {
				recent = new Date(f
						.lastModified());
				latestFile = f;
			}
		}

		// With no match, the result is whatever createNewLog returns, which is null when the file
		// could not be created.
		if (latestFile == null)
			latestFile = createNewLog(prefix);

		logger.debug("Getting most recent log done.");
		
		return latestFile;

	}

	public File createNewLog(String prefix) throws IOException {
		logger.debug("Creating new log file [...]");
		// For prefix "log" the name is log-<current millis>.sql under localRootDir.
		File file = new File(localRootDir + "/" + prefix + "-"
				+ System.currentTimeMillis() + ".sql");

		// createNewFile returns false when a file of that name already exists or cannot be made.
		if (!file.createNewFile()) {
			logger.error("Unable to create new log file");
			return null;
		}

		logger.debug("Creating new log file done.");
		
		return file;
	}

	public void closeLog(String fileName) {
		logger.debug("Closing log file " + fileName + " [...]");
		File file = new File(localRootDir + "/" + fileName);
		File newFile = new File(localRootDir + "/synched-" + fileName);
		file.renameTo(newFile);
		logger.debug("Closing log file " + fileName + " done.");
	}

	public void appendSqlLog(String sql, String prefix)
			throws IOException {

		logger.debug("Appending " + sql + " to log file [...]");
		File file = getRecentLog(prefix);

		BufferedWriter bufferedWriter = null;
		try {
			// Append mode keeps statements written by earlier calls.
			bufferedWriter = new BufferedWriter(new FileWriter(file,
					true));

			// Trims and adds a terminator only when missing: "  DELETE FROM t  " becomes "DELETE
			// FROM t;\n", while "x;" becomes "x;\n".
			sql = sql.trim();
			if (!sql.endsWith(";"))
				bufferedWriter.write(sql + ";\n");
			else
				bufferedWriter.write(sql + "\n");
		} finally {
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
		}
		
		logger.debug("Appending sql to log file done.");
	}

	private File getDirectory(String directory) {
		File workingDir = new File(directory);
		if (!workingDir.exists())
			workingDir.mkdir();

		return workingDir;
	}

}
