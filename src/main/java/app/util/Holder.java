/*
 * Lets a callee hand a value back by setting the public field.
 */
package app.util;

/** A mutable slot for one value, handed to code that fills it in later. */
public class Holder<T> {
    public T value;
}
