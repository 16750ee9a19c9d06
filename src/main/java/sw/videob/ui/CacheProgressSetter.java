/*
 * Runnable that applies one captured progress value to the activity's cache progress view, which
 * it reaches through the owning updater.
 */
package sw.videob.ui;

final class CacheProgressSetter implements Runnable {

  private CacheProgressUpdater owner;
private final double progress;

  CacheProgressSetter(CacheProgressUpdater owner,double progress) {
    this.owner = owner;
    this.progress = progress;
  }

  @Override
  public final void run() {
    owner.activity.cacheProgress.setProgress(progress);
  }
}
