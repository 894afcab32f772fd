/*
 * Callback interface with a single method, requestNewMS, for implementers to supply.
 */
package audio.callback;

public interface NewMsRequester {
    
    public void requestNewMS();

}
