/*
 * Checks CustomTimer through a factory that counts the tasks it makes and how often they run. One
 * test starts, ends and restarts a timer; the other checks that a timer built with false never
 * asks the factory for a task.
 */
package am.mediastre.metricssdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CustomTimerTest {
    private final AtomicInteger tasks = new AtomicInteger();
    private final AtomicInteger runs = new AtomicInteger();
    private final TimerCustomTaskFactory factory = new TimerCustomTaskFactory() {
        @Override
        public TimerTask getNewTask() {
            tasks.incrementAndGet();
            return new TimerTask() {
                @Override
                public void run() {
                    runs.incrementAndGet();
                }
            };
        }
    };

    @Test
    public void runsAFreshTaskAtOnceAndEachPeriodUntilEnded() throws Exception {
        // With a 200 ms period, the 550 ms before ending allow runs at about 0, 200 and 400 ms.
        // The check asks only for at least three, so a slow scheduler still passes.
        CustomTimer timer = new CustomTimer(factory, true, 200);
        timer.startTimer();
        Thread.sleep(50);
        assertEquals(1, runs.get());
        Thread.sleep(500);
        timer.endTimer();
        int ended = runs.get();
        assertTrue(ended >= 3);
        Thread.sleep(300);
        assertEquals(ended, runs.get());

        // A restart must ask the factory again, so tasks becomes 2, and the fresh task must run
        // exactly once within 50 ms.
        timer.startTimer();
        Thread.sleep(50);
        timer.endTimer();
        assertEquals(2, tasks.get());
        assertEquals(ended + 1, runs.get());
    }

    @Test
    public void doesNothingWhenItShouldNotSetATimer() throws Exception {
        new CustomTimer(factory, false, 50).startTimer();
        Thread.sleep(100);
        assertEquals(0, tasks.get());
        assertEquals(0, runs.get());
    }
}
