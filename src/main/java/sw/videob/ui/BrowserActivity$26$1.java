package sw.videob.ui;

final class BrowserActivity$26$1 implements Runnable {

  private BrowserActivity$26 owner;

  BrowserActivity$26$1(BrowserActivity$26 owner) {
    this.owner = owner;
  }

  /**
   * Posted one second after a nickname confirm when reload was requested.
   */
  @Override
  public final void run() {
    owner.activity.startQuickPair();
  }
}
