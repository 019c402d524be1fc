/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * upgrade, protocol, comment, share, quit, activity and gift codes, game-box pages, coupon view and violation report.
 */
package standin;

final class Main {
    private Main() {
    }

    static void register() {
    }
}
