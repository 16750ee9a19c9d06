package sw.videob.command;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

/**
 * Creates a ProposeUriCommand with uri null and isVideo false.
 */
public final class ProposeUriFactory implements CommandFactory {
    @Override
    public final Command create() {
        return new ProposeUriCommand();
    }
}
