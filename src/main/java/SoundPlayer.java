/*
 * Plays a short tone and a fixed melody through the Nokia Sound API, and drives vibration and the
 * backlight through DeviceControl. One Sound object is created on the first play request,
 * registered with this object as its listener, then reinitialized and reused for each later
 * request. A request plays only when unmuted and when its priority is at least that of the sound
 * now playing. The player starts muted, so unmute must be called before anything plays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class SoundPlayer implements SoundListener {

  private volatile boolean muted = true;
  private volatile int playState = Sound.SOUND_STOPPED;
  private Sound sound = null;
  private volatile int priority = 0;

  private static final byte[] melodyData = new byte[] {
    0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x07, 0x14,
    (byte) 0x82, 0x48, 0x00
  };

  /**
   * Only a stop event from this player's own Sound counts; resetting the priority to 0 lets any
   * later request play.
   */
  public void soundStateChanged(Sound sound, int state) {
    if ((sound == this.sound) && (state == Sound.SOUND_STOPPED)) {
      setPlayState(Sound.SOUND_STOPPED);
      this.priority = 0;
    }
  }

  private synchronized void setPlayState(int state) {
    playState = state;
  }

  private synchronized void setMuted(boolean muted) {
    this.muted = muted;
  }

  void stopAll() {
    // Muting first means no new request can start while the current sound is being stopped.
    setMuted(true);
    if (sound != null) {
      sound.stop();
    }
    DeviceControl.stopVibra();
  }

  void unmute() {
    setMuted(false);
  }

  private void playMelody(int priority, byte[] score) {
    // Equal priority replaces the current sound, so a second priority-10 call cuts off the first.
    if (!muted && (priority >= this.priority)) {
      try {
        if (sound == null) {
          sound = new Sound(score, Sound.FORMAT_TONE);
          sound.setSoundListener(this);
        }

        if (playState == Sound.SOUND_PLAYING) {
          sound.stop();
        }

        sound.init(score, Sound.FORMAT_TONE);
        sound.play(1);
        setPlayState(Sound.SOUND_PLAYING);
        this.priority = priority;
      } catch (Exception ex) {
        setPlayState(Sound.SOUND_STOPPED);
        this.priority = 0;
      }
    }
  }

  private void playTone(int priority, int frequency, int duration) {
    if (!muted && (priority >= this.priority)) {
      try {
        if (sound == null) {
          sound = new Sound(frequency, duration);
          sound.setSoundListener(this);
        }

        if (playState == Sound.SOUND_PLAYING) {
          sound.stop();
        }

        sound.init(frequency, duration);
        sound.play(1);
        setPlayState(Sound.SOUND_PLAYING);
        this.priority = priority;
      } catch (Exception ex) {
        setPlayState(Sound.SOUND_STOPPED);
        this.priority = 0;
      }
    }
  }

  void playTheme() {
    playMelody(10, melodyData);
  }

  void playBeep() {
    playTone(10, 880, 100);
  }

  void vibrate() {
    try {
    	DeviceControl.startVibra(100, 200);
    } catch (Exception ex) { }
  }

  void flashLights() {
    DeviceControl.setLights(0, 100);
  }

}
