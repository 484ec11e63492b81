/*
 * Stand-in for the phone's tone player (com.nokia.mid.sound.Sound), which no registry serves.
 * It plays nothing: it only keeps the playing state for as long as the tone would last, so that
 * the game's one-at-a-time sound queue moves on as it does on the phone.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    /** Assumed time of one byte of tone data. */
    private static final long MILLIS_PER_BYTE = 10L;

    private final int length;
    private long endTime;
    private boolean playing;

    /**
     * Only the byte count is kept; Nokia's Sound decodes the tone.
     */
    public Sound(byte[] data, int type) {
        this.length = data.length;
    }

    /** loops 0 plays until stop(). */
    public void play(int loops) {
        this.playing = true;
        this.endTime = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + this.length * MILLIS_PER_BYTE * loops;
    }

    public void stop() {
        this.playing = false;
    }

    public int getState() {
        if (this.playing && System.currentTimeMillis() >= this.endTime) {
            this.playing = false;
        }
        return this.playing ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
