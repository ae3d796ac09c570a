/*
 * The four ways to play: against the computer, a puzzle, two players on one device, or over the
 * network.
 */
package unnamed;

public enum GameMode { VS_AI, PUZZLE, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK }
