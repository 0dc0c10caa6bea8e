/*
 * Turns sync listener events into one fraction from 0 to 1 reported through updateProgress, moved
 * both by received bytes and by finished files.
 */
package com.brasadex.sync;

public abstract class SyncProgressListener implements SyncListner{
    
    private double totalSizeInKb;
    private double partialPercentage;
    private double percentage;
    private double previousUpdate;
    private double byteRatio;
    
    public abstract void updateProgress(double percentage);
    
    public SyncProgressListener(){
        
    }
    
    @Override
    public void onByteReceived() {
        // Each byte adds half its share, e.g. 1000 of 2000 bytes gives 0.25; the next
        // onPartialProgress overwrites this with the finished files' share.
        percentage += byteRatio/2;
        updateProgressInternal();
    }

    @Override
    public void onCompleteSync() {
        percentage = 1;
        updateProgressInternal();
    }

    @Override
    public void onInitSync(double totalSizeInKb) {
        this.totalSizeInKb = totalSizeInKb;
        // Share of one byte, e.g. a 2.0 kilobyte total gives 1/2000.
        byteRatio = 1D / (totalSizeInKb * 1000);
        percentage = 0;
        partialPercentage = 0;
        previousUpdate = 0;
        updateProgressInternal();
    }

    @Override
    public void onPartialProgress(double sizeInKb) {
        partialPercentage += (sizeInKb/totalSizeInKb);
        percentage = partialPercentage;
        updateProgressInternal();
    }
    
    @Override
    public void onError(Throwable e) {
        
    }
    
    // Reports progress only in steps of at least one percent, or when nearly done
    private void updateProgressInternal(){
        // previousUpdate rises one step per report, not to percentage, so after a jump each
        // following event reports until it catches up.
        if (percentage > (previousUpdate + 0.01) || percentage > (0.99)){
            previousUpdate+=0.01;
            updateProgress(percentage);
        }
    }
}
