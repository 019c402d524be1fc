/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * the floating ball and the user centre: messages, notices, account pages, customer service and feedback.
 */
package standin;

final class Extension {
    private Extension() {
    }

    static void register() {
    }
}
