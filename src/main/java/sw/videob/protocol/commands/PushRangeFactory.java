/*
 * Creates PushRangeCommand instances that all share the BoostService given to the constructor.
 * Each command needs that service to report its transfers to the stats collector.
 */
package sw.videob.protocol.commands;

import sw.videob.BoostService;
import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

public final class PushRangeFactory implements CommandFactory {

	private BoostService service;

	public PushRangeFactory(final BoostService service) {
		this.service = service;
	}

	@Override
	public final Command create() {
		return new PushRangeCommand(this.service);
	}
}
