/*
 * Unchecked exception that Messages.parse throws for an unrecognised message type.
 */
package unnamed;

public final class UnknownMessageException extends RuntimeException {
}
