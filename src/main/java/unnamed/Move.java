package unnamed;

public final class Move {
    public final int from;
    public final int to;
    public final Kind promotion;
    public final boolean isEnPassant;

    public Move(int from, int to, Kind promotion) {
        this(from, to, promotion, false);
    }

    public Move(int from, int to, Kind promotion, boolean isEnPassant) {
        this.from = from;
        this.to = to;
        this.promotion = promotion;
        this.isEnPassant = isEnPassant;
    }

    /**
     * Squares run 0..63 with file s % 8 and rank s / 8, so 52 to 60 promoting to QUEEN gives
     * "e7e8q"; the letter is picked by the kind's ordinal in "pnbrqk".
     */
    public String toUci() {
        return name(from) + name(to) + (promotion == null ? "" : "pnbrqk".charAt(promotion.ordinal()));
    }

    static String name(int s) {
        return "" + (char) ('a' + s % 8) + (s / 8 + 1);
    }
}
