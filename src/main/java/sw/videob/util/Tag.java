/*
 * Immutable pair of a content size and a content type, either of which may be absent.
 */
package sw.videob.util;

public final class Tag {
	private long size;
	private String contentType;
	public Tag(long size, String contentType) {
		this.size = size;
		this.contentType = contentType;
	}
	public boolean hasSize() {
		// A size of -1 means no size.
		return size != -1;
	}
	/**
	 * A null type means none was given.
	 */
	public boolean hasContentType() {
		return contentType != null;
	}
	public long getSize() {
		return size;
	}
	public String getContentType() {
		return contentType;
	}
}
