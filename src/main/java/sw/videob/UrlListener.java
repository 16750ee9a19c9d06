/*
 * Single-method callback interface that receives a URL string.
 */
package sw.videob;

public interface UrlListener {
    
    void onUrlWritten(String url);
}
