/*
 * Checks the game's rules on a program started fresh for each test: how two pieces clash, which
 * moves a built board allows, which swaps the setup allows, and how a game ends by a draw, a
 * fallen piece or a side with no move. The move and swap helpers write or read ChessGame's fields
 * directly, so those tests first open the setup with holdInSetup. The end-of-game tests drive the
 * program through Phone's key presses and waits instead.
 */
package PridaFen;

import static PridaFen.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the started program's game and level. Where a test sets a
 * position or calls a rule directly, a dialog holds the game thread meanwhile.
 */
public class RulesTest
{
  private Phone phone;

  @Before
  public void start() throws Exception
  {
    // Each test gets its own started program, so no state carries over from one test to the next.
    phone = Phone.start();
  }

  @After
  public void stop()
  {
    phone.stop();
  }

  /** Opens the setup and holds the game in its hint. */
  private ChessGame holdInSetup()
  {
    phone.press(RIGHT_SOFT);
    phone.awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    return phone.game;
  }

  /**
   * Uses the first piece index from 0 whose pieceRank equals each rank; the rank must occur, or
   * the scan runs past the array's end and throws.
   */
  private int clash(int attackerRank, int defenderRank)
  {
    ChessGame game = phone.game;
    int attacker = 0;
    int defender = 0;
    while (game.pieceRank[attacker] != attackerRank)
      attacker++;
    while (game.pieceRank[defender] != defenderRank)
      defender++;
    // The defender's index is shifted by 25 to take it from the other side's block of indices.
    return game.comparePieces(attacker, defender + 25);
  }

  @Test
  public void clashes()
  {
    // Per these assertions, 1 means the attacker wins, -1 that it loses, and 0 that neither wins;
    // a smaller rank number beats a larger one, so clash(3, 5) is 1 and clash(5, 3) is -1.
    assertEquals("bomb attacking", 0, clash(11, 2));
    assertEquals("bomb defending", 0, clash(2, 11));
    assertEquals("mine against the engineer", 1, clash(10, 12));
    assertEquals("mine against another", -1, clash(2, 12));
    assertEquals("flag", 1, clash(9, 1));
    assertEquals("equal ranks", 0, clash(4, 4));
    assertEquals("higher rank", 1, clash(3, 5));
    assertEquals("lower rank", -1, clash(5, 3));
  }

  private boolean can(int[][] state, int fromCol, int fromRow, int toCol, int toRow)
  {
    return phone.game.canMove((byte) fromCol, (byte) fromRow, (byte) toCol, (byte) toRow, state);
  }

  /** A copy of the level's board with only the given pieces {column, row, number}. */
  private int[][] board(int[]... pieces)
  {
    // simulateMove with no move is used here only to get a board to edit, so the level's own board
    // is left alone.
    int[][] state = phone.game.simulateMove(phone.game.board, null);
    for (int[] row : state)
    {
      for (int col = 0; col < row.length; col++)
        row[col] &= ~0xFF00;
    }
    for (int[] piece : pieces)
      state[piece[1]][piece[0]] |= piece[2] << 8;
    return state;
  }

  @Test
  public void moves()
  {
    holdInSetup();
    int[][] one = board(new int[] {2, 8, 4});
    assertTrue("step", can(one, 2, 8, 2, 9));
    assertFalse("two steps off the rails", can(one, 2, 8, 2, 10));
    assertFalse("diagonal outside a camp", can(one, 2, 8, 1, 9));
    // Piece 30 sits in the camp at (1, 8), so the step into it must fail.
    assertFalse("occupied camp", can(board(new int[] {1, 7, 4}, new int[] {1, 8, 30}), 1, 7, 1, 8));
    int[][] front = board(new int[] {0, 7, 4}, new int[] {1, 7, 5});
    assertFalse("row 6 on a rail", can(front, 0, 7, 0, 6));
    assertFalse("row 6 off the rails", can(front, 1, 7, 1, 6));
    assertTrue("across the front on a rail", can(front, 0, 7, 0, 5));
    assertTrue("diagonal into a camp", can(front, 0, 7, 1, 8));
    assertTrue("clear rail", can(board(new int[] {0, 11, 4}), 0, 11, 0, 7));
    assertFalse("blocked rail", can(board(new int[] {0, 11, 4}, new int[] {0, 9, 5}), 0, 11, 0, 7));
    // Per these two cases, piece 18 may turn a corner on the rails from (0, 11) to (4, 7), and
    // piece 4 may not.
    assertTrue("engineer turning", can(board(new int[] {0, 11, 18}), 0, 11, 4, 7));
    assertFalse("no turn for others", can(board(new int[] {0, 11, 4}), 0, 11, 4, 7));
    assertFalse("headquarters", can(board(new int[] {1, 12, 4}), 1, 12, 0, 12));
    assertFalse("mine", can(board(new int[] {0, 12, 23}), 0, 12, 0, 11));
    assertFalse("flag", can(board(new int[] {1, 12, 1}), 1, 12, 0, 12));
  }

  private boolean swap(int fromCol, int fromRow, int toCol, int toRow)
  {
    ChessGame game = phone.game;
    // canSwap reads the selected piece and its cell from selectedCell[0..2] and the target from
    // the cursor, so all five fields are set before the call.
    game.selectedCell[0] = (byte) phone.piece(fromCol, fromRow);
    game.selectedCell[1] = (byte) fromCol;
    game.selectedCell[2] = (byte) fromRow;
    game.cursorCol = (byte) toCol;
    game.cursorRow = (byte) toRow;
    return game.canSwap();
  }

  @Test
  public void setupSwaps()
  {
    holdInSetup();
    assertTrue("own pieces", swap(0, 7, 1, 7));
    assertFalse("other half", swap(0, 7, 0, 5));
    assertTrue("flag between headquarters", swap(1, 12, 3, 12));
    assertFalse("flag out of the headquarters", swap(1, 12, 0, 12));
    assertTrue("mine in the back rows", swap(0, 12, 0, 11));
    assertFalse("mine to the third row", swap(0, 12, 0, 10));
    assertTrue("bomb behind the front row", swap(0, 8, 0, 9));
    assertFalse("bomb to the front row", swap(0, 8, 0, 7));
  }

  @Test
  public void drawAfter40MovesWithoutAClash()
  {
    phone.press(LEFT_SOFT);
    phone.setup();
    phone.battle(false);
    phone.battle(true);
    // With turnCount set to 40, the first move brings it to 41 without a draw, and only the next
    // move ends the game drawn.
    phone.game.turnCount = 40;
    phone.press(FIRE);
    phone.move(0, 7, 1, 8);
    phone.awaitTurn(41);
    assertEquals(0, phone.game.gameResult);
    phone.move(0, 5, 1, 4);
    phone.awaitDialog("和局！");
  }

  @Test
  public void losingTheCommanderShowsTheFlag()
  {
    phone.press(LEFT_SOFT);
    phone.setup();
    phone.battle(false);
    phone.battle(false);
    phone.move(2, 7, 2, 5);
    // Piece 0 at the target shows that the cell is left empty after the clash.
    assertEquals(0, phone.piece(2, 5));
    // Bit 2 of sideFlags is set for both sides, not only for the side that lost the piece.
    assertEquals(2, phone.game.sideFlags[0] & 2);
    assertEquals(2, phone.game.sideFlags[1] & 2);
  }

  @Test
  public void aStuckSideToMoveLoses()
  {
    phone.setup();
    phone.battle(true);
    phone.position(new int[] {1, 12, 1}, new int[] {0, 12, 23}, new int[] {1, 0, 26}, new int[] {0, 1, 29});
    phone.press(FIRE);
    phone.awaitDialog("电脑胜！");
    // The game is lost while it is still the player's turn, before any move is made.
    assertTrue(phone.game.isPlayerTurn());
  }

  @Test
  public void aStuckSideNotToMoveLosesOnItsTurn()
  {
    phone.press(LEFT_SOFT);
    phone.setup();
    phone.battle(false);
    phone.battle(true);
    phone.position(new int[] {1, 12, 1}, new int[] {0, 7, 4}, new int[] {1, 0, 26}, new int[] {0, 0, 48});
    phone.press(FIRE);
    // Waiting for movesChecked and an idle program keeps the next assertion from running before
    // the check for a move has run.
    Phone.await("the check for a move", () -> phone.game.movesChecked && phone.idle());
    assertEquals(0, phone.game.gameResult);
    phone.move(0, 7, 0, 8);
    phone.awaitDialog("下方玩家胜！");
  }
}
