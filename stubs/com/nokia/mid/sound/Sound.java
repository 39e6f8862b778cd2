/*
 * Stand-in for the phone's sound device (Nokia UI API), which no registry serves. It holds only
 * what ChessGame calls. There is no sound device here: nothing is played, and getState() reports
 * stopped (1), never playing (0), so the game's next request is not dropped.
 */
package com.nokia.mid.sound;

public class Sound
{
  public Sound(byte[] data, int type)
  {
  }

  public void setGain(int gain)
  {
  }

  public int getState()
  {
    return 1;
  }

  public void play(int loop)
  {
  }
}
