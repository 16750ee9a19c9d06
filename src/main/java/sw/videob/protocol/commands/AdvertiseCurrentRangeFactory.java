/*
 * Returns a new AdvertiseCurrentRangeCommand whose two offsets are zero until readPayload fills
 * them.
 */
package sw.videob.protocol.commands;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

public final class AdvertiseCurrentRangeFactory implements CommandFactory {

	@Override
	public final Command create() {
		return new AdvertiseCurrentRangeCommand();
	}
}
