/*
 * Key/value pair that Android can pass through a Parcel. writeToParcel writes Key and then Value,
 * and the Parcel constructor reads them back in that same order, so the two methods must change
 * together or the fields will swap.
 */
package com.zalrora.araloc.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentAttribute implements Parcelable {

	public String Key;
	public String Value;

	public ContentAttribute() {
		super();
	}
	
	public ContentAttribute(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		// 0 marks that the flattened form holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(this.Key);
		dest.writeString(this.Value);
		
	}
	
	public void readFromParcel(Parcel in) {
		this.Key = in.readString();
		this.Value = in.readString();
	}
	
	/**
	 * CREATOR is the static field Android looks up to rebuild single instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<ContentAttribute> CREATOR = new Parcelable.Creator<ContentAttribute>() {
	    public ContentAttribute createFromParcel(Parcel in) {
	        return new ContentAttribute(in);
	    }

	    public ContentAttribute[] newArray(int size) {
	        return new ContentAttribute[size];
	    }
	};	
}
