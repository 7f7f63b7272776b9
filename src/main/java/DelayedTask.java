/**
 * Waits a set number of seconds on its own thread, then asks the owner to send a bulk fetch unless
 * cancelled was set or the owner is dirty. The two-argument constructor starts it at once. An
 * interrupt only ends the wait early, and any exception from the fetch is swallowed.
 */
public final class DelayedTask extends Thread
{
    private CommSession owner;
    private int delaySeconds;
    boolean cancelled;

    public DelayedTask()
    {
        cancelled = false;
        delaySeconds = 0;
    }

    public DelayedTask(int seconds, CommSession owner)
    {
        cancelled = false;
        delaySeconds = 0;
        this.owner = owner;
        delaySeconds = seconds;
        start();
    }

    public final void run()
    {
        try
        {
            Thread.sleep(delaySeconds * 1000);
        }
        catch (InterruptedException ignored)
        {
        }

        try
        {
            if (!cancelled && !owner.dirty)
            {
                owner.sendBulkFetch();
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
