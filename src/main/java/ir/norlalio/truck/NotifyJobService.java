package ir.norlalio.truck;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The periodic job that PhoneNotifications schedules: one check for new items. */
public class NotifyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The check makes a network request, so it runs off the main thread.
        new Thread(() -> {
            PhoneNotifications.check(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
