package sw.videob.ui;

import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import sw.videob.BoostService;
import sw.videob.util.AppLogger;

// Kills the process recorded in the pid file if it is not this one,
// then kills this process.
final class KillProcessesRunnable implements Runnable {

  private BrowserActivity activity;

  KillProcessesRunnable(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    try {
      // Waits three seconds before reading the pid file.
      Thread.sleep(3000);
      File pidFile = new File(activity.getCacheDir(), "microcast.pid");
      if (pidFile.exists()) {
        try {
          BufferedReader bufFileReader = new BufferedReader(
              new FileReader(pidFile));
          int servicePid = Integer
              .valueOf(bufFileReader.readLine());
          bufFileReader.close();
          // SIGNAL_KILL goes only to a pid other than this one; after that the file is deleted.
          if (servicePid != Process.myPid()) {
            AppLogger.error(this.getClass(),
                "UI process back-up killed service");
            Process.sendSignal(servicePid, Process.SIGNAL_KILL);
          }
          pidFile.delete();
        } catch (Exception e) {
          AppLogger.error(BrowserActivity.class,
              "Error trying to back-up kill service process");
        }
      }
      // Reached whether or not the file existed; only an interrupted sleep skips it.
      Process.killProcess(Process.myPid());
    } catch (InterruptedException e) {
      AppLogger
          .error(BoostService.class,
              "Interrupted while waiting to kill MicroCast UI process");
    }
  }
}
