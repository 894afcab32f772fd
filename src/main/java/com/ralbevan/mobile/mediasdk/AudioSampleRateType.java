/*
 * Three sample rate constants that carry no numeric values.
 */
package com.ralbevan.mobile.mediasdk;

public enum AudioSampleRateType
{
  TYPE_32000, TYPE_44100, TYPE_48000;

  private AudioSampleRateType()
  {
  }
}
