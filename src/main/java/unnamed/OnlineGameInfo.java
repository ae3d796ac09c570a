/*
 * An immutable player profile for online play: id, name, images, rating and a verified flag.
 * Ratings.currentOnline builds the local player's profile.
 */
package unnamed;

public final class OnlineGameInfo {
    public final String id;
    public final String name;
    public final String avatar;
    public final String cover;
    public final int rating;
    public final boolean verified;

    public OnlineGameInfo(String id, String name, String avatar, String cover, int rating, boolean verified) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.cover = cover;
        this.rating = rating;
        this.verified = verified;
    }
}
