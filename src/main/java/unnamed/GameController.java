/*
 * Runs one chess game for the UI in three visible modes: play against the AI, puzzles and network
 * play with a peer. Moves come from selectSquare and choosePromotion for local taps, and from
 * handleMessage for peer moves, and every one ends in applyMove. applyMove builds the new board,
 * works out mate and draws, advances the chess clock, then branches by mode to record results,
 * save the AI game, check puzzle answers or send the move. Network play needs connectNetworkGame
 * first, and a hello message must set up the encrypted channel before sendMessage will send
 * anything. Each state change publishes a copy through gameStateFlow.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.example.chessapp.R;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A ViewModel, so its coroutine tasks run in viewModelScope, and onCleared stops the clock, the
 * clock sync, the listener and the connection.
 */
public final class GameController extends ViewModel {
    public Context context;
    /**
     * Must be set before a hello message arrives, because handleMessage rejects a profile while it
     * is null. Its storage preferences hold each pinned public key under "pk:" followed by the
     * player id.
     */
    public KeyStore keyStore;
    /**
     * Network time control: connectNetworkGame sets it, a hello on the joining side replaces it
     * with the host's seconds, and startNetworkGame falls back to NETWORK_DEFAULT when it is null.
     */
    public TimeControl timeControl;
    /**
     * Decides whether connectNetworkGame creates a session id and hosts or joins, and whether a
     * hello may override timeControl.
     */
    public boolean isHost;
    /**
     * Subscription of the ConnectionListener on the current connection. It is cancelled before a
     * new listener is added and again in onCleared.
     */
    public Subscription connectionJob;
    public ClockSync clockSync;
    /**
     * Null until a hello message yields a shared key. Both sendMessage and the SignedMessage
     * branch refuse to work without it, and it carries the key and the send and receive sequence
     * counters.
     */
    public SecureChannel secureChannel;
    /**
     * EC P-256 pair made fresh for each connection. Its private half joins ECDH with the peer's
     * exchange key, and it is null when generation threw.
     */
    public KeyPair keyPair;
    /**
     * Raised on every connectNetworkGame. The hello handler compares it before and after its work
     * and drops results that span a reconnect.
     */
    public int sessionCounter;
    /**
     * Avatar and cover that arrived before the opponent profile. They are merged in when the hello
     * message is handled, and cleared there.
     */
    public PendingOpponentInfo pendingOpponentInfo;
    /**
     * Count of network moves, shared by both directions. An outgoing move increments it before
     * sending, and an incoming numbered move must carry exactly the next value.
     */
    public int moveNumber;
    public ChessClock chessClock;
    public NetworkConnection connection;
    public boolean showHints;
    /**
     * An empty value means the session is not known yet; see matchesOpponent for how that widens
     * matching.
     */
    public String sessionId = "";
    /**
     * Length limits, in characters, for received chat text and for received attachments, avatars
     * and covers.
     */
    public final int maxChatTextLength;
    public final int maxAttachmentLength;
    /**
     * Last remaining time accepted from the opponent. Long.MAX_VALUE marks that no report has been
     * accepted yet in this game.
     */
    public long lastReportedTime;
    /**
     * Slack in milliseconds added when an opponent's reported time is checked against their
     * previous report.
     */
    public final long allowedLatency;
    public final ObservableState gameStateFlow;
    /**
     * The same object as gameStateFlow, exposed under a second name.
     */
    public final ObservableState stateHolder;
    /**
     * Piece-placement strings of the positions reached in this game, used for the repetition
     * count. Every start path clears it.
     */
    public final ArrayList<String> moveHistory;
    /**
     * Difficulty, colour and time control of the current AI game. applyMove reads its third
     * element as the time control when it saves.
     */
    public AiSession aiSession;

    /**
     * Starts from a blank state, then tries to restore the single saved AI game if the database
     * helper exists. Every column is read with getColumnIndexOrThrow, so a missing column throws,
     * and a null fen or difficulty fails requireNonNull.
     */
    public GameController() throws IOException {
        maxChatTextLength = 8000;
        maxAttachmentLength = 400000;
        lastReportedTime = Long.MAX_VALUE;
        allowedLatency = 2000L;
        gameStateFlow = CoroutineHelpers.mutableState(new GameState(null, null, null, false, null, null, false, null, false, null, null, null, -1, 31));
        stateHolder = gameStateFlow;
        moveHistory = new ArrayList<>();
        SavedGame saved = null;
        SQLiteOpenHelper helper = Database.helper;
        if (helper != null) {
            SQLiteDatabase readableDatabase = helper.getReadableDatabase();
            if (readableDatabase != null) {
                // applyMove only ever writes row id 1, so at most one game can be restored.
                Cursor cursor = readableDatabase.query("saved_game", null, "id = 1", null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        saved = new SavedGame(Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("fen"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("my_color_white")) == 1,
                                Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("difficulty"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("initial_seconds")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("increment_seconds")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("white_millis")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("black_millis")));
                    }
                } catch (Throwable e) {
                    // On failure the cursor is closed with the exception attached and the
                    // exception is thrown again, so the constructor fails.
                    try {
                        throw e;
                    } finally {
                        CloseableUtils.closeFinally(cursor, e);
                    }
                }
                // On the normal path the cursor is closed here, after the row has been copied into
                // SavedGame.
                cursor.close();
            }
        }
        // Restoring runs last because reviveSavedGame starts the clock and may launch the AI, and
        // both need the fields set above.
        if (saved != null) reviveSavedGame(saved);
    }

    /**
     * Compares only the from and to squares, so for a promotion the first legal move the generator
     * lists with those squares is returned, whatever piece the text names. Returns null when
     * nothing matches, and every caller drops the move then.
     */
    public static Move findLegalMove(Board board, String uci) {
        Move parsed = MoveParser.parse(uci);
        ArrayList<Move> candidates = MoveGenerator.allLegalMoves(board);
        int size = candidates.size();
        for (int i = 0; i < size; i++) {
            Move candidate = candidates.get(i);
            if (candidate.from == parsed.from && candidate.to == parsed.to) return candidate;
        }
        return null;
    }

    @Override
    public final void onCleared() {
        ChessClock cc = chessClock;
        if (cc != null) cc.stop();
        keyPair = null;
        secureChannel = null;
        ClockSync sync = clockSync;
        if (sync != null) sync.stop();
        clockSync = null;
        Subscription job = connectionJob;
        if (job != null) job.cancel();
        connectionJob = null;
        NetworkConnection conn = connection;
        if (conn != null) conn.close();
    }

    /**
     * Scores a network result against the opponent's rating, or 1200 when no profile is known yet.
     * Callers pass 1.0, 0.5 or 0.0.
     */
    public final void recordScore(double result) {
        OnlineGameInfo info = ((GameState) gameStateFlow.getValue()).opponentProfile;
        Ratings.record(result, info != null ? info.rating : 1200);
    }

    /**
     * An empty id on either side matches anything. This lets messages through before a session
     * id is known and from peers that send no id.
     */
    public final boolean matchesOpponent(String sessionId) {
        return sessionId.length() == 0
                || this.sessionId.length() == 0
                || ChessUtils.sameText(sessionId, this.sessionId);
    }

    /**
     * Publishes a copy of the current state. choosePromotion makes the same copy before it plays
     * its move.
     */
    public final void clearPendingPromotion() {
        gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -134217729, 31));
    }

    /**
     * Looks for the legal move from the pending from square to the pending to square with the
     * chosen piece. The state copy is written even when nothing matches, and in that case no move
     * is played.
     */
    public final void choosePromotion(Kind kind) {
        GameState state = (GameState) gameStateFlow.getValue();
        PendingPromotion pending = state.pendingPromotion;
        if (pending == null) return;
        // The moves are regenerated from the board, not taken from state.legalMoves.
        ArrayList<Move> moves = MoveGenerator.legalMovesFrom(state.board, pending.from);
        Move chosen = null;
        for (int i = 0; i < moves.size(); i++) {
            Move candidate = moves.get(i);
            if (candidate.to == pending.to && candidate.promotion == kind) {
                chosen = candidate;
                break;
            }
        }
        gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -134217729, 31));
        // Passes true, so in a network game the promoted move is sent to the peer.
        if (chosen != null) applyMove(chosen, true);
    }

    /**
     * Difficulty is matched by name with sameText. An unknown name falls back to MEDIUM. The clock
     * resumes the saved remaining times on the side to move. If the saved position has the AI to
     * move, the AI moves at once.
     */
    private void reviveSavedGame(SavedGame saved) {
        Difficulty diff = null;
        // Walks the Difficulty entries in declared order and keeps the first one whose name
        // matches.
        EntryIterator iter = new EntryIterator(0, Difficulty.ENTRIES);
        while (iter.hasNext()) {
            Difficulty d = (Difficulty) iter.next();
            if (ChessUtils.sameText(d.name(), saved.difficulty)) { diff = d; break; }
        }
        if (diff == null) diff = Difficulty.MEDIUM;
        Color playerColor = saved.myColorWhite ? Color.WHITE : Color.BLACK;
        Board board = ChessUtils.parseFen(saved.fen);
        gameStateFlow.updateState(null, new GameState(board, playerColor, GameMode.VS_AI, true, diff, null, false, null, false, null, null, null, -482, 31));
        aiSession = new AiSession(diff, playerColor, new TimeControl(saved.initialSeconds, saved.incrementSeconds, ""));
        startClockFor(new TimeControl(saved.initialSeconds, saved.incrementSeconds, ""));
        // startClockFor began White's turn, so the turn is started again for the side to move. The
        // saved times are written afterwards, so they are what the clock holds when this method
        // returns.
        chessClock.startTurn(board.sideToMove);
        chessClock.whiteMillis = saved.whiteMillis;
        chessClock.blackMillis = saved.blackMillis;
        if (board.sideToMove != playerColor) triggerAiMove();
    }

    /**
     * Stops any running clock, makes a new one in viewModelScope, launches a ControllerTask bound
     * to it and starts White's turn. Callers resuming another side call startTurn again
     * afterwards.
     */
    public final void startClockFor(TimeControl tc) {
        ChessClock existing = chessClock;
        if (existing != null) existing.stop();
        var clock = new ChessClock(tc, CoroutineHelpers.viewModelScope(this));
        chessClock = clock;
        CoroutineJob.launch(CoroutineHelpers.viewModelScope(this), null, new ControllerTask(clock, this, null, 18), 3);
        clock.startTurn(Color.WHITE);
    }

    public final void startAiGame(Difficulty difficulty, Color myColor, TimeControl tc) {
        // The saved row is deleted first, so an older unfinished game can no longer be restored at
        // start-up.
        moveHistory.clear();
        SQLiteOpenHelper helper = Database.helper;
        if (helper != null) {
            SQLiteDatabase writableDatabase = helper.getWritableDatabase();
            if (writableDatabase != null) {
                writableDatabase.delete("saved_game", "id = 1", null);
            }
        }
        aiSession = new AiSession(difficulty, myColor, tc);
        gameStateFlow.updateState(null, new GameState(null, myColor, GameMode.VS_AI, true, difficulty, null, false, null, false, null, null, null, -481, 31));
        startClockFor(tc);
        // When the player takes Black the AI moves first.
        if (myColor == Color.BLACK) triggerAiMove();
    }

    /**
     * Saves the puzzle id as last_puzzle_id in chess_stats_prefs, or skips that quietly when
     * Stats.context is null. The puzzle side to move becomes the player's colour, and no clock is
     * started.
     */
    public final void startPuzzle(Puzzle puzzle) {
        moveHistory.clear();
        int puzzleId = puzzle.id;
        Context statsContext = Stats.context;
        SharedPreferences sharedPreferences = statsContext != null ? statsContext.getSharedPreferences("chess_stats_prefs", Context.MODE_PRIVATE) : null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putInt("last_puzzle_id", puzzleId);
                if (updated != null) updated.apply();
            }
        }
        Board board = ChessUtils.parseFen(puzzle.fen);
        gameStateFlow.updateState(null, new GameState(board, board.sideToMove, GameMode.PUZZLE, true, null, puzzle, showHints, null, false, null, null, null, -19682, 31));
    }

    /**
     * Returns unless the mode is VS_AI and the side to move is not the player. Otherwise it
     * publishes a copy with the sixth argument true, then launches a ControllerTask carrying the
     * snapshot read before that write.
     */
    public final void triggerAiMove() {
        GameState state = (GameState) gameStateFlow.getValue();
        if (state.mode != GameMode.VS_AI) return;
        if (state.board.sideToMove == state.myColor) return;
        gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, true, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -513, 31));
        CoroutineJob.launch(CoroutineHelpers.viewModelScope(this), null, new ControllerTask(this, state, null, 19), 3);
    }

    /**
     * Two-tap selection. A first tap on a square with legal moves selects it; a tap on the same
     * square deselects; a tap on the only target of the selection plays that move; several moves
     * to one target ask for a promotion piece; any other tap reselects from that square.
     */
    public final void selectSquare(int square) {
        GameState state = (GameState) gameStateFlow.getValue();
        if (state.status != GameStatus.ONGOING) return;
        if (state.pendingPromotion != null) return;
        GameMode mode = state.mode;
        // In puzzle mode input counts only while the puzzle is active and no scripted reply is
        // pending.
        if (mode == GameMode.PUZZLE && !(state.puzzleActive && !state.puzzleReplyPending)) return;
        Board board = state.board;
        boolean isMyTurn = board.sideToMove == state.myColor;
        // These three modes allow only the player's own side to move; any other mode lets either
        // side move.
        if ((mode == GameMode.VS_AI || mode == GameMode.VS_PLAYER_NETWORK || mode == GameMode.PUZZLE)
                && !isMyTurn) return;

        Integer selected = state.selectedSquare;
        if (selected != null) {
            int sel = selected;
            if (sel == square) {
                gameStateFlow.updateState(null, GameState.copy(state, null, null, EmptyCollections.LIST, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -7, 31));
                return;
            }

            var candidates = new ArrayList<Move>();
            for (Object o : state.legalMoves) {
                Move m = (Move) o;
                if (m.to == square) candidates.add(m);
            }
            // The tap is not a target, so it becomes a new selection attempt. The selected square
            // is null when that square has no legal moves, which clears the selection.
            if (candidates.isEmpty()) {
                ArrayList moves = MoveGenerator.legalMovesFrom(board, square);
                gameStateFlow.updateState(null, GameState.copy(state, null, !moves.isEmpty() ? Integer.valueOf(square) : null, moves, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -7, 31));
            } else if (candidates.size() > 1) {
                gameStateFlow.updateState(null, GameState.copy(state, null, null, EmptyCollections.LIST, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, new PendingPromotion(selected, square), null, 0, false, false, null, false, false, null, -134217735, 31));
            } else {
                applyMove((Move) Lists.first(candidates), true);
            }
        } else {
            ArrayList moves = MoveGenerator.legalMovesFrom(board, square);
            if (!moves.isEmpty()) {
                // The select sound plays only for a fresh selection, never for a reselection after
                // a miss.
                SoundPlayer.play(R.raw.sfx_select);
                gameStateFlow.updateState(null, GameState.copy(state, null, square, moves, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -7, 31));
            }
        }
    }

    /**
     * Every move, local or remote, passes through here. It reads the state, makes the move, works
     * out the new status, publishes it, advances the clock and then does the work for the mode.
     * sendToNetwork is false for moves received from the peer, so they are not sent back.
     */
    public final void applyMove(Move move, boolean sendToNetwork) {
        GameState state = (GameState) gameStateFlow.getValue();
        Board fromBoard = state.board;
        Color myColor = state.myColor;
        Color movingColor = fromBoard.sideToMove;
        // A move is a capture when the target square is occupied before the move, or when it is en
        // passant, where the target square is empty.
        boolean isCapture = fromBoard.squares[move.to] != null || move.isEnPassant;

        Board newBoard = MoveGenerator.makeMove(fromBoard, move);
        Color nextColor = newBoard.sideToMove;

        // Only the piece-placement part of the FEN identifies a position for repetition checks.
        String placement = newBoard.toFen();
        // Cuts at the first space, so "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0
        // 1" becomes "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR". The second search then finds
        // no space and keeps that text.
        int spaceIdx = Strings.indexOf(placement, ' ');
        if (spaceIdx != -1) placement = placement.substring(0, spaceIdx);
        int secondSpace = Strings.indexOf(placement, ' ');
        String position = secondSpace != -1 ? placement.substring(0, secondSpace) : placement;

        // The position is added before the count, so the new position matches itself once.
        moveHistory.add(position);

        boolean noLegalMoves = MoveGenerator.allLegalMoves(newBoard).isEmpty();
        GameStatus newStatus;
        if (noLegalMoves) {
            // With no legal moves, mate or stalemate depends on whether the side now to move is in
            // check.
            newStatus = MoveGenerator.isInCheck(newBoard, nextColor) ? GameStatus.CHECKMATE : GameStatus.STALEMATE;
        } else if (newBoard.halfmoveClock >= 100) {
            newStatus = GameStatus.DRAW_50_MOVES;
        } else {
            // Counts the history entries equal to the new placement, the one just added included.
            // A position reached on two earlier turns and again now gives 3, which draws. The
            // current placement is recomputed for every entry.
            int repetitions = 0;
            if (!moveHistory.isEmpty()) {
                int size = moveHistory.size();
                for (int i = 0; i < size; i++) {
                    String item = moveHistory.get(i);
                    String current = newBoard.toFen();
                    int first = Strings.indexOf(current, ' ');
                    if (first != -1) current = current.substring(0, first);
                    int second = Strings.indexOf(current, ' ');
                    if (second != -1) current = current.substring(0, second);
                    if (ChessUtils.sameText(item, current) && ++repetitions < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            if (repetitions >= 3) {
                newStatus = GameStatus.DRAW_REPETITION;
            } else {
                // A position counts as dead when piecesOf returns three pieces or fewer and none
                // is a queen, rook or pawn.
                ArrayList<Piece> pieces = ByteUtils.piecesOf(newBoard.squares);
                boolean deadPosition = false;
                if (pieces.size() <= 3) {
                    boolean hasPawnOrHeavy = false;
                    for (int i = 0; i < pieces.size(); i++) {
                        Kind kind = pieces.get(i).type;
                        if (kind == Kind.QUEEN || kind == Kind.ROOK || kind == Kind.PAWN) {
                            hasPawnOrHeavy = true;
                            break;
                        }
                    }
                    if (!hasPawnOrHeavy) deadPosition = true;
                }
                newStatus = deadPosition ? GameStatus.DRAW_MATERIAL : GameStatus.ONGOING;
            }
        }

        if (isCapture) SoundPlayer.play(R.raw.sfx_capture);
        else SoundPlayer.play(R.raw.sfx_move);

        // The new state carries the new board, the status, the positions list extended by the new
        // board, and the move itself.
        gameStateFlow.updateState(null, GameState.copy(state, newBoard, null, EmptyCollections.LIST, Lists.plus(state.positions, newBoard), newStatus, false, 0, false, false, false,
                null, false, null, null, null, null, false, null, null, move, null, null, 0, false, false, null, false, false, null, -67108896, 31));

        // update is called before the increment is added, and the increment is skipped once the
        // clock has finished. Example: in a 3+2 game White moves with 150000 ms left and ends at
        // 152000 ms. The opponent's turn starts last.
        var cc = chessClock;
        if (cc != null) {
            cc.update();
            long increment = cc.timeControl.incrementSeconds * 1000L;
            if (!cc.finished) {
                if (movingColor == Color.WHITE) cc.whiteMillis += increment;
                else cc.blackMillis += increment;
            }
            cc.startTurn(movingColor == Color.WHITE ? Color.BLACK : Color.WHITE);
        }

        // Case 0 holds the AI-game handling, case 1 the puzzle check, case 2 does nothing and case
        // 3 the network game. The cases follow GameMode's declared order.
        switch (state.mode.ordinal()) {
            case 0: {
                int rank = Ratings.rankOf(state.difficulty);
                // After mate the mated side is the one to move, so mate with the player not to
                // move is a win for the player.
                if (newStatus == GameStatus.CHECKMATE && nextColor != myColor) {
                    Stats.recordWin();
                    Ratings.record(1.0, rank);
                } else if (newStatus == GameStatus.CHECKMATE) {
                    Stats.recordLoss();
                    Ratings.record(0.0, rank);
                } else if (newStatus == GameStatus.STALEMATE || newStatus == GameStatus.DRAW_50_MOVES
                        || newStatus == GameStatus.DRAW_REPETITION || newStatus == GameStatus.DRAW_MATERIAL) {
                    // A draw adds one played game and zeroes the streak in the stats preferences
                    // only when they exist. The 0.5 rating result is recorded either way.
                    var prefs = Stats.prefs();
                    if (prefs != null) {
                        prefs.edit()
                                .putInt("games_played_vs_ai", prefs.getInt("games_played_vs_ai", 0) + 1)
                                .putInt("current_streak", 0)
                                .apply();
                        Stats.setStreak(0);
                    }
                    Ratings.record(0.5, rank);
                }
                // While the game goes on, the position is saved to row 1, replacing any older row,
                // and then the AI is asked to move. After the AI's own move it is the player's
                // turn, so triggerAiMove returns at once and only the save happens.
                if (newStatus == GameStatus.ONGOING) {
                    GameState latest = (GameState) gameStateFlow.getValue();
                    if (latest.mode == GameMode.VS_AI && latest.status == GameStatus.ONGOING) {
                        String fen = latest.board.toFen();
                        int playerIsWhite = latest.myColor == Color.WHITE ? 1 : 0;
                        String diff = latest.difficulty.name();
                        var sess = aiSession;
                        TimeControl sessionTime;
                        int initial;
                        // With no session or no session time control, the save uses AI_DEFAULT's
                        // initial seconds and an increment of 0.
                        if (sess != null && (sessionTime = sess.third) != null) {
                            initial = sessionTime.initialSeconds;
                        } else {
                            initial = TimeControl.AI_DEFAULT.initialSeconds;
                        }
                        int incr = 0;
                        if (sess != null) {
                            TimeControl sessionTime2 = sess.third;
                            if (sessionTime2 != null) incr = sessionTime2.incrementSeconds;
                        }
                        SQLiteOpenHelper helper = Database.helper;
                        if (helper != null) {
                            SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                            if (writableDatabase != null) {
                                ContentValues values = new ContentValues();
                                values.put("id", 1);
                                values.put("fen", fen);
                                values.put("my_color_white", playerIsWhite);
                                values.put("difficulty", diff);
                                values.put("initial_seconds", initial);
                                values.put("increment_seconds", incr);
                                values.put("white_millis", cc.whiteMillis);
                                values.put("black_millis", cc.blackMillis);
                                writableDatabase.insertWithOnConflict("saved_game", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }
                    triggerAiMove();
                    return;
                }
                // A finished game deletes the saved row, so it is not restored at the next start.
                SQLiteOpenHelper helper = Database.helper;
                if (helper != null) {
                    SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                    if (writableDatabase != null) {
                        writableDatabase.delete("saved_game", "id = 1", null);
                    }
                }
                break;
            }
            case 1: {
                // Checks the played move against the solution entry at puzzleStep. Example:
                // solution [e2e4, e7e5, g1f3] at step 0, player plays e2e4: newStep 1 is below 3,
                // so e7e5 becomes the reply and the step becomes 2.
                GameState currentState = (GameState) gameStateFlow.getValue();
                Puzzle current = currentState.puzzle;
                int step = currentState.puzzleStep;
                if (current != null) {
                    ArrayList solution = current.solution;
                    String expected = (String) Lists.getOrNull(step, solution);
                    String played = move.toUci();
                    // A move also matches when the expected one omits the promotion suffix.
                    boolean matches = expected != null && (played.equals(expected)
                            || Strings.take(played, (played.length() - 1 < 0 ? 0 : played.length() - 1)).equals(expected));
                    if (!matches) {
                        // A wrong move is still on the board; only the state copy with the
                        // ninth-from-start flag set marks it.
                        gameStateFlow.updateState(null, GameState.copy(currentState, null, null, null, null, null, false, 0, false, true, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -8193, 31));
                    } else {
                        int newStep = step + 1;
                        if (newStep >= solution.size()) {
                            gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, true, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -77825, 31));
                        } else {
                            // The entry after the player's move is the opponent's scripted reply,
                            // looked up on the board after the player's move.
                            String replyUci = (String) solution.get(newStep);
                            Move reply = findLegalMove(((GameState) gameStateFlow.getValue()).board, replyUci);
                            // Whether the reply text matched a legal move is stored in the state;
                            // when it did not, no task is launched and the step still advances by
                            // two.
                            gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, step + 2, false, false,
                                    reply != null, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -108545, 31));
                            if (reply != null) {
                                // The reply is played later by a ControllerTask in viewModelScope,
                                // not within this call.
                                CoroutineJob.launch(CoroutineHelpers.viewModelScope(this), null, new ControllerTask(this, reply, null, 17), 3);
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                break;
            case 3: {
                // Sends the mover's remaining time from the clock's published snapshot, or 0 when
                // there is none. moveNumber rises before the send, so the first move sent is
                // number 1.
                if (sendToNetwork) {
                    var cc2 = chessClock;
                    ObservableState clockState;
                    ClockSnapshot snap;
                    long valueMs;
                    if (cc2 != null && (clockState = cc2.state) != null && (snap = (ClockSnapshot) clockState.getValue()) != null) {
                        valueMs = movingColor == Color.WHITE ? snap.whiteMillis : snap.blackMillis;
                    } else {
                        valueMs = 0L;
                    }
                    moveNumber++;
                    sendMessage(new MoveMessage(move.toUci(), valueMs, sessionId, moveNumber));
                }
                // Only finished results are scored; an ongoing game records nothing.
                if (newStatus == GameStatus.CHECKMATE && nextColor != myColor) recordScore(1.0);
                else if (newStatus == GameStatus.CHECKMATE) recordScore(0.0);
                else if (newStatus == GameStatus.STALEMATE || newStatus == GameStatus.DRAW_50_MOVES
                        || newStatus == GameStatus.DRAW_REPETITION || newStatus == GameStatus.DRAW_MATERIAL) recordScore(0.5);
                break;
            }
            default:
                Errors.noWhenBranchMatched();
                break;
        }
    }

    /**
     * Acts only when a draw offer has been received. The answer is sent with the session id, then
     * an accept sets DRAW_AGREEMENT and scores 0.5, while a decline only publishes a copy of the
     * state.
     */
    public final void offerDraw(boolean accept) {
        GameState state = (GameState) gameStateFlow.getValue();
        if (!state.drawOfferReceived) return;
        sendMessage(new DrawMessage(accept, sessionId));
        gameStateFlow.updateState(null, accept
                ? GameState.copy(state, null, null, null, null, GameStatus.DRAW_AGREEMENT, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, 2147483631, 31)
                : GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, Integer.MAX_VALUE, 31));
        if (accept) {
            recordScore(0.5);
        }
    }

    /**
     * Starts a fresh network game under a given session id. It resets the move counter, the last
     * reported time and the history, carries over the connection state, unsigned flag, phase,
     * profile and session details, and starts the clock.
     */
    public final void startNetworkGame(String sessionId, boolean playAsWhite) {
        GameState state = (GameState) gameStateFlow.getValue();
        var tc = timeControl != null ? timeControl : TimeControl.NETWORK_DEFAULT;
        this.sessionId = sessionId;
        moveNumber = 0;
        lastReportedTime = Long.MAX_VALUE;
        moveHistory.clear();
        gameStateFlow.updateState(null, new GameState(null, playAsWhite ? Color.WHITE : Color.BLACK, GameMode.VS_PLAYER_NETWORK, true, null, null, false, state.connectionState, state.opponentUnsigned, state.phase, state.opponentProfile, state.sessionDetails, -27263201, 14));
        startClockFor(tc);
    }

    /**
     * Replaces any previous connection, closing it. The listener from the previous connection is
     * cancelled before the new one is added, so no message is handled twice.
     */
    public final void connectNetworkGame(
            NetworkConnection conn,
            Color myColor,
            TimeControl tc,
            boolean isHost,
            String password) {
        var c = conn;
        moveHistory.clear();

        var oldConn = connection;
        // The old connection is not closed when the same object is passed again.
        if (oldConn != null && oldConn != c) oldConn.close();
        connection = c;
        this.timeControl = tc;
        this.isHost = isHost;
        KeyPair pair = null;
        try {
            // A new P-256 pair for this connection. If generation throws, keyPair stays null, no
            // hello can derive a key, and sendMessage keeps refusing to send.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            pair = kpg.generateKeyPair();
        } catch (Exception ignored) {}
        keyPair = pair;
        sessionCounter++;
        // Only the host creates a session id. A guest takes it from the first non-empty id in an
        // incoming move, or from an accept action.
        sessionId = isHost ? UUID.randomUUID().toString() : "";
        moveNumber = 0;
        lastReportedTime = Long.MAX_VALUE;

        gameStateFlow.updateState(null, new GameState(null, myColor, GameMode.VS_PLAYER_NETWORK, false, null, null, false, ConnectionState.CONNECTING, false, null, null, null, -2097377, 31));

        DiscoveryService discovery = ServiceLocator.discovery;
        // Discovery and advertising are stopped once a connection is in hand.
        if (discovery != null) discovery.stop();
        Advertiser advertiser = ServiceLocator.advertiser;
        if (advertiser != null) advertiser.stop();

        var oldJob = connectionJob;
        if (oldJob != null) oldJob.cancel();
        // The old listener is cancelled before the new one is added, so each message reaches only
        // one listener.
        connectionJob = c.addListener(new ConnectionListener(this, 0));

        gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false,
                null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, c.label(), -1, 15));

        var oldSync = clockSync;
        if (oldSync != null) oldSync.stop();
        Scope scope = CoroutineHelpers.viewModelScope(this);
        var newSync = new ClockSync(scope, c);
        // The guard keeps a sync that already has a job from being started twice. When it runs,
        // the start and last-activity times are stamped, the sync listens on the connection and
        // its task is launched.
        if (newSync.job == null) {
            newSync.startedAt = System.currentTimeMillis();
            newSync.lastActivityAt = newSync.startedAt;
            newSync.subscription = c.addListener(new IndexedCallback(23, newSync));
            newSync.job = CoroutineJob.launch(scope, null, new ClockSyncTask(newSync, null), 3);
        }
        clockSync = newSync;

        var status = new ConnectionStatus();
        pendingOpponentInfo = null;

        // The connection loop is launched with a fresh ConnectionStatus before hosting or joining
        // with the password begins.
        CoroutineJob.launch(CoroutineHelpers.viewModelScope(this), null, new ConnectionLoop(c, this, status, null, 9), 3);
        if (isHost) {
            c.startHosting();
            return;
        }
        c.join(password);
    }

    /**
     * Encrypts the serialized message with AES-GCM under the channel key, a fresh random 12-byte
     * nonce and a 128-bit tag. The nonce comes before the ciphertext, and the whole is Base64
     * without line breaks. Any failure logs and drops the message.
     */
    public final void sendMessage(GameMessage message) {
        var channel = secureChannel;
        var c = connection;
        if (c == null) return;
        if (channel == null) {
            Log.write("GAME", "Отправка отменена: доверие ещё не установлено");
            return;
        }
        var payload = message.serialize();
        String encrypted = null;
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] key = (byte[]) channel.encryptionKey.getValue();
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            byte[] ct = cipher.doFinal(payload.getBytes(Encodings.UTF_8));
            byte[] combined = ByteUtils.concat(nonce, ct);
            encrypted = Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception ignored) {}
        if (encrypted == null) {
            Log.write("GAME", "Отправка отменена: шифрование не удалось");
            return;
        }

        // The sequence number rises by one before signing, so a signing failure still uses up that
        // number. The receiver only needs each number to be above the last one, so the gap is
        // accepted.
        int seq = channel.lastSentSeq + 1;
        channel.lastSentSeq = seq;
        // The tag covers "seq|ciphertext", and the SignedMessage branch of handleMessage rebuilds
        // exactly this text.
        String core = seq + "|" + encrypted;
        String mac = channel.sign(core);
        if (mac == null) {
            Log.write("GAME", "Отправка отменена: не удалось подписать сообщение");
            return;
        }
        c.send(new SignedMessage(seq, encrypted, mac));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Dispatches one incoming message by type. Outside an envelope only hello, ack and
     * SignedMessage are accepted. Every other type must arrive inside a SignedMessage, which
     * decrypts it and calls this method again with fromBox true.
     */
    public final void handleMessage(GameMessage msg, boolean fromBox) {
        boolean trusted = fromBox
                || msg instanceof HelloMessage
                || msg instanceof AckMessage
                || msg instanceof SignedMessage;
        if (!trusted) {
            Log.write("GAME", "Сообщение без подтверждённой личности отклонено: " + msg.getClass().getSimpleName());
            return;
        }
        if (msg instanceof MoveMessage mm) {
            GameState state = (GameState) gameStateFlow.getValue();
            int moveN = mm.moveNumber;
            String sender = mm.sessionId;
            long timeMs = mm.remainingMillis;
            // The first non-empty sender id becomes the session id, and after that moves with a
            // different id are dropped. An empty sender id skips this check.
            if (sender.length() > 0) {
                if (sessionId.length() == 0) sessionId = sender;
                else if (!sender.equals(sessionId)) return;
            }
            // A move number of 0 or less skips the order check and counts as the next move.
            // Example: with moveNumber 4, move 5 is applied, 4 or less is dropped quietly, and 7
            // is logged as a gap and dropped.
            if (moveN > 0) {
                int expected = this.moveNumber + 1;
                if (moveN != expected) {
                    if (moveN <= this.moveNumber) return;
                    Log.write("GAME", "Пропущен ход: ожидался №" + expected + ", пришёл №" + moveN);
                    return;
                }
            }
            Color opponentColor = state.myColor == Color.WHITE ? Color.BLACK : Color.WHITE;
            // A move applies only on the opponent's turn and only when its text matches a legal
            // move.
            if (state.board.sideToMove != opponentColor) return;
            Move parsed = findLegalMove(state.board, mm.uci);
            if (parsed == null) return;

            this.moveNumber = moveN > 0 ? moveN : moveNumber + 1;

            // The reported time must not be negative and must not exceed initial time plus 60 s.
            // After the first accepted report it also must not exceed the previous report plus one
            // increment plus allowedLatency. Example, 5+3: the first limit is 360000 ms; after a
            // report of 200000 the limit is 205000.
            var tc = timeControl;
            Long maxTotal = null;
            if (tc != null) maxTotal = tc.initialSeconds * 1000L + 60_000L;
            long incStep = tc != null ? tc.incrementSeconds * 1000L : 0L;
            long maxAllowed = Long.MAX_VALUE;
            if (lastReportedTime == Long.MAX_VALUE) {
                if (maxTotal != null) maxAllowed = maxTotal;
            } else {
                maxAllowed = lastReportedTime + incStep + allowedLatency;
            }
            // With no time control only the sign check and the previous-report check apply.
            if (timeMs >= 0 && (maxTotal == null || timeMs <= maxTotal) && timeMs <= maxAllowed) {
                lastReportedTime = timeMs;
                var cc = chessClock;
                if (cc != null && timeMs >= 0 && !cc.finished) {
                    cc.update();
                    long oppRemaining = opponentColor == Color.WHITE ? cc.whiteMillis : cc.blackMillis;
                    // The local clock for the opponent is overwritten and published only when it
                    // differs from the report by 1500 ms or more.
                    if (Math.abs(oppRemaining - timeMs) >= 1500L) {
                        if (opponentColor == Color.WHITE) cc.whiteMillis = timeMs;
                        else cc.blackMillis = timeMs;
                        cc.publish();
                    }
                }
            } else if (timeMs > 0) {
                Log.write("GAME", "Недопустимое время от соперника отклонено: " + timeMs);
            }
            applyMove(parsed, false);
            return;
        }
        if (msg instanceof ResignMessage rm) {
            if (!matchesOpponent(rm.sessionId)) return;
            GameState state = (GameState) gameStateFlow.getValue();
            if (state.status != GameStatus.ONGOING) return;
            // Sets RESIGNATION with the winner named in the message, then records a score of 1.0.
            Color winner = rm.whiteWins ? Color.WHITE : Color.BLACK;
            gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, GameStatus.RESIGNATION, false, 0, false, false, false, null, false, null, null, winner, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -1048593, 31));
            recordScore(1.0);
        } else if (msg instanceof DrawMessage dm) {
            if (!matchesOpponent(dm.sessionId)) return;
            GameState state = (GameState) gameStateFlow.getValue();
            // A null response is a new offer, true means the peer accepted, and false means the
            // peer declined.
            Boolean b = dm.response;
            if (b == null) {
                gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, true, null, false, false, null, Integer.MAX_VALUE, 31));
            } else if (b.equals(Boolean.TRUE)) {
                gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, GameStatus.DRAW_AGREEMENT, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -1073741841, 31));
                recordScore(0.5);
            } else if (b.equals(Boolean.FALSE)) {
                gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -1073741825, 31));
            } else {
                Errors.noWhenBranchMatched();
            }
        } else if (msg instanceof ChatMessage cm) {
            if (!matchesOpponent(cm.sessionId)) return;
            String text = cm.text;
            // A null text or attachment counts as length 0, and breaking either limit drops the
            // whole message. An accepted message is appended with the local receive time and
            // raises the unread count by one.
            int textLen = text != null ? text.length() : 0;
            String attachment = cm.attachment;
            int attachmentLen = attachment != null ? attachment.length() : 0;
            if (textLen <= maxChatTextLength && attachmentLen <= maxAttachmentLength) {
                GameState state = (GameState) gameStateFlow.getValue();
                List messages = state.chatMessages;
                gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null,
                        Lists.plus(messages, new ChatEntry(cm.text, cm.attachment, false, System.currentTimeMillis())), state.unreadChatCount + 1, false, false, null, false, false, null, -805306369, 31));
            } else {
                Log.write("GAME", "Слишком большое сообщение чата отклонено");
            }
        } else if (msg instanceof HelloMessage hMsg) {
            // Snapshot of sessionCounter; if a reconnect happens before this handler finishes, its
            // result is dropped below.
            int sessionAtStart = this.sessionCounter;
            KeyStore store = keyStore;
            if (store == null) {
                Log.write("GAME", "Хранилище ключей не готово — профиль отклонён");
                return;
            }
            int hostInitialSeconds = hMsg.initialSeconds;
            int version = hMsg.protocolVersion;
            String playerId = hMsg.playerId;
            String exchangeKey = hMsg.exchangeKey;
            String rawPublicKey = hMsg.publicKey;
            String theirPk = Strings.isBlank(rawPublicKey) ? null : rawPublicKey;
            // The signed payload covers id, name, rating, avatar, cover and the exchange key, so a
            // valid signature ties the ECDH key to that profile.
            String signPayload = KeyStore.signedPayload(hMsg.playerId, hMsg.name, hMsg.rating, hMsg.avatar, hMsg.cover, exchangeKey);
            String theirSig = hMsg.signature;
            if (Strings.isBlank(theirSig)) theirSig = null;
            SharedPreferences prefs = store.storage;
            TrustLevel trust;
            // Without both key and signature the profile is UNSIGNED. A failed check gives
            // BAD_SIGNATURE. A good signature pins the first key as FIRST_SEEN, matches the stored
            // key as TRUSTED, or differs from it as IMPERSONATION.
            if (theirPk != null && !Strings.isBlank(theirPk) && theirSig != null && !Strings.isBlank(theirSig)) {
                boolean verified;
                try {
                    KeyFactory kf = KeyFactory.getInstance("EC");
                    byte[] pubBytes = Base64.decode(theirPk, Base64.NO_WRAP);
                    PublicKey key = kf.generatePublic(new X509EncodedKeySpec(Objects.requireNonNull(pubBytes)));
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(key);
                    verifier.update(signPayload.getBytes(Encodings.UTF_8));
                    verified = verifier.verify(Base64.decode(theirSig, Base64.NO_WRAP));
                } catch (Exception e) {
                    verified = false;
                }
                if (!verified) {
                    Log.write("TRUST", "Подпись не сошлась у ".concat(playerId));
                    trust = TrustLevel.BAD_SIGNATURE;
                } else {
                    // The first key seen for a player is pinned; later keys must match it.
                    String storedKey = prefs.getString("pk:".concat(playerId), null);
                    if (storedKey == null) {
                        prefs.edit().putString("pk:".concat(playerId), theirPk).apply();
                        trust = TrustLevel.FIRST_SEEN;
                    } else if (storedKey.equals(theirPk)) {
                        trust = TrustLevel.TRUSTED;
                    } else {
                        Log.write("TRUST", "Попытка выдать себя за " + playerId + " отклонена");
                        trust = TrustLevel.IMPERSONATION;
                    }
                }
            } else {
                trust = TrustLevel.UNSIGNED;
            }
            // For a newly pinned key a fingerprint is shown, built from the first 16 bytes of the
            // SHA-256 of the Base64 key text.
            if (trust == TrustLevel.FIRST_SEEN && !Strings.isBlank(rawPublicKey)) {
                GameState state = (GameState) gameStateFlow.getValue();
                MessageDigest sha256;
                try {
                    sha256 = MessageDigest.getInstance("SHA-256");
                } catch (Throwable e) {
                    throw rethrow(e);
                }
                byte[] hash = sha256.digest(rawPublicKey.getBytes(Encodings.UTF_8));
                gameStateFlow.updateState(null, GameState.copy(state, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null,
                        Lists.joinToString(ByteUtils.take(hash, 16), "", null, null, new IndexedFunction(23, (byte) 0), 30), null, null, null, 0, false, false, null, false, false, null, -33554433, 31));
            }
            // BAD_SIGNATURE and IMPERSONATION stop here. No channel is made, the profile is not
            // stored, and the same state copy as for a bad envelope tag is published.
            if (trust == TrustLevel.IMPERSONATION || trust == TrustLevel.BAD_SIGNATURE) {
                gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -4194305, 31));
                return;
            }
            var myPair = keyPair;
            byte[] sharedKey = null;
            // The shared key is the SHA-256 of the raw ECDH secret, 32 bytes, so AES runs with a
            // 256-bit key. A missing key pair or exchange key, or any failure here, leaves the
            // channel null.
            if (myPair != null && !Strings.isBlank(exchangeKey)) {
                try {
                    KeyFactory kf = KeyFactory.getInstance("EC");
                    byte[] pubBytes = Base64.decode(exchangeKey, Base64.NO_WRAP);
                    PublicKey theirPublic = kf.generatePublic(new X509EncodedKeySpec(Objects.requireNonNull(pubBytes)));
                    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
                    ka.init(myPair.getPrivate());
                    ka.doPhase(theirPublic, true);
                    sharedKey = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
                } catch (Exception ignored) {}
            } else {
                Log.write("GAME", "Соперник не поддерживает подтверждение личности (версия " + version + ")");
            }
            secureChannel = sharedKey != null ? new SecureChannel(sharedKey) : null;
            // connectNetworkGame ran during this handler, so the new channel belongs to a dropped
            // connection and is discarded.
            if (sessionAtStart != this.sessionCounter) {
                secureChannel = null;
                Log.write("GAME", "Профиль обработан после разрыва соединения — отброшен");
                return;
            }
            // The joining side adopts the host's time control whenever the host sent a positive
            // initial time.
            if (!isHost && hostInitialSeconds > 0) {
                timeControl = new TimeControl(hostInitialSeconds, hMsg.incrementSeconds, "");
            }
            // The first hello that gives a channel moves the phase to PLAYING, restarts the clock
            // and sends this player's avatar and cover as two messages. This works now because
            // sendMessage has a channel.
            if (secureChannel != null && ((GameState) gameStateFlow.getValue()).phase != Phase.PLAYING) {
                gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, Phase.PLAYING, null, null, null, null, 0, false, false, null, false, false, null, -16777345, 31));
                var tc = timeControl;
                if (tc != null) startClockFor(tc);
                var info = Ratings.currentOnline();
                String ownAvatar = info.avatar;
                if (ownAvatar != null) sendMessage(new PendingOpponentInfoMessage(ownAvatar, null, sessionId, 2));
                String ownCover = info.cover;
                if (ownCover != null) sendMessage(new PendingOpponentInfoMessage(null, ownCover, sessionId, 1));
            }
            if (version < 4) {
                Log.write("GAME", "У соперника версия протокола " + version + ", у нас 4");
            }
            // The unsigned flag in the state follows whether the trust level is UNSIGNED.
            gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, trust == TrustLevel.UNSIGNED, null, null, null, null, null, 0, false, false, null, false, false, null, -8388609, 31));
            // Images in the hello take precedence; images held from an earlier
            // PendingOpponentInfoMessage fill any that are missing. The pending slot is cleared
            // either way.
            var pending = pendingOpponentInfo;
            pendingOpponentInfo = null;
            String rawAvatar = hMsg.avatar;
            if (rawAvatar == null) rawAvatar = pending != null ? pending.first : null;
            String rawCover = hMsg.cover;
            if (rawCover == null) rawCover = pending != null ? pending.second : null;
            var names = ChessUtils.playerNames(playerId, hMsg.name, hMsg.rating, rawAvatar, rawCover);
            var stateFinal = (GameState) gameStateFlow.getValue();
            gameStateFlow.updateState(null, GameState.copy(stateFinal, null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false,
                    new OnlineGameInfo(hMsg.playerId, hMsg.name, names.avatar, names.cover, hMsg.rating, true), false, false, null, -1, 30));
            return;
        } else if (msg instanceof SyncMessage sm) {
            if (!matchesOpponent(sm.sessionId)) return;
            // A sync sets the status back to ONGOING and stops the clock.
            gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, GameStatus.ONGOING, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -17, 29));
            var cc = chessClock;
            if (cc != null) cc.stop();
            return;
        } else if (msg instanceof ActionMessage am) {
            String sender = am.sessionId;
            // Dropped only when both ids are non-empty and differ, the same rule as
            // matchesOpponent.
            if (sender.length() > 0 && sessionId.length() > 0 && !ChessUtils.sameText(sender, sessionId)) return;
            String act = am.action;
            switch (act) {
                case "offer": {
                    gameStateFlow.setValue(GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, true, null, -1, 23));
                    return;
                }
                case "accept": {
                    String matchId = am.gameId;
                    // An accept with no game id gets a fresh random one. playAsWhite is true when
                    // the current colour is Black, so this side's colour is swapped.
                    if (matchId.length() == 0) matchId = UUID.randomUUID().toString();
                    startNetworkGame(matchId, ((GameState) gameStateFlow.getValue()).myColor == Color.BLACK);
                    return;
                }
                case "decline": {
                    gameStateFlow.updateState(null, GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false, null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -1, 19));
                    return;
                }
                // Unknown actions are ignored.
                default:
                    return;
            }
        } else if (msg instanceof SignedMessage sm) {
            // Verifies the tag over "seq|ciphertext", rejects old sequence numbers, decrypts, then
            // parses and dispatches again as boxed. The receive counter advances before
            // decryption, so a message with a good tag that fails to decrypt still uses up its
            // number.
            var channel = secureChannel;
            if (channel == null) {
                Log.write("GAME", "Оболочка до установления доверия отклонена");
                return;
            }
            String encBase64 = sm.ciphertext;
            int seq = sm.sequence;
            String core = seq + "|" + encBase64;
            String tag = sm.tag;
            boolean signatureOk = false;
            if (tag != null) {
                String expectedTag = channel.sign(core);
                // A tag of a different length is rejected without comparing.
                if (expectedTag != null && expectedTag.length() == tag.length()) {
                    // Constant-time comparison of the authentication tag.
                    int diff = 0;
                    for (int i = 0; i < expectedTag.length(); i++) {
                        diff |= expectedTag.charAt(i) ^ tag.charAt(i);
                    }
                    signatureOk = diff == 0;
                }
            }
            if (!signatureOk) {
                Log.write("GAME", "Сообщение с неверной меткой подлинности отклонено");
                // A bad tag also publishes the same state copy as a hello with a bad signature.
                gameStateFlow.setValue(GameState.copy((GameState) gameStateFlow.getValue(), null, null, null, null, null, false, 0, false, false, false,
                        null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false, null, false, false, null, -4194305, 31));
                return;
            }
            // Sequence numbers must rise strictly, and gaps are allowed. Example: last 7, an
            // incoming 7 is rejected, and 9 is accepted and becomes the last.
            if (seq <= channel.lastReceivedSeq) {
                Log.write("GAME", "Повтор сообщения №" + seq + " отклонён");
                return;
            }
            channel.lastReceivedSeq = seq;
            String decrypted = null;
            try {
                byte[] combined = Base64.decode(encBase64, Base64.NO_WRAP);
                // The data must be longer than the 12 nonce bytes. A GCM tag mismatch throws in
                // doFinal and leaves decrypted null.
                if (combined.length > 12) {
                    byte[] nonce = ByteUtils.slice(0, 12, combined);
                    byte[] body = ByteUtils.slice(12, combined.length, combined);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    byte[] key = (byte[]) channel.encryptionKey.getValue();
                    cipher.init(Cipher.DECRYPT_MODE,
                            new SecretKeySpec(key, "AES"),
                            new GCMParameterSpec(128, nonce));
                    byte[] plain = cipher.doFinal(body);
                    decrypted = new String(plain, Encodings.UTF_8);
                }
            } catch (Exception ignored) {}
            if (decrypted == null) {
                Log.write("GAME", "Не удалось расшифровать сообщение — отброшено");
                return;
            }
            try {
                // Errors from parsing or handling the inner message are reported, not passed up to
                // the caller.
                handleMessage(Messages.parse(decrypted), true);
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
            return;
        } else if (msg instanceof PendingOpponentInfoMessage pinMsg) {
            if (!matchesOpponent(pinMsg.sessionId)) return;
            String avatar = pinMsg.avatar;
            // Each image over maxAttachmentLength is dropped on its own. If neither remains, the
            // message is ignored.
            if (avatar != null && avatar.length() > maxAttachmentLength) avatar = null;
            String cover = pinMsg.cover;
            if (cover != null && cover.length() > maxAttachmentLength) cover = null;
            if (avatar == null && cover == null) return;
            var info = ((GameState) gameStateFlow.getValue()).opponentProfile;
            if (info == null) {
                // Profile not known yet: keep the extras until the hello message arrives.
                var pendingOpponent = pendingOpponentInfo;
                if (avatar == null) avatar = pendingOpponent != null ? pendingOpponent.first : null;
                if (cover == null) cover = pendingOpponent != null ? pendingOpponent.second : null;
                pendingOpponentInfo = new PendingOpponentInfo(avatar, cover);
                return;
            }
            // With a profile already known, the images are merged into it, keeping its id, name,
            // rating and verified flag.
            var names = ChessUtils.playerNames(info.id, info.name, info.rating, avatar, cover);
            var stateFinal = (GameState) gameStateFlow.getValue();
            gameStateFlow.setValue(GameState.copy(stateFinal, null, null, null, null, null, false, 0, false, false, false,
                    null, false, null, null, null, null, false, null, null, null, null, null, 0, false, false,
                    new OnlineGameInfo(info.id, info.name, names.avatar, names.cover, info.rating, info.verified), false, false, null, -1, 30));
            return;
        } else if (!(msg instanceof AckMessage)) {
            throw new UnknownMessageException();
        }
    }
}
