/*
 * A single callback carries the whole outcome as one int.
 */
package sg.bigo.opensdk.api;

/**
 * Result of uploadLog; code is one of AVEngineConstant.UploadLogResultCode.
 */
public interface IUpLoadLogCallBack {

    void onCompletion(int code);
}
