/*
 * Holds an integer point with an offset pair that starts at zero; setPosition leaves the offsets
 * unchanged.
 */
package unnamed;

public class Vector2 {
    public int x, y;
    public int dx, dy;

    public Vector2(int _x, int _y) {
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
