/*
 * Contract for handling files, with hooks before and after each file and batch, plus a per-byte
 * callback.
 */
package com.brasadex.sync;

import java.io.File;
import java.io.IOException;

public interface FileProcessor {

	void process(File file) throws IOException;
	
	void onBeforeProcess(long sizeInBytes);
	
	void onAfterProcess(File file);
	
	void onBeforeBatch(long sizeInBytes);
	
	void onAfterBatch();
	
	void onByteReceived(int b);
	
}
