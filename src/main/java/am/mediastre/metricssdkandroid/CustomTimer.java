/*
 * Runs a task from the factory on a java.util.Timer, first immediately and then every period
 * milliseconds (1000 by default). isTiming makes repeated starts or stops do nothing, and
 * startTimer never runs when shouldSetTimer is false.
 */
package am.mediastre.metricssdkandroid;

import java.util.Timer;

public class CustomTimer {
    private Timer timer;
    private TimerCustomTaskFactory taskFactory;
    private long period = 1000;
    private boolean shouldSetTimer;
    private boolean isTiming = false;

    public CustomTimer(TimerCustomTaskFactory taskFactory, boolean shouldSetTimer) {
        this.taskFactory = taskFactory;
        this.shouldSetTimer = shouldSetTimer;
    }

    public CustomTimer(TimerCustomTaskFactory taskFactory, boolean shouldSetTimer, long period) {
        this(taskFactory, shouldSetTimer);
        this.period = period;
    }

    public void startTimer() {
        if (this.shouldSetTimer && !isTiming) {
            // A new Timer is made on each start because a cancelled Timer can't schedule tasks
            // again.
            this.timer = new Timer();
            this.timer.schedule(this.taskFactory.getNewTask(), 0, this.period);
            this.isTiming = true;
        }
    }

    public void endTimer() {
        if (this.isTiming) {
            this.timer.cancel();
            this.timer.purge();
            this.isTiming = false;
        }
    }

}
