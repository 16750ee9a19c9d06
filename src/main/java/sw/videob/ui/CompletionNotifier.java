/*
 * Calls the player's completion listener when run, if one is set; WebViewMediaPlayer.start posts
 * it right after handing the video to the web view.
 */
package sw.videob.ui;

/**
 * Notifies the completion listener of the player
 * 
 *
 */
final class CompletionNotifier implements Runnable
{
    private WebViewMediaPlayer player;

    CompletionNotifier(WebViewMediaPlayer player)
    {
        this.player = player;
    }

    public final void run()
    {
        if (player.completionListener != null) {
            player.completionListener.onCompletion(player);
        }
    }
}
