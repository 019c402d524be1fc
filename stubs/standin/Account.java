/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * login, logout, switch account, phone binding and real name.
 */
package standin;

final class Account {
    private Account() {
    }

    static void register() {
    }
}
