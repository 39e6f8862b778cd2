/*
 * End-to-end JUnit tests: each test starts the MIDlet in the headless emulator through Phone,
 * drives it only by key codes, and then reads ChessGame fields directly. Phone.press waits until
 * the game thread is idle both before and after every key, so each assertion sees the state the
 * key's frame left behind. start and stop bracket every test: start gives each test an empty
 * in-memory record store and a fresh game thread, and stop ends that thread by clearing the
 * canvas's game.
 */
package PridaFen;

import static PridaFen.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test a job of shared/JOBS.md, played by keys in the emulator. */
public class JobsTest
{
  private Phone phone;

  @Before
  public void start() throws Exception
  {
    phone = Phone.start();
  }

  @After
  public void stop()
  {
    phone.stop();
  }

  private int mode()
  {
    // Reads the game's current mode; the tests compare it with the numbers the game uses, such as
    // 6 while setting up and 4 in battle.
    return phone.game.slotCounter(0, 0, false);
  }

  /** The player's half, rows 7-12, as a formation is stored: turned 180 degrees. */
  private byte[][] ownHalf()
  {
    // The array is 6 rows by 5 columns, for a board 5 columns wide.
    byte[][] half = new byte[6][5];
    for (int row = 0; row < 6; row++)
    {
      // The half is turned 180 degrees: half[0][0] is column 4, row 12, and half[5][4] is column
      // 0, row 7.
      for (int col = 0; col < 5; col++)
        half[row][col] = (byte) phone.piece(4 - col, 12 - row);
    }
    return half;
  }

  private String state()
  {
    ChessGame g = phone.game;
    // Board, turn count, scores and piece states are joined into one string, so two equal strings
    // mean every one of these matches.
    return Arrays.deepToString(g.board) + g.turnCount + Arrays.toString(g.scoreCount) + Arrays.deepToString(g.pieceStates);
  }

  @Test
  public void startShowsTheSettingsScreen()
  {
    assertTrue(phone.canvas.settingsShown);
    // drawSettings labels the right soft key "开始游戏" while no game has started.
    assertTrue(phone.game.stopped);
  }

  @Test
  public void settingsSkipTheDifficultyForTwoPlayersAndAChangeRestartsTheGame()
  {
    phone.press(LEFT_SOFT, DOWN, DOWN);
    // With two players, two DOWN presses bring the cursor from row 0 back to row 0, because no
    // difficulty row lies between.
    assertEquals(0, phone.game.settingsCursor);
    phone.setup();
    assertFalse(phone.game.vsComputer);
    assertEquals(6, mode());
    phone.press(LEFT_SOFT);
    assertTrue(phone.canvas.settingsShown);
    // A changed setting confirmed during play restarts the game, so the setup's hint shows again.
    phone.press(DOWN, LEFT_SOFT, RIGHT_SOFT);
    phone.awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    assertFalse(phone.game.sideFlipped);
    assertEquals(5, phone.game.cursorRow);
  }

  @Test
  public void setupKeepsTheCursorInTheOwnHalfAndSwapsTwoPieces()
  {
    phone.setup();
    phone.press(UP);
    // The cursor starts on row 7, so UP wraps it to row 12 without leaving rows 7-12.
    assertEquals(12, phone.game.cursorRow);
    // FIRE on column 0 selects piece 4, and FIRE on column 1 swaps it with piece 19 there.
    phone.press(DOWN, FIRE, RIGHT, FIRE);
    assertEquals(19, phone.piece(0, 7));
    assertEquals(4, phone.piece(1, 7));
  }

  @Test
  public void loadingAFormationFillsTheOwnHalf()
  {
    phone.setup();
    phone.menu(1);
    assertEquals(7, mode());
    // DOWN picks the second entry, so the own half must then equal boardTemplates[1].
    phone.press(DOWN, FIRE);
    phone.awaitDialog("确认要载入布阵吗？");
    phone.press(FIRE);
    assertEquals(6, mode());
    assertTrue(Arrays.deepEquals(phone.game.boardTemplates[1], ownHalf()));
    // A user formation is loaded after the save list was left on its empty slot.
    phone.menu(2);
    phone.press(FIRE);
    phone.menu(2);
    phone.press(DOWN, RIGHT_SOFT);
    phone.menu(1);
    phone.press(RIGHT, FIRE);
    phone.awaitDialog("确认要载入布阵吗？");
    phone.press(FIRE);
    assertEquals(6, mode());
  }

  @Test
  public void savingAFormationFillsTheEmptySlotThenOverwritesIt()
  {
    phone.setup();
    phone.menu(2);
    phone.press(FIRE);
    // Saving into the empty slot adds one formation, so the list grows to 17 with the new one at
    // index 16.
    assertEquals(17, phone.game.formations.size());
    assertTrue(Arrays.deepEquals(ownHalf(), (byte[][]) phone.game.formations.elementAt(16)));
    phone.press(RIGHT_SOFT, FIRE, RIGHT, FIRE);
    phone.menu(2);
    phone.press(FIRE);
    // The second save goes to the same slot, so the game asks before overwriting it, and the list
    // stays at 17.
    phone.awaitDialog("确认要覆盖原布阵吗？");
    phone.press(FIRE);
    assertEquals(17, phone.game.formations.size());
    assertTrue(Arrays.deepEquals(ownHalf(), (byte[][]) phone.game.formations.elementAt(16)));
  }

  @Test
  public void theBattleFillsTheComputersHalfOrHandsSetupToTheUpperPlayer()
  {
    phone.setup();
    phone.battle(false);
    assertEquals(4, mode());
    Set<Integer> upper = new HashSet<>();
    // Cells 0-29 cover rows 0-5: cell 29 is column 4, row 5.
    for (int cell = 0; cell < 30; cell++)
      upper.add(phone.piece(cell % 5, cell / 5));
    // 0 marks an empty cell, so only piece numbers are counted: 25 distinct ones, all above 25.
    upper.remove(0);
    assertEquals(25, upper.size());
    assertTrue(upper.stream().allMatch(p -> p > 25));
    // Two players, from the settings opened in play.
    phone.press(LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT);
    phone.awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    phone.press(FIRE);
    phone.battle(false);
    // In two-player mode, the first battle command passes the setup to the upper player on row 5,
    // and the second one starts the battle at turn 0.
    assertEquals(6, mode());
    assertEquals(5, phone.game.cursorRow);
    phone.battle(false);
    assertEquals(4, mode());
    assertEquals(0, phone.game.turnCount);
  }

  @Test
  public void aMoveIsMadeAndTheComputerReplies()
  {
    phone.setup();
    phone.battle(false);
    phone.move(0, 7, 1, 8);
    assertEquals(4, phone.piece(1, 8));
    assertEquals(0, phone.piece(0, 7));
    // Turn 2 is reached only after the computer's reply, and each of the two moves adds one
    // history entry.
    phone.awaitTurn(2);
    assertEquals(2, phone.game.history.size());
  }

  @Test
  public void theComputerMovesAtEachDifficulty()
  {
    phone.press(DOWN, LEFT_SOFT, DOWN);
    for (int level = 1; level <= 3; level++)
    {
      // Bits 4-7 of settings hold the difficulty that RIGHT steps through.
      while ((phone.game.settings >> 4 & 0xF) != level)
        phone.press(RIGHT);
      phone.setup();
      phone.battle(false);
      // The game reaches turn 1 with one history entry once the computer has made its move.
      phone.awaitTurn(1);
      assertEquals(level, phone.game.difficulty);
      assertEquals(1, phone.game.history.size());
      phone.press(LEFT_SOFT, DOWN, DOWN);
    }
  }

  @Test
  public void zeroTakesBackThePlayersMovesWithTheComputersReplies()
  {
    phone.setup();
    phone.battle(false);
    String first = state();
    phone.move(0, 7, 1, 8);
    phone.awaitTurn(2);
    String second = state();
    phone.move(1, 8, 0, 7);
    phone.awaitTurn(4);
    // Each press of 0 takes back two turns, 4 to 2 and then 2 to 0, and each state must match the
    // one recorded at that turn.
    phone.press('0');
    assertEquals(second, state());
    phone.press('0');
    assertEquals(first, state());
  }

  @Test
  public void undoingAMoveKeepsAFallenPieceAbove32Fallen()
  {
    phone.press(LEFT_SOFT);
    phone.setup();
    phone.battle(false);
    // The upper player puts engineer 44 in front of the lower side's piece 4.
    phone.press(FIRE, RIGHT, FIRE);
    assertEquals(44, phone.piece(0, 5));
    phone.battle(false);
    phone.move(0, 7, 0, 5);
    // Piece 44 is stored at index 43, so pieceStates is indexed by piece number minus one; 1 there
    // means the piece has fallen.
    assertEquals(1, phone.game.pieceStates[43][1]);
    phone.awaitTurn(1);
    phone.move(2, 4, 1, 4);
    phone.awaitTurn(2);
    phone.press('0');
    assertEquals(1, phone.game.turnCount);
    // After the undo, the upper player's piece 34 is back on its cell, and engineer 44 stays
    // fallen.
    assertEquals(34, phone.piece(2, 4));
    assertEquals(1, phone.game.pieceStates[43][1]);
  }

  @Test
  public void starAndHashShowTheOwnPiecesAndOneSwitchesSound() throws Exception
  {
    phone.press(LEFT_SOFT);
    phone.setup();
    phone.battle(false);
    phone.battle(false);
    phone.press('*');
    assertEquals(1, phone.game.sideFlags[0] & 1);
    phone.press('#');
    assertEquals(0, phone.game.sideFlags[1] & 1);
    phone.press('*');
    assertEquals(0, phone.game.sideFlags[0] & 1);
    // soundOn is private, so it is read by reflection.
    Field sound = ChessGame.class.getDeclaredField("soundOn");
    sound.setAccessible(true);
    phone.press('1');
    assertFalse(sound.getBoolean(phone.game));
  }

  @Test
  public void theRightSoftKeyShowsTheFallenPiecesAndGoesBack()
  {
    phone.setup();
    phone.battle(false);
    phone.press(RIGHT_SOFT);
    assertEquals(5, mode());
    phone.press(RIGHT_SOFT);
    assertEquals(4, mode());
  }

  @Test
  public void takingTheFlagEndsTheGameCountsItAndStartsAgain()
  {
    flagGame();
    assertEquals(1, phone.game.scoreTable[1][0]);
    phone.press(RIGHT_SOFT);
    phone.awaitDialog("重新开始游戏吗？");
    // A capture flash the game left unfinished, as a quick key can leave it.
    phone.game.flashCountdown = 5;
    phone.press(FIRE);
    Phone.await("a new game", () -> mode() == 6);
    assertEquals(0, phone.game.gameResult);
    assertEquals(0, phone.game.pieceStates[25][1]);
    assertEquals(0, phone.game.flashCountdown);
    // A bomb that takes the flag ends the game as well.
    phone.awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    phone.press(FIRE);
    phone.battle(true);
    // Each entry is {column, row, piece}: bomb 21 on column 1, row 1 moves onto flag 26 on row 0,
    // and both are removed, so the cell ends empty.
    phone.position(new int[] {1, 1, 21}, new int[] {1, 12, 1}, new int[] {1, 0, 26}, new int[] {4, 0, 30});
    phone.press(FIRE);
    phone.move(1, 1, 1, 0);
    phone.awaitDialog("玩家胜！");
    assertEquals(0, phone.piece(1, 0));
  }

  /**
   * From the setup, the player moves, the computer replies and the player takes the flag. Stops at
   * the question of a replay.
   */
  private void flagGame()
  {
    phone.setup();
    phone.battle(true);
    // The pieces are placed while the battle's message still holds the game thread, so the first
    // frame after FIRE already sees them.
    phone.position(new int[] {1, 1, 4}, new int[] {0, 7, 5}, new int[] {1, 12, 1}, new int[] {1, 0, 26}, new int[] {4, 0, 30});
    phone.press(FIRE);
    phone.move(0, 7, 1, 8);
    phone.awaitTurn(2);
    phone.move(1, 1, 1, 0);
    phone.awaitDialog("玩家胜！");
    phone.press(FIRE);
    phone.awaitDialog("要回放刚才的对局吗？");
  }

  @Test
  public void theFinishedGameIsReplayedStepByStep()
  {
    flagGame();
    phone.press(FIRE);
    // Steps pressed while the replay's intro still plays change nothing.
    Phone.await("the replay's intro", () -> mode() == 8 && phone.idle());
    // A turn count of -1 marks the replay's intro.
    assertEquals(-1, phone.game.turnCount);
    phone.press(RIGHT, LEFT);
    phone.awaitDialog("对阵回放，左键后退，右键前进，右软键退出");
    phone.press(FIRE);
    assertEquals(8, mode());
    assertEquals(5, phone.piece(0, 7));
    phone.press(RIGHT);
    phone.awaitTurn(1);
    assertEquals(5, phone.piece(1, 8));
    phone.press(RIGHT);
    phone.awaitTurn(2);
    phone.press(RIGHT);
    phone.awaitTurn(3);
    assertEquals(4, phone.piece(1, 0));
    // Stepping back through the replay restores piece 4 on row 1 and flag 26 on row 0.
    phone.press(LEFT);
    assertEquals(4, phone.piece(1, 1));
    assertEquals(26, phone.piece(1, 0));
    phone.press(RIGHT);
    phone.awaitTurn(3);
    phone.press(RIGHT);
    phone.awaitDialog("回放结束，开始新游戏吗？");
    // The first RIGHT_SOFT declines a new game and the second leaves the replay, which asks again.
    phone.press(RIGHT_SOFT, RIGHT_SOFT);
    phone.awaitDialog("要退出回放并开始新游戏吗？");
    phone.press(FIRE);
    Phone.await("a new game", () -> mode() == 6 && !phone.game.replaying);
  }

  @Test
  public void leavingAfterAGameEndsTheMidlet()
  {
    phone.setup();
    phone.drawnGame();
    phone.press(RIGHT_SOFT);
    phone.awaitDialog("重新开始游戏吗？");
    // Declining a restart leaves the game, so the game thread ends and the emulator returns to its
    // launcher.
    phone.press(RIGHT_SOFT);
    Phone.await("the game thread to end", () -> !phone.thread.isAlive());
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }
}
