/*
 * Runs a two-sided military chess game with hidden ranks on a 13-row by 5-column board whose row 6
 * never holds a piece, together with a small interpreter for packed integer level scripts. Each
 * call to update advances one step of the mode kept in counter slot 0: script start-up (1, 2),
 * play (4), fallen-piece records (5), formation setup (6), the formation slot list (7) and replay
 * (8). paint draws the screen for the same mode. A move flows from key handling through
 * selectCell, checkTarget and canMove, which leaves the route in pathStack for the animation, and
 * then into comparePieces. The computer drives that same path by feeding synthetic keys chosen by
 * a one-reply lookahead over copied boards, while settings, results, user formations and the last
 * game's moves persist in a single record store record.
 */
package PridaFen;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ChessGame
{
  protected ChessCanvas canvas;  //所在的画布
  private boolean soundOn = true;//声音开关
  private String storeName = "game";//游戏存储器的ID
  protected short[] scratchShorts;
  protected String title;
  /**
   * layout[0] selects the grid type, layout[1..5] are the bit shifts of cell fields 0 to 4,
   * layout[6..9] are the per-column and per-row screen steps used by toScreenPos, and layout[10]
   * and layout[11] are the cell width and height in pixels.
   */
  protected byte[] layout;
  /**
   * Derived by loadLevel from layout[10], or from layout[10] and layout[11] for grid types outside
   * 2 to 5; toBoardPos multiplies its numerators by it when keepInMap is false.
   */
  protected byte[] cellSize = new byte[]{24, 24};
  /**
   * Mask of each of the five cell fields after shifting; a zero mask makes setCellBits fail and
   * readCellBits return 0 for that field.
   */
  protected int[] fieldMasks;
  protected short[] shortBuffer;
  /**
   * pieceSprites[0][rank - 1] is the canvas sprite index of a face-up piece; the frame inside that
   * sprite set is the piece's owner block (piece - 1) / 25.
   */
  protected byte[][] pieceSprites;
  protected String[][] levelTexts;
  /**
   * actionTables[0] is the current level's script table; runScript compares the data array against
   * it by identity to choose timer slot 5 over slot 4.
   */
  protected int[][] actionTables;
  /**
   * Bits 24-31 hold the cell type read by canMove and canSwap: 1 is rail, 2 allows diagonal steps
   * and shields its occupant from attack, 3 pins its piece, and no move may end on 4 or 5.
   * simulateMove sets bit 16 on its working copies after a fight.
   */
  protected int[][] board;      //每格的第8-15位存放棋子编号，0为无子
  /**
   * [0..1] receive toScreenPos results, [2..5] are the first visible column, first visible row,
   * column end and row end (ends exclusive), [6..7] are the map's screen offset, [8..9] the map
   * size in pixels, and [10..11] the column and row counts.
   */
  protected short[] viewport;
  /**
   * Bit 0 requests a board redraw; paint clears every bit, and update repaints whenever any bit is
   * set.
   */
  protected byte redrawFlags = 0x7F;//图形刷新标志
  /**
   * Left, top, right and bottom of the on-screen board area, used for centring, clipping and
   * culling.
   */
  private short[] screenBounds;   //屏幕区域

  static final byte CELL_EMPTY = 0;
  /**
   * These are the rank values kept in pieceRank. Among ranks 2 to 10 a smaller number beats a
   * larger one in comparePieces, while FLAG, BOMB and MINE follow the special rules that method
   * checks first.
   */
  static final byte PIECE_FLAG = 1;
  static final byte PIECE_MARSHAL = 2;
  static final byte PIECE_GENERAL = 3;
  static final byte PIECE_MAJOR_GENERAL = 4;
  static final byte PIECE_BRIGADIER = 5;
  static final byte PIECE_COLONEL = 6;
  static final byte PIECE_MAJOR = 7;
  static final byte PIECE_CAPTAIN = 8;
  static final byte PIECE_LIEUTENANT = 9;
  static final byte PIECE_ENGINEER = 10;
  static final byte PIECE_BOMB = 11;
  static final byte PIECE_MINE = 12;

  static final byte CELL_BLOCKED = -1;

  static final byte MODE_IDLE = 0;
  static final byte MODE_PICK = 1;
  static final byte MODE_TARGET = 2;
  static final byte MODE_CONFIRM = 3;
  static final byte MODE_CHECK = 4;
  static final byte MODE_PAUSE = 5;
  static final byte MODE_UNDO = 6;
  static final byte MODE_HINT = 7;
  static final byte MODE_SAVE = 8;
  static final byte MODE_LOAD = 9;
  static final byte MODE_OPTIONS = 10;
  static final byte MODE_RECORDS = 11;
  static final byte MODE_EXIT = 12;
  static final byte MODE_PREVIEW = 13;
  static final byte MODE_OVER = 14;
  /**
   * While this is set, update returns at once. resetGame clears it and a failed loadLevel sets it
   * again; drawSettings labels its soft key from it.
   */
  boolean stopped = true;
  /**
   * Per-level flag bytes. A row is allocated on the first load of a level with actionTables.length
   * + 1 entries, all 1, and resetGame drops every row; a null row makes slotCell answer 7.
   */
  private byte[][] slotFlags;
  /**
   * 1024 script flag bits, 32 per int, written by script opcode 10.
   */
  private int[] flagBits = new int[32];
  /**
   * counters[0] counts update calls and drives all blinking, counters[1] packs slots 0 to 3, and
   * counters[2] packs the two timer slots; see slotCounter.
   */
  protected int[] counters = new int[3];

  static final byte DIR_UP = 0;
  static final byte DIR_DOWN = 1;
  static final byte DIR_LEFT = 2;
  static final byte DIR_RIGHT = 3;

  static final byte SIDE_RED = 4;
  static final byte SIDE_BLACK = 5;
  static final byte SIDE_MIX = 6;
  static final byte SIDE_ALL = 7;
  static final byte SIDE_NONE = 8;
  private Random random = new Random();
  private boolean loading = false;

  /**
   * Column and row deltas, tried in this order by findPath; the third byte of a stack entry
   * indexes the next delta to try.
   */
  static byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
  /**
   * Bits of pieceStates[i][0]: 1 means piece i + 1 started on row 5 or 7, 2 means it has fought so
   * its rank is known, and 4 means it started outside the two back rows or was picked up during
   * play. pieceStates[i][1] is the piece's death order counted from 1, or 0 while it is alive.
   */
  byte[][] pieceStates = new byte[50][2];
  /**
   * Index 0 is the side owning sideOwners[0] and index 1 the other side. Bit 0 shows that side's
   * faces in two-player play, bit 1 reveals its flag after its marshal falls, and bit 2 shows only
   * the face under the cursor.
   */
  byte[] sideFlags = new byte[2];
  /**
   * Fallen-piece counts, [0] for the side owning sideOwners[0] and [1] for the other; their sum is
   * the death order written into pieceStates.
   */
  byte[] scoreCount = new byte[2];
  //每方25个棋子各自的等级
  byte[] pieceRank = {1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11, 11, 12, 12, 12};
  /**
   * Route of the last successful canMove, as {col, row, ...} entries from source to target. During
   * play the animation drops the head every second update until the stack is empty.
   */
  Vector pathStack = new Vector();
  /**
   * Per-side value of each piece index, filled by resetRound; listMoves and evaluateCell use it to
   * score gains and losses.
   */
  byte[][] pieceWeights = new byte[2][25];
  /**
   * During setup the value 5 parks the cursor on the side menu instead of the board.
   */
  byte cursorCol;
  byte cursorRow;
  byte menuIndex;
  /**
   * Column restored when the setup cursor leaves the menu.
   */
  byte savedCursorCol = 0;
  byte[] selectedCell = new byte[3]; //选择的子编号 列 行
  /**
   * Set to -1 by resetRound, which hides the last-move markers.
   */
  byte[] lastMove = new byte[4]; //来自上次移动的列行和移动后的列行
  /**
   * Owner numbers (1 or 2) of the lower side and of the upper side; a piece's owner is (piece - 1)
   * / 25 + 1.
   */
  byte[] sideOwners = new byte[]{1, 2}; //所属
  /**
   * Number of moves made. Its parity together with sideFlipped decides isPlayerTurn, and -1 marks
   * a replay whose start message is still pending.
   */
  short turnCount;
  /**
   * Guards update's once-per-turn check for a side that has no legal move.
   */
  boolean movesChecked = false;
  /**
   * Set to turnCount + 1 after every capture; a move made more than 40 turns later ends the game
   * as a draw.
   */
  short turnMark;
  Vector history = new Vector();//落子历史记录
  /**
   * Piece numbers of the board as it stood at startGame; restoreSaved replays from it and saveGame
   * stores it with history.
   */
  byte[][] savedBoard;
  boolean replaying = false;  //是否正在回放
  boolean sideFlipped = true;
  boolean vsComputer = true; //是否进行人机对战
  boolean animating = false;//是否正在移动动画
  /**
   * resetGame sets this to 12. It counts down once per update in modes 6 and 8, selects the intro
   * frame, and stops at -1 after the animation swap.
   */
  byte introTimer = 0;
  Vector introAnimation = new Vector();
  /**
   * Frames left of the capture flash at flashCell. drawBoard counts it down from 7, and the turn
   * does not advance until it reaches 0.
   */
  byte flashCountdown = 0;
  byte[] flashCell = new byte[2];
  Vector flashAnimation = new Vector();
  String statusText = "";
  /**
   * Cycles from 0 to 3 inside drawMenuOverlay; it rests at 0 on the lower side's turn and at 2 on
   * the upper side's turn.
   */
  byte blinkPhase = 0;
  boolean showStartHint;
  boolean firstKeyHint = true;
  /**
   * The low nibble counts update steps that keep row 0 in view and the high nibble counts steps
   * that keep row 12 in view; both must drain before the turn advances.
   */
  byte pendingScrolls = 0;
  Vector frameAnimation = new Vector();
  boolean moveInProgress = false;
  byte[] lastMoveInfo = new byte[3]; //移动的棋子、目标格的棋子、吃子结果
  /**
   * Entries 0 to 15 are the built-in templates and later entries are user formations; saveGame and
   * loadGame only touch entries from 16 on.
   */
  Vector formations = new Vector();

  /**
   * Sixteen built-in 6 by 5 formations. Each holds piece indices 1 to 25 plus five empty cells,
   * and is stored the way it lies in board rows 0 to 5 of the upper side.
   */
  byte[][][] boardTemplates = {
    {{23, 1, 24, 15, 16}, {3, 25, 8, 17, 12}, {13, 0, 18, 0, 14}, {6, 10, 0, 11, 7}, {21, 0, 9, 0, 22},
      {4, 19, 2, 20, 5}},
    {{24, 13, 25, 1, 14}, {20, 23, 7, 12, 5}, {9, 0, 10, 0, 11}, {21, 17, 0, 19, 22}, {3, 0, 18, 0, 8},
      {15, 6, 2, 16, 4}},
    {{24, 1, 25, 16, 17}, {9, 5, 7, 20, 23}, {3, 0, 10, 0, 11}, {6, 22, 0, 14, 15}, {21, 0, 19, 0, 8},
      {4, 18, 2, 12, 13}},
    {{15, 1, 25, 16, 17}, {22, 23, 24, 20, 9}, {7, 0, 11, 0, 14}, {4, 21, 0, 19, 5}, {12, 0, 18, 0, 13},
      {6, 3, 10, 8, 2}},
    {{13, 1, 25, 17, 14}, {23, 24, 12, 16, 11}, {19, 0, 10, 0, 20}, {5, 3, 0, 22, 9}, {21, 0, 7, 0, 2},
      {6, 15, 18, 4, 8}},
    {{5, 1, 7, 24, 25}, {2, 4, 6, 9, 23}, {17, 0, 11, 0, 14}, {10, 22, 0, 20, 13}, {16, 0, 19, 0, 21},
      {3, 18, 15, 12, 8}},
    {{24, 1, 25, 16, 17}, {11, 5, 9, 23, 14}, {22, 0, 8, 0, 15}, {13, 19, 0, 20, 10}, {4, 0, 3, 0, 21},
      {2, 6, 12, 18, 7}},
    {{23, 1, 24, 25, 17}, {15, 5, 9, 20, 16}, {7, 0, 11, 0, 14}, {13, 6, 0, 8, 22}, {21, 0, 19, 0, 3},
      {4, 12, 10, 18, 2}},
    {{24, 1, 25, 16, 17}, {7, 23, 15, 20, 22}, {14, 0, 11, 0, 3}, {6, 12, 0, 13, 2}, {21, 0, 10, 0, 9},
      {4, 8, 18, 19, 5}},
    {{16, 17, 24, 1, 25}, {9, 7, 5, 23, 3}, {2, 0, 20, 0, 14}, {11, 19, 0, 8, 15}, {21, 0, 10, 0, 22},
      {6, 18, 12, 13, 4}},
    {{25, 1, 16, 17, 14}, {23, 5, 11, 24, 13}, {7, 0, 9, 0, 20}, {10, 21, 0, 19, 22}, {2, 0, 8, 0, 15},
      {6, 18, 3, 12, 4}},
    {{7, 1, 24, 17, 25}, {22, 2, 5, 23, 16}, {3, 0, 11, 0, 14}, {21, 19, 0, 20, 9}, {6, 0, 18, 0, 15},
      {4, 12, 10, 8, 13}},
    {{13, 25, 14, 1, 9}, {23, 24, 8, 5, 7}, {10, 0, 22, 0, 11}, {16, 17, 0, 20, 3}, {2, 0, 21, 0, 12},
      {15, 18, 6, 19, 4}},
    {{20, 17, 24, 1, 25}, {5, 14, 11, 23, 2}, {13, 0, 7, 0, 19}, {18, 22, 0, 3, 4}, {8, 0, 21, 0, 9},
      {12, 10, 15, 6, 16}},
    {{24, 1, 25, 16, 17}, {22, 23, 20, 2, 7}, {3, 0, 19, 0, 14}, {5, 21, 0, 18, 15}, {13, 0, 6, 0, 11},
      {8, 9, 10, 12, 4}},
    {{16, 1, 17, 25, 11}, {23, 9, 24, 5, 14}, {22, 0, 20, 0, 7}, {4, 13, 0, 19, 10}, {21, 0, 18, 0, 15},
      {6, 12, 3, 8, 2}}
  };

  /**
   * True while the slot screen loads a formation, false while it saves one.
   */
  boolean loadMode = true;
  /**
   * 0 while play goes on, 1 when the lower side wins, 2 when the upper side wins, and 3 for a
   * draw.
   */
  byte gameResult;
  /**
   * The computer's chosen move as source column, source row, target column and target row; -1 in a
   * pair means that half has already been confirmed.
   */
  byte[] aiChoice = new byte[4];
  /**
   * Runs from 1 to 3 through the settings keys and picks scoreTable rows 0 to 2.
   */
  byte difficulty = 2;//难度
  /**
   * Rows 0 to 2 count results per difficulty against the computer and row 3 counts two-player
   * games; columns are gameResult 1, 2 and 3.
   */
  short[][] scoreTable = new short[4][3];
  /**
   * Working copy edited on the settings screen; only the confirm key in handleSettingsKey applies
   * it.
   */
  byte settings;
  byte settingsCursor;
  byte sideCursor = 0;
  /**
   * Highlighted built-in template, 0 to 15.
   */
  byte templateIndex = 0;
  /**
   * Highlighted user formation, counted from formations entry 16.
   */
  byte slotIndex = 0;
  /**
   * Holds BoardSnapshot objects during play and {source index, target index} byte pairs during
   * replay; resetGame starts a fresh stack, so the two kinds never mix.
   */
  Vector undoStack = new Vector();
  byte[] searchProgress = new byte[2];//当前步数和总步数
  /**
   * Pixel step between cells for the cursor, the last-move markers and the records grid, kept
   * apart from layout's cell size.
   */
  byte cellWidth = 25;
  byte cellHeight = 23;
  byte unusedSize = 12;
  Sound[] sounds = new Sound[5];   //音效

  /**
   * sounds[i] is built from canvas sound data i + 1.
   */
  void loadSounds()
  {
    for (int i = 0; i < 5; i++)
    {
      byte[] soundData = canvas.loadSoundData(i + 1);
      sounds[i] = new Sound(soundData, 1);
      sounds[i].setGain(120);
    }
  }

  /**
   * Returns without playing if any of the five sounds is in state 0, so two sounds never overlap;
   * nothing plays while soundOn is false.
   */
  void playSound(int index)
  {
    for (int k = 0; k < 5; k++)
    {
      if (sounds[k].getState() == 0) //正在播放
        return;
    }
    if (soundOn)
      sounds[index].play(1);
  }

  /**
  构造器
  @param canvas 画布
  @param saveSlots 保存布局个数
  */
  public ChessGame(ChessCanvas canvas, int saveSlots)
  {
    this.canvas = canvas;
    viewport = new short[12];
    pieceSprites = new byte[2][];
    screenBounds = new short[4];
    // Board area: 13 px from the left, 27 px from the top, 125 px wide, ending 14 px above the
    // bottom of the screen.
    screenBounds[0] = 13;
    screenBounds[1] = 27;
    screenBounds[2] = (short) (screenBounds[0] + 125);
    screenBounds[3] = (short) (ChessCanvas.SCREEN_HEIGHT - 14);
    // The templates must be added before loadGame appends the saved user formations, so that those
    // start at index 16.
    for (int t = 0; t < boardTemplates.length; t++)
    {
      formations.addElement(boardTemplates[t]);
    }
    loadGame(false);
    // One flag row per level id, allocated lazily by loadLevel.
    slotFlags = new byte[saveSlots][];
    loadSounds();
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * 在data中查找kind条目，如果找到，就执行里面的代码
   */
  boolean runScript(int[] data, int kind, int bycol, int byrow, String[] texts)
  {
    // A bycol of 7 is what slotCell returns when the level has no flag row, so such calls run
    // nothing.
    if (data == null || bycol == 7)
      return false;
    boolean result = false;
    for (int idx = 0; idx < data.length; idx++)
    {
      // Bits 28-31 of an entry hold its kind; only entries of the requested kind run.
      if (((data[idx] >> 28) & 0xF) != kind)
      {
        continue;
      }
      // Bits 24-26 hold a filter, where 0 matches everything, and bit 27 picks whether the filter
      // is compared with bycol (0) or byrow (1). For example, 0x13000000 has kind 1 and filter 3
      // against bycol, so it runs only when bycol is 3.
      if (((data[idx] >> 24) & 7) != 0 && (((data[idx] >> 27) & 1) == 0 ? ((data[idx] >> 24) & 7) != bycol
          : ((data[idx] >> 24) & 7) != byrow))
      {
        continue;
      }
      // Bits 20-23 select the operation; opcodes without a case do nothing.
      switch ((data[idx] >> 20) & 0xF)
      {
        case 0: //打印文本
          {
            // Text index in bits 10-17 into texts; each split part loses a leading '@' or '^'
            // before it is shown.
            int strIndex = (data[idx] >> 10) & 0xFF;
            String[] parts = canvas.splitText(texts[strIndex]);
            for (int k = 0; k < parts.length; k++)
            {
              char ch = parts[k].charAt(0);
              if (ch == '@')
              {
                parts[k] = parts[k].substring(1);
              }
              else if (ch == '^')
              {
                parts[k] = parts[k].substring(1);
              }
              canvas.showText(parts[k], null);
            }
            break;
          }

        case 1: //按指定位置加载方案
          {
            // Packing: level id in bits 12-19, cursor column in bits 7-11, cursor row in bits 2-6,
            // variant in bits 0-1.
            int level = (data[idx] >> 12) & 0xFF;
            cursorCol = (byte) ((data[idx] >> 7) & 0x1F);
            cursorRow = (byte) ((data[idx] >> 2) & 0x1F);
            int variant = (data[idx] & 3);
            // Action 3 of the current level table runs before the load takes place.
            runActions(3, true);
            // loading makes paint skip frames until update notifies the canvas and clears the
            // flag.
            loading = true;
            loadLevel(level, variant);
            resetRound();
            scrollTo(cursorCol, cursorRow, true, true);
            redrawFlags = 0x7F;
            // Returns at once, so the rest of this table is not processed after a level load.
            return true;
          }
        case 2:
          {
            // The low 20 bits start a countdown that update decrements once per call; level tables
            // use slot 5 and every other table uses slot 4.
            int value = (data[idx] & 0xFFFFF);
            if (data == actionTables[0])
            {
              slotCounter(5, value, true);
            }
            else
            {
              slotCounter(4, value, true);
            }
            break;
          }

        case 9:
          {
            saveGame(data[idx] & 0xFF);
            break;
          }

        case 10: //设置标记位
          {
            // Flag number in bits 1-10 (0 to 1023) and the new value in bit 0. Flag 37 lands in
            // word 1 at bit 5; that bit is cleared first and then set to the value.
            int bit = ((data[idx] >> 1) & 0x3FF);
            int value = (data[idx] & 1);
            int word = bit / 32;
            int shift = bit % 32;
            flagBits[word] &= ~(1 << shift);
            flagBits[word] |= (value << shift);
            break;
          }

        case 11:
          {
            // Question text in bits 14-19. The same data is scanned again for kind 9 entries on
            // yes and kind 10 entries on no, with the current filters.
            int strIndex = (data[idx] >> 14) & 0x3F;
            if (canvas.confirm(texts[strIndex]))
              runScript(data, 9, bycol, byrow, texts);
            else
              runScript(data, 10, bycol, byrow, texts);
            break;
          }
        case 12:
          {
            // The text splits into a title and options. The chosen index is passed as both bycol
            // and byrow to kind 11 entries, so filter n picks option n while filter-0 entries run
            // for every choice; a negative result runs nothing.
            int strIndex = (data[idx] >> 14) & 0x3F;
            String[] parts = canvas.splitText(texts[strIndex]);
            if (parts.length > 1)
            {
              String name = parts[0];
              String[] options = new String[parts.length - 1];
              for (int i = 0; i < options.length; i++)
                options[i] = parts[i + 1];
              int found = canvas.choose(name, options);
              if (found >= 0)
                runScript(data, 11, found, found, texts);
            }
            break;
          }

        case 14: //设置指定格子的字段
          {
            // Column in bits 15-19, row in bits 10-14, field in bits 7-9, value in bits 0-6, so
            // the value is at most 127.
            setCellBits((data[idx] >> 15) & 0x1F, (data[idx] >> 10) & 0x1F,
                (data[idx] >> 7) & 7, data[idx] & 0x7F);
            break;
          }

        default:
          break;
      }
    }
    // Only opcode 1 returns true; every other path leaves the result false.
    return result;
  }

  /**
   * canSwap judges ownership by whose turn it is, so the random swaps below only take effect while
   * the side to move owns rows 0 to 5.
   */
  void randomizeBoard()
  {
    // Fills only rows 0-5 from a random template, adding 25 to piece numbers when sideFlipped,
    // then tries ten random swaps that canSwap allows. It overwrites cursorCol, cursorRow and
    // selectedCell[1..2].
    int template = randomInt(boardTemplates.length);
    for (int row = 0; row < boardTemplates[template].length; row++)
    {
      for (int col = 0; col < boardTemplates[template][0].length; col++)
      {
        board[row][col] &= ~0xFF00;
        int piece = boardTemplates[template][row][col];
        if (sideFlipped && boardTemplates[template][row][col] != 0)
        {
          piece += 25;
        }
        board[row][col] |= (piece << 8);
      }
    }
    //随机交换若干对棋子
    for (int k = 0; k < 10; k++)
    {
      // The swap pair is written into selectedCell and the cursor because canSwap reads both cells
      // from there.
      selectedCell[1] = (byte) (randomInt(5));
      selectedCell[2] = (byte) (randomInt(6));
      cursorCol = (byte) (randomInt(5));
      cursorRow = (byte) (randomInt(6));
      selectedCell[0] = (byte) (((board[selectedCell[2]][selectedCell[1]] >> 8) & 0xFF));
      if (canSwap())
      {
        board[selectedCell[2]][selectedCell[1]] &= ~0xFF00;
        board[selectedCell[2]][selectedCell[1]] |= board[cursorRow][cursorCol] & 0xFF00;
        board[cursorRow][cursorCol] &= ~0xFF00;
        board[cursorRow][cursorCol] |= selectedCell[0] << 8;
      }
      // Clearing the pick afterwards stops drawBoard from blinking the last probe cell as if it
      // were picked up.
      selectedCell[0] = 0;
    }
  }

  /**
   * Places one opening formation in both halves. Row r goes to rows r and 12 - r with columns
   * unmirrored; the upper pieces take indices 26 to 50 when sideFlipped is set, and the lower
   * pieces take them otherwise.
   */
  void setupStartBoard()
  {
    byte[][] start = {{23, 1, 24, 15, 16}
    , {3, 25, 8, 17, 12}
    , {13, 0, 18, 0, 14}
    , {6, 10, 0, 11, 7}
    , {21, 0, 9, 0, 22}
    , {4, 19, 2, 20, 5}};
    for (int row = 0; row < 6; row++)
    {
      for (int col = 0; col < 5; col++)
      {
        // Only the piece bits are cleared; the cell type and other fields stay.
        board[row][col] &= ~0xFF00;
        board[12 - row][col] &= ~0xFF00;
        if (start[row][col] != 0)
        {
          board[row][col] |= (start[row][col] + (sideFlipped ? 25 : 0)) << 8;
          board[12 - row][col] |= (start[row][col] + (sideFlipped ? 0 : 25)) << 8;
        }
      }
    }
  }

  /**
  @param layoutId 指定方案号
  */
  private boolean loadLevel(int layoutId, int variant)
  {
    // On failure the level number is formatted into canvas text 9, the game stops, and update does
    // nothing until a restart.
    if (!canvas.loadLevel(layoutId, this, true))
    {
      String[] messageParts = {"" + layoutId};
      canvas.showText(canvas.formatText(canvas.texts[9], messageParts), null);
      stopped = true;
      return false;
    }
    // Grid types 2 to 4 scale the width to 24 parts of 44, 42 or 33, so layout[10] = 44 under type
    // 2 gives 24. Type 5 keeps the width, and every other type uses layout[10] and layout[11]
    // unchanged.
    switch (layout[0])
    {
      case 2:
        cellSize[0] = cellSize[1] = (byte) (layout[10] * 24 / 44);
        break;
      case 3:
        cellSize[0] = cellSize[1] = (byte) (layout[10] * 24 / 42);
        break;
      case 4:
        cellSize[0] = cellSize[1] = (byte) (layout[10] * 24 / 33);
        break;
      case 5:
        cellSize[0] = cellSize[1] = layout[10];
        break;
      default:
        cellSize[0] = layout[10];
        cellSize[1] = layout[11];
        break;
    }
    slotCounter(2, layoutId, true);//缓存最后一个加载的方案
    // Zeroing counters[2] stops both script timers left over from the previous level.
    counters[2] = 0;

    // The first visit to a level sets mode 2, so update also runs action 0; a revisit sets mode 1,
    // and only action 1 runs.
    if (slotFlags[layoutId] == null)
    {
      slotFlags[layoutId] = new byte[actionTables.length + 1];
      for (int k = 0; k < slotFlags[layoutId].length; k++)
      {
        slotFlags[layoutId][k] = 1;
      }
      slotCounter(0, 2, true);
    }
    else
    {
      slotCounter(0, 1, true);
    }
    return true;
  }

  /**
  设置给定格子中某个字段的值
  @param col 列号
  @param row 行号
  @param fieldIndex 字段序号
  @return 功能是否成功
  */
  boolean setCellBits(int col, int row, int fieldIndex, int value)
  {
    if (fieldIndex < 0 || fieldIndex > 4)
      return false;
    int mask = fieldMasks[fieldIndex];
    if (mask == 0)
      return false;
    // The shift comes from layout[fieldIndex + 1]. The value is masked before the old bits are
    // cleared and replaced, so with mask 7 a value of 9 stores 1.
    byte shift = layout[fieldIndex + 1];
    if (col < 0 || row < 0 || row >= board.length || col >= board[row].length)
      return false;
    int bits = (value & mask);
    board[row][col] &= ~(mask << shift);
    board[row][col] |= (bits << shift);
    return true;
  }

  /**
   * Draws three marker sprites at x = viewport[6] plus half a cell, at y offsets of 0, 7 and 6
   * cell heights from the map origin; the first two are drawn only when those rows are visible,
   * and counters[0] animates them.
   */
  private void drawHud(Graphics graphics)
  {
    if (viewport[3] < 6)
      canvas.drawSprite(graphics, canvas.sprites[13][0], viewport[6] + (layout[10] >> 1), viewport[7] + (layout[11] >> 1), counters[0], -1, screenBounds);
    if (viewport[5] >= 7)
      canvas.drawSprite(graphics, canvas.sprites[14][0], viewport[6] + (layout[10] >> 1), viewport[7] + 7 * layout[11] + (layout[11] >> 1), counters[0], -1, screenBounds);
    canvas.drawSprite(graphics, canvas.sprites[15][0], viewport[6] + (layout[10] >> 1), viewport[7] + 6 * layout[11] + (layout[11] >> 1), counters[0], -1, screenBounds);
  }

  /**
   * Marks the last move's source and target with frames 0 and 3 of sprite 16 unless lastMove[0] is
   * -1, then draws the cursor except in replay mode 8.
   */
  private void drawCursor(Graphics graphics)
  {
    if (lastMove[0] != -1)
    {
      canvas.drawSprite(graphics, canvas.sprites[16][0], lastMove[0] * cellWidth + viewport[6], lastMove[1] * cellHeight + viewport[7], 0, -1, screenBounds);
      canvas.drawSprite(graphics, canvas.sprites[16][3], lastMove[2] * cellWidth + viewport[6], lastMove[3] * cellHeight + viewport[7], 0, -1, screenBounds);
    }
    if (slotCounter(0, 0, false) != 8)
      canvas.drawSprite(graphics, canvas.sprites[16][1], cursorCol * cellWidth + viewport[6], cursorRow * cellHeight + viewport[7], 0, -1, screenBounds);
  }

  /**
   * Draws the visible cells from right to left within each row, walking screen positions with
   * layout's step vectors instead of calling toScreenPos for every cell.
   */
  private void drawBoard(Graphics graphics)
  {
    byte[][] highlights = new byte[2][];
    // While a move animates, the head of pathStack is where the moving piece is drawn and its last
    // entry is the target; the view follows the head.
    if (animating && !pathStack.isEmpty())
    {
      highlights[0] = (byte[]) pathStack.elementAt(0);
      scrollTo(highlights[0][0], highlights[0][1], true, true);
      if (pathStack.size() > 1)
        highlights[1] = (byte[]) pathStack.lastElement();
    }
    if (board == null)
      return;
    // The walk starts at the last visible column of the first visible row, since the inner loop
    // counts columns down.
    toScreenPos(viewport[4] - 1, viewport[3], viewport);
    int col = viewport[0] + viewport[6];
    int row = viewport[1] + viewport[7];
    int halfWidth = layout[10] >> 1;
    int halfHeight = layout[11] >> 1;

    for (int y = viewport[3]; y < viewport[5]; y++)
    {
      int oldRow = row;
      int oldCol = col;
      // Grid type 5 shifts even rows half a cell; oldCol is saved first, so the shift never
      // accumulates.
      if (layout[0] == 5 && y % 2 == 0)
      {
        col += layout[10] >> 1;
      }
      for (int x = viewport[4] - 1; x >= viewport[2]; x--)
      {
        // For grid types 0 and 1, scrollTo has already clipped the visible range, so only other
        // types test each cell against screenBounds.
        if (layout[0] < 2 || (col + halfWidth > screenBounds[0] &&
            row + halfHeight > screenBounds[1] &&
            col - halfWidth < screenBounds[2] &&
            row - halfHeight < screenBounds[3]))
        {
          // Piece number taken from field 1 of the cell.
          int blockContent = (board[y][x] >> layout[2]) & fieldMasks[1];
          //移动动画未结束时显示移动前的棋子
          if (animating && !pathStack.isEmpty())
          {
            // At the head, once it is the only entry left, the outcome shows: 1 empties the cell,
            // 2 shows the defender, and otherwise the board's content shows. Before that the head
            // shows the moving piece, and the target shows its old occupant until the piece
            // reaches it.
            if (x == highlights[0][0] && y == highlights[0][1])
            {
              if (highlights[1] == null)
              {
                if (lastMoveInfo[2] == 1)
                  blockContent = 0;
                else if (lastMoveInfo[2] == 2)
                  blockContent = lastMoveInfo[1];
              }
              else
                blockContent = lastMoveInfo[0];
            }
            else if (highlights[1] != null && x == highlights[1][0] && y == highlights[1][1])
            {
              blockContent = lastMoveInfo[1];
            }
          }
          // The capture flash replaces the piece drawing for seven frames and is counted down
          // here, once per painted frame.
          if (flashCountdown != 0 && !animating && x == flashCell[0] && y == flashCell[1])
          {
            canvas.drawAnimation(graphics, flashAnimation, col, row, 7 - flashCountdown, -1);
            flashCountdown--;
          }
          else if (blockContent > 0)
          {
            // Index within a side is (piece - 1) % 25, and the side block picks the skin; piece 30
            // is index 4 in skin 1, with rank 4.
            byte rank = pieceRank[(blockContent - 1) % 25];
            int skinIndex = (blockContent - 1) / 25;
            // side indexes sideFlags, with 0 for pieces owned by sideOwners[0]. The picked piece
            // is skipped on every third frame, except while the setup cursor sits on the menu.
            int side = isOwnPiece((byte) blockContent) ? 0 : 1;
            //选中的棋子闪烁显示
            if (selectedCell[0] == 0 || selectedCell[1] != x || selectedCell[2] != y || counters[0] % 3 > 0 || cursorCol == 5)
            {
              // A face shows in four cases: in two-player play, for a piece of the side to move
              // whose flag bit 0 is set, or bit 2 with the cursor on it; against the computer, for
              // the player's own pieces; for a flag whose side has bit 1; and for every piece in
              // replay. Everything else shows back sprite 12.
              if (!vsComputer && ((sideFlags[side] & 1) != 0 || (sideFlags[side] & 4) != 0 && x == cursorCol && y == cursorRow)
                  && (isPlayerTurn() && isOwnPiece((byte) blockContent) || !isPlayerTurn() && !isOwnPiece((byte) blockContent))
                  || vsComputer && isOwnPiece((byte) blockContent)
                  || (sideFlags[side] & 2) != 0 && rank == PIECE_FLAG || slotCounter(0, 0, false) == 8)
              {
                canvas.drawSprite(graphics, canvas.sprites[pieceSprites[0][rank - 1]][skinIndex], col - 1, row - 1, 0, -1, screenBounds);
              }
              else
              {
                canvas.drawSprite(graphics, canvas.sprites[12][skinIndex], col - 1, row - 1, 0, -1, screenBounds);
              }
            }
          }
        }
        // Steps one column back along the screen row.
        col -= layout[6];
        row += layout[7];
      }
      // The next row starts from the saved row start plus layout[9] and layout[8], so column steps
      // never leak from one row into the next.
      col = oldCol + layout[9];
      row = oldRow + layout[8];
    }
  }

  /**
   * Reads a field with the same shift and mask as setCellBits; an invalid field or cell yields 0,
   * which looks the same as a stored 0.
   */
  int readCellBits(int col, int row, int fieldIndex)
  {
    if (fieldIndex < 0 || fieldIndex > 4)
      return 0;
    int mask = fieldMasks[fieldIndex];
    if (mask == 0)
      return 0;
    byte shift = layout[fieldIndex + 1];
    if (col < 0 || row < 0 || row >= board.length || col >= board[row].length)
      return 0;
    return ((board[row][col] >> shift) & mask);
  }

  /**
   依据布局参数，把格子的列/行索引转换为屏幕坐标
   @param col 列索引
   @param row 行索引
   @param outPoint 保存计算结果，为null时使用viewport
   @return 保存结果的数组
   */
  short[] toScreenPos(int col, int row, short[] outPoint)
  {
    if (outPoint == null)
      outPoint = viewport;
    // Column 0 gets the largest y term, since y uses cols - col - 1. Half a cell centres the
    // point, and type 5 adds a further half cell to x on even rows.
    outPoint[0] = (short) (layout[6] * col + layout[9] * row);
    outPoint[1] = (short) (layout[8] * row + layout[7] * (viewport[10] - col - 1));
    if (layout[0] == 5)
    {
      if (row % 2 == 0)
      {
        outPoint[0] += layout[10] >> 1;
      }
    }
    // For example, with layout[6] = 25, layout[9] = 0, layout[8] = 23, layout[7] = 0, layout[10] =
    // 24 and layout[11] = 22, cell (2, 3) maps to x 50 + 12 = 62 and y 69 + 11 = 80.
    outPoint[0] += layout[10] >> 1;
    outPoint[1] += layout[11] >> 1;
    return outPoint;
  }

  /**
   * Works the linear map of toScreenPos backwards. Each coordinate is a 2 by 2 solve over the
   * shared divisor layout[7] * layout[9] + layout[6] * layout[8].
   */
  short[] toBoardPos(int screenX, int screenY, short[] outPoint, boolean keepInMap)
  {
    if (outPoint == null)
      outPoint = viewport;
    int h;
    // Row numerator from the screen point, with the column term folded in through viewport[10].
    h = layout[7] * screenX +
        layout[6] * screenY - viewport[10] * layout[7] * layout[6];
    // When keepInMap is false the numerator is multiplied by cellSize[1], and negative values are
    // divided as they are.
    if (!keepInMap)
      h *= cellSize[1];
    // Integer division truncates toward zero, so a point just above the map would give row 0; with
    // keepInMap it is reported as -1 instead.
    if (h < 0 && keepInMap)
      outPoint[1] = -1;
    else
      outPoint[1] = (short) (h / (layout[7] * layout[9] + layout[6] * layout[8]));
    // Type 5 rows with an even index are drawn half a cell further right, so that half is taken
    // off before the column is solved.
    if (layout[0] == 5)
    {
      if (outPoint[1] % 2 == 0)
      {
        screenX -= layout[10] >> 1;
      }
    }
    h = layout[8] * screenX - layout[9] * screenY +
        layout[9] * layout[7] * viewport[10];
    if (!keepInMap)
      h *= cellSize[0];
    if (h < 0 && keepInMap)
      outPoint[0] = -1;
    else
      outPoint[0] = (short) (h / (layout[6] * layout[8] + layout[9] * layout[7]));
    return outPoint;
  }

  /**
   * 更新显示位置，使(col,row)处于视口中央
   * @param col 列或x坐标
   * @param row 行或y坐标
   * @param columns 参数是否为格子坐标
   * @param force 是否强制刷新
   * @return 如果视口已移动，则为True
   */
  boolean scrollTo(int col, int row, boolean columns, boolean force)
  {
    if (columns)
    {
      toScreenPos(col, row, viewport);
      col = viewport[0];
      row = viewport[1];
    }
    short oldX = viewport[6];
    short oldY = viewport[7];
    // This offset puts the target in the middle of screenBounds. With bounds 13 and 138 the centre
    // is 75, so a point at x 50 gets offset 25.
    viewport[6] = (short) (((screenBounds[2] + screenBounds[0]) >> 1) - col);
    // The map's left edge may never move right of the area's left edge, so the offset of 25 above
    // becomes 13.
    if (viewport[6] > screenBounds[0])
      viewport[6] = screenBounds[0];
    // The map's right edge may never move left of the area's right edge.
    if (screenBounds[2] - viewport[6] > viewport[8])
      viewport[6] = (short) (screenBounds[2] - viewport[8]);
    viewport[7] = (short) (((screenBounds[3] + screenBounds[1]) >> 1) - row);
    if (viewport[7] > screenBounds[1])
      viewport[7] = screenBounds[1];
    if (screenBounds[3] - viewport[7] > viewport[9])
      viewport[7] = (short) (screenBounds[3] - viewport[9]);
    // Only a real change of offset, or force, recomputes the visible range and requests a redraw.
    if (force || oldX != viewport[6] || oldY != viewport[7])
    {
      // For grid types 0 and 1 the visible columns and rows come from the pixel offsets, with ends
      // rounded up and then clamped to the map.
      if (layout[0] < 2)
      {
        viewport[2] = (short) ((screenBounds[0] - viewport[6]) / layout[10]);
        viewport[4] = (short) ((screenBounds[2] - viewport[6] + layout[10] - 1) /
                               layout[10]);
        viewport[3] = (short) ((screenBounds[1] - viewport[7]) / layout[11]);
        viewport[5] = (short) ((screenBounds[3] - viewport[7] + layout[11] - 1) /
                               layout[11]);
        if (viewport[2] < 0)
          viewport[2] = 0;
        if (viewport[3] < 0)
          viewport[3] = 0;
        if (viewport[5] > viewport[11])
          viewport[5] = viewport[11];
        if (viewport[4] > viewport[10])
          viewport[4] = viewport[10];
      }
      else
      {
        // Other grid types keep the whole map in range and rely on drawBoard's per-cell culling.
        viewport[2] = viewport[3] = 0;
        viewport[4] = viewport[10];
        viewport[5] = viewport[11];
      }
      redrawFlags |= 1;
      return true;
    }
    return false;
  }

  /**
    执行方案操作表或画布的全局操作表中的脚本
    @param actionId 操作id
    @param levelTable 是否使用方案操作表
    */
  private void runActions(int actionId, boolean levelTable)
  {
    // With levelTable set, runs the current level's table filtered by the level's flag 0 and slot
    // 1. Otherwise runs the canvas's global scripts, filtered by slot 1 on both sides.
    int countValue = slotCounter(1, 0, false);
    if (levelTable)
    {
      if (actionTables != null)
        runScript(actionTables[0], actionId, slotCell(-1, 0, 0, false), countValue, levelTexts[0]);
    }
    else
    {
      runScript(canvas.scripts, actionId, countValue, countValue, canvas.texts);
    }
  }

  /**
   * Loads the settings screen's working copy from the live values and puts its cursor on the first
   * row.
   */
  void syncSettings()
  {
    settings = packSettings();
    settingsCursor = 0;
  }

  //第0位：先行方，第2位：人机对战，第4-7位：难度
  byte packSettings()
  {
    // A player moving first against the computer at difficulty 2 packs to 1 | 4 | 0x20 = 0x25.
    return (byte) ((sideFlipped ? 1 : 0) | (vsComputer ? 4 : 0) | (difficulty << 4));
  }

  /**
    处理设置类界面的键盘事件
    @param keyCode 键值
    @param applyChanges 设置改变时是否重新开始游戏
    @return 是否确认了设置
    */
  boolean handleSettingsKey(int keyCode, boolean applyChanges)
  {
    // Bit toggled on rows 0 and 1: row 0 toggles the opponent bit 2 and row 1 the first-mover bit
    // 0.
    byte[] map = {2, 0, 0};
    switch (keyCode)
    {
      case -7:
      case 53:
        {
          // Confirm (-7 or 53) applies the working copy, derives sideOwners from the first mover
          // and persists it; it restarts only when the packed value changed and applyChanges
          // allows it.
          byte oldSettings = packSettings();
          sideFlipped = (settings & 1) != 0;
          sideOwners[0] = (byte) (sideFlipped ? 1 : 2);
          sideOwners[1] = (byte) (sideFlipped ? 2 : 1);
          vsComputer = (settings & 4) != 0;
          difficulty = (byte) ((settings >> 4) & 0xF);
          saveGame(0);
          if (oldSettings != settings && applyChanges)
          {
            resetGame();
          }
          return true;
        }
      case -6:
      case -4:
      case 54:
        {
          if (settingsCursor != 2)
          {
            settings ^= 1 << map[settingsCursor];
            break;
          }
          // On row 2 these keys cycle difficulty 1, 2, 3, 1; the case below cycles 3, 2, 1, 3.
          int level = ((settings >> 4) & 0xF) + 1;
          if (level == 4)
            level = 1;
          settings &= 0x0F;
          settings |= (level << 4);
          break;
        }
      case -3:
      case 52:
        {
          if (settingsCursor != 2)
          {
            settings ^= 1 << map[settingsCursor];
            break;
          }
          int level = ((settings >> 4) & 0xF) - 1;
          if (level == 0)
            level = 3;
          settings &= 0x0F;
          settings |= (level << 4);
          break;
        }
      case -2:
      case 56:
        settingsCursor++;
        // Two rows exist in two-player mode and three when bit 2 is set, so the difficulty row is
        // skipped when it does not apply.
        if (settingsCursor > (((settings & 4) == 0) ? 1 : 2))
          settingsCursor = 0;
        break;
      case -1:
      case 50:
        settingsCursor--;
        if (settingsCursor < 0)
          settingsCursor = (byte) (((settings & 4) == 0) ? 1 : 2);
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Keys of the formation slot screen: -7 returns to setup mode 6 unchanged, confirm commits after
   * a prompt (except when saving into the empty slot), -4/54 and -3/52 switch between the template
   * column and the user column, and up and down move within the column.
   */
  void handleSlotKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7:
        {
          slotCounter(0, 6, true);
          break;
        }
      case -6:
      case -5:
      case 53:
        if (loadMode)
        {
          if (canvas.confirm("确认要载入布阵吗？"))
          {
            commitSlot();
          }
          break;
        }
        // A slotIndex equal to the user formation count is the empty slot, so saving there needs
        // no overwrite prompt.
        if (slotIndex == formations.size() - 16)
        {
          commitSlot();
          break;
        }
        if (canvas.confirm("确认要覆盖原布阵吗？"))
        {
          commitSlot();
        }
        break;
      case -4:
      case 54:
        // The user column can be reached only once at least one user formation exists.
        if (loadMode && formations.size() > 16)
          sideCursor ^= 1;
        break;
      case -3:
      case 52:
        if (loadMode && formations.size() > 16)
          sideCursor ^= 1;
        break;
      case -2:
      case 56:
        if (sideCursor == 0 && loadMode)
        {
          templateIndex++;
          if (templateIndex >= 16)
            templateIndex -= 16;
          break;
        }
        slotIndex++;
        // Loading stops at the last user formation, while saving also allows the empty slot until
        // 16 user formations exist. With 3 saved formations (size 19), loading runs over 0-2 and
        // saving over 0-3.
        if (slotIndex > (byte) (loadMode ? formations.size() - 17 : formations.size() - (formations.size() >= 32 ? 17 : 16)))
          slotIndex = 0;
        break;
      case -1:
      case 50:
        if (sideCursor == 0 && loadMode)
        {
          templateIndex--;
          if (templateIndex < 0)
            templateIndex += 16;
          break;
        }
        slotIndex--;
        if (slotIndex < 0)
          slotIndex = (byte) (loadMode ? formations.size() - 17 : formations.size() - (formations.size() >= 32 ? 17 : 16));
        break;
      default:
        break;
    }
  }

  /**
   * Copies between a formation and the setup half of the side to move, then returns to setup mode.
   */
  void commitSlot()
  {
    byte[][] temp;
    if ((slotIndex == formations.size() - 16) && !loadMode) //保存模式下选中了空槽，新建布阵
    {
      temp = new byte[6][5];
    }
    else
    {
      temp = (byte[][]) formations.elementAt(
          loadMode && sideCursor == 0 ? templateIndex : slotIndex + 16);
    }
    for (int row = 0; row < 6; row++)
    {
      for (int col = 0; col < 5; col++)
      {
        // The lower side's half is rotated 180 degrees: formation cell (r, c) lands on board cell
        // (12 - r, 4 - c), matching how stored formations face the upper side.
        int boardRow = isPlayerTurn() ? 12 - row : row;
        int boardCol = isPlayerTurn() ? 4 - col : col;
        if (loadMode) //应用布阵
        {
          board[boardRow][boardCol] &= ~0xFF00;
          byte cell = temp[row][col];
          // Loaded indices rise by 25 when the side being set up owns pieces 26 to 50.
          if ((isPlayerTurn() && !sideFlipped ||
               !isPlayerTurn() && sideFlipped) && cell != 0)
          {
            cell += 25;
          }
          board[boardRow][boardCol] |= (cell << 8);
        }
        else //保存布阵
        {
          // Saving folds pieces down to 1-25. An empty cell gives (-1 % 25) + 1 = 0, because
          // Java's remainder keeps the sign of the dividend, so the cell stays empty.
          temp[row][col] = (byte) ((((board[boardRow][boardCol] >> 8) & 0xFF) - 1) % 25 + 1);
        }
      }
    }
    // A new formation is appended only after it is filled, and then everything is saved.
    if ((slotIndex == formations.size() - 16) && !loadMode)
      formations.addElement(temp);
    if (!loadMode)
      saveGame(0);
    slotCounter(0, 6, true);
  }

  /**
   * Keys during setup: -7 toggles between the board and the side menu and shows a hint once,
   * confirm swaps pieces or runs the menu item, and the direction keys move within the side's own
   * half or through the menu.
   */
  void handleSetupKey(int keyCode)
  {
    // No input is taken while the intro animation still runs.
    if (introTimer > 0)
      return;
    switch (keyCode)
    {
      case -7:
        if (firstKeyHint)
        {
          canvas.showMessage("上下键移动，5键选择开始战斗、读取布阵和存储布阵，右软键返回布阵",
              8, 0, null, null);
          firstKeyHint = false;
        }
        if (cursorCol == 5)
        {
          cursorCol = savedCursorCol;
          break;
        }
        savedCursorCol = cursorCol;
        cursorCol = 5;
        break;
      case -5:
      case 53:
        if (cursorCol != 5)
        {
          selectCell();
          break;
        }
        // Menu items: 1 opens the slot list for loading, 2 opens it for saving, and 0 starts play
        // or hands setup over.
        switch (menuIndex)
        {
          case 1:
            {
              slotCounter(0, 7, true);
              // In load mode slotIndex stops at the last user layout, not at the empty save slot.
              if (slotIndex > 0 && slotIndex > formations.size() - 17)
                slotIndex = (byte) (formations.size() - 17);
              loadMode = true;
              scrollTo(cursorCol, cursorRow, true, true);
              redrawFlags |= 1;
              return;
            }
          case 2:
            {
              slotCounter(0, 7, true);
              if (slotIndex > formations.size() - 16)
                slotIndex = (byte) (formations.size() - 16);
              loadMode = false;
              scrollTo(cursorCol, cursorRow, true, true);
              redrawFlags |= 1;
              return;
            }
          default: //开始游戏
            {
              // In two-player play the first finished setup only passes setup to the other side
              // (turnCount 1), and the next one starts the game. Against the computer the upper
              // formation is regenerated and play starts at once.
              if (!vsComputer && turnCount == 0)
              {
                cursorRow = 0;
                turnCount++;
              }
              else
              {
                if (vsComputer)
                  randomizeBoard();
                turnCount = 0;
                clearFlags();
                startGame();
              }
              cursorCol = 0;
              // The cursor starts on row 7 for the lower side and on row 5 for the upper side, the
              // rows next to row 6.
              cursorRow = (byte) (isPlayerTurn() ? 7 : 5);
              selectedCell[0] = 0;
              scrollTo(cursorCol, cursorRow, true, true);
              redrawFlags |= 1;
              return;
            }
        }
      case -4:
      case 54:
        if (cursorCol == 5)
          break;
        cursorCol++;
        if (cursorCol >= 5)
          cursorCol -= 5;
        break;
      case -3:
      case 52:
        if (cursorCol == 5)
          break;
        cursorCol--;
        if (cursorCol < 0)
          cursorCol += 5;
        break;
      case -2:
      case 56:
        if (cursorCol == 5)
        {
          menuIndex++;
          if (menuIndex >= 3)
            menuIndex = 0;
          break;
        }
        cursorRow++;
        // The lower side cycles rows 7 to 12 and the upper side rows 0 to 5.
        if (isPlayerTurn())
        {
          if (cursorRow > 12)
            cursorRow = 7;
          break;
        }
        if (cursorRow > 5)
          cursorRow = 0;
        break;
      case -1:
      case 50:
        if (cursorCol == 5)
        {
          menuIndex--;
          if (menuIndex < 0)
            menuIndex = 2;
          break;
        }
        cursorRow--;
        if (isPlayerTurn())
        {
          if (cursorRow < 7)
            cursorRow = 12;
          break;
        }
        if (cursorRow < 0)
          cursorRow = 5;
        break;
      default:
        break;
    }
    scrollTo(cursorCol, cursorRow, true, true);
    redrawFlags |= 1;
  }

  /**
   * Turns the setup board into a game: it records which pieces can be ruled out as mines or bombs,
   * snapshots the piece numbers for replay, clears history and enters play mode 4.
   */
  void startGame()
  {
    // Rows 0-1 and 11-12 are skipped, so only pieces outside the back rows get bit 4, and those on
    // rows 5 and 7 also get bit 1.
    for (int row = 2; row < 11; row++)
    {
      for (int col = 0; col < 5; col++)
      {
        if (row != 6)
        {
          int piece = ((board[row][col] >> 8) & 0xFF) - 1;
          if (piece != -1)
          {
            pieceStates[piece][0] |= 4;
            if (row == 5 || row == 7)
              pieceStates[piece][0] |= 1;
          }
        }
      }
    }
    // savedBoard keeps only piece numbers, which is all restoreSaved writes back.
    savedBoard = new byte[board.length][board[0].length];
    history = new Vector();
    canvas.showMessage("开始战斗", 8, 0, null, null);
    for (int i = 0; i < board.length; i++)
    {
      for (int j = 0; j < board[0].length; j++)
      {
        savedBoard[i][j] = (byte) ((board[i][j] >> 8) & 0xFF);
      }
    }
    slotCounter(0, 4, true);
    moveCursorToNearest();
    statusText = "开始战斗";
  }

  /**
   处理游戏过程中的键盘事件
    @param keyCode 键值
    */
  void handleGameKey(int keyCode)
  {
    // Keys are ignored until the move animation has emptied pathStack.
    if (animating && !pathStack.isEmpty())
      return;
    switch (keyCode)
    {
      case -7:
        {
          // -7 first drops a pick-up; with nothing picked it opens the records screen (mode 5).
          if (selectedCell[0] != 0)
          {
            selectedCell[0] = 0;
            break;
          }
          canvas.resetKeys();
          slotCounter(0, 5, true);
          break;
        }
      case -5:
      case 53:
        if (selectCell())
        {
          moveInProgress = true;
          animating = true;
          // turnMark is set just after each capture, so after a capture on turn 10 (turnMark 11) a
          // move made at turnCount 52 ends the game as a draw.
          if (turnCount > turnMark + 40)
            gameResult = 3;
        }
        break;
      case -4:
      case 54:
        cursorCol++;
        if (cursorCol >= 5)
          cursorCol -= 5;
        break;
      case -3:
      case 52:
        cursorCol--;
        if (cursorCol < 0)
          cursorCol += 5;
        break;
      case -2:
      case 56:
        cursorRow++;
        // Row 6 is skipped in both directions, and rows stay within 0 to 12.
        if (cursorRow == 6)
        {
          cursorRow++;
          break;
        }
        if (cursorRow > 12)
          cursorRow = 12;
        break;
      case -1:
      case 50:
        cursorRow--;
        if (cursorRow == 6)
        {
          cursorRow--;
          break;
        }
        if (cursorRow < 0)
          cursorRow = 0;
        break;
      // 35 (KEY_POUND) toggles face display for the upper side and 42 (KEY_STAR) for the lower
      // side, each only on that side's own turn.
      case 35:
        if (!isPlayerTurn())
          sideFlags[1] ^= 1;
        break;
      case 42:
        if (isPlayerTurn())
          sideFlags[0] ^= 1;
        break;
      // 48 (KEY_NUM0) takes back a move and 49 (KEY_NUM1) toggles sound.
      case 48:
        if (undoStack.size() > 0)
          undoMove();
        break;
      case 49:
        soundOn = !soundOn;
        break;
      default:
        break;
    }
    scrollTo(cursorCol, cursorRow, true, true);
    redrawFlags |= 1;
  }

  /**
   * Restores the newest BoardSnapshot field by field and drops it, then trims history to the
   * restored turnCount. Against the computer a snapshot is taken only before the player's moves,
   * so one undo also removes the computer's reply.
   */
  void undoMove()
  {
    BoardSnapshot snap = (BoardSnapshot) undoStack.elementAt(undoStack.size() - 1);
    for (int i = 0; i < board.length; i++)
    {
      for (int j = 0; j < board[0].length; j++)
      {
        board[i][j] = snap.boardCopy[i][j];
      }
    }
    for (int i = 0; i < 50; i++)
    {
      for (int j = 0; j < 2; j++)
      {
        pieceStates[i][j] = snap.pieceStatesCopy[i][j];
      }
    }
    scoreCount[0] = snap.scoreCountCopy[0];
    scoreCount[1] = snap.scoreCountCopy[1];
    for (int i = 0; i < 2; i++)
    {
      for (int j = 0; j < 25; j++)
      {
        pieceWeights[i][j] = snap.pieceWeightsCopy[i][j];
      }
    }
    cursorCol = snap.cursorColCopy;
    cursorRow = snap.cursorRowCopy;
    for (int i = 0; i < 3; i++)
      selectedCell[i] = snap.selectedCellCopy[i];
    turnCount = snap.turnCountCopy;
    turnMark = snap.turnMarkCopy;
    gameResult = snap.gameResultCopy;
    undoStack.removeElementAt(undoStack.size() - 1);
    while (turnCount < history.size())
    {
      history.removeElementAt(history.size() - 1);
    }
  }

  /**
   * Side test by index block: pieces 1-25 have owner 1 and pieces 26-50 owner 2.
   */
  boolean isOwnPiece(byte piece)
  {
    return (piece - 1) / 25 == sideOwners[0] - 1;
  }

  /**
   选择棋子或把已选棋子移到光标处
   @return 是否走了一步
   */
  boolean selectCell()
  {
    // With nothing picked, the cursor's piece is picked if canSelect allows it; in play the pick
    // also sets bit 4 on that piece.
    if (selectedCell[0] == 0)
    {
      if (canSelect())
      {
        selectedCell[0] = (byte) ((board[cursorRow][cursorCol] >> 8) & 0xFF);
        selectedCell[1] = cursorCol;
        selectedCell[2] = cursorRow;
        if (slotCounter(0, 0, false) == 4)
          pieceStates[selectedCell[0] - 1][0] |= 4;
        playSound(1);
      }
    }
    else if (slotCounter(0, 0, false) == 4)
    {
      if (checkTarget())
      {
        // Against the computer only the player's moves can be taken back, each with the reply.
        if (isPlayerTurn() || !vsComputer)
        {
          BoardSnapshot snap = new BoardSnapshot(this);
          snap.capture();
          undoStack.addElement(snap);
        }
        // history stores {from col, from row, to col, to row} for replay and saving.
        byte[] move = {selectedCell[1], selectedCell[2], cursorCol, cursorRow};
        history.addElement(move);
        int source = selectedCell[0] - 1;
        int target = ((board[cursorRow][cursorCol] >> 8) & 0xFF) - 1;
        // lastMoveInfo keeps the mover and the old occupant for drawBoard; [2] becomes 1 when both
        // pieces die and 2 when the attacker dies.
        lastMoveInfo[0] = selectedCell[0];
        lastMoveInfo[1] = (byte) (target + 1);
        lastMoveInfo[2] = 0;
        board[cursorRow][cursorCol] &= ~0xFF00;
        // Both cells are emptied first; the outcome below decides which piece, if any, goes back
        // onto the target.
        board[selectedCell[2]][selectedCell[1]] &= ~0xFF00;
        if (target != -1)
        {
          flashCountdown = 7;
          flashCell[0] = cursorCol;
          flashCell[1] = cursorRow;
          playSound(3);
          // Both pieces are marked as having fought, so from now on listMoves scores them by their
          // true ranks.
          byte outcome = comparePieces(source, target);
          pieceStates[source][0] |= 2;
          pieceStates[target][0] |= 2;
          switch (outcome)
          {
            // Attacker lost: it is counted as fallen with the next death order, and the defender
            // stays.
            case -1:
              if (isPlayerTurn())
                scoreCount[0]++;
              else
                scoreCount[1]++;
              pieceStates[source][1] = (byte) (scoreCount[0] + scoreCount[1]);
              // A fallen marshal reveals its side's flag and schedules scrolling. The value 5
              // keeps row 0 in view for five steps when the upper marshal falls, and 80 keeps row
              // 12 in view when the lower marshal falls in two-player play.
              if (pieceRank[source % 25] == PIECE_MARSHAL)
              {
                sideFlags[isPlayerTurn() ? 0 : 1] |= 2;
                pendingScrolls |= isPlayerTurn() ? (vsComputer ? 0 : 80) : 5;
              }
              board[cursorRow][cursorCol] |= (target + 1) << 8;
              lastMoveInfo[2] = 2;
              break;
            case 1:
              if (isPlayerTurn())
                scoreCount[1]++;
              else
                scoreCount[0]++;
              pieceStates[target][1] = (byte) (scoreCount[0] + scoreCount[1]);
              // Taking a flag decides the game for the mover: 1 on the lower side's turn, 2 on the
              // upper side's turn.
              if (pieceRank[target % 25] == PIECE_FLAG)
              {
                gameResult = (byte) (isPlayerTurn() ? 1 : 2);
              }
              else if (pieceRank[target % 25] == PIECE_MARSHAL)
              {
                sideFlags[isPlayerTurn() ? 1 : 0] |= 2;
                pendingScrolls |= isPlayerTurn() ? 5 : (vsComputer ? 0 : 80);
              }
              board[cursorRow][cursorCol] |= selectedCell[0] << 8;
              break;
            // Both die: each side's count grows by one, the defender's death order comes first,
            // and the target stays empty.
            default:
              scoreCount[0]++;
              pieceStates[target][1] = (byte) (scoreCount[0] + scoreCount[1]);
              if (pieceRank[target % 25] == PIECE_FLAG)
                gameResult = (byte) (isPlayerTurn() ? 1 : 2);
              else if (pieceRank[target % 25] == PIECE_MARSHAL)
              {
                sideFlags[isPlayerTurn() ? 1 : 0] |= 2;
                pendingScrolls |= isPlayerTurn() ? 5 : (vsComputer ? 0 : 80);
              }
              scoreCount[1]++;
              pieceStates[source][1] = (byte) (scoreCount[0] + scoreCount[1]);
              if (pieceRank[source % 25] == PIECE_MARSHAL)
              {
                sideFlags[isPlayerTurn() ? 0 : 1] |= 2;
                pendingScrolls |= isPlayerTurn() ? (vsComputer ? 0 : 80) : 5;
              }
              lastMoveInfo[2] = 1;
              break;
          }
          // Any fight restarts the 40-turn draw count.
          turnMark = (short) (turnCount + 1);
        }
        else
        {
          playSound(2);
          board[cursorRow][cursorCol] |= selectedCell[0] << 8;
        }
        // The pick-up is cleared, but selectedCell[1..2] still hold the source for lastMove.
        selectedCell[0] = 0;
        lastMove[0] = selectedCell[1];
        lastMove[1] = selectedCell[2];
        lastMove[2] = cursorCol;
        lastMove[3] = cursorRow;
        return true;
      }
    }
    else if (slotCounter(0, 0, false) == 8)
    {
      if (checkTarget())
      {
        int source = selectedCell[0] - 1;
        int target = ((board[cursorRow][cursorCol] >> 8) & 0xFF) - 1;
        lastMoveInfo[0] = selectedCell[0];
        lastMoveInfo[1] = (byte) (target + 1);
        lastMoveInfo[2] = 0;
        // Replay pushes the two indices (-1 for an empty target) instead of a snapshot; stepping
        // back in handleReplayKey puts them back.
        byte[] captured = {(byte) source, (byte) target};
        undoStack.addElement(captured);
        board[cursorRow][cursorCol] &= ~0xFF00;
        board[selectedCell[2]][selectedCell[1]] &= ~0xFF00;
        if (target != -1)
        {
          flashCountdown = 7;
          flashCell[0] = cursorCol;
          flashCell[1] = cursorRow;
          playSound(3);
          switch (comparePieces(source, target))
          {
            case -1:
              board[cursorRow][cursorCol] |= (target + 1) << 8;
              lastMoveInfo[2] = 2;
              break;
            case 1:
              board[cursorRow][cursorCol] |= selectedCell[0] << 8;
              break;
            default:
              lastMoveInfo[2] = 1;
              break;
          }
        }
        else
        {
          playSound(2);
          board[cursorRow][cursorCol] |= selectedCell[0] << 8;
        }
        selectedCell[0] = 0;
        lastMove[0] = selectedCell[1];
        lastMove[1] = selectedCell[2];
        lastMove[2] = cursorCol;
        lastMove[3] = cursorRow;
        return true;
      }
    }
    else if (canSwap()) //布阵时交换两个棋子
    {
      // In setup the two cells simply exchange piece bits; canSwap has already checked ownership
      // and placement.
      board[selectedCell[2]][selectedCell[1]] &= ~0xFF00;
      board[selectedCell[2]][selectedCell[1]] |= board[cursorRow][cursorCol] & 0xFF00;
      board[cursorRow][cursorCol] &= ~0xFF00;
      board[cursorRow][cursorCol] |= selectedCell[0] << 8;
      selectedCell[0] = 0;
    }
    return false;
  }

  //布阵时选中的棋子能否与光标处的棋子交换
  boolean canSwap()
  {
    // Both cells must lie in the same half.
    if (cursorRow > 6 && selectedCell[2] < 6 || cursorRow < 6 && selectedCell[2] > 6)
      return false;
    if (selectedCell[0] == 0)
      return false;
    int piece = ((board[cursorRow][cursorCol] >> 8) & 0xFF) - 1;
    if (piece == -1)
      return false;
    // The cursor's piece must belong to the side to move.
    if (sideOwners[isPlayerTurn() ? 0 : 1] != piece / 25 + 1)
      return false;
    // If either piece is a bomb, neither cell may be on row 5 or 7; for example, a bomb on row 4
    // cannot swap with a captain on row 5.
    if (pieceRank[piece % 25] != PIECE_BOMB && pieceRank[(selectedCell[0] - 1) % 25] != PIECE_BOMB
        || cursorRow != 5 && cursorRow != 7 && selectedCell[2] != 5 && selectedCell[2] != 7)
    {
      // If either piece is the flag, both cells must be of type 3.
      if (pieceRank[piece % 25] != PIECE_FLAG && pieceRank[(selectedCell[0] - 1) % 25] != PIECE_FLAG
          || ((board[cursorRow][cursorCol] >> 24) & 0xFF) == 3 && ((board[selectedCell[2]][selectedCell[1]] >> 24) & 0xFF) == 3)
      {
        // If either piece is a mine, both cells must lie in rows 0-1 or 11-12.
        if (pieceRank[piece % 25] != PIECE_MINE && pieceRank[(selectedCell[0] - 1) % 25] != PIECE_MINE
            || (cursorRow <= 1 || cursorRow >= 11) && (selectedCell[2] <= 1 || selectedCell[2] >= 11))
        {
          return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }

  /**
   * The cursor must hold a piece of the side to move, and in play (mode 4) flags and mines cannot
   * be picked up.
   */
  boolean canSelect()
  {
    int piece = ((board[cursorRow][cursorCol] >> 8) & 0xFF) - 1;
    if (piece == -1)
      return false;
    if (isPlayerTurn())
    {
      if (sideOwners[0] != piece / 25 + 1 || slotCounter(0, 0, false) == 4 && !isMovable(piece))
        return false;
    }
    else if (sideOwners[1] != piece / 25 + 1 || slotCounter(0, 0, false) == 4 && !isMovable(piece))
    {
      return false;
    }
    return true;
  }

  boolean isMovable(int piece)
  {
    byte rank = pieceRank[piece % 25];
    if (rank != PIECE_FLAG && rank != PIECE_MINE)
      return true;
    return false;
  }

  /**
   * With sideFlipped set the lower side moves on even turns, starting with turn 0; otherwise it
   * moves on odd turns.
   */
  boolean isPlayerTurn()
  {
    if (turnCount % 2 == 0 && sideFlipped)
      return true;
    if (turnCount % 2 == 1 && !sideFlipped)
      return true;
    return false;
  }

  //格子在棋盘内、为铁路格、无子且不在当前路径中
  boolean isOpenRailCell(byte col, byte row, int[][] state)
  {
    if (col >= 0 && col < 5 && row >= 0 && row < 13)
    {
      // Only types 1 and 5 carry an engineer's route, and cells already on the current route are
      // refused so the route never loops.
      if (((state[row][col] >> 24) & 0xFF) != 1 && ((state[row][col] >> 24) & 0xFF) != 5)
        return false;
      if (((state[row][col] >> 8) & 0xFF) != 0)
        return false;
      for (int i = 0; i < pathStack.size(); i++)
      {
        byte[] step = (byte[]) pathStack.elementAt(i);
        if (step[0] == col && step[1] == row)
          return false;
      }
      return true;
    }
    return false;
  }

  //沿铁路深度优先搜索路径，结果留在pathStack中
  boolean findPath(byte fromCol, byte fromRow, byte toCol, byte toRow, int[][] state)
  {
    // Each stack entry is {col, row, next direction}. The top is popped, advanced by one direction
    // and pushed back before its neighbour is pushed, which gives a depth-first search without
    // recursion.
    byte[] start = {fromCol, fromRow, 0};
    pathStack.addElement(start);
    while (true)
    {
      byte[] top = (byte[]) pathStack.lastElement();
      pathStack.removeElement(top);
      if (top[2] != 4)
      {
        byte col = (byte) (top[0] + DIRECTIONS[top[2]][0]);
        byte row = (byte) (top[1] + DIRECTIONS[top[2]][1]);
        top[2]++;
        pathStack.addElement(top);
        // The target is accepted whatever its type or occupant, since canMove has already checked
        // those.
        if (col == toCol && row == toRow)
        {
          byte[] step = {col, row, 0};
          pathStack.addElement(step);
          return true;
        }
        if (isOpenRailCell(col, row, state))
        {
          byte[] step = {col, row, 0};
          pathStack.addElement(step);
        }
        continue;
      }
      // Once all four directions are tried the entry stays popped; when that entry is the start,
      // the search has failed and the stack is empty.
      if (top[0] == fromCol && top[1] == fromRow)
        return false;
    }
  }

  /**
   * Decides whether the piece on the source cell may reach the target under the movement rules and
   * leaves the route in pathStack on success; the target's owner is not checked here.
   */
  boolean canMove(byte fromCol, byte fromRow, byte toCol, byte toRow, int[][] state)
  {
    pathStack.removeAllElements();
    if (fromCol == toCol && fromRow == toRow)
      return false;
    int piece = ((state[fromRow][fromCol] >> 8) & 0xFF) - 1;
    if (piece == -1)
      return false;
    // Mines never move, and nothing moves off a type-3 cell.
    if (pieceRank[piece % 25] != PIECE_MINE && ((state[fromRow][fromCol] >> 24) & 0xFF) != 3)
    {
      // No move may end on a type 4 or 5 cell, and an occupied type-2 cell cannot be attacked.
      if (((state[toRow][toCol] >> 24) & 0xFF) != 4 && ((state[toRow][toCol] >> 24) & 0xFF) != 5)
      {
        if (((state[toRow][toCol] >> 8) & 0xFF) != 0 && ((state[toRow][toCol] >> 24) & 0xFF) == 2)
          return false;
        //走一步
        if (fromCol == toCol && Math.abs(fromRow - toRow) == 1 || fromRow == toRow && Math.abs(fromCol - toCol) == 1
            || (((state[fromRow][fromCol] >> 24) & 0xFF) == 2 || ((state[toRow][toCol] >> 24) & 0xFF) == 2)
            && Math.abs(fromRow - toRow) == 1 && Math.abs(fromCol - toCol) == 1)
        {
          byte[] first = {fromCol, fromRow};
          pathStack.addElement(first);
          byte[] last = {toCol, toRow};
          pathStack.addElement(last);
          return true;
        }
        //沿铁路直线行走
        if (((state[fromRow][fromCol] >> 24) & 0xFF) == 1 && ((state[toRow][toCol] >> 24) & 0xFF) == 1)
        {
          // Straight rail runs follow columns 0 and 4 along their length, column 2 only between
          // rows 5 and 7, and rows 1, 5, 7 and 11 across; every cell strictly between the ends
          // must be empty.
          if (fromCol == toCol && (fromCol == 0 || fromCol == 4 || fromCol == 2 && (fromRow == 5 || fromRow == 7) && (toRow == 5 || toRow == 7)))
          {
            byte[] first = {fromCol, fromRow};
            pathStack.addElement(first);
            boolean clear = true;
            for (byte k = 1; k < Math.abs(fromRow - toRow); k++)
            {
              byte row = (byte) (fromRow < toRow ? fromRow + k : fromRow - k);
              byte[] step = {fromCol, row};
              pathStack.addElement(step);
              if (((state[row][fromCol] >> 8) & 0xFF) != 0)
              {
                clear = false;
                break;
              }
            }
            byte[] last = {toCol, toRow};
            pathStack.addElement(last);
            // Non-engineers stop here with the straight-line result; a blocked engineer drops the
            // partial route and tries findPath.
            if (pieceRank[piece % 25] != PIECE_ENGINEER || clear)
              return clear;
            pathStack.removeAllElements();
          }
          else if (fromRow == toRow && (fromRow == 1 || fromRow == 5 || fromRow == 7 || fromRow == 11))
          {
            byte[] first = {fromCol, fromRow};
            pathStack.addElement(first);
            boolean clear = true;
            for (byte k = 1; k < Math.abs(fromCol - toCol); k++)
            {
              byte col = (byte) (fromCol < toCol ? fromCol + k : fromCol - k);
              byte[] step = {col, fromRow};
              pathStack.addElement(step);
              if (((state[fromRow][col] >> 8) & 0xFF) != 0)
              {
                clear = false;
                break;
              }
            }
            byte[] last = {toCol, toRow};
            pathStack.addElement(last);
            if (pieceRank[piece % 25] != PIECE_ENGINEER || clear)
              return clear;
            pathStack.removeAllElements();
          }
          // Engineers may also turn corners along rail cells through findPath.
          if (pieceRank[piece % 25] == PIECE_ENGINEER && findPath(fromCol, fromRow, toCol, toRow, state))
            return true;
        }
        return false;
      }
      return false;
    }
    return false;
  }

  /**
   * Pointing at another piece of the mover's side repicks it when it can move, and never counts as
   * a move.
   */
  boolean checkTarget()
  {
    int piece = ((board[cursorRow][cursorCol] >> 8) & 0xFF) - 1;
    if (piece != -1 && piece / 25 == (selectedCell[0] - 1) / 25)
    {
      //点到己方棋子时改选该棋子
      if (isMovable(piece))
      {
        selectedCell[0] = (byte) (piece + 1);
        selectedCell[1] = cursorCol;
        selectedCell[2] = cursorRow;
      }
      return false;
    }
    if (!canMove(selectedCell[1], selectedCell[2], cursorCol, cursorRow, board))
      return false;
    return true;
  }

  /**
   * True when the target cell holds a piece.
   */
  boolean hasPiece(int fromCol, int fromRow, int toCol, int toRow, int[][] state)
  {
    if (((state[toRow][toCol] >> 8) & 0xFF) - 1 == -1)
      return false;
    return true;
  }

  /**
   比较两个棋子
   @return 1：进攻方胜，-1：进攻方负，0：同归于尽
   */
  byte comparePieces(int source, int target)
  {
    // The order of checks matters: an attacking bomb always trades, a defending mine loses only to
    // an engineer, then a defending bomb trades and a defending flag falls.
    byte attacker = pieceRank[source % 25];
    byte defender = pieceRank[target % 25];
    if (attacker == PIECE_BOMB)
      return 0;
    if (defender == PIECE_MINE)
    {
      if (attacker == PIECE_ENGINEER)
        return 1;
      return -1;
    }
    if (defender == PIECE_BOMB)
      return 0;
    if (defender == PIECE_FLAG)
      return 1;
    if (attacker == defender)
      return 0;
    // Ranks 2 to 10 compare numerically with the smaller number winning, so a colonel (6)
    // attacking a major (7) returns 1.
    if (attacker > defender)
      return -1;
    return 1;
  }

  /**
   * Advances the game one step for the given key and repaints if needed. Returns true when stopped
   * or when the player declines to play on, and false otherwise.
   */
  boolean update(int keyCode)
  {
    // Nothing runs while stopped is set, which also happens when a level fails to load.
    if (stopped)
      return true;
    counters[0]++;
    int mode = slotCounter(0, 0, false);
    // A pending load is finished here by notifying the canvas with -1 and then 1 and clearing the
    // keys.
    if (loading)
    {
      canvas.notifyState(-1);
      loading = false;
      canvas.notifyState(1);
      canvas.resetKeys();
    }
    switch (mode)
    {
      // Mode 2 (first visit) runs action 0 and falls into mode 1, which runs action 1 and then
      // moves on to setup (6), or to replay (8) when replaying.
      case 2:
        runActions(0, true);
        // fall through
      case 1:
        {
          runActions(1, true);
          redrawFlags |= 3;
          slotCounter(0, replaying ? 8 : 6, true);
          break;
        }
      case 4:
        // Checked once per turn, guarded by movesChecked: if the side to move has no move, it
        // loses.
        if (!movesChecked && gameResult == 0)
        {
          // Lists the moves of the side to move on a copy of the board; if there are none, that
          // side loses.
          if (listMoves(simulateMove(board, null), !isPlayerTurn()).size() == 0)
            gameResult = (byte) (isPlayerTurn() ? 2 : 1);
          movesChecked = true;
        }
        // After the animation and the flash end, any scrolling to a revealed flag runs first, one
        // step per call, and then the turn passes.
        if (!animating && moveInProgress && flashCountdown == 0)
        {
          if (pendingScrolls == 0)
          {
            turnCount++;
            movesChecked = false;
            moveCursorToNearest();
            clearFlags();
            moveInProgress = false;
          }
          else if ((pendingScrolls & 0xF) != 0)
          {
            scrollTo(0, 0, true, true);
            pendingScrolls--;
          }
          else if ((pendingScrolls & 0xF0) != 0)
          {
            // 80 drains as five steps of 16 at row 12, and 5 as five steps of 1 at row 0.
            scrollTo(0, 12, true, true);
            pendingScrolls -= 16;
          }
        }
        // The path head advances every second call. Play goes on while gameResult is 0, or 2 while
        // it is still not the lower side's turn; otherwise the game-over branch runs.
        if (animating && !pathStack.isEmpty())
        {
          if (counters[0] % 2 == 0)
            pathStack.removeElementAt(0);
          if (pathStack.isEmpty())
            animating = false;
        }
        else if (gameResult != 3 && gameResult != 1 && (gameResult != 2 || !isPlayerTurn()))
        {
          if (!moveInProgress)
          {
            if (!isPlayerTurn() && vsComputer)
            {
              statusText = "电脑行动";
              // The computer presses one synthetic key per call until its move is confirmed.
              keyCode = computeAiKey();
            }
            if (isPlayerTurn())
              statusText = "下家行动";
            else if (!vsComputer)
              statusText = "上家行动";
            handleGameKey(keyCode);
          }
        }
        else
        {
          // Results are tallied per difficulty against the computer (difficulty 2 with a draw goes
          // to scoreTable[1][2]) and in row 3 for two-player games.
          if (vsComputer)
            scoreTable[difficulty - 1][gameResult - 1]++;
          else
            scoreTable[3][gameResult - 1]++;
          saveGame(0);
          String text;
          switch (gameResult)
          {
            case 1:
              text = vsComputer ? "玩家胜！" : "下方玩家胜！";
              playSound(0);
              break;
            case 2:
              text = vsComputer ? "电脑胜！" : "上方玩家胜！";
              playSound(vsComputer ? 4 : 0);
              break;
            default:
              text = "和局！";
              playSound(0);
              break;
          }
          canvas.showMessage(text, 8, 0, null, null);
          saveGame(0);
          // A replay rebuilds the start board through resetGame and restoreSaved; declining the
          // restart as well returns true.
          if (canvas.confirm("要回放刚才的对局吗？"))
          {
            replaying = true;
            resetGame();
          }
          else
          {
            if (!canvas.confirm("重新开始游戏吗？"))
              return true;
            resetGame();
          }
        }
        redrawFlags |= 3;
        canvas.resetKeys();
        break;
      case 5:
        // Records screen: only -7 returns to play, and the early return skips the timers and the
        // repaint check.
        if (keyCode == -7)
        {
          canvas.resetKeys();
          slotCounter(0, 4, true);
          redrawFlags = 1;
        }
        return false;
      case 6:
        // introTimer counts down from 12 while the intro plays. At 0 it swaps animations once
        // and goes to -1, so this runs only once.
        if (introTimer > 0)
        {
          introTimer--;
        }
        else if (introTimer == 0)
        {
          if (introAnimation.size() != 0)
            canvas.releaseAnimation(introAnimation);
          if (flashAnimation.size() == 0)
            canvas.loadAnimation(6, flashAnimation, true);
          introTimer--;
        }
        if (showStartHint && introTimer < 0)
        {
          canvas.showMessage("开始布阵，方向键移动光标，5键选择，右软键切换到控制菜单",
              8, 0, null, null);
          showStartHint = false;
        }
        // On the computer's setup turn its half is generated at once and turnCount moves on to the
        // player.
        if (!isPlayerTurn() && vsComputer)
        {
          randomizeBoard();
          cursorRow = 7;
          turnCount++;
        }
        else
        {
          handleSetupKey(keyCode);
        }
        redrawFlags |= 3;
        break;
      case 7:
        handleSlotKey(keyCode);
        redrawFlags |= 3;
        break;
      case 8:
        if (introTimer > 0)
        {
          introTimer--;
        }
        else if (introTimer == 0)
        {
          if (introAnimation.size() != 0)
            canvas.releaseAnimation(introAnimation);
          if (flashAnimation.size() == 0)
            canvas.loadAnimation(6, flashAnimation, true);
          introTimer--;
        }
        // restoreSaved leaves turnCount at -1; the replay hint appears once the intro ends, and
        // counting restarts at 0.
        if (turnCount == -1 && introTimer < 0)
        {
          canvas.showMessage("对阵回放，左键后退，右键前进，右软键退出",
              8, 0, null, null);
          turnCount = 0;
        }
        // Replay advances the turn without the no-move check or the flag scrolling.
        if (!animating && moveInProgress && flashCountdown == 0)
        {
          turnCount++;
          moveCursorToNearest();
          clearFlags();
          moveInProgress = false;
        }
        if (animating && !pathStack.isEmpty())
        {
          if (counters[0] % 2 == 0)
            pathStack.removeElementAt(0);
          if (pathStack.isEmpty())
            animating = false;
        }
        else if (!moveInProgress)
        {
          handleReplayKey(keyCode);
        }
        redrawFlags |= 3;
        canvas.resetKeys();
        break;
      default:
        break;
    }
    //计时器槽4和5
    for (int slot = 4; slot <= 5; slot++)
    {
      // Slots 4 and 5 count down by one per call; on reaching 0, slot 5 runs action 8 of the level
      // table and slot 4 runs action 8 of the global scripts.
      int value = slotCounter(slot, 0, false);
      if (value > 0)
      {
        value--;
        slotCounter(slot, value, true);
        if (value <= 0)
          runActions(8, slot == 5);
      }
    }
    if (redrawFlags != 0)
      canvas.repaintNow();
    return false;
  }

  //把光标移到离它最近的当前一方的棋子上
  void moveCursorToNearest()
  {
    byte bestCol = 0;
    byte bestRow = 0;
    // 20 exceeds the largest possible distance (4 + 12), so any piece of the side to move is
    // found; with none, the cursor lands on (0, 0).
    int bestDistance = 20;
    for (byte col = 0; col < 5; col++)
    {
      for (byte row = 0; row < 13; row++)
      {
        if (row != 6)
        {
          byte piece = (byte) ((board[row][col] >> 8) & 0xFF);
          // Strict < keeps the first piece found at an equal distance, scanning by columns and
          // then rows.
          if (piece != 0 && (isPlayerTurn() && isOwnPiece(piece) || !isPlayerTurn() && !isOwnPiece(piece))
              && Math.abs(col - cursorCol) + Math.abs(row - cursorRow) < bestDistance)
          {
            bestDistance = Math.abs(col - cursorCol) + Math.abs(row - cursorRow);
            bestCol = col;
            bestRow = row;
          }
        }
      }
    }
    cursorCol = bestCol;
    cursorRow = bestRow;
  }

  /**
   * Saves, frees the three animations and hands control back to the canvas; always returns true.
   */
  boolean saveAndLeave(boolean mode)
  {
    saveGame(0);
    canvas.releaseAnimation(frameAnimation);
    canvas.releaseAnimation(introAnimation);
    canvas.releaseAnimation(flashAnimation);
    canvas.leaveGame(this);
    return true;
  }

  /**
   * 处理回放过程中的键盘事件
   * @param keyCode
   */
  void handleReplayKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7:
        if (canvas.confirm("要退出回放并开始新游戏吗？"))
        {
          replaying = false;
          resetGame();
        }
        break;
      case -4:
        {
          // -4 steps forward by replaying history[turnCount] through selectCell in mode 8; a
          // negative turnCount means the intro has not finished.
          if (turnCount < 0)
            break;
          if (turnCount >= history.size())
          {
            if (canvas.confirm("回放结束，开始新游戏吗？"))
            {
              replaying = false;
              resetGame();
            }
            break;
          }
          byte[] block = (byte[]) history.elementAt(turnCount);
          selectedCell[0] = (byte) ((board[block[1]][block[0]] >> 8) & 0xFF);
          selectedCell[1] = block[0];
          selectedCell[2] = block[1];
          cursorCol = block[2];
          cursorRow = block[3];
          if (selectCell())
          {
            moveInProgress = true;
            animating = true;
          }
          break;
        }
      case -3:
        {
          if (turnCount <= 0)
            break;
          turnCount--;
          byte[] block = (byte[]) history.elementAt(turnCount);
          // -3 steps back: the pair pushed by that move's forward step puts the source and the old
          // target back (index -1 gives an empty cell), and lastMove shows the move before it.
          byte[] info = (byte[]) undoStack.elementAt(undoStack.size() - 1);
          undoStack.removeElement(info);
          board[block[1]][block[0]] &= ~0xFF00;
          board[block[3]][block[2]] &= ~0xFF00;
          board[block[1]][block[0]] |= ((info[0] + 1) << 8);
          board[block[3]][block[2]] |= ((info[1] + 1) << 8);
          if (turnCount > 0)
          {
            byte[] info2 = (byte[]) history.elementAt(turnCount - 1);
            for (int k = 0; k < 4; k++)
            {
              lastMove[k] = info2[k];
            }
            scrollTo(info2[0], info2[1], true, true);
          }
          break;
        }
      case -2:
        cursorRow++;
        if (cursorRow > 12)
          cursorRow = 12;
        break;
      case -1:
        cursorRow--;
        if (cursorRow < 0)
          cursorRow = 0;
        break;
      default:
        break;
    }
    scrollTo(cursorCol, cursorRow, true, true);
    redrawFlags |= 1;
  }

  void clearFlags()
  {
    // Clears bit 0 of both sides, so faces hide again at each turn change; bit 1, set when a
    // marshal falls, stays.
    sideFlags[0] &= 254;
    sideFlags[1] &= 254;
  }

  //返回电脑下一步要按的键
  int computeAiKey()
  {
    int pos;
    int keyCode = 0;
    // A new move is searched only after both halves of the previous choice have been confirmed and
    // reset to -1.
    if (aiChoice[0] == -1 && aiChoice[2] == -1)
    {
      computeAiMove();
    }
    if (gameResult != 1)
    {
      // Heads for the source while nothing is picked, then for the target.
      pos = selectedCell[0] == 0 ? 0 : 2;
      keyCode = directionKey(aiChoice[pos], aiChoice[pos + 1]);
    }
    return keyCode;
  }

  /**
   * Returns one key that moves the cursor a step toward (col, row), columns first, or 53 to
   * confirm once it is there, marking that half of aiChoice done. From (0, 7) to (2, 9) the keys
   * are -4, -4, -2, -2 and then 53.
   */
  int directionKey(int col, int row)
  {
    int keyCode;
    if (col == cursorCol && row == cursorRow)
    {
      keyCode = 53;
      if (selectedCell[0] == 0)
        aiChoice[0] = -1;
      else
        aiChoice[2] = -1;
    }
    else if (col < cursorCol)
    {
      keyCode = -3;
    }
    else if (col > cursorCol)
    {
      keyCode = -4;
    }
    else if (row < cursorRow)
    {
      keyCode = -1;
    }
    else
    {
      keyCode = -2;
    }
    return keyCode;
  }

  /**
   * Chooses the upper side's move with one reply of lookahead. Each move scores (own score -
   * opponent's best reply) * 10 + own score; the best moves are kept, scoreMove breaks ties, and
   * one of the survivors is picked at random.
   */
  void computeAiMove()
  {
    // Works on a copy; simulateMove changes that copy in place and undoSimulatedMove restores it
    // after each trial.
    int[][] stateStack = simulateMove(board, null);
    Vector list = listMoves(stateStack, true);
    // If the computer has no move, the lower side wins.
    if (list.size() == 0)
    {
      gameResult = 1;
      return;
    }
    int[] eval = new int[list.size()];
    searchProgress[1] = (byte) list.size();
    // 1000 means no quiet move has been evaluated yet. The first move to an empty cell stores its
    // opponent-reply score here, and later quiet moves reuse that score instead of searching.
    int minScore = 1000;
    for (byte k = 0; k < list.size(); k++)
    {
      // Progress repaints at k = 0 and about every fifth of the list; with 10 moves that is k = 0,
      // 1, 3, 5, 7 and 9.
      searchProgress[0] = k;
      //更新进度显示
      if (searchProgress[1] >= 5 && (k % (searchProgress[1] / 5) == searchProgress[1] / 5 - 1 || k == searchProgress[1] - 1) || k == 0)
      {
        statusText = "电脑思考中";
        canvas.repaintNow();
      }
      byte[] info = (byte[]) list.elementAt(k);
      if (((stateStack[info[3]][info[2]] >> 8) & 0xFF) == 0 && minScore != 1000)
      {
        eval[k] = info[4] - minScore;
        eval[k] *= 10;
        eval[k] += info[4];
      }
      else
      {
        byte sourcePiece = (byte) ((stateStack[info[1]][info[0]] >> 8) & 0xFF);
        byte targetPiece = (byte) ((stateStack[info[3]][info[2]] >> 8) & 0xFF);
        int[][] nextState = simulateMove(stateStack, info);
        Vector nextList = listMoves(nextState, false);
        // A move that leaves the player no reply wins: it gets 1000, gameResult becomes 2, and the
        // loop stops with later entries left at 0.
        if (nextList.size() == 0)
        {
          gameResult = 2;
          eval[k] = 1000;
          break;
        }
        byte score = maxScore(nextList); //以对手最好的应着扣分
        // An own score of 2 against a best reply of 9 gives (2 - 9) * 10 + 2 = -68; the own score
        // breaks ties between equal differences.
        eval[k] = info[4] - score;
        undoSimulatedMove(nextState, sourcePiece, targetPiece, info);
        eval[k] *= 10;
        eval[k] += info[4];
        // nextState is the same array as stateStack and has just been restored, so this tests
        // whether the target was empty.
        if (((nextState[info[3]][info[2]] >> 8) & 0xFF) == 0 && minScore == 1000)
          minScore = score;
      }
    }

    Vector best = filterBest(eval, list);
    int[] scores = new int[best.size()];
    for (byte k = 0; k < best.size(); k++)
    {
      scores[k] = scoreMove((byte[]) best.elementAt(k), stateStack);
    }
    // scoreMove returns 0 in this class, so this second filter keeps every tied move.
    Vector best2 = filterBest(scores, best);

    // aiChoice takes the chosen move's first four bytes, and setting searchProgress[1] to 0 hides
    // the progress bar.
    byte[] info = (byte[]) best2.elementAt(randomInt(best2.size()));
    for (byte k = 0; k < 4; k++)
    {
      aiChoice[k] = info[k];
    }
    searchProgress[1] = 0;
  }

  /**
   * Returns, in list order, the elements of scores whose eval value equals the maximum; evals {3,
   * 5, 5, 1} keep the second and third elements.
   */
  protected Vector filterBest(int[] eval, Vector scores)
  {
    Vector result = new Vector();
    int maxValue = eval[0];
    for (int k = 0; k < eval.length; k++)
    {
      if (eval[k] > maxValue)
      {
        maxValue = eval[k];
        result.removeAllElements();
      }
      if (eval[k] >= maxValue)
        result.addElement(scores.elementAt(k));
    }
    return result;
  }

  /**
   * Tie-break hook for computeAiMove; in this class every move scores 0.
   */
  protected int scoreMove(byte[] control, int[][] stateStack)
  {
    return 0;
  }

  /**
   * Largest score byte among the moves; the list must not be empty, which computeAiMove checks
   * first.
   */
  protected byte maxScore(Vector nextList)
  {
    byte mostScore = ((byte[]) nextList.elementAt(0))[4];
    for (int k = 1; k < nextList.size(); k++)
    {
      byte[] info = (byte[]) nextList.elementAt(k);
      if (info[4] > mostScore)
      {
        mostScore = info[4];
      }
    }
    return mostScore;
  }

  //撤销simulateMove对两个格子所做的改动
  void undoSimulatedMove(int[][] stateStack, byte sourcePiece, byte targetPiece, byte[] info)
  {
    // Only the piece bits of the two cells are rewritten.
    stateStack[info[1]][info[0]] &= ~0xFF00;
    stateStack[info[1]][info[0]] |= sourcePiece << 8;
    stateStack[info[3]][info[2]] &= ~0xFF00;
    stateStack[info[3]][info[2]] |= targetPiece << 8;
  }

  /**
    info为null时复制棋盘，否则在stateStack上执行这一步
    */
  protected int[][] simulateMove(int[][] stateStack, byte[] info)
  {
    // With null info it returns a fresh copy of every cell, so the caller's board is not touched.
    if (info == null)
    {
      int[][] result = new int[stateStack.length][stateStack[0].length];
      for (int i = 0; i < stateStack.length; i++)
      {
        for (int j = 0; j < stateStack[0].length; j++)
        {
          result[i][j] = stateStack[i][j];
        }
      }
      return result;
    }

    // Otherwise the move is applied in place and the same array is returned.
    byte from = (byte) (((stateStack[info[1]][info[0]] >> 8) & 0xFF) - 1);
    byte to = (byte) (((stateStack[info[3]][info[2]] >> 8) & 0xFF) - 1);
    stateStack[info[1]][info[0]] &= ~0xFF00;
    if (to == -1)
    {
      stateStack[info[3]][info[2]] |= (from + 1) << 8;
    }
    else
    {
      // A fight sets bit 16 on the target, which makes listMoves score that occupant by its actual
      // rank.
      stateStack[info[3]][info[2]] |= 0x10000;
      // Outcome 1 leaves the attacker, 0 empties the cell, and -1 leaves the defender.
      switch (comparePieces(from, to))
      {
        case 0:
          stateStack[info[3]][info[2]] &= ~0xFF00;
          break;
        case 1:
          stateStack[info[3]][info[2]] &= ~0xFF00;
          stateStack[info[3]][info[2]] |= (from + 1) << 8;
          break;
        default:
          break;
      }
    }
    return stateStack;
  }

  /**
    列出一方所有可走的步，每步为{起列, 起行, 终列, 终行, 分数}
    */
  protected Vector listMoves(int[][] stateStack, boolean otherSide)
  {
    Vector list = new Vector();
    // Cells are numbered 0 to 64 as row * 5 + col; numbers 30 to 34 are row 6 and are skipped.
    for (byte from = 0; from < 65; from++)
    {
      if (from / 5 == 6)
        continue;
      // Seven bits are enough, since piece numbers go up to 50.
      byte sourcePiece = (byte) ((stateStack[from / 5][from % 5] >> 8) & 0x7F);
      sourcePiece--;
      // otherSide true lists moves for sideOwners[1]'s pieces, false for sideOwners[0]'s. The weight
      // tables below are picked the same way.
      if (sourcePiece == -1 || (sourcePiece / 25) != sideOwners[otherSide ? 1 : 0] - 1)
        continue;
      if (!isMovable(sourcePiece))
        continue;
      for (byte to = 0; to < 65; to++)
      {
        if (to / 5 == 6)
          continue;
        // canMove rebuilds pathStack on every call; only its yes or no answer is used here.
        if (canMove((byte) (from % 5), (byte) (from / 5), (byte) (to % 5), (byte) (to / 5), stateStack))
        {
          byte targetPiece = (byte) (((stateStack[to / 5][to % 5] >> 8) & 0xFF) - 1);
          // Moves onto the moving side's own pieces are dropped.
          if (targetPiece != -1 && (targetPiece / 25 == sideOwners[otherSide ? 1 : 0] - 1))
            continue;
          byte[] move = new byte[5];
          move[0] = (byte) (from % 5);
          move[1] = (byte) (from / 5);
          move[2] = (byte) (to % 5);
          move[3] = (byte) (to / 5);
          // The score starts at 0: -1 if the piece lacks bit 4, -2 for leaving a type-2 cell, +2
          // for entering an empty type-2 cell, and for a capture +1 plus the value of the fight.
          move[4] = 0;
          if ((pieceStates[sourcePiece][0] & 4) == 0)
            move[4]--;
          if (((stateStack[from / 5][from % 5] >> 24) & 0xFF) == 2)
            move[4] -= 2;
          if (targetPiece != -1)
          {
            move[4]++;
            // An unknown defender (no fight yet, not index 0, no bit 16 in this copy) is valued by
            // evaluateCell's average on difficulties 1 and 2; on difficulty 3, or once it is
            // known, the real comparison is used.
            if ((pieceStates[targetPiece][0] & 2) == 0 && targetPiece % 25 != 0 && difficulty != 3
                && (stateStack[to / 5][to % 5] & 0x10000) == 0)
            {
              move[4] += evaluateCell(stateStack, sourcePiece, targetPiece, otherSide);
            }
            else
            {
              // The mover's weights come from pieceWeights[otherSide ? 1 : 0] and the victim's
              // from the other table. A brigadier (index 5, weight 6) taking a captain (index 11,
              // weight 2) scores 1 + 2 = 3, less 1 if it lacks bit 4.
              switch (comparePieces(sourcePiece, targetPiece))
              {
                case -1:
                  move[4] -= pieceWeights[otherSide ? 1 : 0][sourcePiece % 25];
                  break;
                case 0:
                  move[4] += pieceWeights[otherSide ? 0 : 1][targetPiece % 25];
                  move[4] -= pieceWeights[otherSide ? 1 : 0][sourcePiece % 25];
                  break;
                case 1:
                  move[4] += pieceWeights[otherSide ? 0 : 1][targetPiece % 25];
                  break;
                default:
                  break;
              }
            }
          }
          else if (((stateStack[to / 5][to % 5] >> 24) & 0xFF) == 2)
            move[4] += 2;
          list.addElement(move);
        }
      }
    }
    return list;
  }

  /**
    目标棋子未知时，按对方所有可能的棋子估算吃子的平均得分
    @param sourcePiece 源棋子
    @param targetPiece 目标棋子
  */
  byte evaluateCell(int[][] stateStack, byte sourcePiece, byte targetPiece, boolean otherSide)
  {
    int totalScore = 0;
    int count = 0;
    // Candidates are indices 1 to 24 of the defender's side, so the flag at index 0 is never
    // assumed. Only living pieces count; bombs are excluded if the defender has bit 1 and mines if
    // it has bit 4.
    for (int j = 1; j < 25; j++)
    {
      byte candidate = (byte) (j + targetPiece / 25 * 25);
      if (pieceStates[candidate][1] == 0 && ((pieceStates[targetPiece][0] & 1) == 0 || pieceRank[candidate % 25] != PIECE_BOMB)
          && ((pieceStates[targetPiece][0] & 4) == 0 || pieceRank[candidate % 25] != PIECE_MINE))
      {
        count++;
        switch (comparePieces(sourcePiece, candidate))
        {
          case -1:
            totalScore -= pieceWeights[otherSide ? 1 : 0][sourcePiece % 25];
            break;
          case 0:
            totalScore = totalScore + pieceWeights[otherSide ? 0 : 1][candidate % 25] - pieceWeights[otherSide ? 1 : 0][sourcePiece % 25];
            break;
          case 1:
            totalScore += pieceWeights[otherSide ? 0 : 1][candidate % 25];
            break;
          default:
            break;
        }
      }
    }
    // The sum is divided by count, so at least one candidate has to pass. Two candidates worth +2
    // and -6 average to -2.
    return (byte) (totalScore / count);
  }

  /**
   * True in every mode except play (4), setup (6) and replay (8).
   */
  protected boolean isOutsideGame()
  {
    if (slotCounter(0, 0, false) != 4 && slotCounter(0, 0, false) != 6
        && slotCounter(0, 0, false) != 8)
      return true;
    return false;
  }

  //回放前恢复开局时的棋盘
  boolean restoreSaved()
  {
    // Works only when a game has been recorded; it writes back piece numbers only and leaves
    // turnCount at -1 for the replay start.
    if (history != null && history.size() != 0 && savedBoard != null)
    {
      for (int r = 0; r < savedBoard.length; r++)
      {
        for (int c = 0; c < savedBoard[0].length; c++)
        {
          board[r][c] &= ~0xFF00;
          board[r][c] |= savedBoard[r][c] << 8;
        }
      }
      turnCount = -1;
      return true;
    }
    return false;
  }

  /**
   * Starts a new game: clears level flags, script flags and all counters, then rebuilds the board
   * and the animations.
   */
  boolean resetGame()
  {
    for (int i = 0; i < slotFlags.length; i++)
      slotFlags[i] = null;
    for (int i = 0; i < flagBits.length; i++)
      flagBits[i] = 0;
    for (int i = 0; i < counters.length; i++)
      counters[i] = 0;
    stopped = false;
    // Mode 4 is set before the global action 0 scripts run; a level load inside them sets the mode
    // to 1 or 2, from which update continues to setup or replay.
    slotCounter(0, 4, true);
    runActions(0, false);
    setupStartBoard();
    // Both sides start with their faces shown for setup.
    sideFlags[0] = 1;
    sideFlags[1] = 1;
    showStartHint = true;
    undoStack = new Vector();
    moveInProgress = false;
    cursorCol = 0;
    cursorRow = (byte) (isPlayerTurn() ? 7 : 5);
    scrollTo(cursorCol, cursorRow, true, true);
    // frameAnimation and introAnimation are loaded once and kept, while flashAnimation is released
    // here and loaded again when the intro ends.
    if (frameAnimation.size() == 0)
      canvas.loadAnimation(7, frameAnimation, true);
    if (flashAnimation.size() != 0)
      canvas.releaseAnimation(flashAnimation);
    if (introAnimation.size() == 0)
      canvas.loadAnimation(5, introAnimation, true);
    introTimer = 12;
    // In replay mode it returns false when there is no recorded game to restore.
    if (replaying && !restoreSaved())
      return false;
    return true;
  }

  /**
   * Clears per-round state for a newly loaded level: piece knowledge, weights, counts, selection,
   * last move, turns, result and the computer's choice.
   */
  void resetRound()
  {
    for (int i = 0; i < pieceStates.length; i++)
    {
      pieceStates[i][0] = pieceStates[i][1] = 0;
    }
    // Weights per piece index in pieceRank order, from the flag at 100 and the marshal at 25 down
    // to the mines at 2; both sides get the same table.
    byte[] weights = {
      100, 25, 15, 9, 9, 6, 6, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 3, 3, 3, 8, 8, 2, 2, 2
    };
    for (int i = 0; i < weights.length; i++)
    {
      pieceWeights[0][i] = pieceWeights[1][i] = weights[i];
    }
    scoreCount[0] = 0;
    scoreCount[1] = 0;
    selectedCell[0] = 0;
    for (int i = 0; i < lastMove.length; i++)
      lastMove[i] = -1;
    turnCount = 0;
    turnMark = 0;
    gameResult = 0;
    flashCountdown = 0;
    // -1 in both halves makes computeAiKey search on the computer's first turn.
    for (int i = 0; i < aiChoice.length; i++)
      aiChoice[i] = -1;
  }

  /**
    把设置、战绩、用户布阵和对局记录存入记录存储
    @return 如果数据保存成功，则为True
    */
  boolean saveGame(int callMode)
  {
    // Nothing is saved before a level has set up the board.
    if (board == null)
      return false;
    boolean done = false;
    RecordStore store = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      // Any exception in this block is ignored, and the bytes produced so far are still stored.
      try
      {
        dos.writeBoolean(soundOn);
        // The field order here must match loadGame's reads exactly.
        canvas.writeArray(dos, counters, 1);
        dos.writeBoolean(sideFlipped);
        dos.writeByte(sideOwners[0]);
        dos.writeByte(sideOwners[1]);
        dos.writeBoolean(vsComputer);
        dos.writeByte(difficulty);
        for (int r = 0; r < 4; r++)
        {
          for (int c = 0; c < 3; c++)
          {
            dos.writeShort(scoreTable[r][c]);
          }
        }
        // Only user formations (from index 16) are stored, 30 bytes each after a count byte.
        dos.writeByte(formations.size() - 16);
        for (int s = 16; s < formations.size(); s++)
        {
          for (int row = 0; row < 6; row++)
          {
            for (int col = 0; col < 5; col++)
            {
              dos.writeByte(((byte[][]) formations.elementAt(s))[row][col]);
            }
          }
        }
        // The count written is the full history size, but at most 500 moves follow; loadGame reads
        // the same minimum, so the stream stays aligned. savedBoard follows only when there is
        // history.
        dos.writeShort(history.size());
        if (history.size() > 0)
        {
          for (int h = 0; h < history.size() && h < 500; h++)
          {
            byte[] temp = (byte[]) history.elementAt(h);
            for (int k = 0; k < 4; k++)
            {
              dos.writeByte(temp[k]);
            }
          }
          dos.writeByte(savedBoard.length);
          dos.writeByte(savedBoard[0].length);
          for (int i = 0; i < savedBoard.length; i++)
          {
            for (int j = 0; j < savedBoard[0].length; j++)
            {
              dos.writeByte(savedBoard[i][j]);
            }
          }
        }

        // The old store is deleted so that the new data becomes its only record.
        RecordStore.deleteRecordStore(storeName);
      }
      catch (Exception e)
      {
      }

      dos.close();
      byte[] outRaw = baos.toByteArray();

      // Opening with create set makes a fresh store; done becomes true only after the record has
      // been added.
      store = RecordStore.openRecordStore(storeName, true);
      try
      {
        store.addRecord(outRaw, 0, outRaw.length);
      }
      finally
      {
        store.closeRecordStore();
      }
      done = true;
    }
    catch (Exception e)
    {
    }

    return done;
  }

  /**
    从记录存储读取保存的数据
    */
  boolean loadGame(boolean type)
  {
    boolean read = false;
    RecordStore recStore = null;
    try
    {
      // loading stays set, so paint skips frames until update clears it.
      loading = true;
      recStore = RecordStore.openRecordStore(storeName, true);

      // Record ids start at 1; the first non-empty record is parsed and the loop stops.
      for (int id = 1; id < recStore.getNextRecordID(); id++)
      {
        if ((recStore.getRecordSize(id) > 0))
        {
          byte[] inRaw = recStore.getRecord(id);
          if (inRaw != null)
          {
            ByteArrayInputStream bais = new ByteArrayInputStream(inRaw, 0,
                inRaw.length);
            DataInputStream dis = new DataInputStream(bais);
            try
            {
              soundOn = dis.readBoolean();
              counters = (int[]) canvas.readArray(dis, 0, 1);
              sideFlipped = dis.readBoolean();
              sideOwners[0] = dis.readByte();
              sideOwners[1] = dis.readByte();
              vsComputer = dis.readBoolean();
              difficulty = dis.readByte();
              for (int r = 0; r < 4; r++)
              {
                for (int c = 0; c < 3; c++)
                {
                  scoreTable[r][c] = dis.readShort();
                }
              }
              // User formations are appended after the 16 templates the constructor has already
              // added.
              byte savedCount = dis.readByte();
              for (int s = 0; s < savedCount; s++)
              {
                byte[][] temp = new byte[6][5];
                for (int row = 0; row < 6; row++)
                {
                  for (int col = 0; col < 5; col++)
                  {
                    temp[row][col] = dis.readByte();
                  }
                }
                formations.addElement(temp);
              }
              // A read error ends parsing and keeps whatever fields were read before it.
              short historyCount = dis.readShort();
              if (historyCount > 0)
              {
                for (int h = 0; h < historyCount && h < 500; h++)
                {
                  byte[] temp = new byte[4];
                  for (int k = 0; k < 4; k++)
                  {
                    temp[k] = dis.readByte();
                  }
                  history.addElement(temp);
                }
                byte rows = dis.readByte();
                byte cols = dis.readByte();
                savedBoard = new byte[rows][cols];
                for (int i = 0; i < rows; i++)
                {
                  for (int j = 0; j < cols; j++)
                  {
                    savedBoard[i][j] = dis.readByte();
                  }
                }
              }
            }
            catch (Exception e)
            {
            }
            dis.close();
            break;
          }
        }
      }
      recStore.closeRecordStore();
      return read;
    }
    catch (Exception e)
    {
    }

    return read;
  }

  /**
   * Folds the generator's value into 0 .. maxValue - 1 when maxValue is positive, and returns it
   * unchanged otherwise.
   */
  protected int randomInt(int maxValue)
  {
    int num = Math.abs(random.nextInt());
    if (maxValue > 0)
      num = num % maxValue;
    return num;
  }

  /**
   * Clears the screen to black and draws frame 1 of frameAnimation just inside the top-left corner
   * of the board area.
   */
  void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);
    canvas.drawAnimation(graphics, frameAnimation, screenBounds[0] + 1, screenBounds[1], 1, -1);
  }

  void paint(Graphics graphics)
  {
    // Nothing is drawn while a load is pending.
    if (loading)
      return;
    drawBackground(graphics);
    switch (slotCounter(0, 0, false))
    {
      case 5:
        drawRecords(graphics);
        drawMenuOverlay(graphics);
        break;
      case 6:
        drawHud(graphics);
        drawBoard(graphics);
        drawCursor(graphics);
        if (introTimer > 0)
          drawIntro(graphics);
        drawMenuOverlay(graphics);
        break;
      case 7:
        drawSlotList(graphics);
        drawMenuOverlay(graphics);
        break;
      case 8:
        drawHud(graphics);
        drawBoard(graphics);
        drawCursor(graphics);
        if (introTimer > 0)
          drawIntro(graphics);
        drawMenuOverlay(graphics);
        break;
      default:
        drawHud(graphics);
        drawBoard(graphics);
        drawCursor(graphics);
        if (introTimer > 0)
          drawIntro(graphics);
        drawMenuOverlay(graphics);
        break;
    }
    // One paint satisfies every pending redraw request.
    redrawFlags = 0;
  }

  /**
   * Centred in the board area; frame 12 - introTimer runs from 0 to 11 as the timer counts down
   * from 12 to 1.
   */
  void drawIntro(Graphics graphics)
  {
    canvas.drawAnimation(graphics, introAnimation,
        (screenBounds[0] + screenBounds[2]) >> 1,
        (screenBounds[1] + screenBounds[3]) >> 1, 12 - introTimer, -1);
  }

  /**
   * Lists formations in one column per kind: templates and user formations side by side when
   * loading, and user formations plus the empty slot in one centred column when saving.
   */
  void drawSlotList(Graphics graphics)
  {
    int rowStep = (canvas.font.getHeight() + 8);
    // Rows that fit in the area less 30 px, minus one row for the header.
    int maxDraw = (screenBounds[3] - screenBounds[1] - 30) / rowStep - 1;
    int totals;
    // Saving lists one more entry for the empty slot, capped at 16.
    if (loadMode)
      totals = formations.size() - 16;
    else
    {
      totals = formations.size() - 15;
      if (totals > 16)
        totals = 16;
    }
    int dw = (screenBounds[2] - screenBounds[0]) >> 1;
    // This reads as (dw - 16) >> 1, since - binds tighter than >>; a 125 px area gives 62 and then
    // a box x of 23.
    dw = dw - 16 >> 1;

    // Centres the header plus maxDraw rows vertically.
    int startY = (screenBounds[3] + screenBounds[1] - maxDraw * rowStep -
                  rowStep) / 2;
    // The scroll window keeps the highlighted template near the middle, clamped to 0 .. 16 -
    // maxDraw.
    int startSlot = templateIndex - maxDraw / 2;
    if (startSlot <= 0)
      startSlot = 0;
    else if (startSlot > 16 - maxDraw)
      startSlot = 16 - maxDraw;

    // The same kind of window for user entries, clamped to the list length.
    int indexPage = slotIndex - maxDraw / 2;
    if (indexPage > totals - maxDraw)
      indexPage = totals - maxDraw;
    if (indexPage <= 0)
      indexPage = 0;

    graphics.setColor(0xffffff);
    if (loadMode)
      graphics.drawString("缺省阵型",
                          (screenBounds[2] - screenBounds[0] >> 2) +
                          screenBounds[0], startY,
                          Graphics.TOP | Graphics.HCENTER);
    graphics.drawString("用户阵型",
                        (screenBounds[2] - screenBounds[0] >> 1) +
                        (loadMode ? (screenBounds[2] - screenBounds[0] >> 2) : 0) +
                        screenBounds[0], startY, Graphics.TOP | Graphics.HCENTER);
    for (int k = 0; k < maxDraw; k++)
    {
      if (loadMode)
      {
        graphics.setColor(0x727176);
        if (k + startSlot == templateIndex && sideCursor == 0)
        {
          canvas.drawSprite(graphics, canvas.sprites[18][0], dw,
                            startY + k * rowStep + (rowStep),
                            0, -1, null);
        }
        else
          graphics.drawRect(dw, startY + k * rowStep + (rowStep), 42,
                            rowStep - 2);
        graphics.setColor(0x000000);
        graphics.drawString("阵型" + (k + startSlot + 1),
                            (screenBounds[2] - screenBounds[0] >> 2) +
                            screenBounds[0],
                            startY + k * rowStep + 3 + (rowStep),
                            Graphics.TOP | Graphics.HCENTER);
      }
      // An entry is drawn only if it exists: with 3 saved formations (size 19), loading shows
      // indices 0-2 and saving shows 0-3.
      if (k + indexPage + 17 <= formations.size() + (loadMode ? 0 : 1))
      {
        graphics.setColor(0x727176);
        if (k + indexPage == slotIndex && (sideCursor == 1 || !loadMode))
        {
          canvas.drawSprite(graphics, canvas.sprites[18][0],
                            dw +
                            (screenBounds[2] - screenBounds[0]) /
                            2 - (loadMode ? 0 : screenBounds[2] - screenBounds[0] >> 2),
                            startY + k * rowStep + (rowStep),
                            0, -1, null);
        }
        else
          graphics.drawRect(dw + (screenBounds[2] - screenBounds[0]) / 2 -
                            (loadMode ? 0 : screenBounds[2] - screenBounds[0] >> 2),
                            startY + k * rowStep + (rowStep), 42, rowStep - 2);
        graphics.setColor(0x000000);
        // In save mode the last entry is labelled as the empty slot while fewer than 16 user
        // formations exist.
        graphics.drawString((!loadMode && k + indexPage == totals - 1 && formations.size() < 32) ?
                            "空" : "阵型" + (k + indexPage + 1),
                            (screenBounds[2] - screenBounds[0] >> 1) +
                            (loadMode ? (screenBounds[2] - screenBounds[0] >> 2) : 0) +
                            screenBounds[0],
                            startY + k * rowStep + 3 + (rowStep),
                            Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * A focused item gets a filled bar, as wide as its text, behind the outlined label.
   */
  void drawButton(Graphics graphics, int x, int y, String text, int height, boolean focus, int faceColor, int borderColor)
  {
    if (focus)
    {
      graphics.setColor(0x07751C);
      graphics.fillRect(x, y - 2, canvas.font.stringWidth(text), height
                        - 4);
    }
    ChessCanvas.drawOutlinedText(text, x, y, graphics, faceColor, borderColor);
  }

  /**
   * Draws from the working copy settings rather than the live fields, so unconfirmed changes show
   * at once.
   */
  void drawSettings(Graphics graphics)
  {
    graphics.setColor(0x37045B);
    graphics.setClip(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);
    graphics.fillRect(0, 0, ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT);

    graphics.setColor(0x955F1A);
    graphics.fillRect(0, 0, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(0, 2, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(0, ChessCanvas.SCREEN_HEIGHT - 3, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(0, ChessCanvas.SCREEN_HEIGHT - 1, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(0, 0, 1, ChessCanvas.SCREEN_HEIGHT);
    graphics.fillRect(2, 0, 1, ChessCanvas.SCREEN_HEIGHT);
    graphics.fillRect(ChessCanvas.SCREEN_WIDTH - 3, 0, 1, ChessCanvas.SCREEN_HEIGHT);
    graphics.fillRect(ChessCanvas.SCREEN_WIDTH - 1, 0, 1, ChessCanvas.SCREEN_HEIGHT);

    graphics.setColor(0xD78503);
    graphics.fillRect(0, 1, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(0, ChessCanvas.SCREEN_HEIGHT - 2, ChessCanvas.SCREEN_WIDTH, 1);
    graphics.fillRect(1, 0, 1, ChessCanvas.SCREEN_HEIGHT);
    graphics.fillRect(ChessCanvas.SCREEN_WIDTH - 2, 0, 1, ChessCanvas.SCREEN_HEIGHT);
    int lineHeight = (canvas.font.getHeight() + 10);
    String[][] items = new String[3][2];
    int dx = (ChessCanvas.SCREEN_WIDTH - canvas.font.stringWidth("模式:    防守") - 10) >> 1;
    int dy = (ChessCanvas.SCREEN_HEIGHT - 3 * lineHeight) >> 1;
    items[0][0] = "模式：";
    items[1][0] = "先行：";
    items[2][0] = "难度：";
    items[0][1] = ((settings & 4) != 0) ? "人机" : "双人";
    if ((settings & 4) != 0)
    {
      items[1][1] = ((settings & 1) != 0) ? "玩家" : "电脑";
    }
    else
    {
      items[1][1] = ((settings & 1) != 0) ? "下方玩家" : "上方玩家";
    }
    switch ((settings >> 4) & 0xF)
    {
      case 1:
        items[2][1] = "容易";
        break;
      case 3:
        items[2][1] = "困难";
        break;
      default:
        items[2][1] = "一般";
        break;
    }
    for (int k = 0; k < 3; k++)
    {
      if (k == 2 && (settings & 4) == 0) //双人模式下难度不可用
      {
        ChessCanvas.drawOutlinedText(items[k][0], dx, dy + k * lineHeight, graphics, 0x999999, 0x660000);
        drawButton(graphics, dx + canvas.font.stringWidth("模式："),
                   dy + k * lineHeight, items[k][1], lineHeight,
                   k == settingsCursor, 0x999999, 0x660000);
      }
      else
      {
        ChessCanvas.drawOutlinedText(items[k][0], dx, dy + k * lineHeight, graphics, 0xffffff, 0xff0000);
        drawButton(graphics, dx + canvas.font.stringWidth("模式："),
                   dy + k * lineHeight, items[k][1], lineHeight,
                   k == settingsCursor, 0xffffff, 0xff0000);
      }
    }
    // The confirm soft key reads as starting a game while no game runs, and as done otherwise.
    canvas.drawSoftKey(ChessCanvas.SCREEN_WIDTH - 4, ChessCanvas.SCREEN_HEIGHT - 4,
                       graphics, stopped ? "开始游戏" : "完成", true, 0xB56B00);
    canvas.drawSoftKey(3, ChessCanvas.SCREEN_HEIGHT - 4,
                       graphics, "修改", false, 0xB56B00);
  }

  /**
    按阵亡顺序显示被吃掉的棋子
    */
  void drawRecords(Graphics graphics)
  {
    int x = 26, y = 70;
    ChessCanvas.drawOutlinedText("战死记录",
                                 (105 - canvas.font.stringWidth("吃子记录")) / 2,
                                 30, graphics, 0xffffff, 0xff0000);
    graphics.setColor(0x955F1A);
    graphics.drawRect(15, 50, 122, 140);
    // Walks death orders from 1 to the total and looks each one up among one side's pieces:
    // indices 0-24 on even turns and 25-49 on odd turns, the block owned by the side to move.
    // Orders that belong to the other side find nothing and are skipped.
    for (int n = 0; n < scoreCount[0] + scoreCount[1]; n++)
    {
      int state = 0;
      int i;
      for (i = 0; i < 25; i++)
      {
        state = (isPlayerTurn() && sideFlipped || !isPlayerTurn() && !sideFlipped) ?
            i : (i + 25);
        if (pieceStates[state][1] == n + 1)
          break;
      }

      if (i != 25)
      {
        canvas.drawSprite(graphics, canvas.sprites[pieceSprites[0][pieceRank[state % 25] - 1]][state / 25],
                          x, y, counters[0], -1, null);
        x += cellWidth;
        // Icons wrap to a new line once x passes 104.
        if (x > 104)
        {
          x = 26;
          y += cellHeight;
        }
      }
    }
  }

  /**
   * Draws the surrounding frame, the side markers, the setup menu, the thinking bar and the status
   * text.
   */
  void drawMenuOverlay(Graphics graphics)
  {
    canvas.drawAnimation(graphics, frameAnimation, ChessCanvas.SCREEN_WIDTH >> 1,
                         ChessCanvas.SCREEN_HEIGHT >> 1, 0, -1);
    short[] wnd = {screenBounds[2], screenBounds[1], ChessCanvas.SCREEN_WIDTH, ChessCanvas.SCREEN_HEIGHT};

    // Sprites 17[3] and 17[4] mark the two sides; in play the marker of the side to move animates
    // with counters[0].
    for (int k = 0; k < 2; k++)
    {
      canvas.drawSprite(graphics, canvas.sprites[17][k + 3],
                        ((wnd[0] + wnd[2]) >> 1) - 1, 38 + k * 18,
                        (isPlayerTurn() && k == 1 || !isPlayerTurn() && k == 0) && slotCounter(0, 0, false) == 4 ? counters[0] : 0, -1, wnd);
    }
    if (slotCounter(0, 0, false) == 6)
    {
      for (int k = 0; k < 3; k++)
      {
        // In setup the highlighted menu item blinks off every third frame while the cursor is on
        // the menu.
        if (cursorCol != 5 || menuIndex != k || counters[0] % 3 > 0)
          canvas.drawSprite(graphics, canvas.sprites[17][k],
                            ((wnd[0] + wnd[2]) >> 1) - 5, 124 + k * 25, 0, -1, wnd);
      }
    }

    // The clip becomes a strip from y 10 whose width grows with search progress; step 4 of 10
    // gives 26 + 128 * 5 / 10 = 90.
    wnd[0] = 0;
    wnd[1] = 10;
    wnd[3] = 30;
    //电脑思考时显示进度
    if (!isPlayerTurn() && vsComputer && searchProgress[1] > 0)
      wnd[2] = (short) (26 + (128 * (searchProgress[0] + 1) / searchProgress[1]));
    else
      wnd[2] = 176;
    // blinkPhase rests at 0 for the lower side and at 2 for the upper side. Otherwise the previous
    // banner is drawn with the new one over it, clipped from y 16 and then 13, and the phase
    // advances each frame.
    if (blinkPhase == (isPlayerTurn() ? 0 : 2))
      canvas.drawSprite(graphics, canvas.sprites[19][(isPlayerTurn() && !sideFlipped ||
                                                      !isPlayerTurn() && sideFlipped) ?
                                                     0 : 1], 26, 10, 0, -1, wnd);
    else
    {
      canvas.drawSprite(graphics, canvas.sprites[19][(isPlayerTurn() && !sideFlipped ||
                                                      !isPlayerTurn() && sideFlipped) ?
                                                     1 : 0], 26, 10, 0, -1, wnd);
      wnd[1] = (short) (19 - (blinkPhase % 2 * 3 + 3));
      canvas.drawSprite(graphics, canvas.sprites[19][(isPlayerTurn() && !sideFlipped ||
                                                      !isPlayerTurn() && sideFlipped) ?
                                                     0 : 1], 26, 10, 0, -1, wnd);
      blinkPhase++;

      if (blinkPhase == 4)
        blinkPhase = 0;
    }
    if (statusText != "")
    {
      graphics.setColor(0xffffff);
      graphics.drawString(statusText, 88, 10,
                          Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
    读取或设置方案标记
    @param slotIndex 方案号，小于0时使用当前方案
    @param cellid 标记序号
    @param value 要设置的值
    @param set 是否设置
    @return 读取的值；无此方案或序号无效时为7
    */
  byte slotCell(int slotIndex, int cellid, int value, boolean set)
  {
    // A negative slotIndex means the level in slot 2, the last one loaded.
    if (slotIndex < 0)
      slotIndex = slotCounter(2, 0, false);
    byte[] temp = slotFlags[slotIndex];
    // 7 is returned both for a level without flags and for an out-of-range cellid; setting a value
    // returns 0.
    if (temp == null)
      return 7;
    if (cellid >= 0 && cellid < temp.length)
    {
      if (temp == null)
        return 0;
      if (set)
      {
        temp[cellid] = (byte) value;
        return 0;
      }
      return temp[cellid];
    }
    return 7;
  }

  /**
   读取或设置计数器槽：槽0-3各占counters[1]的8位，槽4和5占counters[2]的16位
   @param slot 槽
   @param value 要设置的值
   @param set 是否设置
   @return 读取的值，设置时为0
   */
  int slotCounter(int slot, int value, boolean set)
  {
    int result = 0;

    if (set)
    {
      // Slots 0 to 3 are the bytes of counters[1] (slot 0 the mode, slot 1 the script filter, slot
      // 2 the last level); the value is ORed in unmasked, so it must fit in 8 bits.
      if (slot < 4)
      {
        int shift = slot * 8;
        counters[1] &= ~(0xFF << shift);
        counters[1] |= (value << shift);
      }
      else
      {
        // Java masks int shift distances to 5 bits, so slot 4's shift of 64 acts as 0 and slot 5's
        // 80 as 16; slot 4 is the low half of counters[2] and slot 5 the high half.
        int shift = slot * 16;
        counters[2] &= ~(0xFFFF << shift);
        counters[2] |= (value << shift);
      }
    }
    else
    {
      if (slot < 4)
        result = (counters[1] >> slot * 8) & 0xFF;
      else
        result = (counters[2] >> slot * 16) & 0xFFFF;
    }
    return result;
  }

  /**
   * Raises value to min and then caps it at max; if min > max the result is max.
   */
  int clamp(int value, int min, int max)
  {
    value = (value < min) ? min : value;
    return (value > max) ? max : value;
  }
}
