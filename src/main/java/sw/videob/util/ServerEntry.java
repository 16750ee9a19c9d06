/*
 * Holds one server's nickname, address and two flags, and carries them across Android Parcels
 * through writeToParcel and CREATOR.
 */
package sw.videob.util;

import android.os.Parcel;
import android.os.Parcelable;

public final class ServerEntry implements Parcelable {
	public String nickname;
	public String address;
	public boolean active;
	public boolean primary;
	/**
	 * primary is not set here and starts false; only assigning the public field or reading a
	 * Parcel changes it.
	 */
	public ServerEntry(String nickname, String address, boolean active) {
		this.nickname = nickname;
		this.address = address;
		this.active = active;
	}
	/**
	 * Used only by CREATOR, which fills every field from the Parcel.
	 */
	private ServerEntry() {
		
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order (primary, active, nickname, address) must match the read order in
		// createFromParcel.
		out.writeByte(primary ? (byte)0x1 : 0x0);
		out.writeByte(active ? (byte)0x1 : 0x0);
		out.writeString(nickname);
		out.writeString(address);
		
	}
	public static final Parcelable.Creator<ServerEntry> CREATOR = new Parcelable.Creator<ServerEntry>() {
		public ServerEntry createFromParcel(Parcel in) {
			ServerEntry entry = new ServerEntry();
			// Any byte other than 1 reads as false.
			entry.primary = (in.readByte() == 0x1);
			entry.active = (in.readByte() == 0x1);
			entry.nickname = in.readString();
			entry.address = in.readString();
			return entry;
		}
		
		public ServerEntry[] newArray(int size) {
			return new ServerEntry[size];
		}
	};
}
