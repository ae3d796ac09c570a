/*
 * An enumeration with the single constant PLAYING.
 */
package unnamed;

public enum Phase { PLAYING }
