/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * recharge, delivery of goods, order history and coupons.
 */
package standin;

final class Recharge {
    private Recharge() {
    }

    static void register() {
    }
}
