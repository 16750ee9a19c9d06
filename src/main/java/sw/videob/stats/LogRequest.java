/*
 * Pairs a log id with the strings that make up one line.
 */
package sw.videob.stats;

final class LogRequest {
	String[] args;
	int logId;

	public LogRequest(final int logId, final String[] args) {
		this.args = args;
		this.logId = logId;
	}
}
