package sw.videob;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import sw.videob.util.RangeList;
import sw.videob.util.ServerEntry;

/**
 * Server side of the binder interface. Subclasses implement the RemoteBoostService methods.
 * onTransact unpacks each call from the request parcel and writes the result to the reply parcel,
 * in the same order the proxy writes and reads them.
 */
public abstract class BoostServiceStub extends Binder implements RemoteBoostService {

    /**
     * Registering this object under the descriptor lets queryLocalInterface in the same process
     * return it, so asInterface can skip the proxy.
     */
    public BoostServiceStub() {
        attachInterface(this, "sw.videob.BoostServiceInterface");
    }

    /**
     * Returns null for a null binder, and this object itself when the binder lives in the same
     * process. Otherwise it returns a BoostServiceProxy that marshals each call across processes.
     */
    public static RemoteBoostService asInterface(IBinder ibinder) {
        if (ibinder == null) {
            return null;
        } else {
            IInterface iinterface = ibinder.queryLocalInterface("sw.videob.BoostServiceInterface");
            // The instanceof check keeps a local object of another type, registered under the same
            // descriptor, from being cast.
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
     * i is the transaction code and only chooses the case; some cases then reuse it to hold an int
     * result or argument. Every code handled here returns true.
     */
    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException {
        boolean flag = true;
        switch (i) {
            case 12:
                // Every call first checks the interface token the proxy wrote. A parcel carrying
                // another token is rejected with a SecurityException before any argument is read.
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                i = getPeerCount();
                // writeNoException must precede the value, because the proxy reads the status
                // header first and the result after it.
                parcel1.writeNoException();
                parcel1.writeInt(i);
                break;

            case 20:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                quickDisconnect();
                parcel1.writeNoException();
                break;

            case 24:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                resetGroupMode();
                parcel1.writeNoException();
                break;

            case 49:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                i = getProxyPort();
                parcel1.writeNoException();
                parcel1.writeInt(i);
                break;

            case 31:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                removeFromCache(parcel.readString());
                parcel1.writeNoException();
                break;

            case 1:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startListening();
                parcel1.writeNoException();
                break;

            case 10:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                hostGroup();
                parcel1.writeNoException();
                break;

            case 33:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s = getContentType(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeString(s);
                break;

            case 29:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList rangelist = getMobileRanges(parcel.readString());
                parcel1.writeNoException();
                // A nullable result is written as 1 followed by the object, or as a lone 0 for
                // null. The proxy has to read this marker before unparcelling.
                if (rangelist != null) {
                    parcel1.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object as a
                    // return value.
                    rangelist.writeToParcel(parcel1, 1);
                } else {
                    parcel1.writeInt(0);
                }
                break;

            case 39:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                backupStorage();
                parcel1.writeNoException();
                break;

            case 45:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                // Java evaluates arguments left to right, so the first string read becomes the
                // first parameter. Reordering the parameters would swap the caller's values.
                boolean flag1 = deleteFile(parcel.readString(), parcel.readString());
                parcel1.writeNoException();
                // Booleans travel as an int, 1 for true and 0 for false.
                parcel1.writeInt(flag1 ? 1 : 0);
                break;

            case 11:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                disbandGroup();
                parcel1.writeNoException();
                break;

            case 64:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                // Each result is read back with the matching type; a long written here must be
                // read as a long, or every later read shifts.
                long l = getBandwidthSaved();
                parcel1.writeNoException();
                parcel1.writeLong(l);
                break;

            case 27:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l1 = getVideoSize(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeLong(l1);
                break;

            case 68:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag2 = hasActiveSession();
                parcel1.writeNoException();
                parcel1.writeInt(flag2 ? 1 : 0);
                break;

            case 54:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                stopAll();
                parcel1.writeNoException();
                break;

            case 75:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                // No status header and no value are written, so the reply stays empty and the
                // proxy must not read one for this code. The same holds for codes 16, 79, 73, 78,
                // 38, 74, 81, 72, 25 and 26.
                cancelAllDownload();
                break;

            case 66:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag3 = hasStatistics();
                parcel1.writeNoException();
                parcel1.writeInt(flag3 ? 1 : 0);
                break;

            case 34:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                trimCache();
                parcel1.writeNoException();
                break;

            case 42:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList rangelist1 = getStoredRanges(parcel.readString());
                parcel1.writeNoException();
                if (rangelist1 != null) {
                    parcel1.writeInt(1);
                    rangelist1.writeToParcel(parcel1, 1);
                } else {
                    parcel1.writeInt(0);
                }
                break;

            case 60:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l2 = getCurrentVideoSize();
                parcel1.writeNoException();
                parcel1.writeLong(l2);
                break;

            case 18:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s1 = getMasterNickname();
                parcel1.writeNoException();
                parcel1.writeString(s1);
                break;

            case 44:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag4 = exportVideo(parcel.readString(), parcel.readString(), parcel.readString());
                parcel1.writeNoException();
                parcel1.writeInt(flag4 ? 1 : 0);
                break;

            case 52:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startStorageDownload(parcel.readString());
                parcel1.writeNoException();
                break;

            case 28:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList rangelist2 = getBluetoothRanges(parcel.readString());
                parcel1.writeNoException();
                if (rangelist2 != null) {
                    parcel1.writeInt(1);
                    rangelist2.writeToParcel(parcel1, 1);
                } else {
                    parcel1.writeInt(0);
                }
                break;

            case 43:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag5 = isDownloadComplete(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeInt(flag5 ? 1 : 0);
                break;

            case 69:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag6 = hasActiveDownload();
                parcel1.writeNoException();
                parcel1.writeInt(flag6 ? 1 : 0);
                break;

            case 58:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                // Doubles are written with writeDouble and must be read back as doubles.
                double d = getWifiSpeed();
                parcel1.writeNoException();
                parcel1.writeDouble(d);
                break;

            case 13:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s2 = getPeerVersion();
                parcel1.writeNoException();
                parcel1.writeString(s2);
                break;

            case 30:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                RangeList rangelist3 = getWifiRanges(parcel.readString());
                parcel1.writeNoException();
                if (rangelist3 != null) {
                    parcel1.writeInt(1);
                    rangelist3.writeToParcel(parcel1, 1);
                } else {
                    parcel1.writeInt(0);
                }
                break;

            case 19:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startQuickConnect();
                parcel1.writeNoException();
                break;

            case 9:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                cancelJoin();
                parcel1.writeNoException();
                break;

            case 59:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag7 = isBoosting();
                parcel1.writeNoException();
                parcel1.writeInt(flag7 ? 1 : 0);
                break;

            case 46:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s3 = getProxyUri(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeString(s3);
                break;

            case 61:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                double d2 = getMobileAndWifiSpeed();
                parcel1.writeNoException();
                parcel1.writeDouble(d2);
                break;

            case 16:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                setNickname(parcel.readString());
                break;

            case 79:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                stopCaching();
                break;

            case 73:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                setBoostLevel(parcel.readInt());
                break;

            case 48:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l3 = getProxyPosition();
                parcel1.writeNoException();
                parcel1.writeLong(l3);
                break;

            case 50:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s4 = parcel.readString();
                String s6 = parcel.readString();
                // From here on, i holds the flag argument rather than the transaction code. Any
                // non-zero value is passed on as true.
                i = parcel.readInt();
                startCaching(s4, s6, i != 0);
                parcel1.writeNoException();
                break;

            case 21:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag8 = isQuickConnected();
                parcel1.writeNoException();
                parcel1.writeInt(flag8 ? 1 : 0);
                break;

            case 56:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                double d3 = getBluetoothUploadRate();
                parcel1.writeNoException();
                parcel1.writeDouble(d3);
                break;

            case 36:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l4 = getTimeSinceCacheWrite();
                parcel1.writeNoException();
                parcel1.writeLong(l4);
                break;

            case 78:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                cancelDownload(parcel.readString());
                break;

            case 17:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s5 = getNickname();
                parcel1.writeNoException();
                parcel1.writeString(s5);
                break;

            case 53:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startCachingUrl(parcel.readString());
                parcel1.writeNoException();
                break;

            case 38:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                removeVideo(parcel.readString());
                break;

            case 40:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l5 = getStorageAge();
                parcel1.writeNoException();
                parcel1.writeLong(l5);
                break;

            case 71:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                int k = pingService();
                parcel1.writeNoException();
                parcel1.writeInt(k);
                break;

            case 80:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s7 = getHlsProxyUri(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeString(s7);
                break;

            // 1598968902 is IBinder.INTERFACE_TRANSACTION. It answers a descriptor query with the
            // descriptor alone; unlike the other codes, it checks no token and writes no status
            // header.
            case 1598968902:
                parcel1.writeString("sw.videob.BoostServiceInterface");
                break;

            case 51:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                stopAllTransfers();
                parcel1.writeNoException();
                break;

            case 77:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s8 = getActiveDownloadUri();
                parcel1.writeNoException();
                parcel1.writeString(s8);
                break;

            case 32:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l6 = getVideoLength(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeLong(l6);
                break;

            case 35:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l7 = getLastCacheWriteTime();
                parcel1.writeNoException();
                parcel1.writeLong(l7);
                break;

            case 37:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l8 = getStoredBytes(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeLong(l8);
                break;

            case 67:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l9 = getUploadRate();
                parcel1.writeNoException();
                parcel1.writeLong(l9);
                break;

            case 23:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                refuseSlave(parcel.readString());
                parcel1.writeNoException();
                break;

            case 47:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l10 = getProxyRangeStart();
                parcel1.writeNoException();
                parcel1.writeLong(l10);
                break;

            case 74:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                // The two strings and then the long are read in the order the proxy must write
                // them.
                addDownloadTask(parcel.readString(), parcel.readString(), parcel.readLong());
                break;

            case 76:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag9 = isDownloading(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeInt(flag9 ? 1 : 0);
                break;

            case 65:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                stopStatistics();
                parcel1.writeNoException();
                break;

            case 63:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l11 = getMobileDataUsed();
                parcel1.writeNoException();
                parcel1.writeLong(l11);
                break;

            case 6:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s9 = getBoostingUrl();
                parcel1.writeNoException();
                parcel1.writeString(s9);
                break;

            case 81:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                setVideoDuration(parcel.readInt());
                break;

            case 2:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                i = joinMaster(parcel.readString());
                parcel1.writeNoException();
                parcel1.writeInt(i);
                break;

            case 7:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                leaveGroup();
                parcel1.writeNoException();
                break;

            case 3:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag10 = isMaster();
                parcel1.writeNoException();
                parcel1.writeInt(flag10 ? 1 : 0);
                break;

            case 62:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l12 = getSharedVideosTotal();
                parcel1.writeNoException();
                parcel1.writeLong(l12);
                break;

            case 57:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                double d1 = getMobileSpeed();
                parcel1.writeNoException();
                parcel1.writeDouble(d1);
                break;

            case 70:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l13 = getGroupTotalRate();
                parcel1.writeNoException();
                parcel1.writeLong(l13);
                break;

            case 41:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l14 = getStorageWriteRate();
                parcel1.writeNoException();
                parcel1.writeLong(l14);
                break;

            case 72:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                changeBoostLevel(parcel.readInt());
                break;

            case 8:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag11 = isJoining();
                parcel1.writeNoException();
                parcel1.writeInt(flag11 ? 1 : 0);
                break;

            case 22:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                acceptSlave(parcel.readString());
                parcel1.writeNoException();
                break;

            case 5:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s10 = getConnectedNodeName();
                parcel1.writeNoException();
                parcel1.writeString(s10);
                break;

            case 4:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                boolean flag12 = isSlave();
                parcel1.writeNoException();
                parcel1.writeInt(flag12 ? 1 : 0);
                break;

            case 25:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s11 = parcel.readString();
                // The string is read before the int, which keeps the parcel order string then int.
                shareVideo(s11, parcel.readInt() != 0);
                break;

            case 26:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                String s12 = parcel.readString();
                String s13 = parcel.readString();
                // Both strings come before the int flag, matching the write order.
                shareUrl(s12, s13, parcel.readInt() != 0);
                break;

            case 15:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                ServerEntry aserverentry[] = getMasters();
                parcel1.writeNoException();
                // writeTypedArray writes the length, or -1 for a null array, and then each element
                // with flag 1.
                parcel1.writeTypedArray(aserverentry, 1);
                break;

            case 55:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                double d4 = getGroupSpeed();
                parcel1.writeNoException();
                parcel1.writeDouble(d4);
                break;

            case 14:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                discoverMasters();
                parcel1.writeNoException();
                break;

            case 82:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startHlsCaching();
                parcel1.writeNoException();
                break;

            case 83:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                resetStatistics();
                parcel1.writeNoException();
                break;

            case 84:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                startNextDownload();
                parcel1.writeNoException();
                break;

            case 85:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                i = getNumberOfDownloads();
                parcel1.writeNoException();
                parcel1.writeInt(i);
                break;

            case 86:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                long l15 = getLocalStorageSize();
                parcel1.writeNoException();
                parcel1.writeLong(l15);
                break;

            case 87:
                parcel.enforceInterface("sw.videob.BoostServiceInterface");
                clearCache();
                parcel1.writeNoException();
                break;

            default:
                // Codes not listed here go to Binder, which handles its own system codes and
                // returns false for the rest.
                flag = super.onTransact(i, parcel, parcel1, j);
                break;
        }
        return flag;
    }
}
