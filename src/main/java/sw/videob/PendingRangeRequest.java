/*
 * One queued readRange wait: URL, inclusive byte range, and the done flag its waiter checks.
 */
package sw.videob;

final class PendingRangeRequest {

    boolean done;
    String url;
    long start;
    long end;

    public PendingRangeRequest(VideoCache cache, String url, long start, long end) {
        super();
        this.url = url;
        this.start = start;
        this.end = end;
    }
}
