/*
 * Hands out a TimerTask on each call; the position sampler's implementation builds a new one each
 * time.
 */
package am.mediastre.metricssdkandroid;

import java.util.TimerTask;

public interface TimerCustomTaskFactory {
    TimerTask getNewTask();
}
