package sw.videob.util;

public final class Tag {
	private long key;
	private String label;
	public Tag(long key, String label) {
		this.key = key;
		this.label = label;
	}
	public boolean hasKey() {
		// A key of -1 means no key.
		return key != -1;
	}
	public boolean hasLabel() {
		return label != null;
	}
	public long getKey() {
		return key;
	}
	public String getLabel() {
		return label;
	}
}
