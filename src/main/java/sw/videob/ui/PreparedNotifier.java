/*
 * Calls the player's prepared listener when run, if one is set, and logs any exception it throws
 * instead of letting it propagate; WebViewMediaPlayer.prepareAsync posts it with a one-second
 * delay.
 */
package sw.videob.ui;

import sw.videob.util.AppLogger;

final class PreparedNotifier implements Runnable
{
    private WebViewMediaPlayer player;

    PreparedNotifier(WebViewMediaPlayer player)
    {
        this.player = player;
    }

    public final void run()
    {
        if (player.preparedListener != null)
        {
            try
            {
                player.preparedListener.onPrepared(player);
            }
            catch (Exception e)
            {
                AppLogger.error(WebViewMediaPlayer.class, "Exception while annoucing prepared");
            }
        }
    }
}
