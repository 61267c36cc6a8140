package app.play.state;

/**
 * Callback to be notified of updates for generic tasks that report their state
 * using a StateT object.
 *
 * @param <StateT> Task-specific state class.
 */
public interface StateListener<StateT> {
  /** Called when the state of a task that supports monitoring updates. */
  void onStateUpdate(StateT state);
}
