package sw.videob.data;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandHandler;
import sw.videob.data.command.AdvertiseCommandFactory;
import sw.videob.data.command.AdvertiseDownloadingBlockCommand;
import sw.videob.util.AppLogger;

/**
 * Encapsulates an outbound download session.
 */
final class DownloadSession 
{
    private static boolean verbose = false;
    /**
     * The URL of the downloaded video.
     */
    String                        url;
    
    /**
     * Reference back to parent.
     */
    final MicroDownloader           owner;
    
    /**
     * The connection handle behind the session
     */
    private BluetoothConnection   handle;
    
    /**
     * When set, blocks for other URLs are advertised too.
     */
    private boolean               forceSend;
    
    /**
     * Create a new session
     * @param owner
     * @param handle
     */
    public DownloadSession (MicroDownloader owner, BluetoothConnection handle)
    {
        this.owner   = owner;
        this.handle  = handle;
        
        // Field initializers run before this body, so listener is already set when registered for
        // command type 6.
        this.handle.registerCommand((byte)6, 
            new AdvertiseCommandFactory(), listener);
    }
    
    private CommandHandler listener = new CommandHandler() {
        @Override
        public void handle(BluetoothConnection handle, Command command) {
            if (command.getType() == 6) {
                AdvertiseDownloadingBlockCommand dcmd = (AdvertiseDownloadingBlockCommand)command;
                
                // Boosting advertisements refer to this device's active URL, others to the session
                // URL. markBlockQueued ignores them while that URL is null.
                if (dcmd.forBoosting && owner.getActiveUrl() == null)
                    AppLogger.error(getClass(),
                        "Received downlading block advertisement while not downloading");
                else owner.markBlockQueued(dcmd.forBoosting ? owner.getActiveUrl() : url, dcmd.blockIndex);
            }
        }
    };
    
    /**
     * Clears the saved URL.
     */
    public synchronized void clearUrl()
    {
        url = null;
    }
    
    /**
     * Resets the URL for current session.
     * @param url
     */
    public synchronized void setUrl (String url)
    {
        this.url = url;
    }
    
    /**
     * Advertise the availability for a single block.
     * @param block
     */
    public synchronized void advertiseBlock (String url, int block)
    {
        // Sends when the session has no URL, the URLs match, or forcing is on. url must not be
        // null.
        if ((this.url != null) && 
            !url.equals(this.url) && !forceSend)
            return;
        
        // The flag tells the peer whether the block belongs to the session URL.
        AdvertiseDownloadingBlockCommand command = 
             new AdvertiseDownloadingBlockCommand(block, this.url == null ? false : url.equals(this.url));
        
        handle.sendAsync(command);
    }
    
    /**
     * Resets base URL for the session, so that previous share is dropped.
     */
    public synchronized void resetUrl()
    {
        url = null;
    }
    
    /**
     * Enables the sending of messages.
     */
    public synchronized void enableForcing() {
        forceSend = true;
    }
    
    /**
     * Disables the forcing of messages.
     */
    public synchronized void disableForcing() {
        forceSend = false;
    }
    
    /**
     * Return the associated URL.
     * @return
     */
    public synchronized String getUrl() {
        return url;
    }
    
    /**
     * Return connection handle.
     * @return
     */
    public synchronized BluetoothConnection getHandle() {
        return handle;
    }
}
