public final class DelayedCallback extends Thread {
   private int delaySeconds = 0;
   public AppState target;
   private volatile boolean cancelled = false;

   public DelayedCallback() {
   }

   /**
    * Starts itself, so callers must not call start() again.
    */
   public DelayedCallback(int delaySeconds, AppState target) {
      this.target = target;  // Reference back to AppState
      this.delaySeconds = delaySeconds;

      // Start the thread
      this.start();
   }

   public final void run() {
      try {
         // Sleep for the specified delay
         Thread.sleep(this.delaySeconds * 1000);
      } catch (InterruptedException e) {
         // Ignore interruption
      }

      try {
         // After sleeping, send the backoff request unless cancelled or the target is active
         if (!this.cancelled && !this.target.active) {
            this.target.checkNewMessages();
         }
      } catch (Exception e) {
         // Ignore exceptions
      }
   }

   /**
    * Has effect only if set before the sleep ends.
    */
   public final void cancel() {
      this.cancelled = true;
   }
}
