/*
 * Part of the stand-in for the game operator's servers (see GameServer): the endpoints of
 * anti-addiction, face verification, screen recording and video editing.
 */
package standin;

final class Anti {
    private Anti() {
    }

    static void register() {
    }
}
