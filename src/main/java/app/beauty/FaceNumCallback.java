/*
 * Callback with one method, onEvent, that hands an integer to the implementer.
 */
package app.beauty;

public abstract interface FaceNumCallback {
    void onEvent(int num);
}
