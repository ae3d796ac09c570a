/*
 * Five named trust levels, whose ordinals follow this declaration order.
 */
package unnamed;

public enum TrustLevel { TRUSTED, FIRST_SEEN, UNSIGNED, BAD_SIGNATURE, IMPERSONATION }
