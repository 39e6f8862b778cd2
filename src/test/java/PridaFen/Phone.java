package PridaFen;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The program as the phone runs it: MicroEmulator's headless emulator starts CatMID, and the
 * phone's key codes reach its ChessCanvas.
 */
class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  final ChessCanvas canvas;
  final ChessGame game;
  final Thread thread;

  /** Starts the program with an empty record store. */
  static Phone start() throws Exception
  {
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PridaFen.CatMID"});
    return new Phone(before);
  }

  /** Starts the program again in the same emulator, as its launcher does; the store stays. */
  Phone restart()
  {
    await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return new Phone(before);
  }

  private Phone(Set<Thread> before)
  {
    await("the game's screen", () -> current() instanceof ChessCanvas);
    canvas = (ChessCanvas) current();
    game = canvas.game;
    Thread[] found = new Thread[1];
    await("the game thread", () -> {
      for (Thread t : Thread.getAllStackTraces().keySet())
      {
        if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains("ChessCanvas.run"))
          found[0] = t;
      }
      return found[0] != null;
    });
    thread = found[0];
  }

  private static Displayable current()
  {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
  }

  static void await(String what, BooleanSupplier done)
  {
    for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); )
    {
      if (System.currentTimeMillis() > end)
        fail("waited in vain for " + what);
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /** Presses each key between two frames and waits until the game has handled it. */
  void press(int... keys)
  {
    for (int key : keys)
    {
      await("the game to wait for a key", this::idle);
      canvas.keyPressed(key);
      await("key " + key + " to be handled", this::idle);
    }
  }

  /**
   * True while the game thread waits with no key left: between frames, in a dialog, or after the
   * program left. The keys are read first, so a key taken but not yet handled is not missed.
   */
  boolean idle()
  {
    return canvas.keys.isEmpty() && (!thread.isAlive() || waitsIn("sleep", 0) || waitsIn("nextKey", 1));
  }

  private boolean waitsIn(String method, int depth)
  {
    Thread.State state = thread.getState();
    StackTraceElement[] stack = thread.getStackTrace();
    return (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) && stack.length > depth
        && stack[depth].getMethodName().equals(method);
  }

  /** The open dialog's text once the game thread waits in it, else null. */
  String dialog()
  {
    return waitsIn("nextKey", 1) ? canvas.dialogText : null;
  }

  /** Waits for a dialog with the given text, and leaves it open. */
  void awaitDialog(String text)
  {
    await("a dialog '" + text + "'", () -> text.equals(dialog()));
  }

  /** Confirms the settings and waits in the setup, its hint answered. */
  void setup()
  {
    press(RIGHT_SOFT);
    awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    press(FIRE);
  }

  /** Picks an item of the setup's side menu: 0 start the battle, 1 load, 2 save. */
  void menu(int item)
  {
    if (game.cursorCol != 5)
    {
      canvas.keyPressed(RIGHT_SOFT);
      await("the menu", () -> idle() && (game.cursorCol == 5 || dialog() != null));
      if (dialog() != null)
        press(FIRE);
    }
    while (game.menuIndex != item)
      press(DOWN);
    press(FIRE);
  }

  /** Starts the battle from the setup and answers its message; the game waits in it when hold. */
  void battle(boolean hold)
  {
    menu(0);
    if (!game.vsComputer && game.turnCount == 1)
      return;
    awaitDialog("开始战斗");
    if (!hold)
      press(FIRE);
  }

  /**
   * From the setup, plays a game against the computer to a draw: the rule's count is set to its
   * end while the battle's message holds the game, then the player moves. Stops at the question
   * of a replay.
   */
  void drawnGame()
  {
    battle(true);
    game.turnMark = -41;
    press(FIRE);
    move(0, 7, 1, 8);
    awaitDialog("和局！");
    press(FIRE);
    awaitDialog("要回放刚才的对局吗？");
  }

  /** Moves the cursor to a cell with the arrow keys. */
  void cursor(int col, int row)
  {
    while (game.cursorCol != col)
      press(col < game.cursorCol ? LEFT : RIGHT);
    while (game.cursorRow != row)
      press(row < game.cursorRow ? UP : DOWN);
  }

  /** Selects the piece at one cell and moves it to another, as the player does. */
  void move(int fromCol, int fromRow, int toCol, int toRow)
  {
    cursor(fromCol, fromRow);
    press(FIRE);
    cursor(toCol, toRow);
    press(FIRE);
  }

  /** Waits until it is turn n and the game waits for a key. */
  void awaitTurn(int n)
  {
    await("turn " + n, () -> game.turnCount == n && !game.moveInProgress && idle());
  }

  /** Removes every piece, then puts the pieces {column, row, number} on the board. */
  void position(int[]... pieces)
  {
    for (int[] row : game.board)
    {
      for (int col = 0; col < row.length; col++)
        row[col] &= ~0xFF00;
    }
    for (int[] piece : pieces)
      game.board[piece[1]][piece[0]] |= piece[2] << 8;
  }

  int piece(int col, int row)
  {
    return (game.board[row][col] >> 8) & 0xFF;
  }

  /**
   * Stops the game thread between two frames. One held in a dialog ends when the dialog's time is
   * up, finding no game then.
   */
  void stop()
  {
    await("the game to wait", this::idle);
    thread.setUncaughtExceptionHandler((t, e) -> { });
    canvas.game = null;
  }
}
