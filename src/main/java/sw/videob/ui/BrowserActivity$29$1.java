package sw.videob.ui;

final class BrowserActivity$29$1 implements Runnable {

  private BrowserActivity$29 owner;
private final double progress;

  BrowserActivity$29$1(BrowserActivity$29 owner,double progress) {
    this.owner = owner;
    this.progress = progress;
  }

  @Override
  public final void run() {
    // Posted to the activity handler so setProgress runs on that handler's thread.
    owner.activity.cacheProgress.setProgress(progress);
  }
}
