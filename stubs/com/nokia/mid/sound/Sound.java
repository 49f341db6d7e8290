// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound that a Nokia device provides;
// used only to build and to run in an emulator. It plays nothing: only its state follows the
// calls. Only the members the game calls are here.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    /**
     * This stays playing until stop(); on a device it returns to stopped when the sound ends.
     */
    public void play(int loop)
    {
        if (state != SOUND_UNINITIALIZED)
            state = SOUND_PLAYING;
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
            state = SOUND_STOPPED;
    }

    public void release()
    {
        state = SOUND_UNINITIALIZED;
    }

    public int getState()
    {
        return state;
    }
}
