/*
 * One queued fetchMetadata wait: the URL and the done flag its waiter checks.
 */
package sw.videob;

final class PendingUrlRequest {

    boolean done;
    String url;

    public PendingUrlRequest(VideoCache cache, String url) {
        super();
        this.url = url;
    }
}
