/*
 * Worker thread that runs handed-over Runnables one at a time until shutdown clears workingMark.
 * run(Runnable) hands over work under the monitor and wakes the loop, refusing while one is still
 * pending, and getWorkError reports the last Exception thrown.
 */
package quararix.scheduletask.runner;

public class ScheduleTaskThread extends Thread
{
    private volatile boolean workingMark = true;
    private volatile Runnable runnable = null;
    private Throwable workError = null;

    ScheduleTaskThread(String name, Runnable runnable)
    {
        super(name);
        this.runnable = runnable;
    }

    void shutdown()
    {
        workingMark = false;
    }

    public void run(Runnable newRunnable)
    {
        synchronized(this)
        {
            if(runnable != null)
                throw new IllegalStateException("Already running a Runnable!");

            runnable = newRunnable;
            workError = null;
            notifyAll();
        }
    }

    public void run()
    {
        // Decided once at start: a thread built with a Runnable runs it and stops, while one built
        // with null keeps serving.
        boolean runOnce = runnable != null;
        for(;workingMark;)
            try
            {
                synchronized(this)
                {
                    // The 500 ms timeout lets a shutdown be noticed without a notify.
                    while(runnable == null && workingMark)
                        wait(500L);
                }
                if(runnable != null)
                    runnable.run();
            }
            catch(InterruptedException unblock) { }
            catch(Exception exceptionInRunnable)
            {
                workError = exceptionInRunnable;
            }
            finally
            {
                // Clearing runnable lets run(Runnable) accept the next one; Errors are not caught
                // and end the thread after this.
                runnable = null;
                if(runOnce)
                    workingMark = false;
            }
    }

    public Throwable getWorkError()
    {
        return workError;
    }
}
