/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * the EA and pad flavours and OperateAction.
 */
package standin;

final class Flavor {
    private Flavor() {
    }

    static void register() {
    }
}
