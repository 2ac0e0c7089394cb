/*
 * Stand-in for Nokia's UI API interface com.nokia.mid.sound.SoundListener,
 * which no package registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {

  void soundStateChanged(Sound sound, int event);
}
