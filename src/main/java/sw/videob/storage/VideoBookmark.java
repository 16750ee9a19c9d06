package sw.videob.storage;

/**
 * One row of the video_bookmarks table, as BookmarkStore reads and builds it. My Videos reads it
 * under two sets of names: getVideoUrl is getGlobalUri, getPageUrl is getBrowseUri, and
 * getThumbnailFileName and getFileName are both the thumbnail file name in the app's files dir.
 */
public class VideoBookmark {
	private final long id;
	private final String title;
	private final String browseUri;
	private final String globalUri;
	private final String thumbPath;
	private final String filePath;
	private final String fileSize;
	private final String fileDuration;
	private final String addedTimestamp;

	public VideoBookmark(long id, String title, String browseUri, String globalUri, String thumbPath, String filePath,
			String fileSize, String fileDuration, String addedTimestamp) {
		this.id = id;
		this.title = title;
		this.browseUri = browseUri;
		this.globalUri = globalUri;
		this.thumbPath = thumbPath;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.fileDuration = fileDuration;
		this.addedTimestamp = addedTimestamp;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBrowseUri() {
		return browseUri;
	}

	public String getPageUrl() {
		return browseUri;
	}

	public String getGlobalUri() {
		return globalUri;
	}

	public String getVideoUrl() {
		return globalUri;
	}

	public String getFileName() {
		return thumbPath;
	}

	public String getThumbnailFileName() {
		return thumbPath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getDuration() {
		return fileDuration;
	}

	/**
	 * The added_timestamp column (the date the bookmark was made), shown last in the row.
	 */
	public String getAddedTimestamp() {
		return addedTimestamp;
	}
}
