/*
 * Three audio codec profile constants that carry no extra fields.
 */
package com.ralbevan.mobile.mediasdk;

public enum AudioCodecProfileType
{
  LC_AAC, HE_AAC, HE_V2_AAC;

  private AudioCodecProfileType()
  {
  }
}
