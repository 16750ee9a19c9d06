/*
 * Roles checked by PeerListener; only MASTER and QUICK_CONNECT keep incoming sockets.
 */
package sw.videob.bluetooth;

enum ConnectionMode{
    MASTER,
    SLAVE,
    QUICK_CONNECT,
    IDLE;
}
