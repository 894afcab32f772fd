/*
 * Adds the server's result code to a message; isSuccess is true only for exactly 200, so the
 * client's -1 counts as failure.
 */
package app.proto;

/**
 * A response carries the server's result code; 200 means success, -1 a timeout on the client.
 */
public abstract class BaseResponse implements BaseRequest {
    public static final int RES_SUCCESS = 200;

    public int resCode;

    public boolean isSuccess() {
        return resCode == RES_SUCCESS;
    }
}
