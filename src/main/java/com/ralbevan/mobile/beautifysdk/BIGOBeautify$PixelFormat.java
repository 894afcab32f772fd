/*
 * Pixel format constants, each holding a fixed integer code returned by value and intValue().
 */
package com.ralbevan.mobile.beautifysdk;

public enum BIGOBeautify$PixelFormat
{
  I420(0), NV21(1), RGBA(2), TEXTURE_2D(3), TEXTURE_OES(4);

  public final int value;

  private BIGOBeautify$PixelFormat(int paramInt)
  {
    this.value = paramInt;
  }

  public int intValue()
  {
    return this.value;
  }
}
