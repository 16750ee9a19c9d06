/*
 * Robolectric tests of BookmarkStore's static add, list and remove calls on the application's
 * database. They check that every stored field comes back, with each pair of accessors returning
 * the same value, and that bookmarks list newest first. They also check that removing by the id
 * from a repeated add empties the store. Finally, a database file that opens but lacks the
 * bookmark table yields one empty listing before the next listing returns the earlier bookmark.
 */
package sw.videob.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    @Test
    public void aBookmarkListsBackWithEveryFieldAndIsRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkStore.addBookmark(context, "First", "http://vimeo.com/m/1", "http://pdl.vimeocdn.com/1.mp4",
                "thumbnail_10-00-00_vimeo_1.jpg", "http:__pdl.vimeocdn.com_1.mp4", "1000", "60", "01/02/14");
        // Arguments map to getters in this order: title, browse URI, global URI, thumbnail file
        // name, a fifth value that no getter here checks, file size, duration and added timestamp.
        // All of them are strings.
        VideoBookmark added = BookmarkStore.addBookmark(context, "Second", "http://m.youtube.com/watch?v=abc",
                "microcast://www.youtube.com/watch?v=abc&itag=18", "thumbnail_10-00-01_youtube_abc.jpg",
                "microcast:__www.youtube.com_watch?v=abc&itag=18", "2048000", "125", "02/02/14");
        assertNotNull(added);

        List<VideoBookmark> list = BookmarkStore.getBookmarks(context);
        assertEquals(2, list.size());
        VideoBookmark b = list.get(0); // newest first
        // The listed id equals the one on the object addBookmark returned, so that object carries
        // the database's id.
        assertEquals(added.getId(), b.getId());
        assertEquals("Second", b.getTitle());
        assertEquals("http://m.youtube.com/watch?v=abc", b.getBrowseUri());
        // Each pair of getters is checked for equality: getPageUrl with getBrowseUri, getVideoUrl
        // with getGlobalUri, and getThumbnailFileName with getFileName.
        assertEquals(b.getBrowseUri(), b.getPageUrl());
        assertEquals("microcast://www.youtube.com/watch?v=abc&itag=18", b.getGlobalUri());
        assertEquals(b.getGlobalUri(), b.getVideoUrl());
        assertEquals("thumbnail_10-00-01_youtube_abc.jpg", b.getFileName());
        assertEquals(b.getFileName(), b.getThumbnailFileName());
        assertEquals("2048000", b.getFileSize());
        assertEquals("125", b.getDuration());
        assertEquals("02/02/14", b.getAddedTimestamp());

        // Removing by id deletes only that bookmark, and the older one remains.
        BookmarkStore.removeBookmark(context, b.getId());
        list = BookmarkStore.getBookmarks(context);
        assertEquals(1, list.size());
        assertEquals("First", list.get(0).getTitle());
    }

    @Test
    public void aBookmarkAddedAgainIsRemovedByItsNewId() {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkStore.addBookmark(context, "Clip", "http://vimeo.com/m/1", "http://pdl.vimeocdn.com/1.mp4",
                "thumbnail_10-00-00_vimeo_1.jpg", "http:__pdl.vimeocdn.com_1.mp4", "1000", "60", "01/02/14");
        // The title and addresses match the first add and only the thumbnail differs. After
        // removing by this add's id the store is empty, so the repeat left no separate copy of the
        // first entry behind.
        VideoBookmark again = BookmarkStore.addBookmark(context, "Clip", "http://vimeo.com/m/1", "http://pdl.vimeocdn.com/1.mp4",
                "thumbnail_10-00-05_vimeo_1.jpg", "http:__pdl.vimeocdn.com_1.mp4", "1000", "60", "01/02/14");

        BookmarkStore.removeBookmark(context, again.getId());
        assertEquals(0, BookmarkStore.getBookmarks(context).size());
    }

    @Test
    public void aDatabaseThatOpensButFailsIsRestoredFromTheLastGoodCopy() {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkStore.addBookmark(context, "Kept", "http://vimeo.com/m/1", "http://pdl.vimeocdn.com/1.mp4",
                "thumbnail_10-00-00_vimeo_1.jpg", "http:__pdl.vimeocdn.com_1.mp4", "1000", "60", "01/02/14");

        // a database file that opens but has no bookmark table
        File file = context.getDatabasePath("video_bookmarks.db");
        // The file is deleted first, so openOrCreateDatabase makes a new file holding only the
        // unrelated table.
        file.delete();
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(file.getAbsolutePath(), null);
        broken.execSQL("CREATE TABLE other (x)");
        broken.close();

        // The first listing after the damage is empty and the second returns the kept bookmark, so
        // the restore from the last good copy takes effect on the following call.
        assertEquals(0, BookmarkStore.getBookmarks(context).size());
        List<VideoBookmark> list = BookmarkStore.getBookmarks(context);
        assertEquals(1, list.size());
        assertEquals("Kept", list.get(0).getTitle());
    }
}
