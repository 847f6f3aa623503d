/*
 * Carries one VPN connection's settings as a Parcelable so they can travel in an Intent extra.
 * Setters fill the fields. writeToParcel flattens them as ten strings, the type's name and four
 * ints. CREATOR rebuilds a copy through the private Parcel constructor, which reads them back in
 * the same order. Only the name, gateway and DNS server getters are offered.
 */
package jp.co.galsalia.vpn.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection settings handed to GalsaLiaVpnService as the extra "profile". A profile with a null
 * name is the disconnect request.
 */
public class VpnProfile implements Parcelable {
	private String mName, mGateway, mUsername, mPassword, mSecret, mLocalId, mRemoteId;
	private String mIkeProposal, mEspProposal, mDnsServers;
	private VpnType mVpnType;
	/**
	 * These ints stay 0 unless a setter is called; three of the setters take their value in
	 * seconds.
	 */
	private int mSplitTunneling, mNATKeepAlive, mDPD, mLifeTime;

	public VpnProfile() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. A field added, dropped or
	 * moved in one method must be changed in the other, or every later value is read into the
	 * wrong field.
	 */
	private VpnProfile(Parcel in) {
		mName = in.readString();
		mGateway = in.readString();
		mUsername = in.readString();
		mPassword = in.readString();
		mSecret = in.readString();
		mLocalId = in.readString();
		mRemoteId = in.readString();
		mIkeProposal = in.readString();
		mEspProposal = in.readString();
		mDnsServers = in.readString();
		String type = in.readString();
		// VpnType.valueOf throws IllegalArgumentException for a name that is not a VpnType
		// constant.
		mVpnType = type == null ? null : VpnType.valueOf(type);
		mSplitTunneling = in.readInt();
		mNATKeepAlive = in.readInt();
		mDPD = in.readInt();
		mLifeTime = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeString(mGateway);
		out.writeString(mUsername);
		out.writeString(mPassword);
		out.writeString(mSecret);
		out.writeString(mLocalId);
		out.writeString(mRemoteId);
		out.writeString(mIkeProposal);
		out.writeString(mEspProposal);
		out.writeString(mDnsServers);
		// The type travels as its constant name, and a null type as a null string, which the
		// Parcel constructor turns back into null.
		out.writeString(mVpnType == null ? null : mVpnType.name());
		out.writeInt(mSplitTunneling);
		out.writeInt(mNATKeepAlive);
		out.writeInt(mDPD);
		out.writeInt(mLifeTime);
	}

	/**
	 * None of the fields is a file descriptor, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * getParcelableExtra uses this CREATOR to rebuild the profile in the receiving service.
	 */
	public static final Creator<VpnProfile> CREATOR = new Creator<VpnProfile>() {
		@Override
		public VpnProfile createFromParcel(Parcel in) {
			return new VpnProfile(in);
		}

		@Override
		public VpnProfile[] newArray(int size) {
			return new VpnProfile[size];
		}
	};

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		mGateway = gateway;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setSecret(String secret) {
		mSecret = secret;
	}

	public void setLocalId(String localId) {
		mLocalId = localId;
	}

	public void setRemoteId(String remoteId) {
		mRemoteId = remoteId;
	}

	public void setVpnType(VpnType type) {
		mVpnType = type;
	}

	public void setSplitTunneling(int splitTunneling) {
		mSplitTunneling = splitTunneling;
	}

	public void setIkeProposal(String proposal) {
		mIkeProposal = proposal;
	}

	public void setEspProposal(String proposal) {
		mEspProposal = proposal;
	}

	public void setNATKeepAlive(int seconds) {
		mNATKeepAlive = seconds;
	}

	public void setDPD(int seconds) {
		mDPD = seconds;
	}

	public void setLifeTime(int seconds) {
		mLifeTime = seconds;
	}

	public String getDnsServers() {
		return mDnsServers;
	}

	public void setDnsServers(String dns) {
		mDnsServers = dns;
	}
}
