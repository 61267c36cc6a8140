package app.play.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.util.Log;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Base class for managing a state-notifying receiver. */
public abstract class StateBroadcaster<StateT> {
  public final String tag;
  private final Context context;
  private final IntentFilter intentFilter;
  protected final Set<StateListener<StateT>> listeners = new HashSet<>();

  protected StateBroadcaster(
      String tag, IntentFilter intentFilter, Context context) {
    this.tag = tag;
    this.intentFilter = intentFilter;
    // Falls back to the passed context when getApplicationContext() returns null; the receiver is
    // always registered and unregistered through this one context.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  private StateReceiver receiver = null;

  private volatile boolean active = false;

  protected abstract void onReceive(Context context, Intent intent);

  /**
   * Adds/removed the state receiver. The state receiver can be added if either some listeners are
   * registered or "active" is set to true. None of the conditions are exclusively required.
   */
  private final void updateReceiver() {
    // Callers must hold the instance lock, and every caller is synchronized. The receiver is
    // registered while active is true or any listener remains, and unregistered only once both are
    // false.
    if ((active || !listeners.isEmpty()) && receiver == null) {
      receiver = new StateReceiver(this);
      context.registerReceiver(receiver, intentFilter);
    }
    if (!active && listeners.isEmpty() && receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /**
   * Registers an observer to notify on state changes in the play core service.
   *
   * @param listener Callback to be notified with state updates of tasks.
   */
  public final synchronized void register(StateListener<StateT> listener) {
    Log.i(tag, "registerListener");
    Objects.requireNonNull(listener, "Registered Play Core listener should not be null.");
    // The HashSet keeps one entry per equal listener, so a listener registered twice needs only
    // one unregister.
    listeners.add(listener);
    updateReceiver();
  }

  /**
   * Unregisters an observer from state changes.
   *
   * @param listener Callback that should be notified no longer with state changes.
   */
  public final synchronized void unregister(StateListener<StateT> listener) {
    Log.i(tag, "unregisterListener");
    Objects.requireNonNull(listener, "Unregistered Play Core listener should not be null.");
    // Removing a listener that was never added changes nothing except re-checking the receiver.
    listeners.remove(listener);
    updateReceiver();
  }

  /** Notifies all registered listeners. */
  public final synchronized void notifyListeners(StateT state) {
    // Iterates a copy so a listener may register or unregister from inside onStateUpdate without a
    // ConcurrentModificationException. The lock is reentrant, so such calls do not block.
    for (StateListener<StateT> listener : new HashSet<>(listeners)) {
      listener.onStateUpdate(state);
    }
  }

  /** Activates/deactivates the state receiver. */
  public final synchronized void setActive(boolean active) {
    this.active = active;
    updateReceiver();
  }

  /** Returns whether the underlying state receiver is active. */
  public final synchronized boolean isRegistered() {
    return receiver != null;
  }
}
