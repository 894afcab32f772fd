/*
 * Contract every sent message keeps: a URI picking its type, plus a settable sequence number.
 */
package app.proto;

/**
 * A message sent under a URI; the sequence number pairs a request with its response.
 */
public interface BaseRequest extends Marshallable {
    int uri();

    int seq();

    void setSeq(int seq);
}
