/*
 * Holds a role's id and name and carries them between processes as a Parcelable.
 */
package com.torrora.android.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player's role the order is for.
 */
public class QGRoleInfo implements Parcelable {
	private final String roleId;
	private final String roleName;

	public QGRoleInfo(String roleId, String roleName) {
		this.roleId = roleId;
		this.roleName = roleName;
	}

	private QGRoleInfo(Parcel in) {
		// Java evaluates arguments left to right, so the first string read becomes the id and the
		// second the name, matching writeToParcel.
		this(in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(roleId);
		out.writeString(roleName);
	}

	public static final Creator<QGRoleInfo> CREATOR = new Creator<QGRoleInfo>() {
		@Override
		public QGRoleInfo createFromParcel(Parcel in) {
			return new QGRoleInfo(in);
		}

		@Override
		public QGRoleInfo[] newArray(int size) {
			return new QGRoleInfo[size];
		}
	};
}
