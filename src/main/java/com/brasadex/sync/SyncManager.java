/*
 * Keeps a local SQL change log per client and exchanges it with a remote server through FtpUtil.
 * record appends statements, sync uploads the current log and replays remote files newer than the
 * stored revision, and process runs a caller's processor over remote files. The last applied
 * revision lives in a .revision file under the local root, created with 0 on first use, rewritten
 * after each fetched batch, and restored on failure. Replayed SQL is not executed here: each line
 * goes to the registered listeners, which also receive progress, completion and error events.
 */
package com.brasadex.sync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Records local SQL changes in log files, uploads them to the remote FTP server
 * and replays the changes made by other clients after the last local revision.
 */
public class SyncManager {
    
    /**
     * Tag passed to every remote fetch; sync also joins it with the client id into a second tag.
     */
    public static String PROCESSED_TAG = "processed";
    
    private static Logger logger = Logger.getLogger(SyncManager.class);

    private String clientId;
    private String localRootPath;
    private FileUtil fileUtil;
    private FtpUtil ftpUtil;
    
    /**
     * Each event reaches the listeners in registration order, and a listener added twice gets each
     * event twice.
     */
    private List<SyncListner> listeners = new ArrayList<SyncListner>();
    
    /**
     * Reads clientId and localRoot from the properties, and hands the whole Properties object to
     * FtpUtil.
     */
    public SyncManager(Properties props){
        this.clientId = props.getProperty("clientId");
        this.localRootPath = props.getProperty("localRoot");
        fileUtil = new FileUtil(localRootPath);
        ftpUtil = new FtpUtil(props);
    }
    
    /**
     * Appends the statement to this client's log through FileUtil; an IOException is logged and
     * rethrown unchecked as DataSyncException.
     */
    public void record(String sql){
        try {
            fileUtil.appendSqlLog(sql, clientId);
        } catch (IOException e) {
            logger.error("Unable to record SQL in log file "+sql, e);
            throw new DataSyncException("SQL recording failure", e);
        }
    }
    
    /**
     * Uses an empty first argument and the shared tag; any Throwable, Errors included, is wrapped
     * in DataSyncException.
     */
    public void process(final FileProcessor processor){
        logger.info("Processing remote sync files [...]");
        try {
            ftpUtil.getRemoteFiles("", PROCESSED_TAG, processor);
        } catch (Throwable e){
            logger.error("Unable to process sync files! ", e);
            throw new DataSyncException("Unable to process sync files caused by "+e, e);
        }
        logger.info("Processing completed!");
    }    
    
    public void removeRemoteFile(String fileName) throws ConnectionException{
        ftpUtil.removeRemoteFile(fileName);
    }
    
    public void uploadFile(String fileName) throws ConnectionException{
        ftpUtil.uploadFile(fileName);
    }
    
    /**
     * The revision is read before anything else, so a later failure finds currentVersion holding
     * the value to restore; it stays 0 if reading the revision itself fails.
     */
    public void sync(){
        long currentVersion = 0;
        
        try {
            logger.info("Synchronizing [...]");
            
            currentVersion = getLastRevision();
            // A final copy lets the anonymous processor start its latestVersion from it.
            final long startVersion = currentVersion;
            
            File current = fileUtil.getRecentLog(clientId);
            
            // An empty log is not uploaded; closeLog runs only after uploadFile returns, so a
            // failed upload leaves the log unclosed for the next sync.
            if (current.length() > 0){
                logger.info("Uploading current sync file to remote server ("+current.getName()+":"+current.length()+"b) [...]");
                ftpUtil.uploadFile(current.getName());
                
                fileUtil.closeLog(current.getName());
            }
            
            logger.info("Fetching changes after revision "+currentVersion+" [...]");
            
            // Both the shared tag and the client-specific one, e.g. "processed-A1-" for client A1,
            // are passed to the fetch.
            ftpUtil.getRemoteFiles(currentVersion, PROCESSED_TAG, PROCESSED_TAG+"-"+clientId+"-", new FileProcessor() {
                
                // Revision of the last file processed in this batch, or the one read at the start
                // when the batch applies none. It is written to the revision file once the batch ends.
                private long latestVersion = startVersion;
                
                @Override
                public void onBeforeProcess(long fileLength) {
                    
                }
                
                // Reports the file size divided by 1000, e.g. a 2500-byte file gives 2.5, matching
                // the kilobyte total sent in onBeforeBatch.
                @Override
                public void onAfterProcess(File file) {
                    for (SyncListner l: listeners){
                        l.onPartialProgress(((double)file.length())/1000);
                    }
                }
                
                // Every line goes to every listener as read, so a statement spanning several lines
                // arrives in pieces. The revision is taken from the file name only after all lines
                // are read, so a file that fails midway does not advance latestVersion.
                @Override
                public void process(File sqlFile) throws IOException {
                    logger.info("Processing file "+sqlFile.getName()+" [...]");
                    
                    BufferedReader reader = null;
                    
                    try {
                        reader = new BufferedReader(new FileReader(sqlFile));
                        
                        String sql = null;
                        
                        while ((sql = reader.readLine()) != null){
                            for (SyncListner l: listeners){
                                l.onSqlRead(sql);
                            }
                        }
                        
                        latestVersion = ftpUtil.getRevision(sqlFile.getName());
                    } finally {
                        // Closed whether or not a listener throws, and that exception still
                        // propagates out of the fetch.
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }
                
                @Override
                public void onByteReceived(int b) {
                    for (SyncListner l: listeners){
                        l.onByteReceived();
                    }
                }
                
                // The batch size is divided by 1000 before listeners reset with it, e.g. 4000
                // bytes gives 4.0.
                @Override
                public void onBeforeBatch(long totalSize) {
                    for (SyncListner l:listeners){
                        l.onInitSync(((double)totalSize)/1000);
                    }
                }
                
                // Persists latestVersion before telling listeners; a batch that applied no file
                // rewrites the starting revision.
                @Override
                public void onAfterBatch() {
                    logger.info("Updating local revision to "+latestVersion+" [...]");
                    updateRevision(latestVersion);
                    
                    for (SyncListner l:listeners){
                        l.onCompleteSync();
                    }
                }
            });
            
        } catch (Throwable e){
            // Restores the revision read at the start, undoing any onAfterBatch write made before
            // the failure; a start revision of 0, or one that could not be read, leaves the file
            // untouched.
            logger.info("Synchronization failed rollback triggered [...]");
            if (currentVersion > 0){
                updateRevision(currentVersion);
            }
            
            logger.error("Unable to synchronize ", e);
            
            // Listeners hear of the error before the wrapped exception reaches the caller.
            for (SyncListner l:listeners){
                l.onError(e);
            }
            
            throw new DataSyncException("Unable to sychronize caused by "+e, e);
        }
        
        logger.info("Synchronizing complete!");
    }
    
    public void listRemoteFiles() throws ConnectionException{
        ftpUtil.getFiles();
    }
    
    /**
     * Creates the local root if missing, then a .revision file holding 0. createNewFile runs
     * before updateRevision, which calls back into this method; the file exists by then, so the
     * nested call just returns it.
     */
    private File getRevisionFile(){
        getDirectory(localRootPath);
        
        File file = new File(localRootPath+"/.revision");
        if (! file.exists()){
            logger.info("Creating revision file [...]");
            try {
                if (! file.createNewFile()){
                    logger.error("Unable to create revision file");
                    throw new DataSyncException("Unable to create revision file");
                }
                
                updateRevision(0);
            } catch (IOException e) {
                logger.error("Unable to create revision file");
                throw new RuntimeException("Unable to create revision file", e);
            }
            logger.info("Creating revision file done.");
        }
        
        return file;
    }
    
    /**
     * Parses the first line as a long; an empty file yields a null line, parseLong then fails and
     * the error is rethrown as RuntimeException.
     */
    private long getLastRevision(){
        File file = getRevisionFile();
        
        //get last version
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String value = reader.readLine();
            
            return Long.parseLong(value);
        } catch (Exception e) {
            logger.error("Unable to read revision file");
            throw new RuntimeException("Unable to read revision file", e);
        }
    }
    
    /**
     * FileWriter without append truncates, so each write replaces the content with one line, e.g.
     * "42" and a newline.
     */
    private void updateRevision(long revision){
        File file = getRevisionFile();
        
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(revision+"\n");
            
        } catch (Exception e) {
            logger.error("Unable to write to revision file");
            throw new RuntimeException("Unable to write to revision file", e);
        } finally {
            if (writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("Unable to write to revision file", e);
                }
            }
        }
    }
    
    private File getDirectory(String directory){
        File workingDir = new File(directory);
        if (! workingDir.exists()){
            workingDir.mkdir();
        }
        
        return workingDir;
    }

    public void addListener(SyncListner listener){
        listeners.add(listener);
    }
    
    /**
     * Removes only the first registration of a listener added more than once.
     */
    public void removeListner(SyncListner listener){
        listeners.remove(listener);
    }
    
    public void clearListeners(){
        listeners.clear();
    }
    
    public FileUtil getFileUtil() {
        return fileUtil;
    }

    public FtpUtil getFtpUtil() {
        return ftpUtil;
    }
    
}
