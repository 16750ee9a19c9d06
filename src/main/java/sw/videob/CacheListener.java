package sw.videob;

import sw.videob.util.RangeList;

/**
 * VideoCache acts only on onRangeReady and onUrlReady; its onRangesRemoved does nothing.
 */
public interface CacheListener {

  void onRangesRemoved(String url, RangeList ranges);
  void onRangeReady(String url, long start, long end);
  void onUrlReady(String url);
  
}
