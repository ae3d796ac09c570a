/*
 * Tests two controllers in one process playing each other over local NetworkConnections: a host
 * that fixes its colour and the time control, and a joiner that dials the host's label. They cover
 * the hello exchange with profiles, key pinning and trust outcomes; relayed moves with their
 * numbering and reported times; chat, draw, resign, rematch and sync messages; and the rejection
 * of replayed or altered signed envelopes. They also check that every message type serializes and
 * parses back to the same text. Most tests call connect first, and both controllers are cleared
 * after each test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Harness.*;

import android.content.Context;
import android.util.Base64;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkGameTest {
    GameController host, joiner;
    NetworkConnection hostConn;

    /**
     * The host listens on port 0, and the joiner connects to the host's label. Both sides then
     * wait until each holds the other's profile, which arrives in the hello exchange.
     */
    void connect() {
        host = start();
        joiner = start();
        hostConn = new NetworkConnection("127.0.0.1", 0);
        host.connectNetworkGame(hostConn, Color.WHITE, new TimeControl(300, 2, ""), true, null);
        joiner.connectNetworkGame(new NetworkConnection("127.0.0.1", 0), Color.BLACK, null, false, hostConn.label());
        waitFor(() -> state(host).opponentProfile != null && state(joiner).opponentProfile != null);
    }

    /**
     * Clears whichever controllers were started, so their work stops before the next test.
     */
    @After
    public void close() {
        if (host != null) host.clear();
        if (joiner != null) joiner.clear();
    }

    /** Seals msg as the host sends it, off the wire. */
    SignedMessage seal(GameMessage msg) {
        List<GameMessage> out = new ArrayList<>();
        NetworkConnection real = host.connection;
        host.connection = new NetworkConnection("127.0.0.1", 0) {
            public void send(GameMessage m) { out.add(m); }
        };
        host.sendMessage(msg);
        host.connection = real;
        return (SignedMessage) out.get(0);
    }

    @Test
    public void bothSidesReachPlayingWithProfilesPinnedKeyAndHostTimeControl() {
        // With an advertiser and discovery service installed, connecting must still work, and the
        // host's label must show a bound port rather than 0.
        Context ctx = RuntimeEnvironment.getApplication();
        ServiceLocator.advertiser = new Advertiser(ctx, "game", 4000);
        ServiceLocator.discovery = new DiscoveryService(ctx, s -> {});
        connect();
        assertFalse(hostConn.label().endsWith(":0"));
        OnlineGameInfo me = Ratings.currentOnline();
        // Each side must be playing, connected and signed. Its opponent's name and rating must
        // equal the local online profile, since both controllers share one app's storage.
        for (GameController c : new GameController[] {host, joiner}) {
            GameState s = state(c);
            assertTrue(s.phase == Phase.PLAYING && s.connectionState == ConnectionState.CONNECTED && !s.opponentUnsigned);
            assertEquals(me.name + me.rating, s.opponentProfile.name + s.opponentProfile.rating);
        }
        // One keystore and player id on both sides: the first hello pins the key, the second finds it pinned.
        String fp = state(host).fingerprint != null ? state(host).fingerprint : state(joiner).fingerprint;
        // The fingerprint must be 32 lowercase hex characters, and the key pinned under pk plus
        // the player id must be the keystore's own public key.
        assertTrue(fp.matches("[0-9a-f]{32}"));
        assertEquals(host.keyStore.publicKey, host.keyStore.storage.getString("pk:" + me.id, null));
        // The joiner passed no time control and adopts the host's 300 + 2, so the sum is 302.
        assertEquals(302, joiner.timeControl.initialSeconds + joiner.timeControl.incrementSeconds);
    }

    @Test
    public void tappedMovesCrossOverToCheckmateAndClearingCloses() {
        connect();
        // Fool's mate again, f3, e5, g4, Qh4, with the host as White and the joiner as Black
        // moving in turn.
        int[][] moves = {{13, 21}, {52, 36}, {14, 30}, {59, 31}};
        for (int i = 0; i < moves.length; i++) {
            GameController mover = i % 2 == 0 ? host : joiner, other = i % 2 == 0 ? joiner : host;
            tap(mover, moves[i][0], moves[i][1]);
            int n = i + 1;
            // Each move must reach the other side with moveNumber equal to the moves played so far
            // and with identical boards.
            waitFor(() -> other.moveNumber == n && state(other).board.toFen().equals(state(mover).board.toFen()));
        }
        // The host's last reported time must lie between 290 000 and 302 000 ms.
        assertTrue(joiner.lastReportedTime > 290_000 && joiner.lastReportedTime <= 302_000);
        assertTrue(state(host).status == GameStatus.CHECKMATE && state(joiner).status == GameStatus.CHECKMATE);
        // Both record into the one shared rating: the joiner's win (1200 -> 1216), then the host's loss (-> 1199).
        assertEquals(1199, Ratings.currentOnline().rating);
        // Clearing the host cancels and drops its clock sync job and disconnects its connection,
        // and the joiner then sees the disconnect too.
        ClockSync sync = host.clockSync;
        host.clear();
        assertTrue(sync.job.cancelled && host.clockSync == null);
        assertEquals(ConnectionState.DISCONNECTED, hostConn.state.getValue());
        waitFor(() -> state(joiner).connectionState == ConnectionState.DISCONNECTED);
    }

    @Test
    public void drawResignChatImagesRematchAndSyncArrive() {
        connect();
        // One chat raises the unread count to 1. Two partial profile messages each supply one of
        // avatar and cover, and both end up on the joiner's opponent profile.
        String sid = host.sessionId;
        host.sendMessage(new ChatMessage("hi", null, sid));
        host.sendMessage(new PendingOpponentInfoMessage("AV", null, sid, 2));
        host.sendMessage(new PendingOpponentInfoMessage(null, "CV", sid, 1));
        host.sendMessage(new DrawMessage(null, sid));
        waitFor(() -> state(joiner).drawOfferReceived);
        GameState s = state(joiner);
        assertEquals("1 hi AV CV", s.unreadChatCount + " " + ((ChatEntry) s.chatMessages.get(0)).text + " " + s.opponentProfile.avatar + " " + s.opponentProfile.cover);
        // Accepting the received offer ends the host's game as a draw by agreement. A sync message
        // then returns the joiner to an ongoing game.
        joiner.offerDraw(true);
        waitFor(() -> state(host).status == GameStatus.DRAW_AGREEMENT);
        host.sendMessage(new SyncMessage(sid));
        waitFor(() -> state(joiner).status == GameStatus.ONGOING);
        // A host resignation ends the joiner's game with Black, the joiner, as winner.
        host.sendMessage(new ResignMessage(false, sid));
        waitFor(() -> state(joiner).status == GameStatus.RESIGNATION && state(joiner).winner == Color.BLACK);
        host.sendMessage(new ActionMessage("offer", "", sid));
        waitFor(() -> state(joiner).rematchOffered);
        // The joiner accepts the rematch with session g2 and starts it, so colours swap and the
        // host takes g2 as its session id.
        joiner.sendMessage(new ActionMessage("accept", "g2", joiner.sessionId));
        joiner.startNetworkGame("g2", true);
        waitFor(() -> state(host).myColor == Color.BLACK);
        assertTrue(state(host).status == GameStatus.ONGOING && state(joiner).myColor == Color.WHITE && host.sessionId.equals("g2"));
    }

    @Test
    public void envelopesMustCarryTheRightTagAndANewSequence() {
        connect();
        // Only the first delivery is accepted. The exact replay, the same envelope under a higher
        // sequence, one with altered ciphertext, and an unsigned chat are all dropped. So one chat
        // is unread, and the last accepted sequence is the original one.
        SignedMessage sm = seal(new ChatMessage("x", null, host.sessionId));
        joiner.handleMessage(sm, false);
        joiner.handleMessage(sm, false);
        joiner.handleMessage(new SignedMessage(sm.sequence + 1, sm.ciphertext, sm.tag), false);
        joiner.handleMessage(new SignedMessage(sm.sequence + 1, "A" + sm.ciphertext.substring(1), sm.tag), false);
        joiner.handleMessage(new ChatMessage("plain", null, ""), false);
        assertEquals(1, state(joiner).unreadChatCount);
        assertEquals(sm.sequence, joiner.secureChannel.lastReceivedSeq);
    }

    @Test
    public void movesAreNumberedInOrderAndReportedTimesBounded() {
        connect();
        String sid = host.sessionId;
        // Number 2 arriving first is ignored. Number 1 reporting 361 000 ms is played, but
        // lastReportedTime becomes Long.MAX_VALUE. A second number 1, d2d4, is not played, as the
        // final FEN shows.
        joiner.handleMessage(seal(new MoveMessage("e2e4", 299_000, sid, 2)), false);
        assertEquals(0, joiner.moveNumber);
        joiner.handleMessage(seal(new MoveMessage("e2e4", 361_000, sid, 1)), false);
        assertEquals(Long.MAX_VALUE, joiner.lastReportedTime);
        joiner.handleMessage(seal(new MoveMessage("d2d4", 299_000, sid, 1)), false);
        tap(joiner, 52, 36);
        // 290 000 ms is recorded at move 3. At move 5 the higher 295 000 is not adopted, although
        // the move is still played.
        joiner.handleMessage(seal(new MoveMessage("g1f3", 290_000, sid, 3)), false);
        assertEquals(290_000, joiner.lastReportedTime);
        tap(joiner, 57, 42);
        joiner.handleMessage(seal(new MoveMessage("f1c4", 295_000, sid, 5)), false);
        assertTrue(joiner.lastReportedTime == 290_000 && joiner.moveNumber == 5);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3", state(joiner).board.toFen());
    }

    /**
     * Builds a hello for the given player id with a fresh EC exchange key. key supplies the public
     * key and signer signs the payload; passing null for either leaves that field null.
     */
    static HelloMessage hello(KeyStore key, KeyStore signer, String id) throws Exception {
        String ex = Base64.encodeToString(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        String sig = signer == null ? null : signer.sign(KeyStore.signedPayload(id, "N", 1500, null, null, ex));
        return new HelloMessage(id, "N", 1500, null, null, key == null ? null : key.publicKey, sig, ex, 4, 0, 0);
    }

    @Test
    public void helloTrustLevels() throws Exception {
        GameController c = start();
        c.keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        KeyStore mine = c.keyStore, other = new KeyStore(RuntimeEnvironment.getApplication().getSharedPreferences("other", 0));
        // The first signed hello from p1 pins the other keystore's key under pk:p1, opens a secure
        // channel and starts play.
        c.handleMessage(hello(other, other, "p1"), false);
        SecureChannel first = c.secureChannel;
        assertTrue(first != null && state(c).fingerprint != null && state(c).phase == Phase.PLAYING);
        // A p1 hello under a different key, and a p2 hello whose signature does not match its key,
        // replace neither the channel nor the pins. p1 stays pinned to the other keystore's key
        // and p2 gets no pin.
        c.handleMessage(hello(mine, mine, "p1"), false);
        c.handleMessage(hello(other, mine, "p2"), false);
        assertSame(first, c.secureChannel);
        assertEquals(other.publicKey + null, mine.storage.getString("pk:p1", null) + mine.storage.getString("pk:p2", null));
        // A hello with p1's pinned key is accepted again and builds a new channel.
        c.handleMessage(hello(other, other, "p1"), false);
        assertNotSame(first, c.secureChannel);
        assertFalse(state(c).opponentUnsigned);
        // A hello with neither key nor signature is still accepted, but it is flagged unsigned,
        // with p3 as the profile id.
        c.handleMessage(hello(null, null, "p3"), false);
        assertTrue(state(c).opponentUnsigned && state(c).opponentProfile.id.equals("p3"));
    }

    @Test
    public void messagesRoundTripAndKeysAgree() {
        // Each message type must serialize to text that parses back and re-serializes identically,
        // including a time beyond int range and a chat with a newline and quotes.
        GameMessage[] all = {new MoveMessage("e7e8q", 12_345_678_901L, "s", 7), new DrawMessage(null, "s"), new DrawMessage(false, "s"),
                new ResignMessage(true, "s"), new ChatMessage("t\n\"x\"", null, "s"), new SyncMessage("s"), new ActionMessage("accept", "g", "s"),
                new SignedMessage(3, "c", "t"), new PendingOpponentInfoMessage("a", "c", "s", 1), new AckMessage(),
                new HelloMessage("id", "n", 1300, null, "c", "pk", "sig", "ex", 4, 300, 2)};
        for (GameMessage m : all) assertEquals(m.serialize(), Messages.parse(m.serialize()).serialize());
        // A null draw response stays null after parsing.
        assertNull(((DrawMessage) Messages.parse(all[1].serialize())).response);
        assertNull(((PendingOpponentInfoMessage) all[8]).avatar);
        assertThrows(UnknownMessageException.class, () -> Messages.parse("{\"type\":\"nope\"}"));
        // Moving a character between the id and name fields must change the signed payload.
        assertNotEquals(KeyStore.signedPayload("a", "bc", 1, null, null, "e"), KeyStore.signedPayload("ab", "c", 1, null, null, "e"));
        // Channels built from the same key bytes sign alike and a different key signs differently,
        // and the derived encryption key is 32 bytes.
        SecureChannel a = new SecureChannel(new byte[32]), b = new SecureChannel(new byte[32]), x = new SecureChannel(new byte[] {1});
        assertTrue(a.sign("m").equals(b.sign("m")) && !a.sign("m").equals(x.sign("m")) && ((byte[]) a.encryptionKey.getValue()).length == 32);
    }
}
