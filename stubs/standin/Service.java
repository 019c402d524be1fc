/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * cloud archive, achievements, friendship and game charts.
 */
package standin;

final class Service {
    private Service() {
    }

    static void register() {
    }
}
