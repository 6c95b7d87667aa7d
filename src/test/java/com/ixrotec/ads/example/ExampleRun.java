/*
 * Starts the example app under Robolectric, its host here: mvn -q test -Dtest=ExampleRun
 * (README.md lists the properties). The README's test command leaves it out.
 */
package com.ixrotec.ads.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void run() throws InterruptedException {
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // The ad loads on the library's own thread; the main looper runs what it posts back.
    long end = System.currentTimeMillis() + 10_000;
    while (!activity.finished && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    assertTrue("the example did not finish", activity.finished);
  }
}
