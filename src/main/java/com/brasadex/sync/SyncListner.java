/*
 * Declares the callbacks a sync run reports to: a starting total, SQL statements read, received
 * bytes, partial progress, completion and errors.
 */
package com.brasadex.sync;

public interface SyncListner {

	public abstract void onInitSync(double total);

	public abstract void onSqlRead(String sql);

	public abstract void onByteReceived();

	public abstract void onPartialProgress(double localTotal);

	public abstract void onCompleteSync();

	public abstract void onError(Throwable ex);

}
