import javax.microedition.lcdui.Graphics;

public class EffectScene {
    public static int currentMode = -1, focusSlot = -1, focusId = -1, flashTimer = 0;
    public static byte[] layoutTable = null;
    public static int[] itemIndexes = null;
    public static ResourceLoader[] menuItems = null;
    public static int[] keyState;
    public static short[] choiceList;
    public static char[] charBuffer = null;
    public static int[] charMap = null;
    public static char[] charBuffer2 = null;
    public static int animState, animTimer, inputLock;
    public static char currentChar;
    public static byte[] iconData = null;
    public static boolean cameraLocked;
    public static int fadeLevel;
    public static byte[] visualStyles = null;
    public static short[] colorData = null;
    public static int[] scrollData = null;
    public static int[] imageIds = null;
    public static int gameState, lives, colorBg, levelIndex, goldAmount, savedWidth, savedHeight, countdown;
    public static short[] animFrames = null;
    public static int doorTimer;
    public static byte[] saveData = null;
    public static int bufferSize, bitsPerField, buttonFlags, levelMode;
    public static byte[] bonusData = null, bonusSlots = null;
    public static char[] charBuffer3 = null;
    public static int[] indexBuffer = null;


    /**
     * Runs when a menu scene is entered, keyed by GameCanvas.deviceLevel. It returns a unchanged
     * except in case 28, which overrides it from gameState and saveData[54].
     */
    public static int idleScene_Menu(int a) {
        switch (GameCanvas.deviceLevel) {
            case 6:
                keyState[11] = 2048;
                keyState[2] |= 1048576;
                break;
            case 9:
                int len = 0;
                for (int i = 0; i < 5; i++) {
                    // While cameraLocked is set (cancel in scene 10), the typed buffer in iconData
                    // is kept. Otherwise it is reloaded from saveData[36..40], where -1 marks an
                    // empty slot, shown as space 32.
                    if (!cameraLocked) {
                        if (saveData[i + 36] == -1) {
                            iconData[i] = 32;
                        } else {
                            len = i;
                            iconData[i] = saveData[i + 36];
                        }
                    } else if (iconData[i] != 32) {
                        len = i;
                    }
                }
                if (iconData[len] != 32) {
                    currentChar = (char) iconData[len];
                } else {
                    currentChar = (char) 91;
                }
                // The cursor moves past the last filled slot. When all five are filled, the last
                // slot is blanked so it can be retyped.
                if (len < 5 - 1) {
                    len++;
                } else {
                    iconData[len] = 32;
                }
                saveData[41] = (byte) len;
                if (saveData[41] == 0) {
                    keyState[3] |= 2;
                }
                cameraLocked = false;
                break;
            case 11:
                for (int i = 0; i < 5; i++) {
                    if (saveData[i + 36] != -1) {
                        iconData[i] = saveData[i + 36];
                    } else {
                        iconData[i] = 32;
                    }
                }
                byte b = bonusData[192];
                byte[] ba = new byte[b];
                int v = readSlotValue((byte) 8, (byte) 0);
                // Splits v into bonusData[192] decimal digits, most significant first. For b = 4
                // and v = 123 this gives 0,1,2,3. Digits beyond b are dropped.
                for (int i = b - 1; i >= 0; i--) {
                    ba[i] = (byte) (v % 10);
                    v /= 10;
                }
                decodeStrings("LAN".getBytes(), iconData, ba, buildCode(true), true);
                ba = null;
                // The buffer is zeroed because scene 11 then uses iconData[0] as a slot (0..5) and
                // iconData[1] as a letter (0..25).
                for (int i = 0; i < iconData.length; i++) {
                    iconData[i] = 0;
                }
                break;
            case 22:
                // The value at saveData[45] is scaled to a percentage of 208, so 104 gives 50.
                // There is no break: case 22 also appends the app name, version and vendor below.
                GameCore.appendText(0, 0, GameCore.readShort(saveData, 45) * 100 / 208, null, 0, 0, false);
                if ((GameCanvas.flags & 67108864) != 0) {
                    keyState[1] = 6;
                    GameCanvas.flags &= -67108865;
                }
            case 12:
                String s = GameCanvas.app.getAppProperty("MIDlet-Name");
                GameCore.appendText(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                s = GameCanvas.app.getAppProperty("MIDlet-Version");
                GameCore.appendText(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                s = GameCanvas.app.getAppProperty("MIDlet-Vendor");
                GameCore.appendText(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                keyState[18] = 0;
                break;
            case 13:
            case 21:
            case 26:
                break;
            case 28:
                if (gameState == 7 || gameState == 6) {
                    if (saveData[54] > 0) {
                        a = 7;
                    } else {
                        a = 17;
                    }
                } else {
                    a = 6;
                }
                keyState[2] |= 268435456;
                break;
            default:
                if (GameCanvas.deviceLevel > 27) {
                    keyState[2] |= 268435456;
                }
                break;
        }
        return a;
    }

    public static boolean updateScene_Menu(int keyCode, boolean isPressed, boolean repeatEvent) {
        // While inputLock is nonzero, every key is swallowed.
        if (inputLock != 0) {
            return false;
        }
        switch (GameCanvas.deviceLevel) {
            case 3:
            case 4:
                if (isPressed) {
                    // The low byte of a choiceList entry is an item id. The high byte carries an
                    // extra value read by other scenes.
                    GameCore.selectedItem = choiceList[keyState[20]] & 255;
                    levelMode = GameCore.selectedItem;
                    GameCanvas.initLevel();
                    GameCanvas.startLevel();
                    saveData[0] |= 1;
                    writeSlot();
                }
                break;
            case 6:
                if (keyCode == -7 || keyCode == 8) {
                    if ((choiceList[keyState[20]] & 255) == 7 && saveData[42] != 1) {
                        choiceList[keyState[20]] = (short) (9 << 8);
                    }
                    if ((choiceList[keyState[20]] & 255) == 17) {
                        saveData[1] = 28;
                    }
                }
                break;
            case 9:
                if (keyCode == 8 || keyCode == -7) {
                    // saveData[41] is the cursor, 0..5. At 5 the buffer is full, so confirm adds
                    // nothing.
                    if (saveData[41] >= 5) {
                        break;
                    }
                    char cc = currentChar;
                    // 91 is the blank symbol of the picker and is stored as a space.
                    if (cc == 91) {
                        cc = 32;
                    }
                    iconData[saveData[41]] = (byte) cc;
                    saveData[41]++;
                    // Bit 2 of keyState[3] is set only while the name is empty. It is cleared once
                    // a letter is entered and set again when backspace empties it.
                    if ((keyState[3] & 2) != 0) {
                        keyState[3] &= -3;
                    }
                    if (saveData[41] < 5) {
                        GameCore.resetInput();
                    }
                } else if (keyCode == 42 || keyCode == -6) {
                    if (saveData[41] > 0) {
                        int index = saveData[41] - 1;
                        if (index >= 0) {
                            iconData[index] = 32;
                        }
                        saveData[41]--;
                        if (saveData[41] == 0) {
                            keyState[3] |= 2;
                        }
                        GameCore.resetInput();
                    }
                } else if ((GameCore.keyBits & 8) != 0) {
                    // Letters cycle over 65..91 with wraparound, matching the ring drawn in
                    // paintScreen.
                    currentChar--;
                    if (currentChar < 65) {
                        currentChar = 91;
                    }
                } else if ((GameCore.keyBits & 16) != 0) {
                    currentChar++;
                    if (currentChar > 91) {
                        currentChar = 65;
                    }
                }
                break;
            case 10:
                if (keyCode == 8 || keyCode == -7) {
                    // This is the inverse of the load in idleScene_Menu: spaces are stored as -1.
                    for (int i = 0; i < 5; i++) {
                        if (iconData[i] != 32) {
                            saveData[i + 36] = iconData[i];
                        } else {
                            saveData[i + 36] = -1;
                        }
                    }
                    // Only the first commit (saveData[42] not yet 1) sends the game on to scene
                    // 11.
                    if (saveData[42] != 1) {
                        keyState[0] = 11;
                    }
                    saveData[42] = 1;
                } else if (keyCode == -6) {
                    // Lets scene 9 keep the typed buffer instead of reloading it from saveData.
                    cameraLocked = true;
                }
                break;
            case 11:
                boolean changed = false;
                // Left/right keys step the letter in 0..25 and up/down keys step the slot in 0..5,
                // both with wraparound. The value is re-rendered only when one of them changed.
                if ((GameCore.keyBits & 8) != 0) {
                    iconData[1]--;
                    if (iconData[1] < 0) {
                        iconData[1] = (byte) 25;
                    }
                    changed = true;
                } else if ((GameCore.keyBits & 16) != 0) {
                    iconData[1]++;
                    if (iconData[1] > 25) {
                        iconData[1] = 0;
                    }
                    changed = true;
                } else if ((GameCore.keyBits & 2) != 0) {
                    iconData[0]--;
                    if (iconData[0] < 0) {
                        iconData[0] = (byte) 5;
                    }
                    changed = true;
                } else if ((GameCore.keyBits & 4) != 0) {
                    iconData[0]++;
                    if (iconData[0] > 5) {
                        iconData[0] = 0;
                    }
                    changed = true;
                }
                if (changed) {
                    byte b = bonusData[192];
                    byte[] ba = new byte[b];
                    int score = readSlotValue((byte) (iconData[0] + 8), iconData[1]);
                    for (int i = b - 1; i >= 0; i--) {
                        ba[i] = (byte) (score % 10);
                        score /= 10;
                    }
                    decodeStrings(null, null, ba, buildCode(false), true);
                    ba = null;
                }
                break;
            case 13:
            case 31:
                if (isPressed) {
                    gameState = 11;
                }
                break;
            case 14:
                if (isPressed && keyState[20] == 1) {
                    saveData[0] &= -2;
                    writeSlot();
                }
                break;
            case 19:
            case 20:
            case 30:
                if (isPressed) {
                    // -35 clears bits 2 and 32 before the high byte of the chosen entry is merged
                    // in, so a previous choice does not linger.
                    buttonFlags &= -35;
                    buttonFlags |= (byte) (choiceList[keyState[20]] >> 8);
                    if ((buttonFlags & 32) != 0) {
                        flashTimer |= 16;
                        loadMap(layoutTable[GameCanvas.deviceLevel * 22 + 8], 10);
                    } else {
                        flashTimer |= 32;
                        resetMap(0);
                    }
                    // FixedMath is attached to the display only when both low bits are set.
                    if ((buttonFlags & 3) == 3) {
                        FixedMath.active = false;
                        FixedMath.attach(GameCanvas.display);
                    } else {
                        FixedMath.active = true;
                    }
                    keyState[2] |= 2;
                    // Returns true so the caller knows this choice was consumed.
                    return true;
                }
                break;
            case 25:
            case 26:
                // Uses GameCore.lastKey, not keyCode, for the shop-style scenes.
                boolean handled = handleActionKey(GameCore.lastKey);
                return handled;
            case 28:
                if ((byte) (choiceList[keyState[20]] >> 8) == 27 && isPressed && gameState == 7) {
                    doorTimer = animFrames[0];
                    gameState = 9;
                }
                break;
            case 32:
                if (isPressed) {
                    gameState = 12;
                }
                break;
            case 33:
                if (isPressed) {
                    gameState = 3;
                }
                break;
            case 34:
                if (isPressed) {
                    gameState = 4;
                }
                break;
        }
        return false;
    }

    /**
     * Key handler driven by animTimer. 0: browsing. 1: confirm prompt. 2: refused. 3: bought, more
     * allowed. 4: limit reached. 5: keys go to GameCore.handleKey. Keys -7 and 8 confirm, -6 goes
     * back. Any other key returns false.
     */
    public static boolean handleActionKey(int i) {
        int p = GameCore.readInt(saveData, 31);
        int p2 = 49 + choiceList[0];
        if (i == -7 || i == 8 || i == -6) {
            // Clearing bit 0 makes the next paint redraw the panels that paintScreen draws only
            // once per input.
            animState &= -2;
            switch (animTimer) {
                case 0:
                    if (i == -7 || i == 8) {
                        if (GameCanvas.deviceLevel == 26) {
                            // Scene 26 checks the per-slot counter saveData[56 + low byte - 35]
                            // instead of the balance.
                            if (saveData[56 + ((choiceList[keyState[20]] & 255) - 35)] > 0) {
                                animTimer = 1;
                            } else {
                                animTimer = 2;
                            }
                            break;
                        }
                        // The balance (int at saveData[31]) must reach field 4 of the 8-int
                        // scrollData entry for choiceList[0].
                        if (GameCore.readInt(saveData, 31) >= scrollData[8 * choiceList[0] + 4]) {
                            animTimer = 1;
                        } else {
                            animTimer = 2;
                        }
                        animState = 0;
                    } else if (i == -6) {
                        // Back from browsing raises flag 32768 and returns false, so the key is
                        // reported as unhandled.
                        GameCanvas.flags |= 32768;
                        animState = 0;
                        return false;
                    }
                    break;
                case 1:
                    if (i == -7 || i == 8) {
                        if (GameCanvas.deviceLevel == 26) {
                            saveData[43] = (byte) (choiceList[keyState[20]] >> 8);
                            keyState[2] |= 2;
                        } else {
                            if (choiceList[0] == 0) {
                                keyState[2] |= 2;
                            } else {
                                // The balance was checked in state 0, so it is not checked again
                                // here.
                                p -= scrollData[8 * choiceList[0] + 4];
                                GameCore.writeInt(saveData, 31, p);
                                if (choiceList[0] == 6) {
                                    releaseLetters();
                                    // The message id is 215 plus the count before the increment
                                    // below, because p2 indexes the same counter.
                                    GameCore.showMessage(saveData[p2] + 215, -1, GameCore.screenWidth - 64, 0, 0, 16);
                                }
                                saveData[49 + choiceList[0]]++;
                                if (choiceList[0] == 6) {
                                    animTimer = 5;
                                } else {
                                    // Field 3 of the entry is the maximum count held in
                                    // saveData[49 + index].
                                    if (saveData[49 + choiceList[0]] < scrollData[8 * choiceList[0] + 3]) {
                                        animTimer = 3;
                                    } else {
                                        animTimer = 4;
                                    }
                                }
                                animState = 0;
                            }
                        }
                    } else if (i == -6) {
                        animState = 0;
                        animTimer = 0;
                    }
                    break;
                case 2:
                case 3:
                    if (i == -7 || i == 8) {
                        animTimer = 0;
                        animState = 0;
                    }
                    break;
                case 4:
                    if (i == -7 || i == 8) {
                        keyState[2] |= 2;
                        keyState[0] = GameCanvas.deviceLevel;
                    }
                    break;
                case 5:
                    GameCore.handleKey(i);
            }
            return true;
        }
        return false;
    }

    public static void paintScreen(Graphics g) {
        String s = "";
        int pairIndex = 0;
        int oy = 0;
        int i = GameCore.fontHeight(keyState[4]);
        switch (GameCanvas.deviceLevel) {
            case 5:
                drawSequence(g);
                break;
            case 9:
                int y = GameCore.screenHeight / 3 * 2;
                int x = (GameCore.screenWidth >> 1) - 35;
                // Draws seven glyphs for j = -3..3: the current letter in the middle, arrow glyphs
                // 179 and 177 beside it, and neighbours at ±2 and ±3 shifted by one so the arrow
                // positions do not skip a letter.
                for (int j = -3; j < 3 + 1; j++) {
                    int index = currentChar;
                    if (j == 0) {
                        index = currentChar;
                    } else if (j == 1) {
                        index = 177;
                    } else if (j == -1) {
                        index = 179;
                    } else {
                        if (j > 0) {
                            index = currentChar + j - 1;
                        } else {
                            index = currentChar + j + 1;
                        }
                    }
                    // Wraps the 27-symbol ring A..Z plus 91. With currentChar 65, j = -3 gives 63,
                    // shown as 90, and j = -2 gives 64, shown as the blank 91.
                    switch (index) {
                        case 63:
                            index = 90;
                            break;
                        case 92:
                            index = 65;
                            break;
                        case 93:
                            index = 66;
                            break;
                        case 64:
                            index = 91;
                            break;
                    }

                    if (j == 0) {
                        g.setColor(16711680);
                        g.drawRect(GameCore.offsetX + x - 4, GameCore.offsetY + y - 4, 13, 20);
                        g.setColor(16777215);
                        g.fillRect(GameCore.offsetX + x - 3, GameCore.offsetY + y - 3, 12, 19);
                    }
                    if (index == 91) {
                        index = 95;
                    }
                    GameCore.drawChar(g, (char) index, x, y, 0, -1);
                    x += 10;
                }
            // Case 9 falls through on purpose, so the picker is drawn together with the name row
            // below it.
            case 10:
                y = 73;
                if (GameCanvas.deviceLevel == 10) {
                    GameCore.drawText(g, 18, GameCore.screenWidth >> 1, 143, 15, 0, 0, 0);
                }
                x = (GameCore.screenWidth >> 1) - 90;
                drawTileRow(g, GameCore.offsetX + x, GameCore.offsetY + y, 180);
                x = GameCore.screenWidth - (18 << 2) >> 1;
                y += (40 - GameCore.fontHeight(1) >> 1);
                for (int j = 0; j < 5; j++) {
                    char index = (char) iconData[j];
                    boolean selected = j == saveData[41];
                    // The cursor slot shows the letter being picked on two of every three frames.
                    // The loop stops after the cursor slot, so slots past it are not drawn.
                    if (selected && (GameCore.frameCounter % 3 != 0)) {
                        index = currentChar;
                        if (index == 91) {
                            index = 95;
                        }
                    }
                    GameCore.drawChar(g, index, x - (GameCore.drawChar(null, index, 0, 0, 1, -1) >> 1), y, 1, -1);
                    if (selected) {
                        break;
                    }
                    x += 18;
                }
                break;
            case 11:
                // Field 0 of entry 7 + slot, so slot 0 reads scrollData[56].
                int wi = (iconData[0] + 7) * 8 + 0;
                if (saveData[56 + iconData[0]] > 0) {
                    GameCore.drawSprite(g, GameCore.offsetX + 16, GameCore.offsetY + 103, scrollData[wi], 0, -1, true, 0,
                            (byte[]) GameCore.getResource(imageIds[3]));
                } else {
                    GameCore.drawChar(g, '?', 12, 80, 0 | 1, -1);
                }
                GameCore.drawChar(g, (char) 178, 12, 60, 0, -1);
                GameCore.drawChar(g, (char) 176, 12, 105, 0, -1);

                y = GameCore.screenWidth - 50;
                g.setColor(0x010000);
                g.fillRect(GameCore.offsetX + 40, GameCore.offsetY + 140, y, GameCore.screenHeight - 150);
                g.setColor(0xbb7b10);
                g.fillRect(GameCore.offsetX + 40 + 3, GameCore.offsetY + 140 + 3, y - 6, GameCore.screenHeight - 150 - 6);
                GameCore.drawText(g, 5, 40 + (y >> 1), 150, 15, 0, 0, 0);

                int v = readSlotValue((byte) (iconData[0] + 8), iconData[1]);

                if (saveData[56 + iconData[0]] > 0 && v > 0) {
                    // bonusSlots is printed in rows of length / 4, with one extra row for a
                    // remainder. For example, 10 slots give 2 per row and 5 rows.
                    pairIndex = bonusSlots.length / 4;
                    int round = 4;
                    if (bonusSlots.length % 4 != 0) {
                        round++;
                    }
                    oy = 140 + ((GameCore.screenHeight - 150) >> 1) + 10;
                    oy -= 20;
                    x = 0;
                    // The text buffers are swapped to charBuffer3 and indexBuffer and restored at
                    // the end. Any exit in between would leave drawText on the wrong buffers.
                    GameCore.setTextBuffers(charBuffer3, indexBuffer);
                    for (int j = 0; j < round; j++) {
                        int n = 0;
                        while (x < bonusSlots.length && x < pairIndex) {
                            // Values 0..25 become A..Z, other values are offset by 22, so 26..35
                            // become 0..9.
                            char ch = (char) (bonusSlots[x] + (bonusSlots[x] >= 0 && bonusSlots[x] <= 25 ? 65 : 22));
                            charBuffer3[n++] = ch;
                            charBuffer3[n++] = ' ';
                            x++;
                        }
                        int cx = 40 + (y >> 1);
                        // The length goes in the high 16 bits and the start offset 0 in the low
                        // bits. n counts two chars per slot because of the spacer.
                        indexBuffer[0] = n << 16 | 0;
                        GameCore.drawText(g, 0, cx, oy, 15, 0, 0, 0);
                        pairIndex += bonusSlots.length / 4;
                        oy += GameCore.fontHeight(0) - 2;
                    }
                    GameCore.setTextBuffers(charBuffer, charMap);
                } else {
                    GameCore.drawChar(g, '?', 40 + (y >> 1), 140 + (GameCore.screenHeight - 150 - GameCore.fontHeight(1) >> 1), 0 | 1, 0);
                }

                x = 40 + (y >> 1) - 90;
                drawTileRow(g, GameCore.offsetX + x, GameCore.offsetY + 80, 180);
                x += 90;
                GameCore.drawChar(g, (char) 179, x - 26, 83, 0, -1);
                GameCore.drawChar(g, (char) 177, x + 28, 82, 0, -1);

                GameCore.drawText(g, 6, x, 90, 15, 0, 0, 0);
                GameCore.drawChar(g, (char) ('A' + iconData[1]), x + 16, 82, 0, -1);

                GameCore.drawNumber(g, v, x - 14, 96, 6, false, -1, 0);
                break;

            case 22:
                drawSequence(g);
            // keyState[18] is the first text entry of the current page. Reaching the end sets bit
            // 4 of keyState[2].
            case 12:
                x = keyState[18];
                if (x < 0) {
                    x = 0;
                } else if (x >= GameCore.textIndexes.length) {
                    x = GameCore.textIndexes.length - 1;
                    keyState[2] |= 4;
                }

                y = x;//起始点下标
                pairIndex = 0;//元素个数
                // A page runs up to the entry starting with '$'. Every 128 frames the page
                // advances past that marker.
                while ((y < GameCore.textIndexes.length) && GameCore.textChars[GameCore.textIndexes[y] & 0xffff] != '$') {
                    y++;
                    pairIndex++;
                }

                if (GameCore.frameCounter != 0 && GameCore.frameCounter % 128 == 0) {
                    keyState[18] = y + 1;
                }

                // The first call only measures the line count, so the second can centre the block:
                // (screenHeight - lines * fontHeight) >> 1.
                y = GameCore.drawText(null, x, 0, 0, 8 | 2 | 1, (pairIndex << 24) | GameCore.screenWidth, 0, 0);
                GameCore.drawText(g, x, GameCore.screenWidth >> 1, GameCore.screenHeight - (i * y) >> 1, 8 | 2 | 1, (pairIndex << 24) | GameCore.screenWidth, 0, 0);
                break;
            case 26:
                // Scene 26 plays the unlock sprite frame by frame through keyState[11] until
                // drawSprite reports the end, then bit 0 stops it.
                int slot = (choiceList[keyState[20]] >> 8) - 8;
                if (saveData[56 + slot] > 0 && (animState & 1) == 0) {
                    if (!GameCore.drawSprite(g, GameCore.offsetX, GameCore.offsetY, scrollData[104 + slot], keyState[11], -1, true, 0,
                            (byte[]) GameCore.getResource(imageIds[6]))) {
                        keyState[11]++;
                        animState &= -2;
                    } else {
                        animState |= 1;
                    }
                }
                // While browsing, scene 26 only resets the animation. Otherwise it falls through
                // into the shared panel code of case 25.
                if (animTimer == 0) {
                    GameCore.animFrame = 0;
                    GameCore.animReset = true;
                    GameCore.animStep = 1;
                    break;
                }
            case 25:
                if (GameCore.panelId != 34) {
                    break;
                }
                // The animation id is 14 + item index while browsing and 26 + animTimer in the
                // dialog states. It is not restarted while animTimer is 5.
                if (animTimer == 0) {
                    wi = 14 + choiceList[0];
                } else {
                    wi = 14 + 12 + animTimer;
                }
                if (GameCore.animId != wi && animTimer != 5) {
                    GameCore.animFrame = 0;
                    GameCore.animReset = true;
                    GameCore.animStep = 1;
                    GameCore.animId = wi;
                }
                oy = GameCore.panelTop;
                if (GameCanvas.deviceLevel == 26) {
                    break;
                }
                if (animTimer != 5) {
                    if ((animState & 1) == 0) {
                        x = GameCore.screenWidth;
                        y = GameCore.stringWidth(0, 34) + 2;
                        x = x - (y + 32 + 4);
                        GameCore.fillPanel(g, x + GameCore.offsetX - 1, oy + GameCore.offsetY, y + 32 + 4 + 1, i, 16763904, 0, 8);
                        GameCore.drawText(g, 34, x, oy, 0, 0, 0, 0);
                        GameCore.drawNumber(g, GameCore.readInt(saveData, 31), x + y, oy, 6, false, -1, 0);
                    }
                    int rowWidth = drawTileRow(null, 0, 0, 48);
                    x = GameCore.screenWidth - rowWidth >> 1;
                    y = GameCore.screenHeight >> 1;
                    drawTileRow(g, GameCore.offsetX + x, GameCore.offsetY + y, 48);
                    wi = scrollData[8 * choiceList[0] + 0];
                    // The item sprite is drawn only on odd frames, so it blinks.
                    if (wi != -1 && (GameCore.frameCounter & 1) != 0) {
                        GameCore.drawSprite(g, GameCore.offsetX + (GameCore.screenWidth >> 1), GameCore.offsetY + (GameCore.screenHeight >> 1) + scrollData[8 * choiceList[0] + 2], wi, 0, -1, true, 0,
                                (byte[]) GameCore.getResource(imageIds[scrollData[8 * choiceList[0] + 1]]));
                    }
                    if (animTimer == 0) {
                        GameCore.drawChar(g, (char) 179, x - GameCore.drawChar(null, (char) 179, 0, 0, keyState[4], -1), y - 6 + 20, 0, -1);
                        GameCore.drawChar(g, (char) 177, x + rowWidth, y - 6 + 20, 0, -1);
                    }
                    if ((animState & 1) == 0) {
                        y += 40 + keyState[37];
                        GameCore.stringWidth(0, 1 + choiceList[0]);
                        GameCore.drawText(g, 1 + choiceList[0], (GameCore.screenWidth >> 1) - 1, y, 8 | 2 | 1, 0, 0, 0);
                        // The price and count row is shown only for entries with a positive field
                        // 4.
                        if (scrollData[8 * choiceList[0] + 4] > 0) {
                            y += i + 1;
                            int labelWidth = GameCore.stringWidth(0, 31);
                            x = (GameCore.screenWidth >> 1) - (labelWidth + (32 + 4));
                            GameCore.drawText(g, 31, x + 1, y, 0, 0, 0, 0);
                            GameCore.drawNumber(g, scrollData[8 * choiceList[0] + 4], x + labelWidth, y, 4, false, -1, 0);
                            x = GameCore.screenWidth >> 1;
                            GameCore.drawText(g, 32, (GameCore.screenWidth >> 1) - 1, y, 0, 0, 0, 0);
                            x += GameCore.stringWidth(0, 32);
                            GameCore.drawNumber(g, saveData[49 + choiceList[0]], x, y, 2, false, -1, 0);
                            x += 12;
                            int slashEnd = GameCore.drawChar(g, (char) 47, x, y, 0, -1);
                            GameCore.drawNumber(g, scrollData[8 * choiceList[0] + 3], slashEnd, y, 2, false, -1, 0);
                        }
                    }
                }
                // Marks the panels as drawn, so they are skipped until handleActionKey clears bit
                // 0.
                animState |= 1;
                break;
        }
    }

    public static void loadResources() {
        // -1 in keyState[9] means this scene has no text. Otherwise the text id is its low byte
        // plus 194.
        if (keyState[9] == -1) {
            return;
        }
        GameCore.loadText((keyState[9] & 255) + 194);
        charBuffer = GameCore.textChars;
        charMap = GameCore.textIndexes;
        // Bit 31 of keyState[2] requests a second buffer sized like the loaded text.
        if ((keyState[2] & -2147483648) != 0) {
            charBuffer2 = new char[GameCore.textChars.length];
        }
    }

    public static void unloadResources() {
        GameCore.unloadText();
        charBuffer = null;
        charMap = null;
        charBuffer2 = null;
    }

    public static void setViewport(int bufferSize, int bitsPerField, boolean flag, int i, int mode) {
        GameCore.setViewport(bufferSize, bitsPerField, flag, i, mode);
        // Centres savedWidth in the view. With viewWidth 240 and savedWidth 176: d = 32, left edge
        // 32, right marker 178. keyState[38] is the bottom of the centred height, e.g. 208 + 56 =
        // 264 for viewHeight 320.
        int d = ((GameCore.viewWidth - savedWidth) >> 1);
        keyState[34] = d + 0;
        keyState[33] = d + savedWidth - 0 - 30;
        keyState[38] = savedHeight + ((GameCore.viewHeight - savedHeight) >> 1);
    }

}
