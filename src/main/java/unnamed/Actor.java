/*
 * Holds a mutable integer position and per-step offset, starting at rest and not expired.
 */
package unnamed;

public class Actor {
    public int x, y;
    public int dx, dy;
    public boolean expired = false;

    public Actor(int _x, int _y) {
        x = _x;
        y = _y;
        dx = 0;
        dy = 0;
    }

    public void setPosition(int _x, int _y) {
        x = _x;
        y = _y;
    }
}
