package sw.videob.ui;

import android.content.Intent;

final class BrowserActivity$26$2 implements Runnable {
   private BrowserActivity$26 owner;
   BrowserActivity$26$2(BrowserActivity$26 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    // Posted one second after a nickname confirm when opening the group was requested.
    Intent intent = new Intent(owner.activity, ManageGroupActivity.class);
    owner.activity.startActivity(intent);
  }
}
