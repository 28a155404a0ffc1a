/*
 * Device stand-in for the Nokia UI API's Sound, which no registry serves. It keeps the sound
 * data, the gain and whether it is playing; it makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;

    private int gain;

    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
