/*
 * The six piece kinds; Move.toUci and MoveParser depend on this order.
 */
package unnamed;

public enum Kind { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }
