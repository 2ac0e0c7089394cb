/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no
 * package registry serves. The speaker is a device that is not rebuilt here:
 * nothing is heard, but the state is kept: playing after play, stopped after
 * stop, and the listener is told when the sound stops.
 */
package com.nokia.mid.sound;

public class Sound {

  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int FORMAT_TONE = 1;

  private int state = SOUND_STOPPED;
  private SoundListener listener;

  public Sound(byte[] data, int type) {
  }

  public Sound(int frequency, long duration) {
  }

  public void init(byte[] data, int type) {
  }

  public void init(int frequency, long duration) {
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    if (state == SOUND_PLAYING) {
      state = SOUND_STOPPED;
      if (listener != null) {
        listener.soundStateChanged(this, SOUND_STOPPED);
      }
    }
  }
}
