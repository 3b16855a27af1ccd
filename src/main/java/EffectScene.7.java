import javax.microedition.lcdui.Graphics;

public class EffectScene {
    public static int currentMode = -1;
    public static int focusSlot = -1;
    public static int focusId = -1;
    public static int flashTimer = 0;
    public static byte[] layoutTable;
    public static int[] itemIndexes;
    public static int[] keyState;
    public static int cursorX;
    public static int frameCounter;
    public static int fadeStep;
    public static int effectMode;
    public static boolean cameraLocked;
    public static int fadeLevel;
    public static int elapsedTicks;
    public static byte[] layoutData;
    public static int drawCursor;
    public static int drawCount;
    public static Entity[] actors;
    public static int[] imageIds;
    public static ResourceLoader[] headerImages;
    public static int animIndex;
    public static int[] frameOffsets;
    public static int[] cellTable;
    public static int gameState;
    public static int flags;
    public static int pendingX;
    public static int lives;
    public static int killCount;
    public static int hitCount;
    public static int bufferedInput;
    public static int combo;
    public static char[] nameChars;
    public static int[] mapData;
    public static int hudX;
    public static int cursorX2;
    public static int cursorY;
    public static int boxWidth;
    public static int boxHeight;
    public static int ammo;
    public static int gradientSeed;
    public static int gradientStep;
    public static int animFrame;
    public static int animTimer;
    public static int colorFg;
    public static int colorBg;
    public static int activeCount;
    public static int actionTimer;
    public static int levelIndex;
    public static int eventMask;
    public static int hudSlot;
    public static short[] tildeIndices;
    public static int[] selEntryIds;
    public static int goldAmount;
    public static byte[] occupancy;
    public static int savedWidth;
    public static int savedHeight;
    public static int cellIndex;
    public static int drawIterations;
    public static int tileResId;
    public static byte[] saveData;

    /**
     * Advances one tick. It returns true only for state 0; every other path returns false.
     */
    public static boolean runFrame() {
        int unusedIndex = 0;
        Object unusedRef = null;
        if (gameState == 0) {
            updateStep();
            return true;
        }
        if ((flags & 0x80000) == 0) {
            if ((flags & 4) != 0) {
                updateLevel();
                if ((Game.flags & 2) != 0) {
                    if (Game.savedState < 27) {
                        exitLevel();
                        return false;
                    }
                    handleKey(Game.savedState);
                }
                Engine.applyText(nameChars, mapData);
                return false;
            }
            handleKeyPress();
            flushPendingEvent();
            if ((flags & 0x10) != 0) {
                if (isReady()) {
                    clearBanner();
                }
            } else if ((flags & 0x100) != 0) {
                updateEffect();
            } else {
                if (Engine.mode == 1 && (Engine.keyMask & 0x40) == 0 && activeCount > 0) {
                    return false;
                }
                switch (gameState) {
                case 1: {
                    // Scans slots 5 up to 5 + saveData[29], clamped to the array. Example:
                    // saveData[29] = 2 gives limit 8, slots 5..7. When the last scanned slot is
                    // active, saveData[29] grows, so the next frame scans one slot more.
                    int limit = 5 + saveData[29] + 1;
                    int j = 1;
                    for (int k = 0; k < 5; k++) {
                        Actor actor = (Actor) actors[k];
                        if ((actor.state & 8) != 0) {
                            actor.adjustFatigue(12);
                        }
                    }
                    ((Actor) actors[0]).update();
                    if (limit > actors.length) {
                        limit = actors.length;
                    }
                    int k;
                    for (k = 5; k < limit; k++) {
                        Actor actor = (Actor) actors[k];
                        if ((actor.state & 8) == 0) {
                            if (k < 5 || j == 0) {
                                continue;
                            }
                            if (levelIndex == 0x1C) {
                                gameState = 10;
                            } else {
                                gameState = 2;
                                computeSpeed();
                            }
                        } else if (k == limit - 1) {
                            saveData[29]++;
                        }
                        if ((actor.state & 8) != 0) {
                            actor.tickAnim();
                        }
                        // j stays 1 only while every scanned actor already has fatigue 255. Any
                        // other value clears it for the rest of the scan.
                        if (actor.fatigue != 255) {
                            j = 0;
                            actor.adjustFatigue(16);
                        }
                    }
                    // This move to state 2 needs the scan to have reached the end of the array
                    // with every scanned actor at fatigue 255.
                    if (k >= 5 && j != 0 && k == actors.length) {
                        gameState = 2;
                    }
                    // State 1 keeps bit 0x200 clear. State 2 sets it once activeCount reaches 96.
                    flags &= 0xfffffdff;
                    break;
                }
                case 10:
                    bufferedInput = 1;
                    // falls through
                case 2: {
                    if (activeCount >= 96) {
                        flags |= 0x200;
                    }
                    int step;
                    // Guards the division: 0, 1 or a negative byte all give 30. Example:
                    // saveData[29] = 3 gives 20 ticks per frame.
                    if (saveData[29] > 1) {
                        step = 60 / saveData[29];
                    } else {
                        step = 30;
                    }
                    elapsedTicks += step;
                    spreadOccupancy();
                    updateEntries();
                    if ((flags & 0x1000800) == 0 && (flags & 0x200) != 0) {
                        if ((flags & 0x30000) == 0) {
                            actionTimer++;
                            // bufferedInput must be non-zero here or the modulo throws. State 10
                            // forces it to 1, so speed is recomputed every tick.
                            if (actionTimer % bufferedInput == 0) {
                                computeSpeed();
                                flags |= 0x10000;
                            }
                        }
                        int moveCost = cellTable[cellIndex + 8] * cellTable[cellIndex + 9];
                        if ((flags & 0x10000) != 0 && (flags & 0x800000) == 0) {
                            int moved = 0;
                            // Bit 0x10000 and bit 0x20000 act as two alternating phases. At most 8
                            // failed moves are counted per frame across slots 5..33.
                            for (int slot = 5; slot < 34 && moved < 8; slot++) {
                                pendingX = cellTable[cellIndex + killCount];
                                Actor actor = (Actor) actors[slot];
                                actor.state &= 0xffffbfff;
                                if ((actor.state & 8) != 0) {
                                    if (actor.tryMove(moveCost, true)) {
                                        flags &= 0xfffeffff;
                                        flags |= 0x20000;
                                    } else {
                                        flags &= 0xfffdffff;
                                        flags |= 0x10000;
                                        killCount++;
                                        moved++;
                                        // A group ends after 8 kills, or early when pendingX has
                                        // bit 4096. Once hitCount reaches cellTable entry 10,
                                        // pendingX = 32768 switches to the return phase below.
                                        if (killCount >= 8 || (pendingX & 4096) != 0) {
                                            killCount = 0;
                                            hitCount++;
                                            if (hitCount >= cellTable[cellIndex + 10]) {
                                                flags &= 0xfffeffff;
                                                flags |= 0x20000;
                                                pendingX = 32768;
                                                break;
                                            }
                                        }
                                        // restart the scan from the first enemy slot
                                        slot = 5;
                                    }
                                }
                            }
                        }
                    }
                    // Stays 1 only if every active enemy moved successfully this tick. The phase
                    // may advance only then.
                    int allReached = 1;
                    for (int k = 0; k < 34; k++) {
                        Actor actor = (Actor) actors[k];
                        if ((actor.state & 8) != 0) {
                            if (k >= 5 && (flags & 0x20000) != 0 && (flags & 0x800000) == 0 && !actor.tryMove(cellTable[cellIndex + 8], false)) {
                                allReached = 0;
                            }
                            // While bits 0x800 or 0x1000000 are set, enemies lose fatigue instead
                            // of updating, and slots 0-4 keep updating.
                            if (k < 5 || (flags & 0x1000800) == 0) {
                                actor.update();
                            } else {
                                actor.adjustFatigue(-32);
                            }
                        }
                    }
                    if ((flags & 0x1000800) == 0 && (flags & 0x2000000) != 0 && activeCount >= 320) {
                        flags &= 0xfdffffff;
                        resetSprites(true);
                    }
                    resolveContacts();
                    resolveAttacks();
                    resolveOverlaps();
                    if ((flags & 0x20000) != 0 && (flags & 0x800000) == 0) {
                        // pendingX bit 32768 means enemies head home, with coords[10] and [11] as
                        // the home point. The phase ends and the counters reset only when every
                        // active enemy is back.
                        if ((pendingX & 32768) != 0) {
                            lives = 0;
                            killCount = 0;
                            boolean allHome = true;
                            for (int slot = 5; slot < 34; slot++) {
                                Actor actor = (Actor) actors[slot];
                                if ((actor.state & 8) != 0) {
                                    if (!(actor.coords[0] == actor.coords[10] && actor.coords[1] == actor.coords[11])) {
                                        allHome = false;
                                    } else if ((actor.state & 16384) == 0) {
                                        actor.spawn(false);
                                    }
                                }
                            }
                            if (allHome) {
                                flags &= 0xfffdffff;
                                hitCount = 0;
                                actionTimer = 0;
                            }
                        } else {
                            lives++;
                            actionTimer = 0;
                            // lives counts ticks spent in this phase. It advances after cellTable
                            // entry 9 ticks, or at once when pendingX has bit 1024, and only when
                            // all have arrived.
                            if (allReached != 0 && (lives >= cellTable[cellIndex + 9] || (pendingX & 1024) != 0)) {
                                lives = 0;
                                if ((pendingX & 0x20000) == 0) {
                                    if ((pendingX & 2048) != 0) {
                                        killCount++;
                                        if (killCount >= 8 || (pendingX & 4096) != 0) {
                                            hitCount++;
                                            if (hitCount >= cellTable[cellIndex + 10]) {
                                                flags &= 0xfffeffff;
                                                flags |= 0x20000;
                                                pendingX = 32768;
                                            }
                                            killCount = 0;
                                        }
                                    }
                                    if ((pendingX & 32768) == 0) {
                                        flags &= 0xfffdffff;
                                    }
                                }
                            }
                        }
                    }
                    // Keeps killCount in 0..7 whichever branch raised it.
                    if (killCount >= 8) {
                        killCount = 0;
                    }
                    // Ends the level when bit 0x800 or 0x1000000 is set, saveData[35] is used up,
                    // and no return phase is running. The early return skips activeCount,
                    // updateViewHeight and updateSoftKeys for this frame.
                    if ((flags & 0x1000800) != 0 && saveData[35] <= 0 && (flags & 0x20000) == 0) {
                        buildSpriteList((flags & 0x1000000) == 0);
                        if ((flags & 0x1000000) == 0) {
                            selEntryIds[0] = 0;
                        } else {
                            flags |= 0x80000000;
                        }
                        loadLevel();
                        return false;
                    }
                    activeCount++;
                    Actor actor = (Actor) actors[0];
                    // saveData[35] drops once every 32 ticks while actor 0 is at full fatigue or
                    // bit 0x800 is set.
                    if ((flags & 0x20000) == 0 && (actor.fatigue >= 255 || (flags & 0x800) != 0) && activeCount % 32 == 0) {
                        saveData[35]--;
                        break;
                    }
                    break;
                }
                case 3: {
                    flags &= 0xfbffffff;
                    Actor actor = (Actor) actors[0];
                    // Coordinates are fixed point with 8 fraction bits. Example: 0x1400 >> 8 = 20
                    // pixels. The 20x20 box is centred by the -10 offsets below.
                    cursorX2 = actor.coords[0] >> 8;
                    cursorY = actor.coords[1] >> 8;
                    boxWidth = 20;
                    boxHeight = 20;
                    cursorX2 += Engine.viewX - 10;
                    cursorY += Engine.viewY - 10;
                    startEffect(1);
                    break;
                }
                case 4: {
                    Actor actor = (Actor) actors[0];
                    flags |= 0x4000000;
                    actor.interact(true);
                    break;
                }
                // State 9 falls through. The fatigue test and scene entry below run only for state
                // 7.
                case 9:
                    ((Actor) actors[0]).interact(false);
                    moveCameraToTarget(false);
                    // falls through
                case 7: {
                    Actor actor = (Actor) actors[0];
                    actor.interact(false);
                    if ((flags & 0x8000000) != 0) {
                        copyCurrentCounter();
                    }
                    if (gameState == 7 && actor.adjustFatigue(16)) {
                        actor.state |= 0x20000;
                        tryEnterScene(true, 28);
                    }
                    Engine.centerCamera(0, actor.coords[0] >> 8, actor.coords[1] >> 8, false, true);
                    break;
                }
                case 11:
                case 12:
                    if (((Actor) actors[0]).adjustFatigue(-21)) {
                        if (gameState == 11) {
                            startEffect(0);
                            break;
                        } else {
                            startEffect(4);
                            break;
                        }
                    }
                    break;
                default:
                    break;
                }
                updateViewHeight();
            }
        } else {
            // While bit 0x80000 is set, the frame only counts animTimer down. The pending state is
            // applied once it reaches 0.
            animTimer--;
            if (animTimer <= 0) {
                setPendingState(false, 1);
            }
        }
        updateSoftKeys();
        return false;
    }

    /**
     * Each call advances the spread by one ring. A cell holding 2 marks its free neighbours whose
     * tile cost is 2 or 4, then drops to 1 and to 0 on the next call, so each cell spreads only
     * once.
     */
    public static void spreadOccupancy() {
        for (int i = 0; i < occupancy.length; i++) {
            int row;
            if (occupancy[i] == 2) {
                // mapInfo[1] is taken as the row width in cells and mapInfo[2] as the row count.
                // Example: width 16, i = 35 gives row 2, col 3.
                row = i / Engine.mapInfo[1];
                int col = i - row * Engine.mapInfo[1];
                int rowStart = row - 1;
                int colStart = col - 1;
                int rowEnd = rowStart + 3;
                int colEnd = colStart + 3;
                for (int y = rowStart; y < rowEnd; y++) {
                    if (y >= 0 && y < Engine.mapInfo[2]) {
                        for (int x = colStart; x < colEnd; x++) {
                            if (x >= 0) {
                                // x only grows from here, so the rest of this row is past the
                                // right edge.
                                if (x >= Engine.mapInfo[1]) {
                                    break;
                                }
                                int cell = y * Engine.mapInfo[1] + x;
                                // One map cell is 5120 units, which is 20 pixels after the >> 8
                                // used elsewhere. Adding 2560 below gives the cell centre.
                                int cellY = y * 5120;
                                int cellX = x * 5120;
                                if (cell != i && occupancy[cell] <= 0 && (tileCostAt(cellX, cellY, 20) == 2 || tileCostAt(cellX, cellY, 20) == 4)) {
                                    if (cell < i) {
                                        occupancy[cell] = 2;
                                    } else {
                                        // Cells after i are set to 3 because this same pass
                                        // reaches them later and lowers them to 2. Cells before i
                                        // get 2 directly. Either way the new cells spread on the
                                        // next call, not this one.
                                        occupancy[cell] = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                TileMap.setTile(Engine.layers[Engine.layerIndex << 0], col, row, 9, 0, true);
                tryAllocSlot((col * 5120 + 2560), (row * 5120 + 2560), 0, 0, 0, 0, 10, 0);
            }
            if (occupancy[i] > 0) {
                occupancy[i]--;
            }
        }
    }

    public static void paintScene(Graphics graphics) {
        // drawCursor resets only when the previous frame drew 32 or fewer entries.
        if (drawCount <= 32) {
            drawCursor = 0;
        }
        drawCount = 0;
        Engine.applyText(nameChars, mapData);
        if ((Game.flags & 64) != 0) {
            flags |= 0x100000;
        }
        if ((flags & 0x400000) != 0) {
            drawProgressBar(graphics, fadeLevel, 4, 4, true);
            return;
        }
        if ((flags & 4) != 0) {
            if ((Game.flags & 64) == 0 && (keyState[2] & 64) == 0) {
                return;
            }
            Engine.setView(savedWidth, savedHeight, false, 0, 0);
        }
        // Once the banner has drawn a frame, it sets 0x100000. After that, frames with bit 0x10
        // skip the map and draw the banner only.
        if ((flags & 0x100000) == 0 || (flags & 0x10) == 0) {
            switch (gameState) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                Engine.drawMap(0, graphics, Engine.shakeX, Engine.shakeY, false);
                if (saveData[29] != 0) {
                    drawEffect(graphics);
                }
                if (gameState == 7 || gameState == 9) {
                    drawMarkers(graphics, false);
                }
                // Border bits: 128 is left, 32 right, 16 top and 64 bottom. i and j below are the
                // right and bottom edges of the view.
                if ((Engine.borderMask & 0xf0) != 0) {
                    if (levelIndex == 0x1B) {
                        int i = Engine.viewX + Engine.viewWidth;
                        int j = Engine.viewY + Engine.viewHeight;
                        Engine.fillPattern(graphics, 0, 0, Engine.viewX, Engine.screenHeight, headerImages[1], 0, 220, 100);
                        Engine.fillPattern(graphics, i, 0, Engine.screenWidth - i, Engine.screenHeight, headerImages[1], 0, 220, 100);
                        Engine.fillPattern(graphics, 0, 0, Engine.screenWidth, Engine.viewY, headerImages[1], 0, 220, 100);
                        Engine.fillPattern(graphics, 0, j, Engine.screenWidth, Engine.screenHeight - j, headerImages[1], 0, 220, 100);
                        graphics.setColor(0);
                        graphics.drawRect(Engine.originX + Engine.viewX - 2, Engine.originY + Engine.viewY - 2, Engine.viewWidth + 3, Engine.viewHeight + 3);
                        graphics.drawRect(Engine.originX + Engine.viewX - 1, Engine.originY + Engine.viewY - 1, Engine.viewWidth + 1, Engine.viewHeight + 1);
                    } else {
                        if (levelIndex == 0x1B) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(Engine.borderColor);
                        }
                        if ((Engine.borderMask & 128) != 0) {
                            graphics.fillRect(Engine.originX, Engine.originY, Engine.viewX, Engine.screenHeight);
                        }
                        if ((Engine.borderMask & 32) != 0) {
                            graphics.fillRect(Engine.originX + Engine.viewX + Engine.viewWidth, Engine.originY, Engine.screenWidth - Engine.viewWidth - Engine.viewX, Engine.screenHeight);
                        }
                        if ((Engine.borderMask & 16) != 0) {
                            graphics.fillRect(Engine.originX, Engine.originY, Engine.screenWidth, Engine.viewY);
                        }
                        if ((Engine.borderMask & 64) != 0) {
                            graphics.fillRect(Engine.originX, Engine.originY + Engine.viewHeight + Engine.viewY, Engine.screenWidth, Engine.screenHeight - Engine.viewHeight - Engine.viewY);
                        }
                    }
                }
                // One-frame flash: the bit is cleared as soon as the screen is filled.
                if ((flags & 0x40000) != 0) {
                    flags &= 0xfffbffff;
                    graphics.setColor(animFrame);
                    graphics.fillRect(Engine.originX, Engine.originY, Engine.screenWidth, Engine.screenHeight);
                }
                if ((flags & 0x100) == 0 && ((flags & 0x1000000) != 0 || levelIndex == 0x1C)) {
                    paintHighlights(graphics);
                }
                if ((flags & 0x1000800) == 0 && (gameState == 2 || gameState == 10)) {
                    ((Actor) actors[0]).paintHud(graphics);
                }
                // Draw order sets layering. Sprites 0..11 come first, then actors 1..33, then
                // sprites 12..41 and the menu. Actor 0 goes last, on top, unless its state has bit
                // 512.
                drawSprites(graphics, 0, 12);
                for (int i = 1; i < 34; i++) {
                    Actor actor = ((Actor) actors[i]);
                    if ((actor.state & 8) != 0) {
                        actor.paint(graphics);
                    }
                }
                drawSprites(graphics, 12, 42);
                if (gameState == 10) {
                    drawMenuOptions(graphics, 12, 0, 5, 0, 0);
                }
                Actor actor = (Actor) actors[0];
                if ((actor.state & 8) != 0 && (actor.state & 512) == 0) {
                    actor.paint(graphics);
                }
                // frameOffsets holds 6 ints per level starting at 209, and entries 4 and 5 give
                // the alignment pair. Example: levelIndex 2 reads 225 and 226.
                int i = 209 + 0x6*levelIndex;
                int j = frameOffsets[i + 4];
                int k = frameOffsets[i + 5];
                if (gameState == 1 && levelIndex != 0x1C) {
                    if (saveData[levelIndex + 2] < 8) {
                        drawMenuOptions(graphics, 5, 0, 0, j, k);
                    } else {
                        drawMenuOptions(graphics, 13, 0, 0, j, k);
                    }
                } else if ((flags & 0x2000000) != 0) {
                    if (activeCount <= 64) {
                        // The negative offset slides the menu up one pixel per tick for 64 ticks.
                        // Menu 6 below slides 8 pixels per tick.
                        drawMenuOptions(graphics, 4, 0, -activeCount, 0, 0);
                    }
                } else if ((flags & 0x1000000) != 0) {
                    int menu;
                    if (saveData[levelIndex + 2] < 8) {
                        menu = 0;
                    } else if (saveData[levelIndex + 2] < 99) {
                        menu = 1;
                    } else {
                        menu = 2;
                    }
                    drawMenuOptions(graphics, menu, 0, 0, j, k);
                } else if ((flags & 0x800) != 0) {
                    int menu;
                    if (saveData[levelIndex + 2] < 8) {
                        menu = 3;
                    } else {
                        menu = 9;
                    }
                    drawMenuOptions(graphics, 3, 0, 0, j, k);
                } else if (activeCount <= 96 && (flags & 0x40000000) != 0) {
                    drawMenuOptions(graphics, 10, 0, -activeCount, 0, 0);
                } else if (gameState == 2 && activeCount <= 96 && (flags & 0x200) == 0) {
                    drawMenuOptions(graphics, 6, 0, -(activeCount << 0x3), 0, 0);
                } else if (gameState == 9 && (flags & 0x8000000) != 0) {
                    drawMenuOptions(graphics, 7, 0, 80, 0, 0);
                } else if (gameState == 7) {
                    if (saveData[saveData[1] + 2] < 8) {
                        drawMenuOptions(graphics, 11, 0, 80, 0, 0);
                    } else {
                        drawMenuOptions(graphics, 14, 0, 80, 0, 0);
                    }
                }
                // After 96 ticks menu 10 stops showing, because its bit is cleared.
                if (activeCount >= 96) {
                    flags &= 0xbfffffff;
                }
                if (gameState == 1 && ammo != 0) {
                    // The loop runs rings + 1 times. Example: ammo 40 gives rings = 2, so three
                    // frames with blend weights 0, 128 and 256.
                    int rings = 1 + ammo / 32;
                    for (int ring = 0; ring <= 1 + ammo / 32; ring++) {
                        int grow = ammo + ring;
                        Engine.drawFrame(graphics, Engine.blendColor(gradientStep, gradientSeed, ring * (256 / rings)), cursorX2 - grow, cursorY - grow, boxWidth + 2 * grow, boxHeight + 2 * grow);
                    }
                }
                paintSelectedItems(graphics);
                break;
            }
            default:
                break;
            }
        }
        if ((flags & 0x10) != 0) {
            Engine.drawBackground(graphics, Engine.tick, 0, 0);
            drawLetters(graphics);
            flags |= 0x100000;
            paintSelectedItems(graphics);
        } else if ((flags & 0x4) != 0) {
            if (Game.deviceLevel != 0x1E) {
                setViewport(cursorX, frameCounter, false, layoutTable[Game.deviceLevel * 0x16 + 18], layoutTable[Game.deviceLevel * 0x16 + 19]);
            }
            renderLevel(graphics);
            Engine.setView(savedWidth, savedHeight, false, 0, 0);
            paintSelectedItems(graphics);
            Engine.applyText(nameChars, mapData);
        }
        // Shake offsets apply to one painted frame only.
        Engine.shakeX = 0;
        Engine.shakeY = 0;
        if ((flags & 0x100) != 0) {
            drawEffect2(graphics);
        }
    }

    /**
     * Icons are 30x40 cells from x = 90 in the header image. Anchor 20 is TOP | LEFT. hudSlot
     * draws at the right edge and eventMask at the left; -1 hides either one.
     */
    public static void paintSelectedItems(Graphics g) {
        int top = Engine.originY + Engine.screenHeight - 0x28 - 0;
        if (hudSlot != -1) {
            int i = Engine.originX + Engine.screenWidth - 30;
            g.drawRegion(headerImages[0].images[0], 90 + 30*hudSlot, 0, 30, 40, 0, i, top, 20);
        }
        if (eventMask != -1) {
            if (eventMask == 6) {
                int i = 0;
                int j = 0;
                if (saveData[47] == 1) {
                    i = 485;
                    // Only style 1 picks an animation frame, goldAmount / 64.
                    j = goldAmount >> 0x6;
                } else if (saveData[47] == 2) {
                    i = 499;
                } else {
                    i = 525;
                }
                Engine.drawSprite(g, Engine.originX, Engine.originY + Engine.screenHeight, i, j, -1, true, 0, ((byte[]) Engine.getResource(imageIds[0])));
            } else {
                int i = Engine.originX;
                int j = Engine.originY + Engine.screenHeight - 0x28 - 0;
                g.drawRegion(headerImages[0].images[0], 90 + 30*eventMask, 0, 30, 40, 0, i, j, 20);
            }
        }
    }

    /**
     * With on set, records where '~' appears in nameChars, marking unused entries -1. tildeIndices
     * must hold at least as many entries as there are '~'. With on clear, writes '~' back at the
     * recorded places.
     */
    public static void toggleMarkers(boolean on) {
        int count = 0;
        if (on) {
            for (int n = 0; n < tildeIndices.length; n++) {
                tildeIndices[n] = -1;
            }
            for (int n = 0; n < nameChars.length; n++) {
                if (nameChars[n] == '~') {
                    tildeIndices[count++] = (short) n;
                }
            }
        } else {
            for (int n = 0; n < tildeIndices.length; n++) {
                if (tildeIndices[n] != -1) {
                    nameChars[tildeIndices[n]] = '~';
                }
            }
        }
    }

    /**
     * A menu is 5 pairs at 70 + 10 * menuIndex: text id, then number source. A -1 text id leaves
     * the row out, and each present row is 15 pixels. Align 1 is top, 4 is bottom above the
     * 40-pixel strip, anything else is centred.
     */
    public static int drawMenuOptions(Graphics g, int menuIndex, int xOff, int yOff, int align, int alignRef) {
        int base = 70 + 10*menuIndex;
        int height = 0;
        for (int n = 0; n < 10; n += 2) {
            if (itemIndexes[base + n] != -1) {
                height += 15;
            }
        }
        int y;
        if (align == 1) {
            y = 15 + yOff;
        } else if (align == 4) {
            y = Engine.screenHeight - height - 0x28 + yOff;
        } else {
            y = (Engine.screenHeight - height - 0x28 >> 1) + yOff;
        }
        toggleMarkers(false);
        int slot;
        for (slot = 0; slot < 10; slot += 2) {
            if (itemIndexes[base + slot] != -1) {
                boolean first = slot == 0;
                // the title blinks while the game is in states 1 and 2
                boolean showFrame = first && (gameState != 1 && gameState != 2 || (Engine.tick / 0x02 & 0x02) != 0);
                int font = first ? 1 : 0;
                int centerX = (Engine.screenWidth >> 1) + xOff;
                if (showFrame) {
                    int width = Engine.textWidth(font, itemIndexes[base + slot]) + 60;
                    // A null Graphics makes drawTileRow only measure, so the frame can be centred
                    // before it is drawn.
                    int left = (Engine.screenWidth - drawTileRow(null, 0, 0, width) >> 1) + xOff;
                    drawTileRow(g, Engine.originX + left, Engine.originY + y, width);
                }
                if (itemIndexes[base + slot + 1] != -1) {
                    int source = itemIndexes[base + slot + 1];
                    // Source 1 formats 65 + saveData[1] with the final flag set. Source -2 takes
                    // loadMap's result. Any other source reads saveData at that index.
                    if (source == 1) {
                        Engine.formatNumber(itemIndexes[base + slot], 0, 65 + saveData[source], null, 0, 0, true);
                    } else {
                        int value;
                        if (source == -2) {
                            value = loadMap(saveData[43], saveData[1]);
                        } else {
                            value = saveData[source];
                        }
                        Engine.formatNumber(itemIndexes[base + slot], 0, value, null, 0, 0, false);
                    }
                }
                // While the blink hides the frame, the title text is hidden too. Other rows always
                // draw.
                if (showFrame || !first) {
                    Engine.drawText(g, itemIndexes[base + slot], centerX, y + (first ? 2 : 0), 11, 0, 0, font);
                }
                if (first) {
                    // A matching alignRef keeps the body just under the title. Otherwise the body
                    // is placed on its own by alignRef.
                    if (align == alignRef) {
                        y += 0x28;
                    } else {
                        int rest = 0;
                        for (int n = 2; n < 10; n += 2) {
                            if (itemIndexes[base + n] != -1) {
                                rest += 15;
                            }
                        }
                        if (alignRef == 1) {
                            y = 15;
                        } else if (alignRef == 4) {
                            y = Engine.screenHeight - rest - 0x1E;
                        } else {
                            y = (Engine.screenHeight - rest >> 1) - 15;
                        }
                    }
                }
                y += 15;
            }
        }
        return slot;
    }

    /**
     * Zones are 5 ints: a header whose top three bits give the kind and low 13 bits a code, then
     * left, top, right, bottom. Only kind 16384 is drawn, offset by the map scroll in mapInfo[10]
     * and [11].
     */
    public static void paintHighlights(Graphics g) {
        int code = 0;
        int mapOffset = 0;
        for (int zone = 0; zone < Engine.zoneCount; zone++) {
            int index = 5*zone;
            code = Engine.zones[index] & 8191;
            if ((Engine.zones[index] & 57344) == 16384) {
                int sprite;
                // Codes below 92 + levelIndex draw cyan and white; the rest draw red and yellow.
                if ((code & 511) - 92 < levelIndex) {
                    colorFg = 65535;
                    colorBg = 16777215;
                    sprite = 517;
                } else {
                    colorFg = 16711680;
                    colorBg = 16776960;
                    sprite = 509;
                }
                int left = Engine.originX + Engine.zones[++index];
                int top = Engine.originY + Engine.zones[++index];
                int right = Engine.originX + Engine.zones[++index];
                int bottom = Engine.originY + Engine.zones[++index];
                int width = right - left;
                g.setColor(colorFg);
                g.drawRect(left - Engine.mapInfo[mapOffset + 10] + Engine.viewX, top - Engine.mapInfo[mapOffset + 11] + Engine.viewY, right - left - 1, bottom - top - 1);
                for (int pass = 0; pass < 2; pass++) {
                    // Width must be non-zero. The two inner boxes shrink in a loop, half a width
                    // out of phase. Example: width 40, tick 50 gives insets 10 and 30.
                    int inset = (Engine.tick + width / 0x02*pass) % width;
                    g.setColor(Engine.blendColor(colorFg, colorBg, 256 * inset / width));
                    g.drawRect(left + (inset >> 1) - Engine.mapInfo[mapOffset + 10] + Engine.viewX, top + (inset >> 1) - Engine.mapInfo[mapOffset + 11] + Engine.viewY, right - left - 1 - inset, bottom - top - 1 - inset);
                }
                // The sprite frame toggles every 2 ticks.
                Engine.drawSprite(g, (left + right >> 0x1) + Engine.viewX - Engine.mapInfo[mapOffset + 10], (top + bottom >> 0x1) + Engine.viewY - Engine.mapInfo[mapOffset + 11], sprite, Engine.tick / 0x02 & 0x01, -1, true, 0, (byte[]) Engine.getResource(imageIds[0]));
            }
        }
        drawMarkers(g, false);
    }

}
