/*
 * Opens the group management screen from the activity held by the nickname confirm listener that
 * created this runnable.
 */
package sw.videob.ui;

import android.content.Intent;

final class OpenManageGroupRunnable implements Runnable {
   private NicknameConfirmListener owner;
   OpenManageGroupRunnable(NicknameConfirmListener owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    Intent intent = new Intent(owner.activity, ManageGroupActivity.class);
    owner.activity.startActivity(intent);
  }
}
