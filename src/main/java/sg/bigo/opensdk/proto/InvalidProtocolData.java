/*
 * Checked exception for received bytes that can't be turned into a message; it is built either
 * from a text or from the cause that stopped the parse.
 */
package sg.bigo.opensdk.proto;

/**
 * A received message that can't be read: too short, or holding a value its type can't take.
 */
public class InvalidProtocolData extends Exception {
    public InvalidProtocolData(String message) {
        super(message);
    }

    public InvalidProtocolData(Throwable cause) {
        super(cause);
    }
}
