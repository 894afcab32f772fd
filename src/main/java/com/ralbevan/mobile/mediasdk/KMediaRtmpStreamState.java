/*
 * Four RTMP stream states with no fields or behavior.
 */
package com.ralbevan.mobile.mediasdk;

public enum KMediaRtmpStreamState
{
  IDLE, CONNECTING, RUNNING, FAILURE;

  private KMediaRtmpStreamState()
  {
  }
}
