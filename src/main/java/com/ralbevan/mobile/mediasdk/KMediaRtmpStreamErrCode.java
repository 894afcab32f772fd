/*
 * Result codes for RTMP stream operations, with OK as the first constant.
 */
package com.ralbevan.mobile.mediasdk;

public enum KMediaRtmpStreamErrCode
{
  OK, INVALID_PARAMETERS, INTERNAL_SERVER_ERROR, STREAM_NOT_EXIST, CONNECT_RTMP_FAIL, RTMP_TIMEOUT, OCCUPIED_BY_OTHERCHANNEL;

  private KMediaRtmpStreamErrCode()
  {
  }
}
