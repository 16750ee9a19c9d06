/*
 * Server half of a Binder interface for the boost service, identified by the descriptor string
 * passed to attachInterface and checked by enforceInterface. A subclass supplies the
 * RemoteBoostService methods; onTransact maps each incoming transaction code to one of them,
 * reading arguments from data in the order the sender wrote them and writing the result into
 * reply. asInterface gives a caller either the local object or a BoostServiceProxy around a remote
 * binder. Codes 16, 25, 26, 38, 72, 73, 74, 75, 78, 79 and 81 write nothing to reply; every other
 * numbered code writes a no-exception header and then its result, if any.
 */
package sw.videob;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import sw.videob.util.RangeList;
import sw.videob.util.ServerEntry;

public abstract class BoostServiceStub extends Binder implements RemoteBoostService {

    /**
     * attachInterface records this object under the descriptor, so queryLocalInterface on this
     * binder returns it; asInterface relies on that to spot a same-process caller.
     */
    public BoostServiceStub() {
        attachInterface(this, "sw.videob.BoostServiceInterface");
    }

    /**
     * Null in gives null out. A local object found under the descriptor that implements
     * RemoteBoostService is returned as is, so calls on it are direct method calls; any other
     * binder is wrapped in a new BoostServiceProxy on each call.
     */
    public static RemoteBoostService asInterface(IBinder ibinder) {
        if (ibinder == null) {
            return null;
        } else {
            IInterface iinterface = ibinder.queryLocalInterface("sw.videob.BoostServiceInterface");
            if (iinterface != null && (iinterface instanceof RemoteBoostService)) {
                return (RemoteBoostService) iinterface;
            } else {
                return new BoostServiceProxy(ibinder);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Returns true for each code the switch handles; any other code goes to Binder.onTransact and
     * its answer is returned. An exception thrown by an implementation method leaves this method
     * before writeNoException runs, so no success header is written for that call.
     */
    @Override
    public boolean onTransact(int i, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        boolean flag = true;
        // Labels are matched by value, so their order is irrelevant, but each must be unique and
        // must equal the code the sending side uses for that method. All of them fall between
        // FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION, the range open to app calls.
        switch (i) {
            case 12:
                // enforceInterface reads the interface token the sender wrote first and throws
                // SecurityException when it is not this descriptor, so no argument is read from a
                // parcel meant for another interface.
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // i is reused to hold the int result; the transaction code it held is not needed
                // once this branch is chosen.
                i = getPeerCount();
                // The no-exception header goes before the value because the reading side parses
                // the status first and the result after it.
                reply.writeNoException();
                reply.writeInt(i);
                break;

            case 20:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // With no result to return, the reply holds only the success header, which still
                // tells the sender the call ran without throwing.
                quickDisconnect();
                reply.writeNoException();
                break;

            case 24:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                resetGroupMode();
                reply.writeNoException();
                break;

            case 49:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                i = getProxyPort();
                reply.writeNoException();
                reply.writeInt(i);
                break;

            case 31:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // readString gives back null when the sender wrote a null string, so
                // implementations of these string parameters may see null.
                removeFromCache(data.readString());
                reply.writeNoException();
                break;

            case 1:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                startListening();
                reply.writeNoException();
                break;

            case 10:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                hostGroup();
                reply.writeNoException();
                break;

            case 33:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The string parameter is read and the string result written, each of which may be
                // null.
                String contentType = getContentType(data.readString());
                reply.writeNoException();
                reply.writeString(contentType);
                break;

            case 29:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList mobileRanges = getMobileRanges(data.readString());
                reply.writeNoException();
                if (mobileRanges != null) {
                    // A leading int marks presence: 1 then the flattened RangeList, or 0 alone
                    // when the result is null, so the reader knows whether a list follows.
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value.
                    mobileRanges.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;

            case 39:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                backupStorage();
                reply.writeNoException();
                break;

            case 45:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Java evaluates arguments left to right, so the first string in the parcel
                // becomes the first parameter; the sender must write them in that order.
                boolean deleted = deleteFile(data.readString(), data.readString());
                reply.writeNoException();
                // Booleans travel as an int, 1 for true and 0 for false.
                reply.writeInt(deleted ? 1 : 0);
                break;

            case 11:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                disbandGroup();
                reply.writeNoException();
                break;

            case 64:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Long results take 8 bytes via writeLong; the reader must use readLong at the
                // same position.
                long bandwidthSaved = getBandwidthSaved();
                reply.writeNoException();
                reply.writeLong(bandwidthSaved);
                break;

            case 27:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // A string in, a long out: the argument is read, then the header and the 8-byte
                // result are written.
                long videoSize = getVideoSize(data.readString());
                reply.writeNoException();
                reply.writeLong(videoSize);
                break;

            case 68:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // No arguments are read for queries like this one; only the token is checked
                // before the call.
                boolean sessionActive = hasActiveSession();
                reply.writeNoException();
                reply.writeInt(sessionActive ? 1 : 0);
                break;

            case 54:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                stopAll();
                reply.writeNoException();
                break;

            case 75:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // After the call no header or value is written for code 75, so the reply stays
                // empty.
                cancelAllDownload();
                break;

            case 66:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean statisticsLoaded = hasStatistics();
                reply.writeNoException();
                reply.writeInt(statisticsLoaded ? 1 : 0);
                break;

            case 34:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                trimCache();
                reply.writeNoException();
                break;

            case 42:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList storedRanges = getStoredRanges(data.readString());
                reply.writeNoException();
                // Same presence flag as code 29: 1 and the list, or 0 for null.
                if (storedRanges != null) {
                    reply.writeInt(1);
                    storedRanges.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;

            case 60:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long currentVideoSize = getCurrentVideoSize();
                reply.writeNoException();
                reply.writeLong(currentVideoSize);
                break;

            case 18:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // A null string is written as a null marker and comes back as null on the reading
                // side.
                String masterNickname = getMasterNickname();
                reply.writeNoException();
                reply.writeString(masterNickname);
                break;

            case 44:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Three strings, read in parameter order; a sender writing them in another order
                // would shift every argument.
                boolean exported = exportVideo(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(exported ? 1 : 0);
                break;

            case 52:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                startStorageDownload(data.readString());
                reply.writeNoException();
                break;

            case 28:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList bluetoothRanges = getBluetoothRanges(data.readString());
                reply.writeNoException();
                if (bluetoothRanges != null) {
                    reply.writeInt(1);
                    bluetoothRanges.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;

            case 43:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The string argument goes to the call and its boolean comes back as 1 or 0.
                boolean downloadComplete = isDownloadComplete(data.readString());
                reply.writeNoException();
                reply.writeInt(downloadComplete ? 1 : 0);
                break;

            case 69:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Example: if the implementation returns true, the reply holds the success header
                // then the int 1; false gives 0.
                boolean downloadActive = hasActiveDownload();
                reply.writeNoException();
                reply.writeInt(downloadActive ? 1 : 0);
                break;

            case 58:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Double results are written as 8-byte IEEE values with writeDouble.
                double wifiSpeed = getWifiSpeed();
                reply.writeNoException();
                reply.writeDouble(wifiSpeed);
                break;

            case 13:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String peerVersion = getPeerVersion();
                reply.writeNoException();
                reply.writeString(peerVersion);
                break;

            case 30:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList wifiRanges = getWifiRanges(data.readString());
                reply.writeNoException();
                if (wifiRanges != null) {
                    reply.writeInt(1);
                    wifiRanges.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                break;

            case 19:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                startQuickConnect();
                reply.writeNoException();
                break;

            case 9:
                // Calls without arguments or results still pass the token check before anything
                // runs.
                data.enforceInterface("sw.videob.BoostServiceInterface");
                cancelJoin();
                reply.writeNoException();
                break;

            case 59:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean boosting = isBoosting();
                reply.writeNoException();
                reply.writeInt(boosting ? 1 : 0);
                break;

            case 46:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String proxyUri = getProxyUri(data.readString());
                reply.writeNoException();
                reply.writeString(proxyUri);
                break;

            case 61:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                double mobileAndWifiSpeed = getMobileAndWifiSpeed();
                reply.writeNoException();
                reply.writeDouble(mobileAndWifiSpeed);
                break;

            case 16:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Only the string argument is read; the reply is left empty.
                setNickname(data.readString());
                break;

            case 79:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                stopCaching();
                break;

            case 73:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The int level is passed through as read; no range check is made at this layer.
                setBoostLevel(data.readInt());
                break;

            case 48:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long proxyPosition = getProxyPosition();
                reply.writeNoException();
                reply.writeLong(proxyPosition);
                break;

            case 50:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String cachingUrl = data.readString();
                String cachingPersonalUrl = data.readString();
                // The flag arrives as an int and any nonzero value means true; reading it into i
                // is harmless because the code is no longer used.
                i = data.readInt();
                startCaching(cachingUrl, cachingPersonalUrl, i != 0);
                reply.writeNoException();
                break;

            case 21:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean quickConnected = isQuickConnected();
                reply.writeNoException();
                reply.writeInt(quickConnected ? 1 : 0);
                break;

            case 56:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                double bluetoothUploadRate = getBluetoothUploadRate();
                reply.writeNoException();
                reply.writeDouble(bluetoothUploadRate);
                break;

            case 36:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // A long result such as this one is read back with readLong after the header is
                // checked.
                long timeSinceCacheWrite = getTimeSinceCacheWrite();
                reply.writeNoException();
                reply.writeLong(timeSinceCacheWrite);
                break;

            case 78:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                cancelDownload(data.readString());
                break;

            case 17:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String nickname = getNickname();
                reply.writeNoException();
                reply.writeString(nickname);
                break;

            case 53:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The single string is consumed before the call; nothing beyond the header is
                // written.
                startCachingUrl(data.readString());
                reply.writeNoException();
                break;

            case 38:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                removeVideo(data.readString());
                break;

            case 40:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long storageAge = getStorageAge();
                reply.writeNoException();
                reply.writeLong(storageAge);
                break;

            case 71:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                int pingResult = pingService();
                reply.writeNoException();
                reply.writeInt(pingResult);
                break;

            case 80:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String hlsProxyUri = getHlsProxyUri(data.readString());
                reply.writeNoException();
                reply.writeString(hlsProxyUri);
                break;

            // INTERFACE_TRANSACTION answers a descriptor query with the descriptor alone; unlike
            // the other codes, it checks no token and writes no status header.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("sw.videob.BoostServiceInterface");
                break;

            case 51:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                stopAllTransfers();
                reply.writeNoException();
                break;

            case 77:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Either a string or a null marker follows the header, depending on what the
                // implementation returns.
                String activeDownloadUri = getActiveDownloadUri();
                reply.writeNoException();
                reply.writeString(activeDownloadUri);
                break;

            case 32:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long videoLength = getVideoLength(data.readString());
                reply.writeNoException();
                reply.writeLong(videoLength);
                break;

            case 35:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long lastCacheWriteTime = getLastCacheWriteTime();
                reply.writeNoException();
                reply.writeLong(lastCacheWriteTime);
                break;

            case 37:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Same shape as code 27: a string argument, then a long after the header.
                long storedBytes = getStoredBytes(data.readString());
                reply.writeNoException();
                reply.writeLong(storedBytes);
                break;

            case 67:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long uploadRate = getUploadRate();
                reply.writeNoException();
                reply.writeLong(uploadRate);
                break;

            case 23:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // One string argument; the reply carries only the success header.
                refuseSlave(data.readString());
                reply.writeNoException();
                break;

            case 47:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long proxyRangeStart = getProxyRangeStart();
                reply.writeNoException();
                reply.writeLong(proxyRangeStart);
                break;

            case 74:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Argument order in the parcel is string, string, long, matching addDownloadTask's
                // parameters; nothing is written back.
                addDownloadTask(data.readString(), data.readString(), data.readLong());
                break;

            case 76:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean downloading = isDownloading(data.readString());
                reply.writeNoException();
                reply.writeInt(downloading ? 1 : 0);
                break;

            case 65:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                stopStatistics();
                reply.writeNoException();
                break;

            case 63:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long mobileDataUsed = getMobileDataUsed();
                reply.writeNoException();
                reply.writeLong(mobileDataUsed);
                break;

            case 6:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                String boostingUrl = getBoostingUrl();
                reply.writeNoException();
                reply.writeString(boostingUrl);
                break;

            case 81:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Like code 73, the int goes through unchecked and the reply is left empty.
                setVideoDuration(data.readInt());
                break;

            case 2:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // joinMaster's int result reuses i, then follows the header in the reply.
                i = joinMaster(data.readString());
                reply.writeNoException();
                reply.writeInt(i);
                break;

            case 7:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // No argument and a header-only reply, so the sender learns only that the call
                // returned normally.
                leaveGroup();
                reply.writeNoException();
                break;

            case 3:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean master = isMaster();
                reply.writeNoException();
                reply.writeInt(master ? 1 : 0);
                break;

            case 62:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long sharedVideosTotal = getSharedVideosTotal();
                reply.writeNoException();
                reply.writeLong(sharedVideosTotal);
                break;

            case 57:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                double mobileSpeed = getMobileSpeed();
                reply.writeNoException();
                reply.writeDouble(mobileSpeed);
                break;

            case 70:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long groupTotalRate = getGroupTotalRate();
                reply.writeNoException();
                reply.writeLong(groupTotalRate);
                break;

            case 41:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long storageWriteRate = getStorageWriteRate();
                reply.writeNoException();
                reply.writeLong(storageWriteRate);
                break;

            case 72:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // changeBoostLevel, like setBoostLevel under code 73, takes one int and writes no
                // reply.
                changeBoostLevel(data.readInt());
                break;

            case 8:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean joining = isJoining();
                reply.writeNoException();
                reply.writeInt(joining ? 1 : 0);
                break;

            case 22:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Same shape as code 23: a single string read, header-only reply.
                acceptSlave(data.readString());
                reply.writeNoException();
                break;

            case 5:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // A string result or null marker follows the header, as in codes 6, 13, 17 and 18.
                String connectedNodeName = getConnectedNodeName();
                reply.writeNoException();
                reply.writeString(connectedNodeName);
                break;

            case 4:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                boolean slave = isSlave();
                reply.writeNoException();
                reply.writeInt(slave ? 1 : 0);
                break;

            case 25:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The string is read before the int flag, the order in which they sit in the
                // parcel; nonzero means true.
                String videoUrl = data.readString();
                shareVideo(videoUrl, data.readInt() != 0);
                break;

            case 26:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Order in the parcel: two strings, then an int flag where nonzero means true.
                String peerAddress = data.readString();
                String sharedUrl = data.readString();
                shareUrl(peerAddress, sharedUrl, data.readInt() != 0);
                break;

            case 15:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // getMasters may return null; the array is written either way, so the reader must
                // cope with a null result.
                ServerEntry masters[] = getMasters();
                reply.writeNoException();
                // writeTypedArray writes the length, or -1 for a null array, and then each element
                // with PARCELABLE_WRITE_RETURN_VALUE.
                reply.writeTypedArray(masters, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                break;

            case 55:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // A double is written after the header, as for codes 56 to 58 and 61.
                double groupSpeed = getGroupSpeed();
                reply.writeNoException();
                reply.writeDouble(groupSpeed);
                break;

            case 14:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                discoverMasters();
                reply.writeNoException();
                break;

            case 82:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Codes 82 to 87 follow the same rule as the rest: header first, then a value only
                // for 85 and 86.
                startHlsCaching();
                reply.writeNoException();
                break;

            case 83:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                resetStatistics();
                reply.writeNoException();
                break;

            case 84:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                startNextDownload();
                reply.writeNoException();
                break;

            case 85:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // The int result reuses i, as in codes 2, 12 and 49.
                i = getNumberOfDownloads();
                reply.writeNoException();
                reply.writeInt(i);
                break;

            case 86:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                long localStorageSize = getLocalStorageSize();
                reply.writeNoException();
                reply.writeLong(localStorageSize);
                break;

            case 87:
                data.enforceInterface("sw.videob.BoostServiceInterface");
                // Code 87 takes no arguments and returns only the header.
                clearCache();
                reply.writeNoException();
                break;

            // Unknown codes go to Binder.onTransact, which answers the framework's own codes such
            // as dump requests and returns false for anything else.
            default:
                flag = super.onTransact(i, data, reply, flags);
                break;
        }
        // flag is true for every branch except default, where it carries the superclass's answer.
        return flag;
    }
}
