/*
 * Holds one game order and carries it between processes as a Parcelable. The public constructor
 * sets the three strings, and changeType sets the pay type later. writeToParcel and the private
 * Parcel constructor must keep the same field order.
 */
package com.torrora.android.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game's order: its order id, the store's item id, the game's extra parameters and the pay type.
 */
public class QGOrderInfo implements Parcelable {
	private final String productOrderId;
	private final String goodsId;
	private final String extrasParams;
	/**
	 * Not final because it is the only field set after construction; it stays 0 until changeType
	 * is called.
	 */
	private int payType;

	public QGOrderInfo(String productOrderId, String goodsId, String extrasParams) {
		this.productOrderId = productOrderId;
		this.goodsId = goodsId;
		this.extrasParams = extrasParams;
	}

	/**
	 * Reads three strings, then the int, in the order writeToParcel writes them; changing one side
	 * alone shifts every later field.
	 */
	private QGOrderInfo(Parcel in) {
		productOrderId = in.readString();
		goodsId = in.readString();
		extrasParams = in.readString();
		payType = in.readInt();
	}

	public void changeType(int payType) {
		this.payType = payType;
	}

	public String getProductOrderId() {
		return productOrderId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public String getExtrasParams() {
		return extrasParams;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(productOrderId);
		out.writeString(goodsId);
		out.writeString(extrasParams);
		out.writeInt(payType);
	}

	public static final Creator<QGOrderInfo> CREATOR = new Creator<QGOrderInfo>() {
		@Override
		public QGOrderInfo createFromParcel(Parcel in) {
			return new QGOrderInfo(in);
		}

		@Override
		public QGOrderInfo[] newArray(int size) {
			return new QGOrderInfo[size];
		}
	};
}
