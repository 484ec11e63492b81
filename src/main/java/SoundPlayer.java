import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

/**
 * Plays tone sounds on a background thread. Callers only post a request; the thread starts it once
 * the previous sound has finished, so one sound plays at a time.
 */
public final class SoundPlayer implements Runnable {
    public Sound[] sounds;
    private Sound current;

    private Sound queued;
    private boolean pending = false;

    private Thread thread;
    private boolean running;
    private int loops = 1;

    public static boolean soundEnabled = false;

    /**
     * Constructs a sound player with threading support.
     * @param soundNames array of sound names to load
     */
    public SoundPlayer(String[] soundNames) {
        sounds = new Sound[soundNames.length];
        int i = 0;
        while (i < soundNames.length) {
            sounds[i] = loadSound(soundNames[i]);
            i++;
        }
        // The running flag must be set before the thread starts, or run() could see false and exit
        // at once.
        running = true;
        thread = new Thread(this);
        // Minimum priority keeps the polling loop from taking time from the game loop.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Loads a sound from a resource.
     * @param name the sound name to load
     * @return Sound object or null
     */
    public Sound loadSound(String name) {
        Sound result = null;
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name + ".tone"));
            byte[] data = new byte[in.readShort()];
            int offset = 0;
            int read;
            // A read may return fewer bytes than asked, so it loops until the buffer is full or
            // the stream ends.
            do {
                read = in.read(data, offset, data.length - offset);
                offset += read;
            } while (read != -1 && offset < data.length);
            result = new Sound(data, Sound.FORMAT_TONE);
            in.close();
            in = null;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clearing running and then joining waits for run() to leave its loop, at most one 10 ms sleep
     * later. After this, requestSound would fail because sounds is null.
     */
    public void stop() {
        stopCurrent();
        running = false;
        sounds = null;
        try {
            thread.join();
        } catch (Exception e) {
        }
        thread = null;
    }

    /**
     * Checks if a sound is currently playing.
     * @return true if any sound is playing
     */
    public boolean isPlaying() {
        // A loop count of 0 means endless looping, which counts as playing whatever state the
        // Sound reports.
        if (current != null) {
            if (loops == 0) {
                return true;
            }
            if (current.getState() == Sound.SOUND_PLAYING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false while another sound is still playing, so run() keeps the request pending and
     * tries again on a later pass.
     */
    private boolean playSound(Sound s) {
        if (current != null) {
            if (current.getState() == Sound.SOUND_PLAYING) {
                return false;
            }
        }
        try {
            if (current != null) stopCurrent();
            s.play(loops);
            current = s;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Requests a sound to be played.
     * @param soundIndex index of the sound
     * @param loopCount number of loops (-1 = infinite)
     */
    public synchronized void requestSound(int soundIndex, int loopCount) {
        if (!soundEnabled || sounds[soundIndex] == null) {
            return;
        }
        // The caller's -1 for endless is changed to the 0 that Sound.play takes for endless
        // looping.
        if (loopCount == -1) loopCount = 0;
        loops = loopCount;
        queued = sounds[soundIndex];
        pending = true;
    }

    public void run() {
        while (running) {
            // Held against requestSound, so a request posted while this one starts is not cleared.
            synchronized (this) {
                if (pending) {
                    // The request is cleared only once playback starts. A failed attempt is simply
                    // retried.
                    if (playSound(queued)) {
                        pending = false;
                        queued = null;
                    }
                }
            }
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets thread priority.
     * @param priorityName "MIN_PRIORITY", "NORM_PRIORITY", or "MAX_PRIORITY"
     */
    public void setPriorityByName(String priorityName) {
        int priority;
        if (priorityName.equals("NORM_PRIORITY")) {
            priority = Thread.NORM_PRIORITY;
        } else if (priorityName.equals("MIN_PRIORITY")) {
            priority = Thread.MIN_PRIORITY;
        } else if (priorityName.equals("MAX_PRIORITY")) {
            priority = Thread.MAX_PRIORITY;
        } else {
            return;
        }
        thread.setPriority(priority);
    }

    public void stopCurrent() {
        if (current != null) {
            if (current.getState() == Sound.SOUND_PLAYING) {
                try {
                    current.stop();
                } catch (Exception e) {
                }
            }
            current = null;
            // Collects garbage right after the released Sound, to free its memory.
            System.gc();
        }
    }
}
