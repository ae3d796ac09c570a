/*
 * Every change produces a whole new instance, built by copy or the public constructor; both go
 * through the private constructor. In mask, bits 0 to 15 and 20 to 31 (except 22 and 30) each
 * select one field, from board through drawOfferReceived. In mask2, bits 0, 3 and 4 select
 * opponentProfile, rematchOffered and sessionDetails; all other bits select nothing. Callers
 * usually pass the complement of the bits they change. For example, ~(1 << 21) replaces only
 * connectionState, and mask2 31 keeps the whole second group.
 */
package unnamed;

import java.util.List;

/** Immutable game state. A set mask bit keeps the old value (copy) or takes the default (constructor). */
public final class GameState {
    public final Board board;
    public final Integer selectedSquare;
    public final List legalMoves;
    public final List positions;
    public final GameStatus status;
    public final Color myColor;
    public final GameMode mode;
    public final boolean puzzleActive;
    public final Difficulty difficulty;
    public final boolean aiThinking;
    public final Puzzle puzzle;
    public final int puzzleStep;
    public final boolean puzzleSolved;
    public final boolean puzzleFailed;
    public final boolean showHints;
    public final boolean puzzleReplyPending;
    public final Color winner;
    public final ConnectionState connectionState;
    public final boolean opponentUnsigned;
    public final Phase phase;
    public final String fingerprint;
    public final Move lastMove;
    public final PendingPromotion pendingPromotion;
    public final List chatMessages;
    public final int unreadChatCount;
    public final boolean drawOfferReceived;
    public final OnlineGameInfo opponentProfile;
    public final boolean rematchOffered;
    public final String sessionDetails;

    /**
     * Built with both masks 0, so every field is the given value and the null base is never read;
     * a nonzero mask here would dereference null. Holds the standard starting position, ongoing
     * status, white, local two-player mode and empty lists.
     */
    private static final GameState DEFAULT = new GameState(null, ChessUtils.parseFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"),
            null, EmptyCollections.LIST, EmptyCollections.LIST, GameStatus.ONGOING, Color.WHITE, GameMode.VS_PLAYER_LOCAL, false, null, false,
            null, 0, false, false, false, false, null, null, false, null, null, null, null, EmptyCollections.LIST, 0, false, null, false, null, 0, 0);

    /**
     * Starts a fresh state from the given settings, with zero, false or null in every other field.
     * Any field whose mask bit is set takes DEFAULT's value instead: bit 0 gives the starting
     * board, and bit 3 gives an empty positions list instead of null.
     */
    public GameState(Board board, Color myColor, GameMode mode, boolean puzzleActive, Difficulty difficulty, Puzzle puzzle, boolean showHints,
                     ConnectionState connectionState, boolean opponentUnsigned, Phase phase, OnlineGameInfo opponentProfile, String sessionDetails,
                     int mask, int mask2) {
        this(DEFAULT, board, null, null, null, null, myColor, mode, puzzleActive, difficulty, false, puzzle, 0, false, false, showHints, false, null,
                connectionState, opponentUnsigned, phase, null, null, null, null, 0, false, opponentProfile, false, sessionDetails, mask, mask2);
    }

    /** unused11 to unused14, unused24 and unused27 stand for no field and are ignored. */
    public static GameState copy(GameState s, Board board, Integer selectedSquare, List legalMoves, List positions, GameStatus status,
                                 boolean aiThinking, int puzzleStep, boolean puzzleSolved, boolean puzzleFailed, boolean puzzleReplyPending,
                                 Object unused11, boolean unused12, Object unused13, Object unused14, Color winner, ConnectionState connectionState,
                                 boolean opponentUnsigned, Phase phase, String fingerprint, Move lastMove, PendingPromotion pendingPromotion,
                                 List chatMessages, int unreadChatCount, boolean unused24, boolean drawOfferReceived, OnlineGameInfo opponentProfile,
                                 boolean unused27, boolean rematchOffered, String sessionDetails, int mask, int mask2) {
        // Bits 5 to 8, 10 and 14 are forced on whatever mask the caller passes; even a mask of 0
        // keeps s's mode.
        return new GameState(s, board, selectedSquare, legalMoves, positions, status, s.myColor, s.mode, s.puzzleActive, s.difficulty, aiThinking,
                s.puzzle, puzzleStep, puzzleSolved, puzzleFailed, s.showHints, puzzleReplyPending, winner, connectionState, opponentUnsigned, phase,
                fingerprint, lastMove, pendingPromotion, chatMessages, unreadChatCount, drawOfferReceived, opponentProfile, rematchOffered,
                sessionDetails, mask | (1 << 5 | 1 << 6 | 1 << 7 | 1 << 8 | 1 << 10 | 1 << 14), mask2);
    }

    /** Every field: the given value where its bit is clear, the base's where it is set. */
    private GameState(GameState b, Board board, Integer sel, List legal, List positions, GameStatus status, Color myColor, GameMode mode,
                      boolean puzzleActive, Difficulty difficulty, boolean aiThinking, Puzzle puzzle, int puzzleStep, boolean solved,
                      boolean failed, boolean showHints, boolean replyPending, Color winner, ConnectionState conn, boolean opponentUnsigned,
                      Phase phase, String fingerprint, Move lastMove, PendingPromotion promo, List chat, int unread, boolean drawOffer,
                      OnlineGameInfo profile, boolean rematch, String details, int m, int m2) {
        // A base field is read only when its bit is set, so a null base works only when every bit
        // is clear.
        this.board = (m & 1) != 0 ? b.board : board;
        this.selectedSquare = (m & 1 << 1) != 0 ? b.selectedSquare : sel;
        this.legalMoves = (m & 1 << 2) != 0 ? b.legalMoves : legal;
        this.positions = (m & 1 << 3) != 0 ? b.positions : positions;
        this.status = (m & 1 << 4) != 0 ? b.status : status;
        this.myColor = (m & 1 << 5) != 0 ? b.myColor : myColor;
        this.mode = (m & 1 << 6) != 0 ? b.mode : mode;
        this.puzzleActive = (m & 1 << 7) != 0 ? b.puzzleActive : puzzleActive;
        this.difficulty = (m & 1 << 8) != 0 ? b.difficulty : difficulty;
        this.aiThinking = (m & 1 << 9) != 0 ? b.aiThinking : aiThinking;
        this.puzzle = (m & 1 << 10) != 0 ? b.puzzle : puzzle;
        this.puzzleStep = (m & 1 << 11) != 0 ? b.puzzleStep : puzzleStep;
        this.puzzleSolved = (m & 1 << 12) != 0 ? b.puzzleSolved : solved;
        this.puzzleFailed = (m & 1 << 13) != 0 ? b.puzzleFailed : failed;
        this.showHints = (m & 1 << 14) != 0 ? b.showHints : showHints;
        this.puzzleReplyPending = (m & 1 << 15) != 0 ? b.puzzleReplyPending : replyPending;
        this.winner = (m & 1 << 20) != 0 ? b.winner : winner;
        this.connectionState = (m & 1 << 21) != 0 ? b.connectionState : conn;
        this.opponentUnsigned = (m & 1 << 23) != 0 ? b.opponentUnsigned : opponentUnsigned;
        this.phase = (m & 1 << 24) != 0 ? b.phase : phase;
        this.fingerprint = (m & 1 << 25) != 0 ? b.fingerprint : fingerprint;
        this.lastMove = (m & 1 << 26) != 0 ? b.lastMove : lastMove;
        this.pendingPromotion = (m & 1 << 27) != 0 ? b.pendingPromotion : promo;
        this.chatMessages = (m & 1 << 28) != 0 ? b.chatMessages : chat;
        this.unreadChatCount = (m & 1 << 29) != 0 ? b.unreadChatCount : unread;
        // Bit 31 is the sign bit, so any negative mask, such as -1 or the complement of lower
        // bits, keeps drawOfferReceived.
        this.drawOfferReceived = (m & 1 << 31) != 0 ? b.drawOfferReceived : drawOffer;
        // The second mask covers the fields beyond the first int; bits 1 and 2 select nothing.
        this.opponentProfile = (m2 & 1) != 0 ? b.opponentProfile : profile;
        this.rematchOffered = (m2 & 1 << 3) != 0 ? b.rematchOffered : rematch;
        this.sessionDetails = (m2 & 1 << 4) != 0 ? b.sessionDetails : details;
    }
}
