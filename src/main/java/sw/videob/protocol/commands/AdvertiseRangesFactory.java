/*
 * Returns a new AdvertiseRangesCommand with null ranges, zero rate and false flag, for readPayload
 * to fill.
 */
package sw.videob.protocol.commands;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

public final class AdvertiseRangesFactory implements CommandFactory {

	@Override
	public final Command create() {
		return new AdvertiseRangesCommand();
	}
}
