/*
 * Holds the media segments of one HLS playlist in playlist order, with a map from each segment URL
 * to its position so lookups by URL need no scan. addSegment appends to both together, and clear
 * empties everything before a refetch. Every accessor is synchronized on the instance because
 * proxy client threads use it concurrently. Two playlists are equal when their stream URLs are
 * equal or both null.
 */
package sw.videob.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import sw.videob.util.AppLogger;

class Playlist {

	private String streamUrl;
	private Set<String> variantUrls;
	private Set<String> keyUris;
	private ArrayList<Segment> segments;
	private Map<String,Integer> segmentIndex;
	
	public Playlist(HlsProxy hlsProxy, String streamUrl) {
		this.streamUrl = streamUrl;
		this.variantUrls = new HashSet<String>();
		this.keyUris = new HashSet<String>();
		this.segments = new ArrayList<Segment>();
		this.segmentIndex = new HashMap<String,Integer>();	
	}
	
	public final synchronized LinkedList<Segment> getNextSegments(String url, int beyond) {
		LinkedList<Segment> result = new LinkedList<Segment>();
		if (containsSegment(url)) {
			int index = segmentIndex.get(url);
			int limit = 0;
			// Starts just after url's position and stops after two entries or at the end: index 2
			// of six segments yields 3 and 4, the last segment yields none.
			for (int i=(index+1); (i < segments.size()); i++) {
				result.add(segments.get(i));
				if (++limit == 2) {
					break;
				}
			}
		} else {
			AppLogger.error(Playlist.class, "Failed to get next segments: the segment does not belong to this playlist");
		}
		return result;
	}	
	
	public final synchronized void clear() {
		variantUrls.clear();
		keyUris.clear();
		segments.clear();
		segmentIndex.clear();
	}
	
	public final synchronized void addVariantUrl(String url) {
		variantUrls.add(url);
	}
	
	public final synchronized void addSegment(String url, double duration) {
		int index = segments.size();
		segments.add(new Segment(url, duration));
		// A repeated URL points the index at its latest position while the list keeps both
		// entries.
		segmentIndex.put(url, index);
	}
	
	public final synchronized void addKeyUri(String keyUri) {
		keyUris.add(keyUri);
	}
	
	public final synchronized boolean containsSegment(String url) {
		return segmentIndex.containsKey(url);
	}
	
	public final synchronized double getSegmentDuration(String url) {
		double result = 0.0;
		if (containsSegment(url)) {
			int index = segmentIndex.get(url);
			Segment segment = segments.get(index);
			result = segment.getDuration();
		}
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof Playlist) {
			Playlist other = (Playlist) o;
			if (streamUrl == null && other.streamUrl == null) {
				result = true;
			} else if (streamUrl != null && other.streamUrl != null) {
				result = streamUrl.equals(other.streamUrl);
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		return (streamUrl == null ? -1 : streamUrl.hashCode());
	}
}
