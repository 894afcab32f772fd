/*
 * Gets one notice for each request frame sent, with its uri and length, and one for each outcome.
 */
package app.lbs.link;

/** Told of each request sent (uri, bytes) and each answer or timeout. */
public interface LbsCallback {
    void onProtoReq(int uri, int len);

    void onProtoRes(int uri, boolean success);
}
