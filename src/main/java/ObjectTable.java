/**
 * Keeps a shared table of up to 48 game pieces and decides how they move and interact on a map
 * measured in half-cells. Each piece is one packed int holding type, position and slot, and
 * per-slot arrays hold its state, param, arg, link and screen bounds. movePiece is the main path.
 * It adjusts state, asks isBlocked (map kinds through cellBlocks, occupants through checkCell and
 * blocks), updates the PuzzleGame.cellOccupants cache, runs resolveInteraction against any
 * occupant, then calls reactToMove, which may use canSlide and chooseState. Removal is deferred:
 * interactions only queue pieces through queueUpdate, and flushQueue deletes them later, moving
 * the data of the highest slot into each freed slot.
 */
public final class ObjectTable {

    /**
     * Number of live entries at the front of pieces; addPiece also uses it as the slot of the next
     * piece.
     */
    public static int pieceCount;
    /**
     * Indexed by position, not slot. After sortPieces or flushQueue the index of a piece can
     * differ from its slot, so callers must use indexOfSlot or pieceAtSlot to find one.
     */
    public static int[] pieces;
    /**
     * Per-slot word: bits 0-7 hold the state, bit 8 the active flag read by isActive, and bits
     * 16-31 the param. This flag is separate from bit 8 of the piece int.
     */
    private static int[] pieceFlags;
    /**
     * Per-slot value cleared by setActive, and so by every setState call that changes the state.
     */
    private static int[] pieceArgs;
    /**
     * Per-slot value with the same clearing rule as pieceArgs.
     */
    private static int[] pieceLinks;
    /**
     * State of the last type 26 piece put into state 12 by a type 19 piece; reactToMove copies it
     * back once that piece stops animating in state 12. One value is shared by all type 26 pieces.
     */
    private static int savedSubtype = 0;

    /**
     * Screen bounds per slot, with -999 meaning unset; flushQueue copies the last slot's values
     * into a freed slot.
     */
    public static int[] boundsX;
    public static int[] boundsY;
    public static int[] boundsWidth;
    public static int[] boundsHeight;
    public static int[] prevBoundsX;
    public static int[] prevBoundsY;
    public static int[] prevBoundsWidth;
    public static int[] prevBoundsHeight;
    /**
     * Set for a slot when a piece is added there or when the slot is reused by flushQueue.
     */
    public static boolean[] slotDirty;

    /**
     * Guards the role swap in the default case of resolveInteraction, so a pair that matches in
     * neither order recurses only once.
     */
    private boolean resolving = false;
    /**
     * Once true, resolveInteraction returns at once, so at most one interaction is handled for
     * each move.
     */
    boolean blocked = false;
    /**
     * Pieces waiting for flushQueue. There is room for 16; further distinct pieces are dropped
     * without notice.
     */
    private int queueSize = 0;
    private int[] queue = new int[16];

    /**
     * Replaces every shared static array with room for 48 pieces and sets the count to 0, so
     * pieces added before this call are lost.
     */
    public ObjectTable() {
        pieceCount = 0;
        pieces = new int[48];
        pieceFlags = new int[48];
        pieceArgs = new int[48];
        pieceLinks = new int[48];
        boundsX = new int[48];
        boundsY = new int[48];
        boundsWidth = new int[48];
        boundsHeight = new int[48];
        prevBoundsX = new int[48];
        prevBoundsY = new int[48];
        prevBoundsWidth = new int[48];
        prevBoundsHeight = new int[48];
        slotDirty = new boolean[48];
    }

    // A piece is packed into one int: bits 0-7 type, bit 8 flag, bits 9-15 slot, bits 16-23 x, bits 24-31 y.
    private static int withSlot(int piece, int slot) {
        // Only 7 bits are kept, so slots 0 to 127 fit; for example slot 5 becomes 5 << 9 = 0xa00.
        return (slot << 9 & 0xfe00) | (piece & ~0xfe00);
    }

    /**
     * Returns the stored slot only for 1 to 47. Slot 0 and any stored value from 48 to 127 both
     * read as 0, so they share the per-slot data at index 0.
     */
    public static int slotOf(int piece) {
        if (((piece & 0xfe00) >> 9) < 48 && ((piece & 0xfe00) >> 9) > 0)
            return (piece & 0xfe00) >> 9;
        return 0;
    }

    private static int withX(int piece, int x) {
        // Keeps the low 8 bits of x, so x = 300 is stored as 44.
        return (x << 16 & 0xff0000) | (piece & ~0xff0000);
    }

    /**
     * The mask is positive, so the shift gives 0 to 255 directly.
     */
    public static int xOf(int piece) {
        if (((piece & 0xff0000) >> 16) < 0)
            return ((piece & 0xff0000) >> 16) + 256;
        return (piece & 0xff0000) >> 16;
    }

    private static int withY(int piece, int y) {
        // Puts the low 8 bits of y in the top byte and keeps the lower 24 bits of the piece.
        return (y << 24 & ~0xffffff) | (piece & 0xffffff);
    }

    /**
     * The top byte shifts arithmetically, so y from 128 to 255 comes out negative. For example, y
     * = 200 shifts to -56, and adding 256 gives 200 again.
     */
    public static int yOf(int piece) {
        if (((piece & ~0xffffff) >> 24) < 0)
            return ((piece & ~0xffffff) >> 24) + 256;
        return (piece & ~0xffffff) >> 24;
    }

    private static int withType(int piece, int type) {
        // Only the low 8 bits of type are kept.
        return (type & 0xff) | (piece & ~0xff);
    }

    /**
     * The empty value 0 reads as type -1, so an empty cell never matches type 0 or any other type
     * test.
     */
    public static int typeOf(int piece) {
        if (piece == 0)
            return -1;
        return piece & 0xff;
    }

    /**
     * Writes bit 8 of the slot's flag word and always zeroes arg and link, even when the flag
     * already had that value.
     */
    public static int setActive(int piece, boolean active) {
        int flag = active ? 1 : 0;
        int bit = (flag << 8 & 0x100) | (pieceFlags[slotOf(piece)] & ~0x100);
        pieceFlags[slotOf(piece)] = bit;
        setArg(piece, 0);
        setLink(piece, 0);
        return piece;
    }

    /**
     * Reads the flag word for the slot, not bit 8 of the piece int that addPiece sets.
     */
    public static boolean isActive(int piece) {
        if (1 == (pieceFlags[slotOf(piece)] & 0x100) >> 8)
            return true;
        return false;
    }

    /**
     * A new state marks the slot active and so zeroes its arg and link; writing the same state
     * changes nothing else. The piece is returned unchanged so calls can be chained, as in
     * addPiece.
     */
    public static int setState(int piece, int state) {
        if (stateOf(piece) != state)
            setActive(piece, true);
        int bits = (state & 0xff) | (pieceFlags[slotOf(piece)] & ~0xff);
        pieceFlags[slotOf(piece)] = bits;
        return piece;
    }

    /**
     * State is per slot, so every int carrying the same slot reads the same state.
     */
    public static int stateOf(int piece) {
        return pieceFlags[slotOf(piece)] & 0xff;
    }

    /**
     * The param goes in the top 16 bits of the slot's flag word and the state and flag bits are
     * kept. The piece int itself is not changed.
     */
    private static int withParam(int piece, int param) {
        int updated = (param << 16 & ~0xffff) | (pieceFlags[slotOf(piece)] & 0xffff);
        pieceFlags[slotOf(piece)] = updated;
        return piece;
    }

    /**
     * The shift is arithmetic, so a param of 32768 or more would read negative; every value set in
     * addPiece is far below that.
     */
    public static int paramOf(int piece) {
        return (pieceFlags[slotOf(piece)] & ~0xffff) >> 16;
    }

    /**
     * Stored per slot, so a probe or stale int with the same slot writes the same entry.
     */
    public static int setArg(int piece, int arg) {
        pieceArgs[slotOf(piece)] = arg;
        return piece;
    }

    public static int argOf(int piece) {
        return pieceArgs[slotOf(piece)];
    }

    /**
     * Like setArg, this writes the per-slot entry shared by every int with that slot.
     */
    public static int setLink(int piece, int link) {
        pieceLinks[slotOf(piece)] = link;
        return piece;
    }

    public static int linkOf(int piece) {
        return pieceLinks[slotOf(piece)];
    }

    /**
     * Coordinates are in half-cells, map cell (x >> 1, y >> 1). Anything on or beyond the outer
     * ring (x <= 0, x >= 2 * mapCols - 1, likewise for y) counts as dangerous. Directions are 0
     * up, 1 down, 2 right, 3 left; each case tests the two map cells on the leading side with
     * cellBlocks and six nearby half-cells with checkCell. Example: x = 5, y = 4, dir 0 tests map
     * cells (2, 2) and (3, 2).
     */
    final boolean isBlocked(int piece, int dir, int x, int y) {
        if (x <= 0 || x >= 2 * PuzzleGame.mapCols - 1
                || y <= 0 || y >= 2 * PuzzleGame.mapRows - 1)
            return true;

        // Each case tests the half-row or half-column the piece stands on and the next one it
        // moves into.
        switch (dir) {
            case 0:
                if (cellBlocks(piece, PuzzleGame.cellTypes[x >> 1][y >> 1])
                        || cellBlocks(piece, PuzzleGame.cellTypes[x + 1 >> 1][y >> 1])
                        || checkCell(piece, dir, x, y, false)
                        || checkCell(piece, dir, x + 1, y, true)
                        || checkCell(piece, dir, x - 1, y, true)
                        || checkCell(piece, dir, x, y - 1, false)
                        || checkCell(piece, dir, x + 1, y - 1, true)
                        || checkCell(piece, dir, x - 1, y - 1, true))
                    return true;
                return false;
            // Mirror of case 0 using rows y and y + 1; for example x = 5, y = 4 tests map cells
            // (2, 2) and (3, 2) and half-cell rows 4 and 5.
            case 1:
                if (cellBlocks(piece, PuzzleGame.cellTypes[x >> 1][y + 1 >> 1])
                        || cellBlocks(piece, PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1])
                        || checkCell(piece, dir, x, y, false)
                        || checkCell(piece, dir, x + 1, y, true)
                        || checkCell(piece, dir, x - 1, y, true)
                        || checkCell(piece, dir, x, y + 1, false)
                        || checkCell(piece, dir, x + 1, y + 1, true)
                        || checkCell(piece, dir, x - 1, y + 1, true))
                    return true;
                return false;
            // For x = 4, y = 5 this tests map cells (2, 2) and (2, 3) and the half-cells in
            // columns 4 and 5, rows 4 to 6.
            case 2:
                if (cellBlocks(piece, PuzzleGame.cellTypes[x + 1 >> 1][y >> 1])
                        || cellBlocks(piece, PuzzleGame.cellTypes[x + 1 >> 1][y + 1 >> 1])
                        || checkCell(piece, dir, x, y - 1, true)
                        || checkCell(piece, dir, x, y, false)
                        || checkCell(piece, dir, x, y + 1, true)
                        || checkCell(piece, dir, x + 1, y - 1, true)
                        || checkCell(piece, dir, x + 1, y, false)
                        || checkCell(piece, dir, x + 1, y + 1, true))
                    return true;
                return false;
            // Mirror of case 2, using column x >> 1 and half-columns x and x - 1.
            case 3:
                if (cellBlocks(piece, PuzzleGame.cellTypes[x >> 1][y >> 1])
                        || cellBlocks(piece, PuzzleGame.cellTypes[x >> 1][y + 1 >> 1])
                        || checkCell(piece, dir, x, y, false)
                        || checkCell(piece, dir, x, y + 1, true)
                        || checkCell(piece, dir, x, y - 1, true)
                        || checkCell(piece, dir, x - 1, y, false)
                        || checkCell(piece, dir, x - 1, y + 1, true)
                        || checkCell(piece, dir, x - 1, y - 1, true))
                    return true;
                return false;
            // Any other direction, such as 4, is stopped only by the outer ring check.
            default:
                return false;
        }
    }

    private boolean checkCell(int piece, int dir, int x, int y, boolean diagonal) {
        // -999 marks a half-cell holding two or more pieces, so every piece there is scanned;
        // otherwise the cached occupant is tested directly. An empty cell holds 0, whose type
        // reads as -1 and matches none of the types that block, so it never blocks.
        if (PuzzleGame.cellOccupants[x][y] != -999)
            return blocks(piece, PuzzleGame.cellOccupants[x][y], dir);
        for (int i = 0; i < pieceCount; i++) {
            if (xOf(pieces[i]) == x && yOf(pieces[i]) == y && blocks(piece, pieces[i], dir))
                return true;
        }
        return false;
    }

    /**
     * Answers whether other, found in a half-cell under test, stops piece moving in dir. The rules
     * are chosen first by the mover's type and then by the occupant's type and state.
     */
    final boolean blocks(int piece, int other, int dir) {
        int type = typeOf(piece);
        int otherType = typeOf(other);

        switch (type) {
            case 1:
            case 3:
            case 16:
                // Exceptions for the three types: the occupant is passable when it is in state 18,
                // or for a type 16 mover when it equals PuzzleGame.selectedId, pendingAction is 12
                // to 15, and the two lie less than 2 half-cells apart by Manhattan distance.
                if ((type == 16 && other == PuzzleGame.selectedId && PuzzleGame.pendingAction >= 12
                        && PuzzleGame.pendingAction <= 15
                        && Math.abs(xOf(other) - xOf(piece)) + Math.abs(yOf(other) - yOf(piece)) < 2)
                        || stateOf(other) == 18)
                    return false;
                // Type 5 stops everything in this group until keyTaken, unless it is in state 2,
                // 12 or 14. After keyTaken it stops only types 1 and 3, unless it is in state 3,
                // 13 or 15. This lets a type 16 mover reach it.
                if (otherType == 17 || otherType == 26 || otherType == 22 || otherType == 23
                        || otherType == 24 || otherType == 16 || otherType == 28
                        || (otherType == 9 && (type == 1 || type == 3))
                        || (otherType == 10 && (type == 1 || type == 3))
                        || (otherType == 8 && (type == 1 || type == 3))
                        || otherType == 25 || otherType == 27
                        || (otherType == 5 && (!PuzzleGame.keyTaken && stateOf(other) != 2
                        && stateOf(other) != 12 && stateOf(other) != 14
                        || PuzzleGame.keyTaken
                        && (type == 3 || type == 1)
                        && stateOf(other) != 3 && stateOf(other) != 13
                        && stateOf(other) != 15))
                        || otherType == 3
                        || (otherType == 1 && stateOf(other) != 17))
                    return true;
                // Past the list, only a type 16 mover meeting a real type 0 piece can still be
                // stopped.
                if (otherType != 0 || type != 16)
                    return false;
                // Maps the low two state bits to the opposite direction (0 to 1, 1 to 0, 2 to 3, 3
                // to 2). For example, state 6 has sub 2, so the piece stops a type 16 mover only
                // while it moves left.
                int sub = stateOf(other) & 3;
                int facing;
                switch (sub) {
                    case 0:
                        facing = 1;
                        break;

                    case 1:
                        facing = 0;
                        break;

                    case 2:
                        facing = 3;
                        break;

                    default:
                        facing = 2;
                        break;
                }
                if (facing != dir)
                    return false;
                return true;

            // Type 19 is never stopped by an occupant, only by map kinds.
            case 19:
                return false;

            // Unlike the default case, movers of type 20 or 21 are not stopped by types 16, 27 or
            // 28, and type 5 lets them pass in states 2, 12 and 14.
            case 20:
            case 21:
                return otherType == 17 || otherType == 26 || otherType == 22
                        || otherType == 23 || otherType == 24 || otherType == 8
                        || otherType == 25 || otherType == 10 || otherType == 9
                        || (otherType == 5 && stateOf(other) != 2 && stateOf(other) != 12
                        && stateOf(other) != 14)
                        || otherType == 3 || otherType == 1;

            // A type 24 mover is stopped by a type 16 piece only when that piece could itself move
            // in dir and the two differ in y. A type 25 mover is stopped by every type 16 piece.
            default:
                return otherType == 17 || otherType == 26 || otherType == 22
                        || otherType == 23 || otherType == 24
                        || otherType == 8 || otherType == 25
                        || (otherType == 16 && type == 24 && !isBlocked(other, dir, xOf(other), yOf(other))
                        && Math.abs(yOf(piece) - yOf(other)) > 0)
                        || (otherType == 16 && type == 25) || otherType == 10 || otherType == 9
                        || otherType == 27
                        || (otherType == 5 && stateOf(other) != 2 && stateOf(other) != 3
                        && stateOf(other) != 12 && stateOf(other) != 13 && stateOf(other) != 14
                        && stateOf(other) != 15)
                        || otherType == 28 || otherType == 3 || otherType == 1;
        }
    }

    /**
     * True means the map cell kind stops this piece, which is how isBlocked uses it. Kind 6 and
     * any unlisted kind always stop it.
     */
    private static boolean cellBlocks(int piece, int kind) {
        int type = typeOf(piece);
        int state = stateOf(piece);
        switch (kind) {
            case 0:
                // Kinds 0 and 2 stop only a type 1 piece in states 8 to 11.
                if (type == 1 && (state == 8 || state == 9 || state == 11 || state == 10))
                    return true;
                return false;

            case 1:
                // Kind 1 stops types 22, 23, 24, 25 and 28 whatever their state.
                if (type == 22 || type == 23 || type == 24 || type == 25 || type == 28)
                    return true;
                return false;

            case 2:
                if (type == 1 && (state == 8 || state == 9 || state == 11 || state == 10))
                    return true;
                return false;

            case 3:
                // This reduces to the following: types 1, 19, 20 and 21 pass, any other type
                // passes only in state 12, and type 24 is always stopped.
                if (type != 19 && type != 20 && type != 21 && state != 12 && type != 1
                        && (state != 8 && state != 9 && state != 11 && state != 10 || type != 1)
                        || type == 24)
                    return true;
                return false;

            case 4:
                // This reduces to the following: types 19, 20 and 21 pass, and so does any type
                // other than 1 in state 12; a type 1 piece is stopped even in state 12.
                if (type == 19 || type == 20 || type == 21 || state == 12
                        && (type != 1 || state != 12))
                    return false;
                return true;

            case 5:
                // Kind 5 lets only types 20 and 21 through.
                if (type == 20 || type == 21)
                    return false;
                return true;

            case 6:
                return true;
        }
        return true;
    }

    /**
     * Returns 0, which reads as type -1, when no live piece has that slot.
     */
    public static int pieceAtSlot(int slot) {
        for (int i = 0; i < pieceCount; i++) {
            if (slotOf(pieces[i]) == slot)
                return pieces[i];
        }
        return 0;
    }

    /**
     * Returns 0 both when the piece is at index 0 and when none matches.
     */
    public static int indexOfSlot(int slot) {
        for (int i = 0; i < pieceCount; i++) {
            if (slotOf(pieces[i]) == slot)
                return i;
        }
        return 0;
    }

    /**
     * Finds the first index with that type; as with indexOfSlot, a miss also returns 0.
     */
    public static int indexOfType(int type) {
        for (int i = 0; i < pieceCount; i++) {
            if (typeOf(pieces[i]) == type)
                return i;
        }
        return 0;
    }

    /**
     * Removes nothing yet. Each piece at the half-cell is queued, and flushQueue deletes them
     * later, subject to the 16-entry queue limit.
     */
    public final void removeAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (xOf(pieces[i]) == x && yOf(pieces[i]) == y)
                queueUpdate(pieces[i]);
        }
    }

    /**
     * True when any live piece of type 17 sits at that half-cell.
     */
    public static boolean hasGoalAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (typeOf(pieces[i]) == 17 && xOf(pieces[i]) == x && yOf(pieces[i]) == y)
                return true;
        }
        return false;
    }

    /**
     * Tests for type 0 pieces at that half-cell; empty slots beyond pieceCount are not scanned.
     */
    public static boolean hasStartAt(int x, int y) {
        for (int i = 0; i < pieceCount; i++) {
            if (typeOf(pieces[i]) == 0 && xOf(pieces[i]) == x && yOf(pieces[i]) == y)
                return true;
        }
        return false;
    }

    /**
     * Rebuilds one cache entry from pieces: 0 when nothing is there, the piece int when one is
     * there, and -999 as soon as a second match is found.
     */
    private static void refreshCell(int x, int y) {
        PuzzleGame.cellOccupants[x][y] = 0;
        for (int i = 0; i < pieceCount; i++) {
            if (xOf(pieces[i]) == x && yOf(pieces[i]) == y) {
                if (PuzzleGame.cellOccupants[x][y] != 0) {
                    PuzzleGame.cellOccupants[x][y] = -999;
                    return;
                }
                PuzzleGame.cellOccupants[x][y] = pieces[i];
            }
        }
    }

    /**
     * The slot argument is used as the index into pieces where the updated int is written. Map
     * state and type-specific states may change even when the move is refused.
     */
    public final void movePiece(int piece, int dir, int toX, int toY, int slot) {
        // These are taken before any state change; saveState is tested again after the move.
        int fromX = xOf(piece);
        int fromY = yOf(piece);
        int type = typeOf(piece);
        int saveState = stateOf(piece);

        // States change before isBlocked because cellBlocks and blocks read the moving piece's
        // state. Even x and even y mean the piece sits exactly on one map cell.
        if (type == 3 && (toX & 1) == 0 && (toY & 1) == 0)
            setState(piece, 4);

        // Type 1 enters state 12 on every aligned cell. Other types except 24 leave states 13 to
        // 16 for 12 only when aligned.
        if (type == 1) {
            if ((toX & 1) == 0 && (toY & 1) == 0)
                setState(piece, 12);
        } else if (type != 24 && saveState > 12 && saveState <= 16 && (toX & 1) == 0 && (toY & 1) == 0)
            setState(piece, 12);

        // isBlocked tests the target against the state just set, so a piece that lands aligned is
        // judged in state 12 or 4.
        if (!isBlocked(piece, dir, toX, toY)) {
            // A single cached occupant at the origin is this piece, so zeroing it is enough. A
            // shared cell is rebuilt instead, after the new position is stored in pieces so that
            // refreshCell no longer counts the mover there.
            if (PuzzleGame.cellOccupants[fromX][fromY] != -999) {
                PuzzleGame.cellOccupants[fromX][fromY] = 0;
                piece = withY(withX(piece, toX), toY);
            } else {
                piece = withY(withX(piece, toX), toY);
                pieces[slot] = piece;
                refreshCell(fromX, fromY);
            }

            // The cache entry is read before being overwritten, so the interaction sees the
            // previous occupant or -999. Pieces queued during it stay counted until flushQueue.
            if (PuzzleGame.cellOccupants[toX][toY] != 0)
                resolveInteraction(piece, PuzzleGame.cellOccupants[toX][toY]);

            // A second occupant turns the entry into -999 rather than replacing the first piece.
            if (PuzzleGame.cellOccupants[toX][toY] == 0)
                PuzzleGame.cellOccupants[toX][toY] = piece;
            else
                PuzzleGame.cellOccupants[toX][toY] = -999;

            pieces[slot] = piece;
            // The cursor follows every successful type 16 move.
            if (type == 16) {
                PuzzleGame.cursorX = toX;
                PuzzleGame.cursorY = toY;
            }

            // reactToMove runs only once the piece is aligned on the axis it moves along, even y
            // for vertical moves and even x for horizontal ones; types 24 and 28 react on every
            // step.
            if (type == 28 || type == 24
                    || (toY & 1) == 0 && (dir == 0 || dir == 1)
                    || (toX & 1) == 0 && (dir == 3 || dir == 2)) {
                reactToMove(piece, dir, toX, toY, slot);
            }
        } else if (type == 16) {
            PuzzleGame.blocked = false;

            if (PuzzleGame.pendingAction == 35) {
                setState(piece, 1);
                PuzzleGame.pendingAction = 1;
            }

            if (PuzzleGame.pendingAction == 34) {
                setState(piece, 0);
                PuzzleGame.pendingAction = 0;
            }

            pieces[slot] = piece;
            PuzzleGame.cursorX = toX;
            PuzzleGame.cursorY = toY;
        } else if (type == 3) {
            setState(piece, 4);
        } else if (type == 19 || type == 20) {
            queueUpdate(piece);
        }

        // This runs whether or not the move succeeded, and is keyed to the state before the call.
        if ((type == 25 || type == 22 || type == 23 || type == 26)
                && saveState >= 13 && saveState <= 16)
            setState(piece, 12);

        // Example: toX = 5, toY = 4 tests map cells (2, 2) and (3, 2). When both are kind 3 or 4,
        // the piece enters state 18 and the first cell becomes kind 1. This uses the target even
        // when the move was refused.
        if (type == 1
                && (PuzzleGame.cellTypes[toX >> 1][toY >> 1] == 3 || PuzzleGame.cellTypes[toX >> 1][toY >> 1] == 4)
                && (PuzzleGame.cellTypes[toX + 1 >> 1][toY + 1 >> 1] == 3 || PuzzleGame.cellTypes[toX + 1 >> 1][toY + 1 >> 1] == 4)) {
            setState(piece, 18);
            PuzzleGame.cellTypes[toX >> 1][toY >> 1] = 1;
        }
    }

    /**
     * Picks the next state for a piece that has just moved. Several branches wait for
     * PuzzleGame.isAnimating to turn false before changing the state.
     */
    public final void reactToMove(int piece, int dir, int x, int y, int slotOld) {
        // In state 18, pieces other than type 1 are queued for removal once their animation ends;
        // type 1 stays.
        if (stateOf(piece) == 18) {
            if (!PuzzleGame.isAnimating(piece) && typeOf(piece) != 1)
                queueUpdate(piece);
            return;
        }

        // States 13..16 persist only while the animation runs and otherwise fall back to 12; types
        // 24, 27 and 28 are exempt.
        if (typeOf(piece) != 28 && typeOf(piece) != 27 && typeOf(piece) != 24
                && stateOf(piece) >= 13 && stateOf(piece) <= 16) {
            if (PuzzleGame.isAnimating(piece))
                return;
            setState(piece, 12);
            return;
        }

        switch (typeOf(piece)) {
            case 1:
                // A type 1 piece in state 17 enters state 18 on map kind 3 and turns that cell to
                // kind 1; elsewhere it is queued for removal.
                if (stateOf(piece) == 17) {
                    if (PuzzleGame.cellTypes[x >> 1][y >> 1] == 3) {
                        setState(piece, 18);
                        PuzzleGame.cellTypes[x >> 1][y >> 1] = 1;
                    } else {
                        queueUpdate(piece);
                    }
                }

                if (!PuzzleGame.isAnimating(piece) && (stateOf(piece) >= 13 && stateOf(piece) <= 14))
                    piece = setState(piece, 12);
                if (!PuzzleGame.isAnimating(piece) && (stateOf(piece) == 16 || stateOf(piece) == 15))
                    setState(piece, 12);
                break;

            case 20:
                // Example: a piece at (5, 5) with the cursor at (6, 4) lies within one half-cell
                // on both axes, so it is removed and the failure path runs.
                if (Math.abs(PuzzleGame.cursorX - x) <= 1 && Math.abs(PuzzleGame.cursorY - y) <= 1) {
                    queueUpdate(piece);
                    PuzzleGame.triggerFailure();
                }
                break;

            case 22:
            case 23:
            case 25:
            case 26:
                // Skipped only while the piece is in state 12 and still animating.
                if ((stateOf(piece) != 12 || !PuzzleGame.isAnimating(piece))) {
                    // State 17 becomes 18 when the animation ends, and nothing else happens on
                    // this move.
                    if (stateOf(piece) == 17) {
                        if (!PuzzleGame.isAnimating(piece))
                            setState(piece, 18);
                        break;
                    }
                    if (!PuzzleGame.allPickedUp && 23 == typeOf(piece)) {
                        // While pickups remain, type 23 takes state dir + 4, range 4..7; a
                        // direction of 4 counts as 0.
                        if (dir == 4)
                            dir = 0;
                        setState(piece, dir + 4);
                        break;
                    }
                    if (typeOf(piece) == 26) {
                        // Equals state & 3 for the non-negative states used here; for example
                        // state 6 gives 2.
                        int base = stateOf(piece) - (stateOf(piece) >> 2 << 2);
                        // Leaving state 12 restores the state that resolveInteraction saved from
                        // the type 19 contact.
                        if (stateOf(piece) == 12) {
                            if (!PuzzleGame.isAnimating(piece))
                                setState(piece, savedSubtype);
                        } else {
                            // States 8 to 11 drop to 0 to 3 after the animation; for example 10
                            // becomes 2.
                            if (stateOf(piece) >= 8 && stateOf(piece) <= 11) {
                                if (!PuzzleGame.isAnimating(piece))
                                    setState(piece, stateOf(piece) - 8);
                            } else if (!PuzzleGame.allPickedUp)
                                setState(piece, base + 4);
                            else
                                switch (base) {
                                    // Once all pickups are taken the piece switches to 8 + base and
                                    // queues an effect only when the cursor lies straight ahead in
                                    // its facing direction, in the same column or row; otherwise
                                    // it stays at base.
                                    case 0:
                                        if (PuzzleGame.cursorY - y < 0 && PuzzleGame.cursorX - x == 0) {
                                            setState(piece, 8);
                                            PuzzleGame.enqueueEffect(base, x, y);
                                            break;
                                        }
                                        setState(piece, 0);
                                        break;

                                    case 1:
                                        if (PuzzleGame.cursorY - y > 0 && PuzzleGame.cursorX - x == 0) {
                                            setState(piece, 9);
                                            PuzzleGame.enqueueEffect(base, x, y);
                                            break;
                                        }
                                        setState(piece, 1);
                                        break;

                                    case 2:
                                        if (PuzzleGame.cursorX - x > 0 && PuzzleGame.cursorY - y == 0) {
                                            setState(piece, 10);
                                            PuzzleGame.enqueueEffect(base, x, y);
                                            break;
                                        }
                                        setState(piece, 2);
                                        break;

                                    case 3:
                                        if (PuzzleGame.cursorX - x < 0 && PuzzleGame.cursorY - y == 0) {
                                            setState(piece, 11);
                                            PuzzleGame.enqueueEffect(base, x, y);
                                            break;
                                        }
                                        setState(piece, 3);
                                        break;
                                }
                        }
                        break;
                    }
                    // Types 22, 23 and 25 reach chooseState, with type 23 only after all pickups
                    // are taken. Type 25 in states 8 to 11 and states 13 to 18 keep their state.
                    if ((typeOf(piece) != 25 || stateOf(piece) < 8 || stateOf(piece) > 11)
                            && stateOf(piece) != 18
                            && (stateOf(piece) < 13 || stateOf(piece) > 16))
                        chooseState(piece, dir, x, y);
                }
                break;

            case 27:
            case 28:
                // States 8 to 11 fall back to 4 to 7 on the next move; for example 9 becomes 5.
                if (stateOf(piece) >= 8 && stateOf(piece) <= 11)
                    setState(piece, stateOf(piece) - 4);
                else if (canSlide(0, x, y)) {
                    setState(piece, 8);
                    PuzzleGame.triggerFailure();
                } else if (canSlide(1, x, y)) {
                    setState(piece, 9);
                    PuzzleGame.triggerFailure();
                } else if (canSlide(2, x, y)) {
                    setState(piece, 10);
                    PuzzleGame.triggerFailure();
                } else if (canSlide(3, x, y)) {
                    setState(piece, 11);
                    PuzzleGame.triggerFailure();
                } else if (typeOf(piece) == 28) {
                    boolean upClear = !isBlocked(piece, 0, x, y - 1);
                    boolean downClear = !isBlocked(piece, 1, x, y + 1);
                    boolean rightClear = !isBlocked(piece, 2, x + 1, y);
                    boolean leftClear = !isBlocked(piece, 3, x - 1, y);
                    switch (dir) {
                        case 0:
                            if (upClear)
                                setState(piece, 0);
                            else
                                setState(piece, 1);
                            break;

                        case 1:
                            if (downClear)
                                setState(piece, 1);
                            else
                                setState(piece, 0);
                            break;

                        case 2:
                            if (rightClear)
                                setState(piece, 2);
                            else
                                setState(piece, 3);
                            break;

                        case 3:
                            if (leftClear)
                                setState(piece, 3);
                            else
                                setState(piece, 2);
                            break;
                    }
                } else if (typeOf(piece) == 27) {
                    // Within one column of the cursor the piece takes 13 or 14, else within one row
                    // 15 or 16, else it keeps its state.
                    boolean targetAbove = PuzzleGame.cursorY - y < 0;
                    boolean targetRight = PuzzleGame.cursorX - x > 0;
                    if (Math.abs(PuzzleGame.cursorX - x) <= 1) {
                        if (targetAbove)
                            setState(piece, 13);
                        else
                            setState(piece, 14);
                    } else if (Math.abs(PuzzleGame.cursorY - y) <= 1) {
                        if (targetRight)
                            setState(piece, 15);
                        else
                            setState(piece, 16);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * True when the cursor lies within one half-cell of the straight line from (x, y) in direction
     * dir, on that side, and no step toward it is blocked for the probe. Example: dir
     * 0, y = 6, cursorY = 3 tests pos 6, 5 and 4; when y equals cursorY the loop is empty and the
     * result is true.
     */
    private boolean canSlide(int dir, int x, int y) {
        // The probe is a type 21 piece at (x, y) with slot bits 0. isBlocked therefore applies
        // type 21 rules, with the state stored for slot 0, and the two set calls zero slot 0's arg
        // and link.
        int probe = setLink(setArg(withType(withY(withX(0, x), y), 21), 0), 0);
        switch (dir) {
            case 0:
                // The cursor must be within one half-column and not below y.
                if (1 < Math.abs(PuzzleGame.cursorX - x) || y < PuzzleGame.cursorY)
                    return false;
                for (int pos = y; pos > PuzzleGame.cursorY; pos--)
                    if (isBlocked(probe, 0, x, pos))
                        return false;
                return true;

            case 1:
                if (Math.abs(PuzzleGame.cursorX - x) > 1 || y > PuzzleGame.cursorY)
                    return false;
                // Example: y = 3, cursorY = 6 tests pos 3, 4 and 5 moving down.
                for (int pos = y; pos < PuzzleGame.cursorY; pos++)
                    if (isBlocked(probe, 1, x, pos))
                        return false;
                return true;

            case 2:
                // Horizontal cases swap the roles: the cursor must be within one half-row and on
                // the tested side of x.
                if (1 < Math.abs(PuzzleGame.cursorY - y) || x > PuzzleGame.cursorX)
                    return false;
                for (int pos = x; pos < PuzzleGame.cursorX; pos++)
                    if (isBlocked(probe, 2, pos, y))
                        return false;
                return true;

            case 3:
                if (Math.abs(PuzzleGame.cursorY - y) > 1 || x < PuzzleGame.cursorX)
                    return false;
                for (int pos = x; pos > PuzzleGame.cursorX; pos--)
                    if (isBlocked(probe, 3, pos, y))
                        return false;
                return true;
        }
        return false;
    }

    /**
     * Chooses a direction state from 0 to 3 toward the cursor, based on the current heading and
     * which neighbouring half-cells are clear. Types 25, 22 and 23 may then be overridden to 8 to
     * 11 near the cursor.
     */
    private void chooseState(int piece, int heading, int x, int y) {
        boolean targetAbove = PuzzleGame.cursorY - y < 0;
        boolean targetRight = PuzzleGame.cursorX - x > 0;
        // Each test looks at the adjacent half-cell in that direction, as if the piece were
        // stepping there.
        boolean upClear = !isBlocked(piece, 0, x, y - 1);
        boolean downClear = !isBlocked(piece, 1, x, y + 1);
        boolean rightClear = !isBlocked(piece, 2, x + 1, y);
        boolean leftClear = !isBlocked(piece, 3, x - 1, y);

        // Types 22 and 23 keep states 8 to 11 untouched.
        if ((typeOf(piece) == 22 || typeOf(piece) == 23)
                && stateOf(piece) >= 8 && stateOf(piece) <= 11)
            return;

        // This stays 4 when the heading is outside 0 to 3 after the conversion below.
        int newState = 4;

        // Heading 4 means reuse the direction stored in the low two state bits; for example state
        // 7 gives heading 3.
        if (heading == 4)
            heading = stateOf(piece) - (stateOf(piece) >> 2 << 2);

        // Type 22 holds states 21 and 22 while the half-cell to the right or to the left stays
        // clear.
        if (typeOf(piece) == 22 && stateOf(piece) == 21 && rightClear)
            newState = 21;
        else if (typeOf(piece) == 22 && stateOf(piece) == 22 && leftClear)
            newState = 22;
        else {
            switch (heading) {
                // Example for heading 0 with the target above: up blocked, target to the right and
                // right clear gives state 2. If every direction is blocked the result is 4 +
                // heading, here 4.
                case 0:
                    if (targetAbove) {
                        if (upClear)
                            newState = 0;
                        else if (targetRight && rightClear)
                            newState = PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 21 : 2;
                        else if (leftClear)
                            newState = !targetRight && PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 22 : 3;
                        else if (rightClear)
                            newState = 2;
                        else if (downClear)
                            newState = 1;
                        else
                            newState = 4;
                    } else if (targetRight && rightClear)
                        newState = PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 21 : 2;
                    else if (!targetRight && leftClear)
                        newState = PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 22 : 3;
                    else if (upClear)
                        newState = 0;
                    else if (rightClear)
                        newState = 2;
                    else if (leftClear)
                        newState = 3;
                    else if (downClear)
                        newState = 1;
                    else
                        newState = 4;
                    break;

                case 1:
                    // Mirrors case 0 for heading down; all directions blocked gives 5.
                    if (!targetAbove) {
                        if (downClear)
                            newState = 1;
                        else if (targetRight && rightClear)
                            newState = PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 21 : 2;
                        else if (leftClear)
                            newState = !targetRight && PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 22 : 3;
                        else if (rightClear)
                            newState = 2;
                        else if (upClear)
                            newState = 0;
                        else
                            newState = 5;
                    } else if (targetRight && rightClear)
                        newState = PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 21 : 2;
                    else if (!targetRight && leftClear)
                        newState = !targetRight && PuzzleGame.cursorY - y == 0 && typeOf(piece) == 22 ? 22 : 3;
                    else if (downClear)
                        newState = 1;
                    else if (rightClear)
                        newState = 2;
                    else if (leftClear)
                        newState = 3;
                    else if (upClear)
                        newState = 0;
                    else
                        newState = 5;
                    break;

                case 2:
                    // Example for heading 2: target right but right blocked, target above and up
                    // clear gives 0. If all four are blocked the result is 6.
                    if (targetRight) {
                        if (rightClear)
                            newState = 2;
                        else if (targetAbove && upClear)
                            newState = 0;
                        else if (downClear)
                            newState = 1;
                        else if (upClear)
                            newState = 0;
                        else if (leftClear)
                            newState = 3;
                        else
                            newState = 6;
                    } else if (targetAbove && upClear)
                        newState = 0;
                    else if (!targetAbove && downClear)
                        newState = 1;
                    else if (rightClear)
                        newState = 2;
                    else if (downClear)
                        newState = 1;
                    else if (upClear)
                        newState = 0;
                    else if (leftClear)
                        newState = 3;
                    else
                        newState = 6;
                    break;

                case 3:
                    // Mirrors case 2 for heading left; all directions blocked gives 7.
                    if (!targetRight) {
                        if (leftClear)
                            newState = 3;
                        else if (targetAbove && upClear)
                            newState = 0;
                        else if (downClear)
                            newState = 1;
                        else if (upClear)
                            newState = 0;
                        else if (rightClear)
                            newState = 2;
                        else
                            newState = 7;
                    } else if (targetAbove && upClear)
                        newState = 0;
                    else if (!targetAbove && downClear)
                        newState = 1;
                    else if (leftClear)
                        newState = 3;
                    else if (downClear)
                        newState = 1;
                    else if (upClear)
                        newState = 0;
                    else if (rightClear)
                        newState = 2;
                    else
                        newState = 7;
                    break;
            }
        }

        // Within Manhattan distance 2, type 25 faces the cursor along the axis with the larger
        // gap, and ties go vertical. For example, at (10, 10) with the cursor at (12, 11), dy 1 <
        // dx 2 and dx > 0, so the state is 10.
        if (typeOf(piece) == 25
                && (Math.abs(PuzzleGame.cursorX - x) + Math.abs(PuzzleGame.cursorY - y)) <= 2) {
            if ((Math.abs(PuzzleGame.cursorY - y) < Math.abs(PuzzleGame.cursorX - x) && PuzzleGame.cursorX - x > 0))
                newState = 10;
            else if (Math.abs(PuzzleGame.cursorY - y) < Math.abs(PuzzleGame.cursorX - x))
                newState = 11;
            else if (PuzzleGame.cursorY - y > 0)
                newState = 9;
            else
                newState = 8;
        }

        // Within distance 1, types 22 and 23 take heading + 8, where the heading is the one
        // possibly derived from the state above.
        if ((typeOf(piece) == 22 || typeOf(piece) == 23)
                && (Math.abs(PuzzleGame.cursorX - x) + Math.abs(PuzzleGame.cursorY - y)) <= 1)
            newState = heading + 8;

        setState(piece, newState);
    }

    /**
     * Handles the mover first landing on the occupant second, or on -999 for a shared half-cell.
     * Most outcomes queue a piece for removal and set blocked, which stops any later interaction.
     */
    private void resolveInteraction(int first, int second) {
        // Pieces whose slot is already queued for removal take no part.
        if (blocked || conflictsWithQueued(first) || second != -999 && conflictsWithQueued(second))
            return;

        int type1 = typeOf(first);
        int type2 = typeOf(second);

        // A shared cell is split into one call per other piece there. The mover is excluded
        // because its stored int may already carry the new position.
        if (second == -999) {
            int sx = xOf(first);
            int sy = yOf(first);
            for (int i = 0; i < pieceCount; i++) {
                if (xOf(pieces[i]) == sx && yOf(pieces[i]) == sy && pieces[i] != first)
                    resolveInteraction(first, pieces[i]);
            }
            return;
        }

        switch (type1) {
            case 16:
                // A type 16 mover collects types 9 and 10. Both lower pickupsLeft, and type 9 also
                // lowers gemsLeft and adds 2 to bonusCount.
                if (type2 == 9 || type2 == 10) {
                    blocked = true;
                    PuzzleGame.requestRepaint();
                    PuzzleGame.repaintNeeded = true;
                    PuzzleGame.needsRedraw = true;
                    queueUpdate(second);
                    PuzzleGame.pickupsLeft--;
                    if (type2 == 9)
                        PuzzleGame.gemsLeft--;
                    PuzzleGame.updateMenuIcons();
                    if (PuzzleGame.pickupsLeft < 1) {
                        PuzzleGame.allPickedUp = true;
                        // When the last pickup is taken, the first type 8 piece goes from state 0
                        // to 4, or otherwise to 3.
                        int key = pieces[indexOfType(8)];
                        if (stateOf(key) == 0)
                            setState(key, 4);
                        else
                            setState(key, 3);
                        // While running, type 23 pieces drop from states 4 to 7 back to 0 to 3.
                        if (PuzzleGame.running) {
                            for (int n = 0; n < pieceCount; n++) {
                                if (typeOf(pieces[n]) == 23 && stateOf(pieces[n]) >= 4 && stateOf(pieces[n]) <= 7)
                                    setState(pieces[n], stateOf(pieces[n]) - 4);
                            }
                        }
                    }
                    if (type2 == 9)
                        PuzzleGame.bonusCount += 2;
                }
                // Type 8 can be taken only after all pickups. Taking it sets keyTaken and advances
                // the first type 5 piece's state by one.
                if (type2 == 8 && PuzzleGame.allPickedUp) {
                    blocked = true;
                    queueUpdate(second);
                    PuzzleGame.keyTaken = true;
                    int gate = pieces[indexOfType(5)];
                    setState(gate, stateOf(gate) + 1);
                }
                if (type2 == 5 && PuzzleGame.keyTaken) {
                    PuzzleGame.finishLevel();
                    blocked = true;
                    // Example: levels 1 to 5 set toggle 0 and levels 6 to 10 set toggle 1.
                    TextDialog.toggles[(PuzzleGame.levelNumber - 1) / 5] = true;
                }
                // Types 22, 23 and 20 cause failure unless they are in state 18; type 20 is also
                // removed.
                if ((type2 == 22 || type2 == 23 || type2 == 20) && stateOf(second) != 18) {
                    if (type2 == 20)
                        queueUpdate(second);
                    PuzzleGame.triggerFailure();
                    blocked = true;
                }
                PuzzleGame.blocked = false;
                break;

            case 19:
                // Type 25 counts here only outside states 8 to 11; in those states it falls to the
                // branch below, which removes the type 19 piece.
                if (type2 == 1 || type2 == 23 || type2 == 22
                        || (type2 == 25 && (stateOf(second) < 8 || stateOf(second) > 11))
                        || type2 == 26) {
                    // In state 12, type 1 becomes 21 and the others become 17, and the type 19
                    // piece is used up.
                    if (stateOf(second) == 12) {
                        if (type2 == 1)
                            setState(second, 21);
                        else
                            setState(second, 17);
                        queueUpdate(first);
                        blocked = true;
                    } else if (type2 == 1) {
                        // Type 1 goes from state 0 to 21, and from any other state except 18 to 0.
                        // In state 18 nothing happens and the type 19 piece stays.
                        if (stateOf(second) == 0) {
                            setState(second, 21);
                            queueUpdate(first);
                            blocked = true;
                        } else if (stateOf(second) != 18) {
                            setState(second, 0);
                            queueUpdate(first);
                            blocked = true;
                        }
                    } else {
                        // Types 22, 23, 25 and 26 in state 17 or 18 leave both pieces as they are.
                        if (stateOf(second) == 18 || stateOf(second) == 17) {
                            if (type2 == 1 || stateOf(second) == 17 || stateOf(second) == 18)
                                break;
                            queueUpdate(first);
                            blocked = true;
                            break;
                        }
                        // The state of a type 26 piece is kept so reactToMove can restore it when
                        // the piece leaves state 12.
                        if (type2 == 26)
                            savedSubtype = stateOf(second);
                        setState(second, 12);
                        PuzzleGame.dragging = false;
                        PuzzleGame.clearStatus();
                        queueUpdate(first);
                        blocked = true;
                    }
                } else if (type2 == 28 || type2 == 24 || type2 == 25 || type2 == 17
                        || type2 == 10 || type2 == 3) {
                    queueUpdate(first);
                    blocked = true;
                }
                break;

            case 20:
            case 21:
                // Types 20 and 21 cause failure on a type 16 piece; against the listed occupants
                // they are only removed themselves.
                if (type2 == 16) {
                    PuzzleGame.triggerFailure();
                    queueUpdate(first);
                    blocked = true;
                } else if (type2 == 17 || type2 == 3 || type2 == 1 || type2 == 10
                        || type2 == 9 || type2 == 27 || type2 == 23 || type2 == 22
                        || type2 == 25 || type2 == 26 || type2 == 28
                        || type2 == 8) {
                    queueUpdate(first);
                    blocked = true;
                }
                break;

            default:
                // Any other mover type is retried with the roles swapped; for example, a type 9
                // landing on a type 16 piece is handled as 16 landing on 9.
                if (!resolving) {
                    resolving = true;
                    resolveInteraction(second, first);
                    resolving = false;
                }
                break;
        }
    }

    public static int addPiece(int x, int y, int type, int state) {
        // With 48 live pieces, nothing is added and -1 is returned.
        if (pieceCount >= 48)
            return -1;

        // The new slot equals pieceCount, and flushQueue keeps slots numbered 0 to pieceCount - 1,
        // so the slot is free.
        int slot = pieceCount;
        // Types 1, 3, 4 and 17 get bit 8 set in the piece int itself.
        int flagBit = (type == 1 || type == 3 || type == 4 || type == 17) ? 1 : 0;
        // setState writes the state for this slot; a different old state there also clears arg and
        // link, and the two outer calls zero them in any case.
        int p = setLink(setArg(setState(withType((flagBit << 8 & 0x100)
                | (withSlot(withY(withX(0, x), y), slot) & ~0x100), type), state), 0), 0);

        boundsX[slot] = -999;
        boundsY[slot] = -999;
        boundsWidth[slot] = -999;
        boundsHeight[slot] = -999;
        prevBoundsX[slot] = -999;
        prevBoundsY[slot] = -999;
        prevBoundsWidth[slot] = -999;
        prevBoundsHeight[slot] = -999;
        slotDirty[slot] = true;

        // Each listed type gets a fixed param in its slot's flag word. Unlisted types keep
        // whatever param bits the slot already held.
        switch (type) {
            case 1:
                p = withParam(p, 6145);
                break;

            case 19:
            case 21:
                p = withParam(p, 6157);
                break;

            case 20:
                p = withParam(p, 1024);
                break;

            case 16:
                p = withParam(p, 6156);
                break;

            case 3:
                p = withParam(p, 6148);
                break;

            case 17:
                p = withParam(p, 6158);
                break;

            case 5:
                p = withParam(p, 6149);
                break;

            case 8:
                p = withParam(p, 6151);
                break;

            case 9:
                p = withParam(p, 6152);
                break;

            case 10:
                p = withParam(p, 6154);
                break;

            case 22:
                p = withParam(p, 6155);
                break;

            case 23:
                p = withParam(p, 6146);
                break;

            case 26:
                p = withParam(p, 6153);
                break;

            case 27:
            case 28:
                p = withParam(p, 6159);
                break;

            case 2:
                p = withParam(p, 6147);
                // A type 2 piece also turns the map cell under it into kind 0.
                PuzzleGame.cellTypes[x >> 1][y >> 1] = 0;
                break;

            case 0:
                p = withParam(p, 6144);
                break;

            case 6:
                p = withParam(p, 6150);
                break;
        }

        // The piece is appended at index pieceCount, so index and slot match until the array is
        // reordered.
        pieces[pieceCount] = p;
        pieceCount++;
        return p;
    }

    public final void queueUpdate(int piece) {
        // Duplicates are detected by the whole packed int, so the same piece at another position
        // can be queued twice.
        for (int i = 0; i < queueSize; i++) {
            if (queue[i] == piece)
                return;
        }
        if (queueSize < 16) {
            queue[queueSize] = piece;
            queueSize++;
        }
    }

    /**
     * Matches by slot, so a piece counts as queued even if its position changed after it was
     * queued.
     */
    private boolean conflictsWithQueued(int piece) {
        for (int i = 0; i < queueSize; i++) {
            if (slotOf(piece) == slotOf(queue[i]))
                return true;
        }
        return false;
    }

    /**
     * Deletes each queued piece from pieces and compacts the slots. It must run before the queued
     * ints are used again, since relabelling changes them.
     */
    public final void flushQueue() {
        for (int j = 0; j < queueSize; j++) {
            int s = slotOf(queue[j]);
            for (int i = 0; i < pieceCount; i++) {
                if (s != slotOf(pieces[i]))
                    continue;

                int ox = xOf(pieces[i]);
                int oy = yOf(pieces[i]);

                PuzzleGame.requestRepaint();
                // The piece holding the highest slot moves into the freed slot, so slots stay
                // numbered 0 to pieceCount - 1.
                int lastIndex = indexOfSlot(pieceCount - 1);
                int freedSlot = slotOf(pieces[i]);

                // Copying by slot number: the per-slot data of slot pieceCount - 1 moves to the
                // freed slot, bounds first and then flags, args and links below.
                boundsX[freedSlot] = boundsX[pieceCount - 1];
                boundsY[freedSlot] = boundsY[pieceCount - 1];
                boundsWidth[freedSlot] = boundsWidth[pieceCount - 1];
                boundsHeight[freedSlot] = boundsHeight[pieceCount - 1];
                prevBoundsX[freedSlot] = prevBoundsX[pieceCount - 1];
                prevBoundsY[freedSlot] = prevBoundsY[pieceCount - 1];
                prevBoundsWidth[freedSlot] = prevBoundsWidth[pieceCount - 1];
                prevBoundsHeight[freedSlot] = prevBoundsHeight[pieceCount - 1];
                slotDirty[freedSlot] = true;

                pieces[i] = pieces[lastIndex];
                pieceFlags[freedSlot] = pieceFlags[pieceCount - 1];
                pieceArgs[freedSlot] = pieceArgs[pieceCount - 1];
                pieceLinks[freedSlot] = pieceLinks[pieceCount - 1];

                PuzzleGame.moveAnimation(pieceCount - 1, freedSlot);

                // The copied int is relabelled to the freed slot so it reads the data just moved.
                pieces[i] = withSlot(pieces[i], freedSlot);
                PuzzleGame.isAnimating(pieces[i]);

                // Queue entries that still name the old highest slot are relabelled so later
                // passes of this loop find the moved piece.
                for (int q = 0; q < queueSize; q++) {
                    if (slotOf(queue[q]) == pieceCount - 1)
                        queue[q] = withSlot(queue[q], freedSlot);
                }

                if (typeOf(pieces[i]) == 16)
                    PuzzleGame.playerSlot = freedSlot;

                // Shifting down from lastIndex drops the original copy of the moved piece, leaving
                // its relabelled int at index i.
                for (int n = lastIndex; n < pieceCount - 1; n++)
                    pieces[n] = pieces[n + 1];

                pieces[pieceCount - 1] = 0;
                pieceCount--;

                // Any single-occupant cache entry that no longer equals the stored int is rebuilt.
                // For example, the moved piece's entry still holds its old slot bits.
                for (int n = 0; n < pieceCount; n++) {
                    int cx = xOf(pieces[n]);
                    int cy = yOf(pieces[n]);
                    if (PuzzleGame.cellOccupants[cx][cy] != -999 && PuzzleGame.cellOccupants[cx][cy] != pieces[n])
                        refreshCell(cx, cy);
                }

                // The removed piece's half-cell is rebuilt last, so it no longer lists that piece.
                refreshCell(ox, oy);
                break;
            }
        }

        // The whole queue is cleared, including entries whose slot matched no live piece.
        queueSize = 0;
    }

    /**
     * Comb sort on the raw packed ints: the gap shrinks by 197/256, about 1/1.3, a gap of 9 or 10
     * becomes 11, and it stops after a gap 1 pass with no swaps. Example: 48 pieces start at gap
     * 48 and the first pass uses 48 * 197 >> 8 = 36. Order is by y, then x, then slot, flag and
     * type; the comparison is signed, so pieces with y of 128 or more come first.
     */
    public static void sortPieces() {
        // With 0 or 1 pieces the gap starts at 1 or below and no pass runs. With 2 pieces the gap
        // becomes 2 * 197 >> 8 = 1.
        int gap = pieceCount;
        int swaps = 0;
        while (gap > 1 || swaps > 0) {
            if (gap > 1) {
                gap = gap * 197 >> 8;
                if (gap == 10 || gap == 9)
                    gap = 11;
            }
            swaps = 0;
            // Only the pieces array is reordered. Per-slot data stays where it is, so afterward
            // indexes and slots no longer match.
            for (int idx = 0; idx + gap < pieceCount; idx++) {
                if (pieces[idx] > pieces[idx + gap]) {
                    int tmp = pieces[idx];
                    pieces[idx] = pieces[idx + gap];
                    pieces[idx + gap] = tmp;
                    swaps++;
                }
            }
        }
    }
}
