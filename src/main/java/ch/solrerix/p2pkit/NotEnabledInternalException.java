/*
 * Unchecked exception that carries only a detail message, unlike the checked exceptions beside it.
 */
package ch.solrerix.p2pkit;

public class NotEnabledInternalException extends RuntimeException {

    public NotEnabledInternalException(String detailMessage) {
        super(detailMessage);
    }
}
