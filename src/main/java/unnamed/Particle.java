/*
 * Holds an integer-positioned particle that starts inactive with zero speed and zero delay.
 */
package unnamed;

public class Particle {
    public int x, y;
    public int speed;
    public boolean active;
    public int delay;

    public Particle(int _x, int _y) {
        x = _x;
        y = _y;
        speed = 0;
        delay = 0;
        active = false;
    }

    /**
     * Changes only the coordinates and leaves speed, delay and the active flag as they are.
     */
    public void setPosition(int _x, int _y) {
        x = _x;
        y = _y;
    }

}
