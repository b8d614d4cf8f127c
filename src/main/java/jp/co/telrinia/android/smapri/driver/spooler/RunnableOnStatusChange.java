/*
 * Holds a listener and a status so a notification can run later, wherever this Runnable is
 * executed; run calls onStatusChange with the stored status and does nothing if either is null.
 */
package jp.co.telrinia.android.smapri.driver.spooler;

public class RunnableOnStatusChange implements Runnable {
    
    private Spooler.OnStatusChangeListener mOnStatusChangeListener;
    
    private SpoolerStatus mStatus;
    
    public RunnableOnStatusChange(Spooler.OnStatusChangeListener onStatusChangeListener, SpoolerStatus status) {
        mOnStatusChangeListener = onStatusChangeListener;
        mStatus = status;
    }
    
    public void run() {
        if(mOnStatusChangeListener != null) {
            if(mStatus != null) {
                mOnStatusChangeListener.onStatusChange(mStatus);
            }
        }
    }
    
}
