package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Encapsulates a particular overlay instance AND a particular browser instance of that overlay.
 */
public final class EOSOverlayId
{
	public EOSOverlayId(long InstanceId, long BrowserId)
	{
		this.InstanceId = InstanceId;
		this.BrowserId = BrowserId;
	}

	/**
	 * Both ids take part in equals and hashCode, so equal ids hash alike and work as map keys.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(o == null || getClass() != o.getClass())
		{
			return false;
		}
		final EOSOverlayId that = (EOSOverlayId)o;
		return InstanceId == that.InstanceId && BrowserId == that.BrowserId;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(InstanceId, BrowserId);
	}

	@NonNull
	@Override
	public String toString()
	{
		// The ids are printed unsigned, so -1 shows as 18446744073709551615.
		return "[I:" + Long.toUnsignedString(InstanceId) + " B:" + Long.toUnsignedString(BrowserId) + "]";
	}

	/*
	 * Formats an overlay instance id for which the browser id is unknown.
	 */
	public static String UnknownBrowserIdString(long InInstanceId)
	{
		return "[I:" + Long.toUnsignedString(InInstanceId) + " B:" + "?" + "]";
	}

	public final long InstanceId;
	public final long BrowserId;
}
