package sw.videob.command;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

/**
 * Creates an AcceptJoinCommand with all fields left at their defaults.
 */
public final class AcceptJoinFactory implements CommandFactory {
    @Override
    public final Command create() {
        return new AcceptJoinCommand();
    }
}
