/*
 * Creates an empty command for a type byte; lower priority numbers go first.
 */
package sw.videob.bluetooth;

public interface CommandFactory {
    int DEFAULT_PRIORITY=10;
    Command create();
}
