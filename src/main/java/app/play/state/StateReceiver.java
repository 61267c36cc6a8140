/*
 * Wraps a StateBroadcaster in a BroadcastReceiver that Android can register; onReceive hands the
 * context and intent through unaltered, on Android's delivery thread.
 */
package app.play.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards the broadcasts it receives to its StateBroadcaster. */
final class StateReceiver extends BroadcastReceiver {
  private final StateBroadcaster<?> broadcaster;

  StateReceiver(StateBroadcaster<?> broadcaster) {
    this.broadcaster = broadcaster;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    broadcaster.onReceive(context, intent);
  }
}
