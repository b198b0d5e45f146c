/*
 * When the license is active, a periodic job checks whether CastService.get() returns null and, if
 * so, restarts the service through AlarmReceiver.
 */
package cc.mimetix.cast;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

/** 周期值守：授权有效时检查服务是否还健在，没了就拉起。*/
public class KeepJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // Logging and preferences are set up before License is read, since the job can run in
            // a process no other component has started.
            L.init(this);
            Prefs.init(this);
            if (!License.isActive()) return false;
            if (CastService.get() == null) {
                L.i("Job", "Job 兜底：服务不在了，拉起");
                AlarmReceiver.startServiceCompat(this);
            } else {
                L.i("Job", "Job 兜底：服务健在");
            }
        } catch (Throwable e) {
            L.e("Job", "Job 异常", e);
        }
        // false tells the scheduler the work is finished, so the job ends right away.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to run the job again if it was stopped early.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
