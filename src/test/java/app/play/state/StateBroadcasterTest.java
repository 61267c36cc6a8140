/*
 * Checks a StateBroadcaster subclass under Robolectric: a registered listener gets the state that
 * onReceive derives from a matching broadcast, and once its only listener is unregistered the
 * broadcaster reports itself unregistered and later broadcasts reach nobody.
 */
package app.play.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateBroadcasterTest {

  static final String ACTION = "com.beldenix.ereader.STATE";

  /**
   * Turns each broadcast with ACTION into an Integer state: the "progress" extra, or -1 when the
   * intent lacks it.
   */
  static class ProgressBroadcaster extends StateBroadcaster<Integer> {
    ProgressBroadcaster(Context context) {
      super("ProgressBroadcaster", new IntentFilter(ACTION), context);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
      notifyListeners(intent.getIntExtra("progress", -1));
    }
  }

  @Test
  public void listenerGetsBroadcastStateAndReceiverGoesWithTheLastListener() {
    Context context = RuntimeEnvironment.getApplication();
    ProgressBroadcaster broadcaster = new ProgressBroadcaster(context);
    List<Integer> states = new ArrayList<>();
    StateListener<Integer> listener = states::add;

    broadcaster.register(listener);
    assertTrue(broadcaster.isRegistered());
    context.sendBroadcast(new Intent(ACTION).putExtra("progress", 42));
    // Robolectric queues the broadcast on the main looper; idling it runs onReceive before the
    // assertion.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(42), states);

    broadcaster.unregister(listener);
    assertFalse(broadcaster.isRegistered());
    context.sendBroadcast(new Intent(ACTION).putExtra("progress", 43));
    shadowOf(Looper.getMainLooper()).idle();
    // 43 was sent after unregistering, so the list still holds only 42.
    assertEquals(List.of(42), states);
  }
}
