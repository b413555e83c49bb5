/*
 * Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves: the
 * device's tone player. It plays nothing aloud, but keeps its state: playing after play, stopped
 * after stop, and the gain it was given.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 1;
    private static final int SOUND_STOPPED = 0;

    private final byte[] data;
    private int state = SOUND_STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
