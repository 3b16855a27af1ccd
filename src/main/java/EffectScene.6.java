import javax.microedition.lcdui.Graphics;

public class EffectScene {
    public static int pendingIndex = -1;
    public static int previousIndex = -1;
    public static int targetIndex = -1;
    public static int frameCounter;
    public static int tickCounter;
    public static char currentChar;
    public static boolean pause;
    public static int elapsedTicks;
    public static byte[] animBytes;
    public static int[] angleTable;
    public static Entity[] actors;
    public static int[] pathLengths;
    public static int[] drawOrder;
    public static int effectMode;
    public static int[] cellTable;
    public static int gameState;
    public static int flags;
    public static int pendingX;
    public static int lives;
    public static int killCount;
    public static int hitCount;
    public static int bufferedInput;
    public static int bufferedMode;
    public static int menuCursor;
    public static int menuOffset;
    public static int colorFg;
    public static int colorBg;
    public static int activeCount;
    public static int actionTimer;
    public static int levelIndex;
    public static int eventMask;
    public static int hudSlot;
    public static int[] savedPos;
    public static short[] spriteFrames;
    public static int goldAmount;
    public static byte[] occupancy;
    public static int stageTimer;
    public static int cellIndex;
    public static int exitFlag;
    public static int countdown;
    public static short[] animFrames;
    public static int doorTimer;
    public static byte[] saveData;
    public static byte[] doorSlots;
    public static int gateLimit;
    public static int bossHealth;
    public static int buttonFlags;

    public static void allocTileBuffer() {
        flags &= 0xfffffbff;
        // Holds one byte per map cell, sized as mapHeader[2] times mapHeader[1].
        occupancy = new byte[GameCore.mapHeader[2] * GameCore.mapHeader[1]];
    }

    public static void buildSpriteVertices() {
        int angle = 0;
        for (int i = 0; i < 4; i++, angle += 64) {
            // Each angle owns 24 shorts, of which only 0..21 are written.
            int base = i * 24;
            int n = (angle >> 5) >> 1;
            int sin = FixedMath.projectX(1, angle + 64);
            int cos = FixedMath.projectY(1, angle + 64);
            spriteFrames[base + 0] = (short) sin;
            spriteFrames[base + 1] = (short) cos;
            int a = 18;
            int b = GameCore.screenWidth >> 1;
            int bv = GameCore.screenHeight >> 1;
            int as = GameCore.viewX + b - FixedMath.projectX(a, angle + 64);
            int bs = GameCore.viewY + bv - FixedMath.projectY(a, angle + 64);
            int ae = GameCore.viewX + b + FixedMath.projectX(a, angle + 64);
            int be = GameCore.viewY + bv + FixedMath.projectY(a, angle + 64);
            spriteFrames[base + 2] = (short) (as + FixedMath.projectX(b, angle));
            spriteFrames[base + 3] = (short) (bs + FixedMath.projectY(bv, angle));
            spriteFrames[base + 4] = (short) (as + FixedMath.projectX(b - 12, angle));
            spriteFrames[base + 5] = (short) (bs + FixedMath.projectY(bv - 12, angle));
            sin = FixedMath.projectX(b - 13, angle);
            cos = FixedMath.projectY(bv - 13, angle);
            int ax = as + sin;
            int ay = bs + cos;
            int bx = ae + sin;
            int by = be + cos;
            spriteFrames[base + 6] = (short) ax;
            spriteFrames[base + 7] = (short) ay;
            spriteFrames[base + 8] = (short) bx;
            spriteFrames[base + 9] = (short) by;
            int swapField = angle - 32;
            int cx, cy;
            // The loop gives angle - 32 the values -32, 32, 96 and 160. The -32 case falls to the
            // last branch, so it takes the top-right corner.
            if (swapField == 32) {
                cx = GameCore.screenWidth - 14;
                cy = GameCore.screenHeight;
            } else if (swapField == 96) {
                cx = 0;
                cy = GameCore.screenHeight - 14;
            } else if (swapField == 160) {
                cx = 0;
                cy = 0;
            } else {
                cx = GameCore.screenWidth;
                cy = 0;
            }
            int dd = 32;
            int df = 6;
            sin = FixedMath.projectX(dd, angle + 64) + FixedMath.projectY(df, angle + 64);
            cos = FixedMath.projectY(dd, angle + 64) + FixedMath.projectX(df, angle + 64);
            // If the offset point would leave the screen, the anchor moves the other way instead.
            if (!((cx + sin > 0) && (cx + sin < GameCore.screenWidth))) {
                cx -= sin;
            }
            if (!((cy + cos > 0) && (cy + cos < GameCore.screenHeight))) {
                cy -= cos;
            }
            spriteFrames[base + 10] = (short) cx;
            spriteFrames[base + 11] = (short) cy;
            spriteFrames[base + 12] = (short) sin;
            spriteFrames[base + 13] = (short) cos;
            spriteFrames[base + 14] = (short) (cx + 2 * spriteFrames[base + 0] + 2 * spriteFrames[base + 1]);
            spriteFrames[base + 15] = (short) (cy + 2 * spriteFrames[base + 1] + 2 * spriteFrames[base + 0]);
            spriteFrames[base + 16] = (short) (cx + 6 * (-spriteFrames[base + 1]));
            spriteFrames[base + 17] = (short) (cy + 6 * spriteFrames[base + 0]);
            spriteFrames[base + 18] = (short) sin;
            spriteFrames[base + 19] = (short) cos;
            spriteFrames[base + 20] = (short) (spriteFrames[base + 16] + 2 * spriteFrames[base + 1] + 2 * spriteFrames[base + 0]);
            spriteFrames[base + 21] = (short) (spriteFrames[base + 17] + 2 * spriteFrames[base + 1] + 2 * spriteFrames[base + 0]);
        }
    }

    public static void loadLevel() {
        int var_ln;
        int var_end, var_start;

        saveData[48] = saveData[1];
        GameCore.loadLevelChunk(saveData, levelIndex, 0, 1, bossHealth);
        for (var_ln = 0; var_ln < 37; var_ln++) {
            GameCore.loadEntryChunk(saveData, var_ln, 0, 1, gateLimit);
        }

        GameCore.setupView(0, GameCore.screenWidth, GameCore.screenHeight, true);
        GameCore.readMapSize(0, pathLengths);
        GameCore.mapWidth = pathLengths[0]; //width
        GameCore.mapHeight = pathLengths[1]; ///height
        GameCore.mapOffsetX = (GameCore.screenWidth - GameCore.mapWidth) >> 1;
        GameCore.mapOffsetY = (GameCore.screenHeight - GameCore.mapHeight) >> 1;
        // (-1) ^ 240 clears the four edge bits 0xF0. Only sides with a positive gap set them again
        // below.
        GameCore.edgeFlags &= (-1) ^ 240;
        if (GameCore.mapWidth < GameCore.screenWidth) {
            // An odd gap puts the extra pixel on the far side. For example, a gap of 5 gives a
            // start of 2 and an end of 3.
            var_start = (GameCore.screenWidth - GameCore.mapWidth) >> 1;
            var_end = (GameCore.screenWidth - GameCore.mapWidth) - var_start;

            GameCore.mapOffsetX = var_start;
            if (GameCore.mapOffsetX > 0) {
                GameCore.edgeFlags |= 128;
            }
            if (var_end > 0) {
                GameCore.edgeFlags |= 32;
            }
        }
        if (GameCore.mapHeight < GameCore.screenHeight) {
            var_start = (GameCore.screenHeight - GameCore.mapHeight) >> 1;
            var_end = (GameCore.screenHeight - GameCore.mapHeight) - var_start;

            GameCore.mapOffsetY = var_start;
            if (GameCore.mapOffsetY > 0) {
                GameCore.edgeFlags |= 16;
            }
            if (var_end > 0) {
                GameCore.edgeFlags |= 64;
            }
        }

        saveData[29] = 0;
        killCount = 0;
        lives = 0;
        hitCount = 0;
        pendingX = 0;
        for (var_ln = 0; var_ln < actors.length; var_ln++) {
            // When bit 31 is set, actors 0..4 are not respawned.
            if (var_ln > 4
                    || (flags & 0x80000000) == 0) {
                if ((((UnitSprite) actors[var_ln]).stateFlags & 0x8) != 0) {
                    ((UnitSprite) actors[var_ln]).spawn(true);
                }
            }
        }

        effectMode = 0;
        elapsedTicks = 0;

        if (levelIndex == 28) {
            gameState = 1;
            GameCore.centerCamera(0, 0, 0, false, true);
        } else {
            buttonFlags |= 0x4;
            if (levelIndex == 27) {
                gameState = 7;
                flags &= (-1) ^ 0x08000000;

                UnitSprite player = ((UnitSprite) actors[0]);
                drawMarkers(null, true);
                // Rotates the marker list so its head is the current entry. Entries of 27 and
                // above are left as they are.
                if (saveData[1] < 27) {
                    while (animFrames[0] != saveData[1]) {
                        GameCore.rotateNext(animFrames);
                    }
                }
                while (moveCameraToTarget(true));
                GameCore.centerCamera(0, player.coords[0] >> 8,
                        player.coords[1] >> 8, false, true);
            } else {
                if ((flags & 0x80000000) == 0) {
                    saveData[30] = 0;
                    savedPos[0] = 0;
                    savedPos[1] = readSlotValue(saveData[43], saveData[1]);
                }
                GameCore.centerCamera(0, 0, 0, false, true);
                // There is one byte per entry in saveData[1], and 0 means no effect.
                int var_animationEntry = animBytes[(saveData[1] * 1) + 0] & 0xff;
                if (var_animationEntry != 0) {
                    initEffect(var_animationEntry);
                }
                // cellTable rows are 14 ints. Columns 11 and 12 hold the colours, and column 13
                // holds the speed base used by computeSpeed.
                cellIndex = saveData[1] * 14;
                colorFg = cellTable[cellIndex + 11];
                colorBg = cellTable[cellIndex + 12];
                gameState = 1;
            }
        }
        updateViewHeight();
        // This clears bit 31, 0x08000000, 0x03000000, 0x00030000, 0x8000 and 0x800. It must run
        // after the bit 31 tests above. Clearing 0x800 lets prepareNextRound run again after
        // retryLevel.
        flags &= 0x74fc77ff;
        resetSlotArrays();
        GameCore.resetFrame();
        activeCount = 0;
        actionTimer = 0;

        if (GameCore.startEvent != -1) {
            loadMap(GameCore.startEvent, 2);
        } else {
            resetMap(0);
        }
        bufferedMode = GameCore.startHint;
    }

    public static int readSlotValue(byte type, byte slot) {
        // Each type from 8 upward owns a block of 25 four-byte ints starting at offset 17, indexed
        // by slot. For example, type 9 and slot 3 read offset 17 + 100 + 12 = 129.
        int offset = 17 + ((type - 8) * (25 * 4));
        offset += slot * 4;
        return GameCore.readInt(doorSlots, offset);
    }

    public static void updateViewHeight() {
        // saveData[47] cycles through 0, 1, 2. Only 1 follows the player's heading, and the others
        // use 192.
        if ((saveData[47] != 0)
                && (saveData[47] != 2)) {
            goldAmount = (((UnitSprite) actors[0]).heading);
        } else {
            goldAmount = 192;
        }
    }

    public static void drawMarkers(Graphics g, boolean markers) {
        int index = 0;
        int offsetX = GameCore.mapHeader[index + 10] - GameCore.mapOffsetX;
        int offsetY = (GameCore.mapHeader[index + 11] - GameCore.mapOffsetY) + 8;
        int markersCount = 0;
        short by;
        short bx;
        short ex;
        short ey;
        int slot, itemx, itemy, wltcst, dir;

        // first pass counts the markers, second pass records them
        for (int loops = 0; loops <= 1; loops++) {
            index = 0;
            int i = 0;
            while (i < GameCore.objectCount) {
                itemy = (GameCore.objectData[index] & 8191);
                if ((GameCore.objectData[index] & 57344) == (2 << 14)) {
                    itemx = itemy & 511;
                    slot = itemx - 92;
                    bx = GameCore.objectData[index + 1];
                    by = GameCore.objectData[index + 2];
                    ex = GameCore.objectData[index + 3];
                    ey = GameCore.objectData[index + 4];
                    if (!markers || !GameCore.hasChunk(saveData, slot, 0, 1, bossHealth)) {
                        if (g != null) {
                            GameCore.drawChar(g,
                                    (char) (65 + slot), ((bx + ex) >> 1) - offsetX,
                                    ((by + ey) >> 1) - offsetY, 0, 0);
                        }
                    } else if (loops == 1) {
                        int markerX = ((bx + ex) >> 1);
                        int markerY = ((by + ey) >> 1);
                        wltcst = 5;
                        // The base cost is 5, or 10 once this slot's counter reaches 8. The tile
                        // cost is then added.
                        if (saveData[2 + slot] >= 8) {
                            wltcst = 10;
                        }
                        wltcst += tileCostAt(markerX << 8, markerY << 8, 30);
                        dir = tileIndexAt(markerX << 8, markerY << 8, 30);
                        bx = (short) (markerX / 30);
                        by = (short) (markerY / 30);
                        FixedMath.markPath(GameCore.pathMaps[GameCore.layerIndex * 1], bx, by, wltcst, tileDirection(dir), true);
                        animFrames[markersCount] = (short) slot;
                        ++markersCount;
                    } else {
                        ++markersCount;
                    }
                }
                ++i;
                index += 5;
            }
            // The array is sized from the first-pass count. The second pass fills it in the same
            // object order. When markers is false, the array is left as it was.
            if (loops == 0 && markers) {
                animFrames = new short[markersCount];
                markersCount = 0;
            }
            // When drawing, only the first pass runs, so no path marks are written and animFrames
            // is not rebuilt.
            if (g != null) {
                return;
            }
        }
    }

    public static int computeCappedSum() {
        int lev, i;
        lev = 0;
        // Each of the 26 entries 2..27 adds at most 8, so the sum tops out at 208. Only that total
        // passes the 208 check in prepareNextRound.
        for (i = 2; i <= 27; i++) {
            if (saveData[i] < 8) {
                lev += saveData[i];
            } else {
                lev += 8;
            }
        }
        GameCore.writeShort(saveData, 45, (short) lev);
        return lev;
    }

    public static void copyCurrentCounter() {
        saveData[28] = saveData[saveData[1] + 2];
    }

    public static void flushPendingEvent() {
        // -1 means nothing is pending. The reset after showing means each hint is shown once.
        if (bufferedMode == -1) {
            return;
        }
        showHint(bufferedMode);
        bufferedMode = -1;
    }

    public static boolean moveCameraToTarget(boolean instant) {
        int xd, yd;
        UnitSprite player = ((UnitSprite) actors[0]);

        if ((flags & 0x08000000) != 0) {
            if ((GameCore.keyCode == 8) || (GameCore.keyCode == -7)) {
                gameState = 7;
            } else if (GameCore.keyCode == -6) {
                // Rotates the list until its head is doorTimer.
                while (animFrames[0] != doorTimer) {
                    GameCore.rotateNext(animFrames);
                }

                flags &= (-1) ^ (0x18000000);
                flags |= (0x20000000);
            } else if ((GameCore.keyState & 8) != 0) {
                GameCore.rotateNext(animFrames);
                flags &= (-1) ^ (0x18000000);
            } else if ((GameCore.keyState & 16) != 0) {
                GameCore.rotatePrevious(animFrames);
                flags &= (-1) ^ (0x18000000);
            }
        } else {
            int i = 0;
            int scrPtr = 0;
            if ((flags & 0x10000000) == 0) {
                while (i < GameCore.objectCount) {
                    int a = (GameCore.objectData[scrPtr] & 8191);

                    if ((GameCore.objectData[scrPtr] & 57344) == (2 << 14)) {
                        int var_idx = (a & 511) - 92;

                        if (var_idx == animFrames[0]) {
                            // This is the centre of the marker's box, shifted left 8 to match the
                            // fixed-point scale of player.coords.
                            exitFlag = ((GameCore.objectData[scrPtr + 1] + GameCore.objectData[scrPtr + 3]) >> 1) << 8;
                            countdown = ((GameCore.objectData[scrPtr + 2] + GameCore.objectData[scrPtr + 4]) >> 1) << 8;
                            if (player.adjustFatigue(-32)) {
                                flags |= (0x10000000);
                            }
                            break;
                        }
                    }

                    ++i;
                    scrPtr += 5;
                }
            } else {
                // move halfway to the target each step, with a capped step size
                xd = ((exitFlag - player.coords[0]) >> 1);
                yd = ((countdown - player.coords[1]) >> 1);
                if (xd >= 7680) {
                    xd = 7360;
                }
                if (xd <= -7680) {
                    xd = -7360;
                }
                if (yd >= 7680) {
                    yd = 7360;
                }
                if (yd <= -7680) {
                    yd = -7360;
                }
                player.coords[0] += xd;
                player.coords[1] += yd;
                // Within 320 units on both axes the player snaps onto the target. With instant
                // set, arrival ends the move even when adjustFatigue fails.
                if ((Math.abs(exitFlag - player.coords[0]) <= 320)
                        && (Math.abs(countdown - player.coords[1]) <= 320)) {
                    player.coords[0] = exitFlag;
                    player.coords[1] = countdown;
                    if (player.adjustFatigue(32) || instant) {
                        flags &= (-1) ^ (0x10000000);
                        flags |= (0x08000000);
                        if ((flags & 0x20000000) != 0) {
                            flags &= (-1) ^ (0x20000000);
                            gameState = 7;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void handleKeyPress() {
        if (!GameCore.keyPressed) {
            return;
        }

        // The press is consumed before it is handled, so each press acts once.
        GameCore.keyPressed = false;
        if ((flags & 0x00000010) != 0) {
            GameCore.handleMenuKey(GameCore.keyCode);
        } else {
            switch (gameState) {
                case 10:
                case 2:
                case 1:
                    if (GameCore.keyCode == -7) {
                        tryEnterScene(true, 28);
                    } else if (GameCore.keyCode == -6) {
                        // Wraps 0 -> 1 -> 2 -> 0.
                        saveData[47]++;
                        if (saveData[47] > 2) {
                            saveData[47] = 0;
                        }
                        updateViewHeight();
                    }
                    break;
            }
        }
    }

    public static void resetSprites(boolean var_active) {
        int resetState;

        if (var_active) {
            resetState = 0;
        } else {
            resetState = 7;
            flags |= 0x02000000;
            activeCount = 0;
        }
        // Only actors 5..33 that have 0x8 and lack 0x200 are reset.
        for (int i = 5; i < 34; ++i) {
            UnitSprite unit = ((UnitSprite) actors[i]);
            if (((unit.stateFlags & 0x8) != 0)
                    && (((unit.stateFlags & 0x200) == 0))) {
                unit.kind = resetState;
                unit.reset();
            }
        }
        ((UnitSprite) actors[0]).transform(false);
    }

    public static void prepareNextRound() {
        int var_orb;
        int i;
        int threshold;
        int sum;

        // retryLevel sets 0x800, so no round is prepared until loadLevel clears it.
        if ((flags & 0x00000800) != 0) {
            return;
        }

        activeCount = 0;
        flags &= (-1) ^ (0x02800000);
        flags |= (0x01020000);
        pendingX = 32768;
        ((UnitSprite) actors[0]).transform(false);
        var_orb = GameCore.readInt(doorSlots, 9);
        // The counter stops at 99.
        if (saveData[saveData[1] + 2] < 99) {
            saveData[saveData[1] + 2]++;
        }
        copyCurrentCounter();

        sum = computeCappedSum();

        if (sum >= 208 && saveData[1] == 25 && ((saveData[0] & 0x4) == 0)) {
            saveData[0] |= 0x4;
            bufferedMode = 213;
        } else {
            // Bit i of var_orb is set once the sum reaches threshold i. The thresholds sit every 8
            // ints at index 6, and -1 means never. Bits already set are skipped, so each one fires
            // once.
            for (i = 0; i < 13; i++) {
                if ((var_orb & (1 << i)) == 0) {
                    threshold = angleTable[i * 8 + 6];

                    if ((sum >= threshold) && (threshold != -1)) {
                        var_orb |= 1 << i;
                        GameCore.writeInt(doorSlots, 9, var_orb);
                        bufferedMode = 230;
                    }
                }
            }
        }
        i = 12;
        while (i < 24) {
            if (drawOrder[i] != -1) {
                drawOrder[i] = -1;
            }
            ++i;
        }
        // The value is 10 minus the counter, with a floor of 3. For example, a counter of 4 gives
        // 6, and a counter of 9 gives 3.
        saveData[35] = (byte) (10 - saveData[saveData[1] + 2]);
        if (saveData[35] <= 3) {
            saveData[35] = 3;
        }
    }

    public static void retryLevel() {
        flags |= 0x00020800;
        pendingX = 32768;
        flags &= (-1) ^ (0x03800000);
        activeCount = 0;
        // This is the same layout as readSlotValue, but it is indexed by levelIndex rather than
        // saveData[1]. It writes back the value that loadLevel saved in savedPos[1].
        int offset = 17 + ((saveData[43] - 8) * (25 * 4));
        offset += levelIndex * 4;
        GameCore.writeInt(doorSlots, offset, savedPos[1]);
        saveData[35] = 5;
        if (saveData[saveData[1] + 2] > 0) {
            saveData[saveData[1] + 2]--;
        }
        copyCurrentCounter();
    }

    public static void updateSoftKeys() {
        if ((flags & 0x00000004) != 0) {
            return;
        }
        hudSlot = -1;
        eventMask = -1;
        if (((flags & 0x08000000) != 0) && (gameState == 9)) {
            eventMask = 4;
            hudSlot = 0;
        } else if ((flags & 0x10) != 0) {
            // The next soft key is offered only before the last menu item.
            if (GameCore.menuIndex < GameCore.menuCount - 1) {
                eventMask = 3;
            }
            hudSlot = 0;
        } else if ((gameState == 10)
                || (gameState == 2)
                || (gameState == 1)) {
            eventMask = 6;
            hudSlot = 2;
        }
    }

    public static void computeSpeed() {
        // For example, a base of 20 and a counter of 3 give 14. Doubling that gives 28, since
        // saveData[29] is 0 after loadLevel.
        bufferedInput = (int) (cellTable[cellIndex + 13] - saveData[28] * 2); //spd
        // The floor keeps the result at 4 or more even for high counters.
        if (bufferedInput < 2) {
            bufferedInput = 2;
        }
        // Scales by 1 + saveData[29].
        bufferedInput += bufferedInput * saveData[29];
        bufferedInput = bufferedInput * 2;
    }
}
