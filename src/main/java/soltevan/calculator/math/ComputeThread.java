/*
 * Runs calculator jobs one at a time on background threads, with at most one pending job behind
 * the running one. addNewThread starts a job when none is running and otherwise puts it in the
 * running job's nextThread. When compute returns or throws, run hands over under the class lock.
 * It starts the successor, or, with none left, calls MainPanel's toggleRefreshFx(false) on the
 * JavaFX thread, records in Config whether the run succeeded and calls done. cancel drops the
 * pending job and interrupts the running one.
 */
package soltevan.calculator.math;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Statistics;

public abstract class ComputeThread extends Thread {

    /**
     * The job started last; guarded by the class lock and shared by addNewThread, run's hand-over
     * and cancel.
     */
    private static ComputeThread currentThread = null;
    /**
     * While false, addNewThread ignores new jobs.
     */
    private static boolean enabled = false;
    
    private ComputeThread nextThread;
    
    public static synchronized void addNewThread(ComputeThread newThread) {
        if (!enabled) return;
            
        if (currentThread == null) {
            currentThread = newThread;
            try {
                currentThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Overwrites any earlier pending job, so only the latest one runs next.
            currentThread.nextThread = newThread;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ComputeThread.enabled = enabled;
    }

    public ComputeThread() {
        super("SMC Compute Thread");
    }

    /**
     * A job that already has a successor starts that successor instead of itself.
     */
    @Override
    public synchronized void start() {
        if (nextThread == null) {
            super.start();
        } else {
            nextThread.start();
        }
    }

    @Override
    public void run() {
        try {
            Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(true));
            compute();
        } catch (CancelException e) {
            // A cancelled run stops Statistics and counts as successful for Config.
            Statistics.stop();
            synchronized (ComputeThread.class) {
                currentThread = nextThread;
                nextThread = null;
                if (currentThread != null) {
                    currentThread.start();
                } else {
                    Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                    Config.getInstance().setLastRunSuccessful(true);
                    done();
                }
            }
            
            return;
        } catch (Throwable e) {
            synchronized (ComputeThread.class) {
                currentThread = nextThread;
                nextThread = null;
                if (currentThread != null) {
                    currentThread.start();
                } else {
                    Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                    Config.getInstance().setLastRunSuccessful(false);
                    done();
                }
            }
            // Rethrown only after the hand-over, so the next job still starts.
            throw e;
        }

        synchronized (ComputeThread.class) {
            currentThread = nextThread;
            nextThread = null;
            if (currentThread != null) {
                currentThread.start();
            } else {
                Platform.runLater(() -> MainPanel.getInstance().toggleRefreshFx(false));
                Config.getInstance().setLastRunSuccessful(true);
                done();
            }
        }
        
    }

    protected abstract void compute();
    
    protected void done() {
    }

    public void setNextThread(ComputeThread nextThread) {
        this.nextThread = nextThread;
    }
    
    /**
     * Drops the pending job and then interrupts the running thread, which ends with a
     * CancelException at its next BigMath.checkThread or apfloat's next interrupt check.
     */
    public static synchronized void cancel() {
        System.out.println("Cancelling thread...");
        if (currentThread != null) {
            currentThread.setNextThread(null);
        }
        
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }
}
