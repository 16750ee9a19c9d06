/*
 * Immutable pair of a media segment's absolute URL and its duration in seconds.
 */
package sw.videob.discovery;

public final class Segment {

	private String url;
	private double duration;
	
	public Segment(String url, double duration) {
		this.url = url;
		this.duration = duration;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final double getDuration() {
		return duration;
	}
}
