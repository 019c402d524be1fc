/*
 * Holds one page of friendship results in four lists. Each list is final and created empty, so
 * callers can add to a list but never replace it or find it null. A query fills only the list it
 * concerns and leaves the others empty. Follow, Follower and Search are immutable rows, and
 * blackLists reuses PtUser. count and more are plain mutable fields that stay 0 and false unless
 * set.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of friendship data. Which list is filled depends on the query: follows, followers,
 * the black list, or search results.
 */
public class FriendshipModel {
    /**
     * Readers can iterate any of these lists without a null check, even when the query filled a
     * different one.
     */
    public final List<Follow> follows = new ArrayList<>();
    public final List<Follower> followers = new ArrayList<>();
    public final List<PtUser> blackLists = new ArrayList<>();
    public final List<Search> searchList = new ArrayList<>();
    /**
     * The total count of followers.
     */
    public int count;
    /**
     * Whether more pages of followers follow.
     */
    public boolean more;

    /**
     * A user the current user follows.
     */
    public static class Follow {
        public final String ptUid;
        /**
         * True when the user follows back.
         */
        public final boolean isFriend;
        /**
         * dateline and faceTime are kept as plain strings; nothing here parses them into times.
         */
        public final String dateline;
        public final String faceTime;
        public final String nick;
        public final String sface;

        public Follow(String ptUid, boolean isFriend, String dateline, String faceTime,
                String nick, String sface) {
            this.ptUid = ptUid;
            this.isFriend = isFriend;
            this.dateline = dateline;
            this.faceTime = faceTime;
            this.nick = nick;
            this.sface = sface;
        }
    }

    /**
     * A user following the current user.
     */
    public static class Follower {
        /**
         * The fields are those of Follow without dateline, but the constructor order differs:
         * faceTime comes before nick and isFriend comes last, so check argument order when
         * building one.
         */
        public final String ptUid;
        public final String faceTime;
        public final String nick;
        public final String sface;
        public final boolean isFriend;

        public Follower(String ptUid, String faceTime, String nick, String sface,
                boolean isFriend) {
            this.ptUid = ptUid;
            this.faceTime = faceTime;
            this.nick = nick;
            this.sface = sface;
            this.isFriend = isFriend;
        }
    }

    /**
     * A user found by a search, with their relation to the current user.
     */
    public static class Search {
        public final String ptUid;
        public final String nick;
        public final String sface;
        /**
         * Kept as the raw int; this class gives its values no meaning.
         */
        public final int relation;

        public Search(String ptUid, String nick, String sface, int relation) {
            this.ptUid = ptUid;
            this.nick = nick;
            this.sface = sface;
            this.relation = relation;
        }
    }
}
