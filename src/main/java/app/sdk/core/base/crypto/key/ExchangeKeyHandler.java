package app.sdk.core.base.crypto.key;

/** Marks the key exchange and stream cipher a link uses (TcpNativeExchangeKeyImpl). */
public interface ExchangeKeyHandler {
}
