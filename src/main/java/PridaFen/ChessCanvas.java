package PridaFen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen. It runs the game on a thread of its own, one frame every 100 ms, and draws
 * each frame into an image that paint shows. Dialogs block that thread until the player answers.
 */
public class ChessCanvas extends Canvas implements Runnable
{
  static final int SCREEN_WIDTH = 176;
  static final int SCREEN_HEIGHT = 208;
  /**
   * Variants of sprite groups 0-19, side by side in /s<group>.png: 0-11 piece faces and 12 the
   * hidden piece (a skin per side), 13-15 board marks, 16 last-move and cursor marks, 17 side menu
   * and turn lamps, 18 slot highlight, 19 turn bar. Groups 16, 18 and 19 are placed by their top
   * left corner, the others by their centre.
   */
  private static final byte[] SPRITE_VARIANTS = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 4, 5, 1, 2};
  /**
   * Frames of animations 5 (intro), 6 (capture flash) and 7 (board frame), side by side in
   * /a<id>.png. Animation 7 is placed by its top left corner, the others by their centre.
   */
  private static final byte[] ANIMATION_FRAMES = {13, 7, 2};

  Font font;
  /**
   * Global texts, one a line in /texts.txt: 0-4 the dialogs' labels, 9 the message for a level that
   * cannot be loaded.
   */
  String[] texts;
  /**
   * Global scripts (entry layout in ChessGame.runScript). The one entry, kind 0, runs when a game
   * starts: action 1 loads level 0 with the cursor on column 0, row 7.
   */
  int[] scripts = {(1 << 20) | (0 << 12) | (0 << 7) | (7 << 2)};
  Sprite[][] sprites = new Sprite[SPRITE_VARIANTS.length][];
  ChessGame game;
  private Image screen = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
  Vector keys = new Vector();
  boolean settingsShown = true;
  String dialogText;
  private String[] dialogOptions;
  private int dialogIndex;

  public ChessCanvas()
  {
    setFullScreenMode(true);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    texts = split(readText("/texts.txt"), '\n', true);
    for (int g = 0; g < sprites.length; g++)
    {
      Vector variants = new Vector();
      cut("/s" + g + ".png", SPRITE_VARIANTS[g], g == 16 || g >= 18, variants);
      sprites[g] = new Sprite[variants.size()];
      variants.copyInto(sprites[g]);
    }
    game = new ChessGame(this, 1);
    game.syncSettings();
    repaintNow();
    new Thread(this).start();
  }

  /**
   * The game thread. While the settings screen shows, keys go to it; otherwise the left soft key
   * opens it during play, setup and replay, and every other key goes to the game's frame.
   */
  public void run()
  {
    while (game != null)
    {
      long frameEnd = System.currentTimeMillis() + 100;
      int key = nextKey(-1);
      if (settingsShown)
      {
        if (game.handleSettingsKey(key, !game.stopped))
        {
          settingsShown = false;
          // The first confirm starts the first game.
          if (game.stopped)
            game.resetGame();
        }
        repaintNow();
      }
      else if (key == -6 && !game.isOutsideGame())
      {
        game.syncSettings();
        settingsShown = true;
        repaintNow();
      }
      else if (game.update(key))
      {
        game.saveAndLeave(true);
      }
      long rest = frameEnd - System.currentTimeMillis();
      if (rest > 0)
      {
        try
        {
          Thread.sleep(rest);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  protected synchronized void keyPressed(int keyCode)
  {
    // Each press is kept until a frame or a dialog takes it.
    keys.addElement(new Integer(keyCode));
    notifyAll();
  }

  synchronized void resetKeys()
  {
    keys.removeAllElements();
  }

  /**
   * @param until -1 not to wait, 0 to wait for a key, otherwise the time to wait until
   * @return the oldest key not taken yet, or 0 when there is none
   */
  private synchronized int nextKey(long until)
  {
    while (keys.isEmpty() && until >= 0)
    {
      long rest = until - System.currentTimeMillis();
      if (until > 0 && rest <= 0)
        break;
      try
      {
        wait(until == 0 ? 0 : rest);
      }
      catch (InterruptedException e)
      {
      }
    }
    if (keys.isEmpty())
      return 0;
    int key = ((Integer) keys.elementAt(0)).intValue();
    keys.removeElementAt(0);
    return key;
  }

  protected void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the settings screen or the game, with an open dialog over it, and shows it at once.
   */
  void repaintNow()
  {
    Graphics g = screen.getGraphics();
    g.setFont(font);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    if (settingsShown)
      game.drawSettings(g);
    else
      game.paint(g);
    if (dialogText != null)
      drawDialog(g);
    repaint();
    serviceRepaints();
  }

  void notifyState(int state)
  {
    // Told before (-1) and after (1) a level load ends. This canvas has nothing to switch: the
    // frame that follows is drawn at the end of update.
  }

  void leaveGame(ChessGame leaving)
  {
    game = null;
    CatMID.exitGame();
  }

  boolean confirm(String question)
  {
    return openDialog(question, new String[] {texts[0], texts[1]}, 0) == 0;
  }

  /**
   * @return the chosen option's index, or -1 when the player leaves
   */
  int choose(String title, String[] options)
  {
    return openDialog(title, options, 0);
  }

  void showText(String text, int[] unusedColours)
  {
    openDialog(text, null, 0);
  }

  /**
   * A text box that goes after the given seconds, or at a key. The last three are not used by
   * the game's calls.
   */
  void showMessage(String text, int seconds, int unusedStyle, Object unusedIcon, Object unusedValues)
  {
    openDialog(text, null, seconds);
  }

  /**
   * Shows a text with the options under it (none for a text box) until the player answers: up and
   * down move, 5 or the left soft key picks, the right soft key leaves. A text box goes at any key.
   * @param seconds how long it stays without a key, 0 for no limit
   * @return the picked option, or -1
   */
  private int openDialog(String text, String[] options, int seconds)
  {
    dialogText = text;
    dialogOptions = options;
    dialogIndex = 0;
    long until = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
    int chosen = -2;
    while (chosen == -2)
    {
      repaintNow();
      int key = nextKey(until);
      if (key == 0 || options == null || key == -7)
        chosen = -1;
      else if (key == -5 || key == 53 || key == -6)
        chosen = dialogIndex;
      else if (key == -1 || key == 50)
        dialogIndex = (dialogIndex + options.length - 1) % options.length;
      else if (key == -2 || key == 56)
        dialogIndex = (dialogIndex + 1) % options.length;
    }
    dialogText = null;
    repaintNow();
    return chosen;
  }

  private void drawDialog(Graphics g)
  {
    Vector lines = new Vector();
    for (int start = 0, end; start < dialogText.length(); start = end)
    {
      // Lines break where the next character would pass the box's width.
      end = start + 1;
      while (end < dialogText.length() && font.substringWidth(dialogText, start, end + 1 - start) <= SCREEN_WIDTH - 28)
        end++;
      lines.addElement(dialogText.substring(start, end));
    }
    if (dialogOptions != null)
    {
      for (int k = 0; k < dialogOptions.length; k++)
        lines.addElement(dialogOptions[k]);
    }
    int lineHeight = font.getHeight() + 2;
    int top = (SCREEN_HEIGHT - lines.size() * lineHeight - 8) >> 1;
    g.setColor(0x37045B);
    g.fillRect(8, top, SCREEN_WIDTH - 16, lines.size() * lineHeight + 8);
    g.setColor(0xD78503);
    g.drawRect(8, top, SCREEN_WIDTH - 17, lines.size() * lineHeight + 7);
    int first = lines.size() - (dialogOptions == null ? 0 : dialogOptions.length);
    for (int k = 0; k < lines.size(); k++)
    {
      if (k == first + dialogIndex && dialogOptions != null)
      {
        g.setColor(0x07751C);
        g.fillRect(12, top + 4 + k * lineHeight, SCREEN_WIDTH - 24, lineHeight);
      }
      g.setColor(0xffffff);
      g.drawString((String) lines.elementAt(k), 14, top + 5 + k * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
    if (dialogOptions != null)
      drawSoftKey(3, SCREEN_HEIGHT - 4, g, texts[2], false, 0xB56B00);
    drawSoftKey(SCREEN_WIDTH - 4, SCREEN_HEIGHT - 4, g, texts[dialogOptions != null ? 3 : 4], true, 0xB56B00);
  }

  static void drawOutlinedText(String text, int x, int y, Graphics g, int face, int border)
  {
    g.setColor(border);
    for (int k = 0; k < 4; k++)
      g.drawString(text, x + ChessGame.DIRECTIONS[k][0], y + ChessGame.DIRECTIONS[k][1], Graphics.TOP | Graphics.LEFT);
    g.setColor(face);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a soft key's label with its bottom corner at (x, y): the right corner for the right key.
   */
  void drawSoftKey(int x, int y, Graphics g, String label, boolean right, int colour)
  {
    drawOutlinedText(label, right ? x - font.stringWidth(label) : x, y - font.getHeight(), g, 0xffffff, colour);
  }

  /**
   * @param unusedTransform always -1 in the game's calls
   * @param clip {left, top, right, bottom}, or null for the whole screen
   */
  void drawSprite(Graphics g, Sprite sprite, int x, int y, int frame, int unusedTransform, short[] clip)
  {
    if (clip != null)
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    sprite.setFrame(frame % sprite.getRawFrameCount());
    sprite.setRefPixelPosition(x, y);
    sprite.paint(g);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  void loadAnimation(int id, Vector frames, boolean unusedCache)
  {
    cut("/a" + id + ".png", ANIMATION_FRAMES[id - 5], id == 7, frames);
  }

  void releaseAnimation(Vector frames)
  {
    frames.removeAllElements();
  }

  void drawAnimation(Graphics g, Vector frames, int x, int y, int frame, int unusedTransform)
  {
    // A released animation draws nothing.
    if (frame < frames.size())
      drawSprite(g, (Sprite) frames.elementAt(frame), x, y, 0, unusedTransform, null);
  }

  /**
   * Cuts an image into count sprites of equal width, placed by their centre or their top left
   * corner, and adds them to parts.
   */
  private static void cut(String name, int count, boolean fromCorner, Vector parts)
  {
    Image strip;
    try
    {
      strip = Image.createImage(name);
    }
    catch (IOException e)
    {
      throw new RuntimeException(name);
    }
    int width = strip.getWidth() / count;
    for (int k = 0; k < count; k++)
    {
      Sprite sprite = new Sprite(Image.createImage(strip, k * width, 0, width, strip.getHeight(), Sprite.TRANS_NONE));
      if (!fromCorner)
        sprite.defineReferencePixel(width >> 1, strip.getHeight() >> 1);
      parts.addElement(sprite);
    }
  }

  byte[] loadSoundData(int id)
  {
    return readResource("/sound" + id + ".ott");
  }

  /**
   * Reads level id from /level<id>.txt into the game.
   * @return false when there is no such level
   */
  boolean loadLevel(int id, ChessGame game, boolean unusedReset)
  {
    String text = readText("/level" + id + ".txt");
    if (text == null)
      return false;
    Vector all = new Vector();
    String[] lines = split(text, '\n', false);
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i].charAt(0) != '#')
      {
        String[] words = split(lines[i], ' ', false);
        for (int k = 0; k < words.length; k++)
          all.addElement(words[k]);
      }
    }
    Enumeration words = all.elements();
    game.layout = new byte[12];
    for (int k = 0; k < game.layout.length; k++)
      game.layout[k] = (byte) nextNumber(words);
    game.fieldMasks = new int[5];
    for (int k = 0; k < game.fieldMasks.length; k++)
      game.fieldMasks[k] = nextNumber(words);
    int columns = nextNumber(words);
    int rows = nextNumber(words);
    game.board = new int[rows][columns];
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < columns; col++)
        game.board[row][col] = nextNumber(words) << game.layout[1];
    }
    game.viewport[8] = (short) (columns * game.layout[6] + rows * game.layout[9]);
    game.viewport[9] = (short) (rows * game.layout[8] + columns * game.layout[7]);
    game.viewport[10] = (short) columns;
    game.viewport[11] = (short) rows;
    for (int k = 0; k < 2; k++)
    {
      game.pieceSprites[k] = new byte[nextNumber(words)];
      for (int i = 0; i < game.pieceSprites[k].length; i++)
        game.pieceSprites[k][i] = (byte) nextNumber(words);
    }
    game.actionTables = new int[nextNumber(words)][];
    for (int t = 0; t < game.actionTables.length; t++)
    {
      game.actionTables[t] = new int[nextNumber(words)];
      for (int i = 0; i < game.actionTables[t].length; i++)
        game.actionTables[t][i] = nextNumber(words);
    }
    game.levelTexts = new String[game.actionTables.length][];
    for (int t = 0; t < game.levelTexts.length; t++)
    {
      game.levelTexts[t] = new String[nextNumber(words)];
      for (int i = 0; i < game.levelTexts[t].length; i++)
        game.levelTexts[t][i] = (String) words.nextElement();
    }
    return true;
  }

  private static int nextNumber(Enumeration words)
  {
    return Integer.parseInt((String) words.nextElement());
  }

  /**
   * Stores a one-dimensional int array, its length then its values; the game stores no other
   * kind, so dimensions (1) is not read.
   */
  void writeArray(DataOutputStream out, int[] values, int dimensions) throws IOException
  {
    out.writeShort(values.length);
    for (int k = 0; k < values.length; k++)
      out.writeInt(values[k]);
  }

  /**
   * Reads back what writeArray stored, as an int[]; type (0) and dimensions (1) are not read.
   */
  Object readArray(DataInputStream in, int type, int dimensions) throws IOException
  {
    int[] values = new int[in.readShort()];
    for (int k = 0; k < values.length; k++)
      values[k] = in.readInt();
    return values;
  }

  /**
   * Splits at '|' into non-empty parts.
   */
  String[] splitText(String text)
  {
    return split(text, '|', false);
  }

  private static String[] split(String text, char separator, boolean keepEmpty)
  {
    Vector parts = new Vector();
    for (int start = 0, end = 0; end <= text.length(); end++)
    {
      if (end == text.length() || text.charAt(end) == separator)
      {
        if (keepEmpty || end > start)
          parts.addElement(text.substring(start, end));
        start = end + 1;
      }
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Fills the places {0}, {1}, ... with the values.
   */
  String formatText(String text, String[] values)
  {
    for (int k = 0; k < values.length; k++)
    {
      String place = "{" + k + "}";
      int at = text.indexOf(place);
      if (at >= 0)
        text = text.substring(0, at) + values[k] + text.substring(at + place.length());
    }
    return text;
  }

  private byte[] readResource(String name)
  {
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null)
      return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      for (int b = in.read(); b != -1; b = in.read())
        out.write(b);
      in.close();
    }
    catch (IOException e)
    {
      return null;
    }
    return out.toByteArray();
  }

  private String readText(String name)
  {
    byte[] data = readResource(name);
    try
    {
      return data == null ? null : new String(data, "UTF-8");
    }
    catch (IOException e)
    {
      return null;
    }
  }
}
