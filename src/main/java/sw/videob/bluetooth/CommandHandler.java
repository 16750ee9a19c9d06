/*
 * Runs on the output thread for each received request, before any answer is written.
 */
package sw.videob.bluetooth;

public interface CommandHandler {
    void handle(BluetoothConnection connection, Command cmd);
}
