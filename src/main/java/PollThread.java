/**
 * Sleeps for delaySeconds on its own thread (the two-argument constructor starts it), then calls
 * checkNewMessages on target unless cancel was called. An interrupted sleep just ends the wait
 * early, and any exception from the check is caught.
 */
public final class PollThread extends Thread {	
	public AppState target;
	
	private int delaySeconds = 0;
	/**
	 * Set by cancel from another thread and read in run, so volatile makes the change visible; it
	 * cannot stop a check already under way.
	 */
	private volatile boolean cancelled = false;

	public PollThread() {
	}
	
	public PollThread( int delaySeconds, AppState target ) {
		this.target = target;
		this.delaySeconds = delaySeconds;
		start();
	}

	public final void run() {
		new StringBuffer().append("poll thread waiting begin (").append(this.delaySeconds).append(")").toString();
		try {
			sleep (this.delaySeconds * 1000);
		} catch (InterruptedException ie) {}
		try {
			if ( !this.cancelled ) {
				this.target.checkNewMessages();
			}
		} catch (Exception e) {
			new StringBuffer().append("Error in auto poll thread: ").append(e).toString();
		}
	}
	
	public final void cancel() {
		this.cancelled = true;
	}

}
