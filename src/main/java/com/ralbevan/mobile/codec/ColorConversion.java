/*
 * Holds a list of eight integer color format codes and declares one native method that does its
 * conversion work outside Java, between two ByteBuffers, with eight int parameters.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(16)
public class ColorConversion
{
  // MediaCodec color format constants
  public static final ArrayList<Integer> colorFormats = new ArrayList();

  /**
   * Runs once when the class loads and fills the list in this fixed order; the list is a public
   * mutable ArrayList, so any caller can change it afterwards.
   */
  static
  {
    colorFormats.add(Integer.valueOf(2130706688));
    colorFormats.add(Integer.valueOf(2141391872));
    colorFormats.add(Integer.valueOf(21));
    colorFormats.add(Integer.valueOf(19));
    colorFormats.add(Integer.valueOf(39));
    colorFormats.add(Integer.valueOf(20));
    colorFormats.add(Integer.valueOf(2141391875));
    colorFormats.add(Integer.valueOf(2141391876));
  }

  public static native int convert2Yuv420p(int paramInt1, ByteBuffer paramByteBuffer1, int paramInt2, ByteBuffer paramByteBuffer2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8);
}
