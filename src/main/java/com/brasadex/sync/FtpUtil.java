/*
 * Builds an FtpTemplate from configuration properties and runs file operations through it: remote
 * delete, upload under a temporary .tmp name followed by rename, listing, and download of missing
 * remote files into a local root. Downloads sort the listing, report its total size to a
 * FileProcessor, then for each selected file write it locally while passing every byte to the
 * processor, call process and onAfterProcess, and end with onAfterBatch. The revision-based
 * getRemoteFiles selects names carrying a number above a given revision; the deprecated variant
 * selects by server timestamp. Both check that each target resolves inside the local root before
 * writing.
 */
package com.brasadex.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

public class FtpUtil {
	public static final Logger logger = Logger.getLogger(FtpUtil.class);

	private FtpTemplate ftpTemplate;
	private String localRootDirectory;

	public FtpUtil(Properties conf) {
		
		String remoteRootDirectory = conf.getProperty("remotePath");
		
		//ftp properties
		String server = conf.getProperty("ftpServer");
		String username = conf.getProperty("ftpUser");
		String password = conf.getProperty("ftpPassword");
		// ftpTtlMs must be present and numeric; Long.parseLong throws NumberFormatException
		// otherwise, so construction fails.
		long ftpTtl = Long.parseLong(conf.getProperty("ftpTtlMs"));
		localRootDirectory = conf.getProperty("localRoot");
		
		// A missing or blank ftpPort becomes null, which makes FtpTemplate connect on the client's
		// default port; ftpLocalPort is handled the same way.
		Integer port = (conf.getProperty("ftpPort") != null && conf.getProperty("ftpPort").trim().length() != 0) ? Integer.valueOf(conf
				.getProperty("ftpPort")) : null;
		
		String localAddressString = (conf.getProperty("ftpLocalAddress") != null && conf.getProperty("ftpLocalAddress").trim().length() != 0) ? conf
				.getProperty("ftpLocalAddress") : null;
		
		Integer localPort = (conf.getProperty("ftpLocalPort") != null && conf.getProperty("ftpLocalPort").trim().length() != 0) ? Integer.valueOf(conf
				.getProperty("ftpLocalPort")) : null;

		InetAddress localAddress = null;
		if (localAddressString != null) {
			logger.debug("Binding to local address " + localAddressString + " [...]");
			try {
				localAddress = InetAddress.getByName(localAddressString);
			} catch (UnknownHostException e) {
				// An unresolvable local address is only printed; localAddress stays null, so the
				// connection binds to no local address.
				e.printStackTrace();
			}
		}
		
		ftpTemplate = new FtpTemplate(server, port, username,
				password, remoteRootDirectory, localAddress, localPort, ftpTtl);
	}

	public void removeRemoteFile(final String filename) throws ConnectionException {
		ftpTemplate.execute(new FtpProcess() {

			@Override
			public void execute(FTPClient ftp) throws IOException,
					ConnectionException {
				logger.debug("Removing remote file " + filename + " [...]");
				// A failed delete is logged, not thrown, so the caller sees success.
				if (!ftp.deleteFile(filename)) {
					logger.error("Unable to delete remote file " + filename);
				}
			}

		});
	}

	public void uploadFile(final String filename, final boolean overwrite) {

		// The local path joins root and filename, while the remote side uses only file.getName()
		// inside the remote root.
		final String path = localRootDirectory + File.separator + filename;
		checkExistDirectory(localRootDirectory);

		ftpTemplate.execute(new FtpProcess() {
			public void execute(FTPClient ftp) throws IOException,
					ConnectionException {

				logger.debug("Uploading file " + path + ", overwrite is "
						+ overwrite + " [...]");

				File file = new File(path);
				FileInputStream in = new FileInputStream(file);
				try {
					/*
					 * upload to temporary file
					 */
					if (ftp.deleteFile(file.getName() + ".tmp")) 
						logger.warn("Possible previous failed transaction detected. Removing temporary files [...]");
					
					// Uploads the whole file under the .tmp name first; a stale .tmp left by an
					// earlier failed run was deleted just before.
					if (!ftp.storeFile(file.getName() + ".tmp", in)) 
						throw new ConnectionException(
									"Unable to upload temporary file for " + path + ". Possible network connection problem. Please try again. ");
				} finally {
					// The stream is closed before the rename whether or not the upload succeeded.
					in.close();
				}

				logger.debug("Applying changes to remote file " + path
						+ " [...]");
				
				//check if remote already exists
				if (overwrite) {
					// Clearing the target lets the rename take its name; false here, such as for a
					// file not yet on the server, is not treated as an error.
					if (ftp.deleteFile(file.getName())) {
						logger.info("File " + path + " already exist. Overwriting [...]");
					}
				}

				// The rename is the commit step; until it succeeds the real name is never half
				// written, and the download loops skip .tmp names.
				if (!ftp.rename(file.getName() + ".tmp", file.getName())) {
					throw new ConnectionException(
							"Unable to commit changes to file " + path + ". Possible network connection problem. Please try again. ");
				}
			}
		});

	}

	public void uploadFile(String filename) throws ConnectionException {
		// Overwrites any remote file of the same name.
		uploadFile(filename, true);
	}

	public void getRemoteFiles(String includePrefix,
			String excludePrefix, FileProcessor processor) throws ConnectionException {
		// Revision 0 fetches every file whose name carries a positive revision; names without one
		// get -1 and are skipped.
		getRemoteFiles(0, includePrefix, excludePrefix, processor);
	}

	@Deprecated
	public void getRemoteFilesAfter(final Date date, 
			final String includePrefix,
			final String excludePrefix, 
			final FileProcessor processor)
			throws ConnectionException {
		ftpTemplate.execute(new FtpProcess() {
			public void execute(FTPClient ftp) throws IOException,
					ConnectionException {
				logger.debug("Getting recent files including '" + includePrefix
						+ "*' and excluding '" + excludePrefix
						+ "*'" + (date != null ? " from " + date : " all dates"));

				FTPFile[] files = ftp.listFiles();
				// Oldest first by server timestamp, so the processor sees files in time order.
				Arrays.sort(files, new Comparator<FTPFile>() {

					@Override
					public int compare(FTPFile f1, FTPFile f2) {
						return Long.compare(f1.getTimestamp().getTimeInMillis(), f2
								.getTimestamp().getTimeInMillis());
					}

				});

				/*
				 * Calculate total size
				 */
				long sizeInBytes = 0;
				for (int i = 0; i < files.length; i++) {
					// The total counts every listed entry, including .tmp files, directories and
					// files skipped below, so it can exceed the bytes actually downloaded.
					sizeInBytes += files[i].getSize();
				}
				processor.onBeforeBatch(sizeInBytes);

				for (int i = 0; i < files.length; i++) {

					final Date fileDate = files[i].getTimestamp().getTime();
					
					//skip temp file
					if (files[i].getName().endsWith(".tmp"))
						continue;
					
					/*
					 * Skip files older than one day before the requested time,
					 * or already present locally
					 */
					if (date != null) {
						final File file = new File(localRootDirectory + File.separator + files[i].getName());
						
						// The cutoff is one day (86400000 ms) before date: with date at noon, a
						// file stamped 25 hours earlier is skipped, one stamped 23 hours earlier
						// is kept.
						if (fileDate.getTime() < date.getTime() - 86400000L) 
							continue;
						else if (file.exists()) 
							continue;
					}

					// Directories are excluded; a name must start with includePrefix and must not
					// start with excludePrefix.
					if (files[i].isFile()
							&& files[i].getName().startsWith(includePrefix)
							&& !files[i].getName().startsWith(excludePrefix)) {

						processor.onBeforeProcess(files[i].getSize());
						checkExistDirectory(localRootDirectory);

						final File file = new File(localRootDirectory
								+ File.separator + files[i].getName());

						// Comparing canonical paths rejects remote names such as ../x that would
						// resolve outside the local root.
						if (!isInLocalRoot(file)) {
							logger.warn("Skipping remote file " + files[i].getName() + " outside local root");
							continue;
						}

						// When date is null no earlier existence check ran, so this test is what
						// keeps local files from being overwritten.
						if (!file.exists()) {
						
							final FileOutputStream fos = new FileOutputStream(
									file);
							// Forwards bytes one at a time to both the file and the processor,
							// unbuffered.
							OutputStream stream = new OutputStream() {
		
								@Override
								public void write(int b) throws IOException {
									fos.write(b);
									processor.onByteReceived(b);
								}
		
							};
		
							retrieve(ftp, files[i].getName(), file, fos, stream);
							// Copies the server timestamp onto the local file.
							file.setLastModified(fileDate.getTime());
							processor.process(file);
							processor.onAfterProcess(file);

						}
					}
				}
				
				processor.onAfterBatch();
				
			}

		});
	}

	public void getRemoteFiles(final long revision, 
			final String includePrefix, final String excludePrefix, final FileProcessor processor)
			throws ConnectionException {
		ftpTemplate.execute(new FtpProcess() {
			public void execute(FTPClient ftp) throws IOException,
					ConnectionException {
				logger.debug("Getting recent files including '" + includePrefix
						+ "*' and excluding '" + excludePrefix
						+ "*' from revision " + revision );

				FTPFile[] files = ftp.listFiles();
				// Ascending by revision number, so lower revisions are processed first and names
				// without a revision (-1) come first.
				Arrays.sort(files, new Comparator<FTPFile>() {

					@Override
					public int compare(FTPFile f1, FTPFile f2) {
						return Long.compare(getRevision(f1.getName()), getRevision(f2
								.getName()));
					}

				});

				/*
				 * Calculate total size
				 */
				long sizeInBytes = 0;
				for (int i = 0; i < files.length; i++) {
					sizeInBytes += files[i].getSize();
				}
				
				processor.onBeforeBatch(sizeInBytes);

				/*
				 * Looping not based on date, just get all that missing in the fs
				 */	
				for (int i = 0; i < files.length; i++) {
					//skip temp file
					if (files[i].getName().endsWith(".tmp"))
						continue;
				
					// For "data-42.sql" this is 42.
					long fileRev = getRevision(files[i].getName());
					
					final File file = new File(localRootDirectory
							+ File.separator + files[i].getName());
					
					// At or below the requested revision the file counts as already applied.
					if (fileRev <= revision)
						continue;
					
					if (!isInLocalRoot(file)) {
						logger.warn("Skipping remote file " + files[i].getName() + " outside local root");
						continue;
					}
					
					// An existing local copy is skipped; together with retrieve deleting failed
					// downloads this lets a repeated run fetch only what is missing.
					if (file.exists()) 
						continue;

					if (files[i].isFile()
							&& files[i].getName().startsWith(includePrefix)
							&& !files[i].getName().startsWith(excludePrefix)) {

						processor.onBeforeProcess(files[i].getSize());
						checkExistDirectory(localRootDirectory);

						// Opened here and closed inside retrieve on every path.
						final FileOutputStream fos = new FileOutputStream(
								file);
						
						OutputStream stream = new OutputStream() {

							@Override
							public void write(int b) throws IOException {
								fos.write(b);
								processor.onByteReceived(b);
							}

						};

						retrieve(ftp, files[i].getName(), file, fos, stream);
						file.setLastModified(files[i].getTimestamp().getTime().getTime());
						processor.process(file);
						processor.onAfterProcess(file);
					}
				}
				
				processor.onAfterBatch();
				
			}

		});
	}

	public void getFiles() throws ConnectionException {

		ftpTemplate.execute(new FtpProcess() {
			public void execute(FTPClient ftp) throws IOException,
					ConnectionException {
				// Only lists; names, owners and timestamps are written to the debug log.
				FTPFile[] files = ftp.listFiles();
				logger.debug("Number of files in dir: " + files.length);

				for (int i = 0; i < files.length; i++) {
					logger.debug(files[i].getTimestamp().getTime() + "\t\t"
							+ files[i].getUser() + ":" + files[i].getGroup()
							+ "\t\t" + files[i].getName());
				}

			}
		});

	}

	private boolean isInLocalRoot(File file) throws IOException {
		// The trailing separator stops sibling names from matching: with root /data, a file at
		// /data2/x fails because "/data2/x" does not start with "/data/".
		String root = new File(localRootDirectory + File.separator).getCanonicalPath();
		if (!root.endsWith(File.separator))
			root += File.separator;
		return file.getCanonicalPath().startsWith(root);
	}

	/**
	 * Closes fos whatever happens; a failed transfer leaves no file, so a later run fetches it again.
	 */
	private void retrieve(FTPClient ftp, String name, File file, FileOutputStream fos, OutputStream stream)
			throws IOException {
		boolean retrieved = false;
		try {
			retrieved = ftp.retrieveFile(name, stream);
		} finally {
			fos.close();
			// The partial file is removed before the error reaches the caller.
			if (!retrieved)
				file.delete();
		}
		if (!retrieved)
			throw new ConnectionException("Unable to download file " + name);
	}

	/**
	 * mkdir makes only the last path level, and its result is not checked.
	 */
	private void checkExistDirectory(String directory) {
		File workingDir = new File(directory);
		if (!workingDir.exists())
			workingDir.mkdir();
	}

	/**
	 * Caches every parsed name, including failures as -1, so each name is parsed once; entries are
	 * never removed.
	 */
	private Map<String, Long> cachedRevision = new HashMap<String, Long>();
	public long getRevision(String fileName) {
		if (cachedRevision.get(fileName) != null)
			return cachedRevision.get(fileName);
		
		try {
			// Takes the text between the last '-' and the last '.': "sync-17.sql" gives 17;
			// "a.sql" has no '-', so the slice is "a" and parsing fails; a name with no '.' makes
			// substring throw; both yield -1.
			long revision = Long.parseLong(fileName.substring(fileName.lastIndexOf('-') + 1, fileName.lastIndexOf('.')));
			cachedRevision.put(fileName, revision);
			return revision;
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			logger.warn("Unable to get revision number of file " + fileName + ", set to -1");
			cachedRevision.put(fileName, -1L);
			return -1;
		}	
	}

}
