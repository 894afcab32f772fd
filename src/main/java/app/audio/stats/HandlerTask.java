/*
 * Runnable that takes a Handler; its run method has an empty body.
 */
package app.audio.stats;

import android.os.Handler;

import app.util.Holder;

public class HandlerTask implements Runnable {
  
  public HandlerTask(Handler h) {
    new Holder();
  }

  @Override
  public void run() {
    
    
  }
}
