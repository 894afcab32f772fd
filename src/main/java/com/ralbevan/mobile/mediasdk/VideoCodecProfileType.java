/*
 * Three video codec profile constants that carry no extra data.
 */
package com.ralbevan.mobile.mediasdk;

public enum VideoCodecProfileType
{
  BASELINE, MAIN, HIGH;

  private VideoCodecProfileType()
  {
  }
}
