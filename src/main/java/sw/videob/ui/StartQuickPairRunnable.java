package sw.videob.ui;

final class StartQuickPairRunnable implements Runnable {

  private NicknameConfirmListener owner;

  StartQuickPairRunnable(NicknameConfirmListener owner) {
    this.owner = owner;
  }

  /**
   * Posted one second after a nickname confirm when quick pairing was requested.
   */
  @Override
  public final void run() {
    owner.activity.startQuickPair();
  }
}
