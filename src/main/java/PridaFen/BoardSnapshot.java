package PridaFen;

public class BoardSnapshot {
    int[][] boardCopy;
    ChessGame source;

    public BoardSnapshot(ChessGame source) {
        this.source = source;
    }

    /**
     * These arrays are reused, so each capture overwrites the previous one in place.
     */
    byte[][] tableCopy = new byte[0x32][0x2];
    byte[] pairCopy = new byte[0x2];
    byte[][] rowsCopy = new byte[0x2][0x19];
    byte flagA;
    byte flagB;
    byte[] zeroedBytes = new byte[0x3];
    short scoreShort;
    short countShort;
    byte modeByte;

    // Copies the current state of the source game into this snapshot.
    void capture() {
        // A fresh array each call; source.board needs at least one row, and rows as long as the
        // first.
        boardCopy = new int[source.board.length][source.board[0x0].length];
        for (int i = 0; i < boardCopy.length; i++) {
            for (int j = 0; j < boardCopy[0x0].length; j++) {
                boardCopy[i][j] = source.board[i][j];
            }
        }
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 2; y++) {
                tableCopy[x][y] = source.pieceStates[x][y];
            }
        }
        pairCopy[0] = source.scoreCount[0];
        pairCopy[1] = source.scoreCount[1];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 25; y++) {
                rowsCopy[x][y] = source.pieceWeights[x][y];
            }
        }
        flagA = source.cursorCol;
        flagB = source.cursorRow;
        for (int i = 0; i < 3; i++) {
            zeroedBytes[i] = 0;
        }
        scoreShort = source.turnCount;
        countShort = source.turnMark;
        modeByte = source.gameResult;
    }
}
