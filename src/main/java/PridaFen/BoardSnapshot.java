/*
 * Holds copies of a ChessGame's board and counters, so the game at one moment stays apart from
 * later changes. The constructor only binds the source, and nothing is copied until capture()
 * runs.
 */
package PridaFen;

public class BoardSnapshot {
    int[][] boardCopy;
    ChessGame source;

    public BoardSnapshot(ChessGame source) {
        this.source = source;
    }

    byte[][] pieceStatesCopy = new byte[50][2];
    byte[] scoreCountCopy = new byte[2];
    byte[][] pieceWeightsCopy = new byte[2][25];
    byte cursorColCopy;
    byte cursorRowCopy;
    byte[] selectedCellCopy = new byte[3];
    short turnCountCopy;
    short turnMarkCopy;
    byte gameResultCopy;

    // Copies the current state of the source game into this snapshot.
    void capture() {
        // This array is allocated anew on each capture at the source board's size, and reading
        // board[0] needs at least one row, while the other arrays are reused.
        boardCopy = new int[source.board.length][source.board[0].length];
        for (int i = 0; i < boardCopy.length; i++) {
            for (int j = 0; j < boardCopy[0].length; j++) {
                boardCopy[i][j] = source.board[i][j];
            }
        }
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 2; y++) {
                pieceStatesCopy[x][y] = source.pieceStates[x][y];
            }
        }
        scoreCountCopy[0] = source.scoreCount[0];
        scoreCountCopy[1] = source.scoreCount[1];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 25; y++) {
                pieceWeightsCopy[x][y] = source.pieceWeights[x][y];
            }
        }
        cursorColCopy = source.cursorCol;
        cursorRowCopy = source.cursorRow;
        // The selection is zeroed instead of being copied from the game.
        for (int i = 0; i < 3; i++) {
            selectedCellCopy[i] = 0;
        }
        turnCountCopy = source.turnCount;
        turnMarkCopy = source.turnMark;
        gameResultCopy = source.gameResult;
    }
}
