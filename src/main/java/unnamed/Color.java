/*
 * The two sides of a chess game, white first.
 */
package unnamed;

public enum Color { WHITE, BLACK }
