/*
 * Gives every FileProcessor callback an empty body, so a subclass overrides only the callbacks it
 * needs; process here neither reads nor throws.
 */
package com.brasadex.sync;

import java.io.File;
import java.io.IOException;

public class FileProcessorAdaptor implements FileProcessor {

	@Override
	public void onBeforeBatch(long sizeInBytes) {

	}

	@Override
	public void onBeforeProcess(long sizeInBytes) {
		
	}

	@Override
	public void onByteReceived(int b) {

	}

	@Override
	public void process(File file) throws IOException {
		
	}

	@Override
	public void onAfterProcess(File file) {
		
	}

	@Override
	public void onAfterBatch() {
		
	}

}
