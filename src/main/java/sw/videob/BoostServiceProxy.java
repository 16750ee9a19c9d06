/*
 * Turns each RemoteBoostService call into a Binder transaction on the one IBinder held in remote,
 * which is the only state the proxy keeps. Each method obtains a data Parcel, writes the interface
 * token and then its arguments in a fixed order, and calls transact with a numeric code that must
 * match the code the service dispatches on. Synchronous methods pass a reply Parcel with flags 0,
 * call readException, and only then read a typed result. One-way methods pass FLAG_ONEWAY with a
 * null reply and return at once. Each Parcel obtained is recycled in a finally block, so pooled
 * parcels go back even when transact or a read throws.
 */
package sw.videob;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import sw.videob.util.RangeList;
import sw.videob.util.ServerEntry;

// Client-side proxy that marshals calls to the remote boost service over Binder.
final class BoostServiceProxy implements RemoteBoostService {
    /**
     * Binder of the service that every transaction is sent through; asBinder hands the same object
     * back. The shown code assigns it only in the constructor, so a proxy stays tied to one binder
     * for its whole life.
     */
    private IBinder remote;

    /**
     * Stores the binder exactly as given, with no null check. A null binder is not noticed here;
     * it would first fail with a NullPointerException inside the first transact call, after which
     * the finally block still recycles the parcels.
     */
    BoostServiceProxy(IBinder binder) {
        remote = binder;
    }

    /**
     * Sends only the token under code 13 and returns the string the service put in the reply. That
     * string can be null if the service wrote a null string.
     */
    @Override
    public final String getPeerVersion() throws RemoteException {
        String _result;
        // Parcel.obtain reuses a parcel from the platform pool rather than allocating one. Each
        // parcel taken this way must be recycled exactly once, which the finally block below
        // guarantees on both the normal and the exceptional path.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token is the first thing in every request, and every method here writes the same
            // descriptor string. Arguments are written after it, so the service reads its
            // arguments starting from the position that follows the token.
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // Flags 0 makes the call synchronous: the calling thread blocks until the service has
            // filled reply. If the remote process has died, transact throws a RemoteException,
            // which reaches the caller after both parcels are recycled.
            remote.transact(13, data, reply, 0);
            // When no error occurred, the reply starts with a status header that holds zero.
            // readException consumes that header, or rethrows the exception the service recorded,
            // before any result value is read. Skipping this call would make the header be read as
            // the result.
            reply.readException();
            // The result is copied out of the reply inside the try, because the finally block
            // recycles the reply before the method actually returns to its caller.
            _result = reply.readString();
            return _result;
        } finally {
            // After recycle neither parcel may be read or written again, since the pool can hand
            // it to another caller.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Takes no arguments and returns nothing under code 11. It still passes a reply and waits, so
     * that readException can report a failure raised by the service.
     */
    @Override
    public final void disbandGroup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // The request carries only the token; only code 11 tells the service which operation
            // is wanted.
            remote.transact(11, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Has the same shape as disbandGroup, with no arguments and a synchronous void reply, but uses
     * code 7. On the wire these void requests differ only by their code.
     */
    @Override
    public final void leaveGroup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends no arguments under code 4 and turns the int in the reply into a boolean.
     */
    @Override
    public final boolean isSlave() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(4, data, reply, 0);
            reply.readException();
            // Booleans cross the boundary as an int, and any nonzero value counts as true. This
            // matches the 1 or 0 written for boolean arguments such as the one in shareVideo.
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses the same int-to-boolean rule as isSlave, under code 8. For example, a reply int of 1
     * gives true, 0 gives false, and an unexpected 2 or -1 also gives true, because only zero maps
     * to false.
     */
    @Override
    public final boolean isJoining() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(8, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 18. The nickname comes straight from readString and is null
     * if the service wrote a null string.
     */
    @Override
    public final String getMasterNickname() throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(18, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 6 and returns the string from the reply unchanged, which may
     * be null.
     */
    @Override
    public final String getBoostingUrl() throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(6, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 5 and returns the reply string as read, with no trimming or
     * null replacement on this side.
     */
    @Override
    public final String getConnectedNodeName() throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(5, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends one string under code 2 and returns the int the service wrote, without interpreting
     * it. Callers must know what the service means by each value.
     */
    @Override
    public final int joinMaster(String deviceAddress) throws RemoteException {
        int _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // Arguments are read back by position, so the write order must match the order the
            // service reads them. A null deviceAddress is written as a null string and arrives at the
            // service as null.
            data.writeString(deviceAddress);
            remote.transact(2, data, reply, 0);
            reply.readException();
            // The int is read only after readException has passed, so a service-side exception is
            // thrown here and never shows up as a made-up return value.
            _result = reply.readInt();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The request layout is the same as getProxyUri, the token followed by one string, but the
     * code is 80 rather than 46. Only the code tells the two requests apart.
     */
    @Override
    public final String getHlsProxyUri(String url) throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(80, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 10 and blocks until the service replies. A failure it
     * reports is rethrown by readException.
     */
    @Override
    public final void hostGroup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(10, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 24 with no arguments. It returns only after the
     * service has handled it.
     */
    @Override
    public final void resetGroupMode() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(24, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 46 and returns the string reply, which is null if the service
     * wrote null.
     */
    @Override
    public final String getProxyUri(String url) throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(46, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes three strings in the order url, directory, fileName. All three have the same wire
     * type, so swapping two of them would not fail. The service would just read them into the
     * wrong parameters.
     */
    @Override
    public final boolean exportVideo(String url, String directory, String fileName) throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            data.writeString(directory);
            data.writeString(fileName);
            remote.transact(44, data, reply, 0);
            // A service-side exception is rethrown here, before the boolean result is read.
            reply.readException();
            // For example, a reply int of 0 returns false and 1 returns true, so the caller gets a
            // plain success flag.
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Unlike exportVideo, no group string is sent. Only directory and then fileName are written, and the
     * service must read exactly two strings.
     */
    @Override
    public final boolean deleteFile(String directory, String fileName) throws RemoteException {
        // The boolean comes from the reply int under code 45, with nonzero meaning true, the same
        // rule exportVideo uses under code 44.
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(directory);
            data.writeString(fileName);
            remote.transact(45, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The request goes out under code 79 with no arguments. transact can still throw a
     * RemoteException itself, for example when the binder is already dead, even though errors
     * raised during handling are not seen here.
     */
    @Override
    public final void stopCaching() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // FLAG_ONEWAY makes this call one-way. transact returns without waiting, and no reply
            // parcel is obtained or passed. Because of that there is no readException, and an
            // error raised while the service handles the request never reaches this caller.
            remote.transact(79, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes one int under code 72. setBoostLevel writes the same single int under code 73, so the
     * two differ on the wire only in their code.
     */
    @Override
    public final void changeBoostLevel(int level) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeInt(level);
            // The level value is sent unchanged, with no range check on this side. Because the
            // call is one-way, a value the service rejects is never reported back to the caller.
            remote.transact(72, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the url under code 43 and returns true for any nonzero reply int. Because removeVideo
     * is one-way, a call made right after it may still see the old state.
     */
    @Override
    public final boolean isDownloadComplete(String url) throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(43, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 78 and returns at once. A null url is not rejected here and is
     * forwarded as a null string.
     */
    @Override
    public final void cancelDownload(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            // This is one-way like stopCaching. It returns before the service has switched masters,
            // so a synchronous query made right after may still see the previous state.
            remote.transact(78, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the url under code 76 and converts the reply int to a boolean. Because cancelDownload
     * is one-way, a true result here shortly after it does not mean the cancel failed.
     */
    @Override
    public final boolean isDownloading(String url) throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(76, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 77 and returns the reply string, which may be null.
     */
    @Override
    public final String getActiveDownloadUri() throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(77, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the nickname under code 16 with no null or length check. Whatever string is passed,
     * including null, is forwarded as is.
     */
    @Override
    public final void setNickname(String nickname) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(nickname);
            // This call is one-way, so the caller cannot tell whether the name was applied. A
            // getNickname issued immediately afterwards is not guaranteed to return the new
            // value.
            remote.transact(16, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 75. A RemoteException can still come from transact itself if
     * the binder is dead.
     */
    @Override
    public final void cancelAllDownload() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // This is one-way with no arguments, so it returns before the downloads are cancelled.
            remote.transact(75, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Sent with FLAG_ONEWAY under code 74, so the caller gets no acknowledgement that the task was
     * accepted. Any service-side rejection of the url or size stays invisible here.
     */
    @Override
    public final void addDownloadTask(String url, String personalUrl, long size) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            data.writeString(personalUrl);
            // The long is written after the two strings. The service must read url, then personalUrl,
            // then an 8-byte long, in that order. No conversion is applied to size on this
            // side.
            data.writeLong(size);
            remote.transact(74, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 15 and reads back an array of ServerEntry.
     */
    @Override
    public final ServerEntry[] getMasters() throws RemoteException {
        ServerEntry[] _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(15, data, reply, 0);
            reply.readException();
            // createTypedArray first reads a length and then that many entries through
            // ServerEntry.CREATOR. If the service wrote a null array, the length is negative and
            // the result is null rather than empty, so callers must handle both null and a
            // zero-length array.
            _result = reply.createTypedArray(ServerEntry.CREATOR);
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 17 and returns the reply string. A setNickname sent just
     * before does not have to be visible yet.
     */
    @Override
    public final String getNickname() throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(17, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes one int under code 73 and returns without waiting for the service.
     */
    @Override
    public final void setBoostLevel(int level) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeInt(level);
            // level is written as a plain int with no clamping here. Any bounds are up to the
            // service, and because the call is one-way, an out-of-range value is not reported
            // back.
            remote.transact(73, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the duration int under code 81 as one-way. The value is forwarded unchanged, and the
     * service's handling cannot be confirmed from this method.
     */
    @Override
    public final void setVideoDuration(int duration) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeInt(duration);
            remote.transact(81, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 69 and returns true for any nonzero reply int.
     */
    @Override
    public final boolean hasActiveDownload() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(69, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url and then the flag as 1 or 0 under code 25, one-way. The service must read the
     * string before the int.
     */
    @Override
    public final void shareVideo(String url, boolean isVideo) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            // For example, true is sent as 1 and false as 0, which the reading side turns back
            // with the nonzero-is-true rule used for the replies in this class.
            data.writeInt(isVideo ? 1 : 0);
            remote.transact(25, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Sent one-way under code 26, so a bad peerAddress or url is not reported back to the caller.
     * Only a dead binder surfaces, as a RemoteException from transact.
     */
    @Override
    public final void shareUrl(String peerAddress, String url, boolean isVideo) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(peerAddress);
            data.writeString(url);
            data.writeInt(isVideo ? 1 : 0);
            // As in shareVideo, the boolean is sent as 1 or 0 after the two strings. The service
            // reads peerAddress, then url, then the int.
            remote.transact(26, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the url under code 31. The method returns nothing, but it still obtains a reply
     * parcel because the call waits for the service.
     */
    @Override
    public final void removeFromCache(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(31, data, reply, 0);
            // Unlike removeVideo or shareVideo, this call is synchronous. It returns only after the
            // service has removed the entry, and any failure the service reports is rethrown
            // here.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 12 and returns the reply int as is. No range check is
     * applied, so a negative value would be passed through.
     */
    @Override
    public final int getPeerCount() throws RemoteException {
        int _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(12, data, reply, 0);
            reply.readException();
            _result = reply.readInt();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 28 and reads back an optional RangeList.
     */
    @Override
    public final RangeList getBluetoothRanges(String url) throws RemoteException {
        RangeList _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(28, data, reply, 0);
            reply.readException();
            // A presence int comes before the RangeList in the reply. For example, a reply holding
            // the status header and then 0 returns null and reads nothing more. A nonzero value
            // means a RangeList body follows and is parsed next.
            if (reply.readInt() != 0) {
                // CREATOR reads the RangeList fields in the order the service wrote them, so the
                // presence int must be consumed first. Otherwise it would be parsed as part of the
                // list.
                _result = RangeList.CREATOR.createFromParcel(reply);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 29 and uses the same optional-RangeList reply format as
     * getBluetoothRanges.
     */
    @Override
    public final RangeList getMobileRanges(String url) throws RemoteException {
        RangeList _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(29, data, reply, 0);
            reply.readException();
            // This uses the same null marker as getBluetoothRanges: zero means null, and nonzero means a
            // RangeList body follows.
            if (reply.readInt() != 0) {
                _result = RangeList.CREATOR.createFromParcel(reply);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 30 and reads an optional RangeList, null when the service reports
     * none.
     */
    @Override
    public final RangeList getWifiRanges(String url) throws RemoteException {
        RangeList _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(30, data, reply, 0);
            reply.readException();
            // This uses the same presence int as getBluetoothRanges; the body is read only when it is
            // nonzero.
            if (reply.readInt() != 0) {
                _result = RangeList.CREATOR.createFromParcel(reply);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 42 and returns an optional RangeList.
     */
    @Override
    public final RangeList getStoredRanges(String url) throws RemoteException {
        RangeList _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // The argument is a video url, and a null url is sent as a null string. The reply
            // uses the same presence int as getBluetoothRanges.
            data.writeString(url);
            remote.transact(42, data, reply, 0);
            reply.readException();
            if (reply.readInt() != 0) {
                _result = RangeList.CREATOR.createFromParcel(reply);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 27 and reads one long. The read must match the 8-byte long the
     * service writes, or the value would be taken from the wrong bytes.
     */
    @Override
    public final long getVideoSize(String url) throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(27, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 37 and returns the reply long as read.
     */
    @Override
    public final long getStoredBytes(String url) throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(37, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 41 and returns one long from the reply.
     */
    @Override
    public final long getStorageWriteRate() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(41, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 40 and returns one long from the reply, with no conversion
     * here.
     */
    @Override
    public final long getStorageAge() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(40, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 39 with no arguments. A failure reported by the
     * service is rethrown by readException.
     */
    @Override
    public final void backupStorage() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(39, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 38 and returns without waiting. A RemoteException comes only from
     * transact itself.
     */
    @Override
    public final void removeVideo(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            // This is one-way, so an isDownloadComplete call made right after may not reflect
            // the removal yet.
            remote.transact(38, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the url under code 33 and returns the string reply, which is null when the service
     * wrote null.
     */
    @Override
    public final String getContentType(String url) throws RemoteException {
        String _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(33, data, reply, 0);
            reply.readException();
            _result = reply.readString();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 14. It blocks until the service returns and reports
     * its exception, if any.
     */
    @Override
    public final void discoverMasters() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(14, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 19 and waits for the reply, so a service-side failure is
     * rethrown here.
     */
    @Override
    public final void startQuickConnect() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(19, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 1 with no arguments. It returns once the service has
     * handled it.
     */
    @Override
    public final void startListening() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 34 and blocks until the service replies.
     */
    @Override
    public final void trimCache() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(34, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 3 and the nonzero-is-true rule. It and isSlave are separate transactions, so
     * reading both in turn is not atomic, and the state can change between the two replies.
     */
    @Override
    public final boolean isMaster() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(3, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 35 and returns the reply long unchanged.
     */
    @Override
    public final long getLastCacheWriteTime() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(35, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 36 and returns the reply long as read.
     */
    @Override
    public final long getTimeSinceCacheWrite() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(36, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 32 and returns one long. getVideoSize uses the same layout under
     * code 27.
     */
    @Override
    public final long getVideoLength(String url) throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(32, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 20 with no arguments.
     */
    @Override
    public final void quickDisconnect() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(20, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 9 and waits. Unlike the one-way calls, a failure here
     * reaches the caller through readException.
     */
    @Override
    public final void cancelJoin() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 21 and the same int-to-boolean conversion as the other flag queries.
     */
    @Override
    public final boolean isQuickConnected() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(21, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes one string under code 22 and waits for the service, so a rejected address surfaces as
     * an exception from readException.
     */
    @Override
    public final void acceptSlave(String slaveAddress) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(slaveAddress);
            remote.transact(22, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void refuseSlave(String slaveAddress) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            // The shape matches acceptSlave, one string and a synchronous reply, but the code is
            // 23 rather than 22. Only the code tells the two requests apart.
            data.writeString(slaveAddress);
            remote.transact(23, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes the url under code 52 and blocks until the service has handled the request.
     */
    @Override
    public final void startStorageDownload(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(52, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 50 and writes url, then personalUrl, then the flag.
     */
    @Override
    public final void startCaching(String url, String personalUrl, boolean exclusive) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            data.writeString(personalUrl);
            // The boolean is sent as 1 or 0 after url and personalUrl. Because this call is
            // synchronous, the caller learns of a failure through readException.
            data.writeInt(exclusive ? 1 : 0);
            remote.transact(50, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Writes only the url under code 53. It carries no personalUrl or flag, unlike startCaching,
     * and waits for the reply.
     */
    @Override
    public final void startCachingUrl(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            data.writeString(url);
            remote.transact(53, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 54. stopAllTransfers uses the same empty request shape
     * under code 51.
     */
    @Override
    public final void stopAll() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(54, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 55 and reads an 8-byte double. Reading a long or an int
     * instead would decode the same bytes wrongly.
     */
    @Override
    public final double getGroupSpeed() throws RemoteException {
        double _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(55, data, reply, 0);
            reply.readException();
            _result = reply.readDouble();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 56 and returns the reply double unchanged.
     */
    @Override
    public final double getBluetoothUploadRate() throws RemoteException {
        double _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(56, data, reply, 0);
            reply.readException();
            _result = reply.readDouble();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 57 and reads one double from the reply.
     */
    @Override
    public final double getMobileSpeed() throws RemoteException {
        double _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(57, data, reply, 0);
            reply.readException();
            _result = reply.readDouble();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 58 and reads one double from the reply.
     */
    @Override
    public final double getWifiSpeed() throws RemoteException {
        double _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(58, data, reply, 0);
            reply.readException();
            _result = reply.readDouble();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 59 and returns true for any nonzero reply int.
     */
    @Override
    public final boolean isBoosting() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(59, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 61 and reads one double. No summing of the separate mobile
     * and wifi readings happens on this side.
     */
    @Override
    public final double getMobileAndWifiSpeed() throws RemoteException {
        double _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(61, data, reply, 0);
            reply.readException();
            _result = reply.readDouble();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 60 and returns one long. Unlike getVideoSize, it takes no
     * url.
     */
    @Override
    public final long getCurrentVideoSize() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(60, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 48 and returns the reply long.
     */
    @Override
    public final long getProxyPosition() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(48, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 49 and returns the reply int. No range check is applied
     * here.
     */
    @Override
    public final int getProxyPort() throws RemoteException {
        int _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(49, data, reply, 0);
            reply.readException();
            _result = reply.readInt();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 70 and returns one long from the reply.
     */
    @Override
    public final long getGroupTotalRate() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(70, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 64 and returns the reply long unchanged.
     */
    @Override
    public final long getBandwidthSaved() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(64, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 62 and returns the reply long.
     */
    @Override
    public final long getSharedVideosTotal() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(62, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 63 and returns one long.
     */
    @Override
    public final long getMobileDataUsed() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(63, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 47 and returns one long. Its neighbour getProxyPosition uses
     * code 48.
     */
    @Override
    public final long getProxyRangeStart() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(47, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 51 with no arguments.
     */
    @Override
    public final void stopAllTransfers() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(51, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 71 and returns the reply int. A dead service shows up as a
     * RemoteException from transact, not as a special return value.
     */
    @Override
    public final int pingService() throws RemoteException {
        int _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(71, data, reply, 0);
            reply.readException();
            _result = reply.readInt();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 66 and converts the reply int to a boolean, nonzero meaning true.
     */
    @Override
    public final boolean hasStatistics() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(66, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 67 and returns one long.
     */
    @Override
    public final long getUploadRate() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(67, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Uses code 68 with no arguments and the nonzero-is-true rule.
     */
    @Override
    public final boolean hasActiveSession() throws RemoteException {
        boolean _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(68, data, reply, 0);
            reply.readException();
            _result = reply.readInt() != 0;
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 65. It returns only after the service has replied.
     */
    @Override
    public final void stopStatistics() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(65, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 82 and waits. It takes no url, unlike getHlsProxyUri.
     */
    @Override
    public final void startHlsCaching() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(82, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 83 with no arguments.
     */
    @Override
    public final void resetStatistics() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(83, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 84 and blocks until the service replies.
     */
    @Override
    public final void startNextDownload() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(84, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 85 and returns the reply int unchanged.
     */
    @Override
    public final int getNumberOfDownloads() throws RemoteException {
        int _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(85, data, reply, 0);
            reply.readException();
            _result = reply.readInt();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends only the token under code 86 and returns one long.
     */
    @Override
    public final long getLocalStorageSize() throws RemoteException {
        long _result;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(86, data, reply, 0);
            reply.readException();
            _result = reply.readLong();
            return _result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A synchronous void request under code 87. A failure is rethrown by readException before the
     * parcels are recycled.
     */
    @Override
    public final void clearCache() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("sw.videob.BoostServiceInterface");
            remote.transact(87, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Returns the binder passed to the constructor without any transaction, so it cannot throw a
     * RemoteException.
     */
    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
