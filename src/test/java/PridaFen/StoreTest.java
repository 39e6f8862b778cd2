/*
 * Plays through one session that changes the difficulty, saves a seventeenth formation and ends a
 * drawn game, then restarts the program and checks what it reads back. Each value is captured from
 * the first game before the restart and compared with the restarted game.
 */
package PridaFen;

import static PridaFen.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** What the record store "game" keeps across a restart of the program. */
public class StoreTest
{
  @Test
  public void settingsScoresFormationsAndTheLastGameComeBack() throws Exception
  {
    Phone phone = Phone.start();
    phone.setup();
    phone.press(LEFT_SOFT, DOWN, DOWN, RIGHT, RIGHT_SOFT);
    phone.awaitDialog("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单");
    phone.press(FIRE);
    phone.press(FIRE, RIGHT, FIRE);
    phone.menu(2);
    phone.press(FIRE);
    // Index 16 is the seventeenth formation, which matches the size of 17 checked after the
    // restart.
    byte[][] formation = (byte[][]) phone.game.formations.elementAt(16);
    phone.drawnGame();
    byte[] move = (byte[]) phone.game.history.elementAt(0);
    byte[][] opening = phone.game.savedBoard;
    // The restart dialog is confirmed with a second RIGHT_SOFT before the program is restarted.
    phone.press(RIGHT_SOFT);
    phone.awaitDialog("重新开始游戏吗？");
    phone.press(RIGHT_SOFT);

    ChessGame again = phone.restart().game;
    assertEquals(3, again.difficulty);
    // The one drawn game played here shows up as 1 in scoreTable[2][2].
    assertEquals(1, again.scoreTable[2][2]);
    assertEquals(17, again.formations.size());
    assertTrue(Arrays.deepEquals(formation, (byte[][]) again.formations.elementAt(16)));
    assertEquals(1, again.history.size());
    assertArrayEquals(move, (byte[]) again.history.elementAt(0));
    assertTrue(Arrays.deepEquals(opening, again.savedBoard));
  }
}
