import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class EffectScene {
    public static int currentMode = -1; //id of the resource requested next
    public static int focusSlot = -1;
    public static int focusId = -1;
    public static int flashTimer = 0;

    public static void loadMap(int nextMode, int requestFlags) {
        // -1 means no resource, so nothing is queued.
        if (nextMode == -1) return;

        // Low 4 bits of requestFlags are ORed into flashTimer. Bit 0 asks for a one-off load and
        // clears any pending slot request and force bit. Bit 1 asks for a slot load and clears bit
        // 0. Bit 0x4 (no looping) survives only if requested again.
        if ((requestFlags & 1) != 0) {
            flashTimer &= ~0x0000000A;
        } else if ((requestFlags & 2) != 0) {
            flashTimer &= ~0x00000001;
            if ((requestFlags & 4) == 0)
                flashTimer &= ~0x00000004;
        }
        flashTimer |= requestFlags & 0x0000000F;
        currentMode = nextMode;
    }

    public static boolean tryLoadMap(MIDlet midlet) {
        // 0x10 and 0x20 are queued resume/pause requests. Resume wins if both are set.
        if ((flashTimer & 0x00000010) != 0) {
            FixedMath.setPaused(false);
            flashTimer &= ~0x00000010;
        } else if ((flashTimer & 0x00000020) != 0) {
            FixedMath.setPaused(true);
            flashTimer &= ~0x00000020;
        }

        if (!FixedMath.paused &&
                (flashTimer & 0x00000003) != 0 &&
                currentMode != -1) {
            if ((flashTimer & 0x00000002) != 0) {
                // A slot request for the slot that is already looping is skipped unless bit 0x8
                // forces a reload.
                if ((flashTimer & 0x00000008) == 0 && currentMode == focusSlot && FixedMath.looping)
                    return false;
                flashTimer &= ~0x00000008;
                focusSlot = currentMode;
                focusId = -1;
                FixedMath.looping = (flashTimer & 0x00000004) == 0;
            } else if (currentMode != focusId) {
                focusId = currentMode;
                FixedMath.looping = false;
            } else {
                return false;
            }

            FixedMath.stop();
            // Reached only when bit 0 or bit 1 asks for a load. Both bits are cleared after the
            // load. The early returns above leave them set, so the same check runs again on the
            // next call. The path is "/m" plus the decimal mode, for example mode 12 loads "/m12".
            FixedMath.load(midlet, new StringBuffer(4).append("/m").append(currentMode).toString());
            flashTimer &= ~0x00000003;

            GameCanvas.flags &= ~0x00000008;
            return true;
        }
        return false;
    }

    public static void resetMap(int requestFlags) {
        FixedMath.stop();
        FixedMath.looping = false;

        // Bit 0x40 keeps focusSlot and focusId so processPending can resume the slot later.
        if ((requestFlags & 0x00000040) == 0) {
            focusSlot = -1;
            focusId = -1;
        }
        currentMode = -1;
    }

    public static void processPending() {
        if ((GameCanvas.flags & 0x00010008) == 0)
            return;

        // While paused, both pending resume requests are dropped, not deferred.
        if (isPaused()) {
            GameCanvas.flags &= ~0x00010008;
            return;
        }

        boolean shouldLoad = false;
        if ((GameCanvas.flags & 0x00010000) != 0) {
            // Only resumes the slot when a one-off track had replaced it (focusId set) and the
            // slot was a looping one.
            shouldLoad = (flashTimer & 0x00000004) == 0 && focusId != -1;
            GameCanvas.flags &= ~0x00010000;
            focusId = -1;
        }

        // This check runs after the 0x10000 one and overwrites its result, so a pending 0x8
        // decides on its own.
        if ((GameCanvas.flags & 0x00000008) != 0) {
            shouldLoad = (flashTimer & 0x00000004) == 0 && focusSlot != -1;
            GameCanvas.flags &= ~0x00000008;
        }

        if (shouldLoad) {
            // 10 is 0x2|0x8: a forced slot request. Bit 0x4 is not included, so loadMap clears it
            // and the slot loops again.
            loadMap(focusSlot, 10);
        }
    }

    public static boolean isPaused() {
        // Pending resume (0x10) wins over pending pause (0x20). Both win over the current player
        // state, so callers see a request before tryLoadMap applies it.
        return (flashTimer & 0x00000010) != 0 ? false : (flashTimer & 0x00000020) != 0 ? true : FixedMath.paused;
    }

    public static byte[] layoutTable;
    public static int[] itemIndexes;
    public static ResourceLoader[] menuItems;
    public static int[] keyState;
    public static short[] choiceList;

    public static char[] charBuffer;
    public static int[] charIndexes;

    public static char[] charBuffer2;
    public static int cursorX;
    public static int frameCounter;
    public static int animState;
    public static int animTimer;
    public static int fadeStep;
    public static char currentChar;
    public static byte[] iconData;

    public static boolean cameraLocked;
    public static int fadeLevel;
    public static int elapsedTicks;

    public static byte[] spriteData;
    public static byte[] actionTable;
    public static byte[] animBytes;
    public static short[] frameTable;
    public static int[] angleTable;
    public static byte[] layoutData;
    public static int drawCursor;
    public static int drawCount;
    public static Entity[] actors;
    public static int[] imageIds;
    public static int[] pathLengths;
    public static ResourceLoader[] headerImages;
    public static int[] hudOffsets;
    public static short[] scriptChars;
    public static int[] drawOrder;
    public static byte[] slotCounts;
    public static int effectMode;
    public static int[] effectParticles;
    public static int[] frameOffsets;
    public static int[] cellTable;
    public static int gameState;
    public static int flags;
    public static int pendingX;
    public static int lives;
    public static int killCount;
    public static int hitCount;
    public static int bufferedInput;
    public static int bufferedMode;
    public static int combo;
    public static char[] nameChars;
    public static int[] mapData;
    public static int hudX;
    public static int cursorX2;
    public static int cursorY;
    public static int boxWidth;
    public static int boxHeight;
    public static int ammo;
    public static int health;
    public static int gradientSeed;
    public static int gradientStep;
    public static int animFrame;
    public static int animIndex;
    public static int colorFg;
    public static int colorBg;
    public static int activeCount;
    public static int actionTimer;
    public static int levelIndex;
    public static int eventMask;
    public static int hudSlot;
    public static short[] tildeIndices;
    public static int[] savedPos;
    public static short[] spriteFrames;
    public static int goldAmount;
    public static byte[] occupancy;
    public static int savedWidth;
    public static int savedHeight;
    public static int cellIndex;
    public static ResourceLoader[] exitImages;
    public static int exitY;
    public static int exitFlag;
    public static int countdown;
    public static int closeCount;
    public static short[] animFrames;
    public static int doorTimer;
    public static byte[] doorData;
    public static byte[] saveData;
    public static byte[] doorSlots;
    public static int bufferSize;
    public static int dataEnd;
    public static int gateState;
    public static int gateLimit;
    public static int bossPhase;
    public static int bossHealth;
    public static int bitsPerRecord;
    public static int bitsPerField;
    public static int bossDamage;
    public static int bossLimit;
    public static int buttonFlags;
    public static int levelMode;
    public static byte[] bonusData;
    public static byte[] bonusFlags;
    public static byte[] bonusSlots;
    public static char[] charBuffer3;
    public static int[] indexBuffer;
    public static byte[] checkBuffer;
    public static byte[] menuFlags;
    public static int menuCount;
    public static int menuSelection;
    public static Entity[] menuImages;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuFrame;
    public static int[] menuOffsets;
    public static int[] menuSizes;
    public static int[] menuKeys;

    public static void initLevel() {
        layoutTable = GameCore.loadBytes(129);
        itemIndexes = GameCore.loadInts(130);

        keyState = new int[47];
        menuItems = new ResourceLoader[3];
        iconData = new byte[5];

        allocBuffers();
    }

    public static void releaseLevel() {
        freeBuffers();
        iconData = null;
        layoutTable = null;
        itemIndexes = null;
        keyState = null;
        releaseLetters();
        releaseSprites();
        menuItems = null;
    }

    public static void setupLevel() {
        fadeStep = 0;
        animState = 0;
        animTimer = 0;

        for (int index = 0; index < keyState.length; index++)
            keyState[index] = 0;

        // Each level owns a 22-byte row, so level 3 starts at offset 66. Bytes are sign-extended,
        // which keeps -1 as a "none" value.
        int layoutIdx = GameCanvas.deviceLevel * 22;
        keyState[ 0] = layoutTable[layoutIdx + 0];
        keyState[ 1] = layoutTable[layoutIdx + 1];
        keyState[ 3] = layoutTable[layoutIdx + 2];
        keyState[ 5] = layoutTable[layoutIdx + 3];
        keyState[42] = layoutTable[layoutIdx + 4];
        keyState[ 6] = layoutTable[layoutIdx + 5];
        keyState[35] = layoutTable[layoutIdx + 6];
        // Unsigned byte times 32, for example 200 gives 6400 ticks.
        keyState[ 7] = (layoutTable[layoutIdx + 7] & 0xFF) * 32;
        keyState[26] = layoutTable[layoutIdx + 8];
        keyState[ 9] = layoutTable[layoutIdx + 9];
        keyState[13] = layoutTable[layoutIdx + 10];
        keyState[15] = layoutTable[layoutIdx + 11];
        keyState[41] = layoutTable[layoutIdx + 12];
        keyState[39] = layoutTable[layoutIdx + 13];
        keyState[36] = layoutTable[layoutIdx + 14];
        keyState[37] = layoutTable[layoutIdx + 15];
        keyState[44] = layoutTable[layoutIdx + 16];
        keyState[45] = layoutTable[layoutIdx + 17];
        // Bytes 20 and 21 exist only when byte 20 is not -1. reloadLevel and updateLevel test the
        // same byte.
        if (layoutTable[layoutIdx + 20] != -1) {
            initSequences();
            menuCount = layoutTable[layoutIdx + 20];
            menuSelection = layoutTable[layoutIdx + 21];
        }

        int idx = GameCanvas.deviceLevel * 2;
        keyState[ 8] = itemIndexes[idx + 0];
        keyState[ 2] = itemIndexes[idx + 1];
        keyState[ 4] = 0;
        keyState[43] = -1;

        computeModes();

        idx = 2;
        // A slot request. Mode 10 also sets 0x4 so it plays once and is not looped.
        if (keyState[26] == 10) {
            idx |= 4;
        }
        loadMap(keyState[26], idx);

        applyLevelData();
    }

    public static void reloadLevel() {
        GameCore.updateChars(charBuffer, charIndexes);
        choiceList = null;

        if (layoutTable[GameCanvas.deviceLevel * 22 + 20] != -1) {
            releaseSequences();
        }
        releaseLetters();
        releaseSprites();

        unloadResources();
        if (GameCanvas.deviceLevel < 27)
            releaseUnusedResources(GameCanvas.savedState);
    }

    public static void releaseSprites() {
        if (menuItems != null) {
            // Index 0 is never released here.
            for (int index = 1; index < menuItems.length; index++) {
                FixedMath.release(menuItems[index]);
                menuItems[index] = null;
            }
        }
    }

    public static void applyLevelData() {
        if (keyState == null) return;

        if ((keyState[2] & 0x00201000) != 0 && (keyState[2] & 0x00001000) != 0) {
            keyState[31] = 64;
            keyState[32] = 40;
        }

        if ((keyState[2] & 0x00000008) != 0 && keyState[6] != -1) {
            if ((keyState[2] & 0x02000000) != 0) {
                int chr = keyState[6] & 0xFF;
                if (chr == 'y' && levelMode == 4) {
                    chr = 'z';
                }
                // Builds a one-letter image path, for example 'a' gives "/a.png". On levelMode 4,
                // 'y' is swapped for 'z'.
                String imgPath = new StringBuffer()
                        .append("/")
                        .append((char) chr)
                        .append(".png").toString();

                menuItems[1] = (ResourceLoader)FixedMath.loadFile(
                        GameCanvas.app, imgPath, 2);
            } else {
                menuItems[1] = FixedMath.loadImage(keyState[6], 0);
            }
            keyState[31] = menuItems[1].images[0].getHeight();
        }

        if ((keyState[2] & 0x00000080) != 0) {
            GameCore.openTextBox(214, -1, GameCore.viewWidth - 64, 0, 0, 16);
        }

        switch (GameCanvas.deviceLevel) {
            case 6:
                menuItems[2] = FixedMath.loadImage(15, 0);
                break;
            case 25:
                GameCore.setGradientColors(12255232, 16763904);
                keyState[20] = 0;
                int arrows = GameCore.readBits(doorSlots, 9);
                // Same two-pass pattern: i == 0 counts entries, i == 1 fills choiceList. Entry j
                // is kept when bit j of arrows is set and saveData[49+j] is below the j-th 8-int
                // record of angleTable.
                for (int i = 0; i <= 1; i++) {
                    int maxChoices = 0;
                    for (int j = 0; j < 13; j++) {
                        boolean hasArrows = (saveData[49 + j] < angleTable[j*8 + 3]);
                        if ((arrows & (1 << j)) != 0 && hasArrows) {
                            if (i == 1)
                                choiceList[maxChoices] = (short)j;
                            maxChoices++;
                        }
                    }
                    if (i == 0)
                        choiceList = new short[maxChoices];
                }
                break;
        }

        loadResources();

        if (keyState[39] != -1) {
            //build the choice list of this screen
            int sw = enterState(keyState[39] & 0xFF);

            sw *= 19; //each node is 19 entries long. first is amount of choices
            // Node k starts at 770 + 19*k. With 3 choices, the low bytes are at max+1..max+3 and
            // the item numbers are at max+4..max+6. 1 + 2*9 = 19, so a node holds at most 9
            // choices.
            int max = 770 + sw;
            int choiceCount = layoutTable[max + 0];
            // Pass 0 only counts the kept entries and allocates. Pass 1 fills them. Both passes
            // apply the same filter, so the count matches.
            for (int i = 0; i <= 1; i++) {
                int choiceId = 0;
                for (int j = 0; j < choiceCount; j++) {
                    byte itemNum = layoutTable[max + 1 + j + choiceCount];
                    boolean keep = true;
                    if ((keyState[2] & 0x08000000) != 0) {
                        switch (itemNum) {
                            case -1:
                                keep = false;
                                break;
                            case 8:
                                int ac = 4;
                                itemNum = 8;
                                if ((buttonFlags & 1) != 0)
                                    itemNum = 8;
                                break;
                            case 18:
                                // Item 18 is dropped when its paired value is 17 and buttonFlags
                                // bit 4 is clear.
                                if (layoutTable[max + 1 + (j+0)] == 17) {
                                    if ((buttonFlags & 4) == 0)
                                        keep = false;
                                }
                                break;
                            case 19:
                                keep = true;
                                ac = 0;
                                itemNum = 19;
                                if ((buttonFlags & 1) != 0)
                                    itemNum = 19;
                                break;
                            case 20:
                                keep = true;
                                ac = 0;
                                itemNum = 20;
                                if ((buttonFlags & 1) != 0)
                                    itemNum = 20;
                                break;
                            case 30:
                                keep = true;
                                ac = 0;
                                itemNum = 30;
                                if ((buttonFlags & 1) != 0)
                                    itemNum = 30;
                                break;
                        }
                    } else {
                        switch (GameCanvas.deviceLevel) {
                            case 19:
                            case 20:
                            case 30:
                                // On these levels, items with bit 2 need buttonFlags bit 1.
                                if ((buttonFlags & 1) == 0 && (itemNum & 2) != 0) {
                                    keep = false;
                                }
                                break;
                        }
                    }
                    if (keep) {
                        if (i == 1)
                            choiceList[choiceId] = (short) ((itemNum << 8) | layoutTable[max + 1 + j]);
                        choiceId++;
                    }
                }
                if (i == 0)
                    choiceList = new short[choiceId];
            }

            // With two or fewer choices, the shown choice is index 0.
            if (choiceList.length <= 2) {
                keyState[15] = 1;
            }
            if (keyState[15] != 0) {
                // keyState[20] is the index of the shown choice. With 5 choices and no preset it
                // is 5>>1 = 2. A preset of 1 gives 0.
                keyState[20] = keyState[15] >> 1;
            } else {
                keyState[20] = choiceList.length >> 1;
            }
            // Rotates the list until the original first entry sits at index keyState[20]. The list
            // must not be empty. The loop stops at the first match, so a duplicate value can stop
            // it early.
            short oldChoice = choiceList[0];
            while (choiceList[keyState[20]] != oldChoice) {
                GameCore.rotateNext(choiceList);
            }
        } else if ((keyState[2] & 0x20000C00) != 0) {
            enterState(-1);
        }

        if ((keyState[2] & 0x00004000) != 0) {
            handleListEvent(0, null);
        } else if ((keyState[2] & 0x00008000) != 0) {
            updateScrollBar(0, null);
        }

        // Marks the level active (bit 1) and requests a full redraw (0x60).
        keyState[2] |= 0x00000061;
        GameCore.refresh();
        // renderLevel sets this bit after the first full frame. updateLevel will not leave the
        // level until it is set again, so a level is always drawn at least once before it exits.
        GameCanvas.flags &= ~0x00080000;
    }

    public static boolean updateLevel() {
        if (keyState == null) return false;

        if ((keyState[2] & 0x00000080) != 0
            && isReady()) {
            // animTimer 5 reopens the text box, then continues at 4 or 0 depending on
            // saveData[55].
            if (animTimer == 5) {
                releaseLetters();
                GameCore.openTextBox(214, -1, GameCore.viewWidth - 64, 0, 0, 16);
                if (saveData[55] >= angleTable[51]) {
                    animTimer = 4;
                } else {
                    animTimer = 0;
                }
                animState = 0;
            }
        }
        if (layoutTable[GameCanvas.deviceLevel * 22 + 20] != -1) {
            if (updateSequence()) {
                if (GameCanvas.deviceLevel == 5)
                    keyState[2] |= 0x00000002;
            }
        }

        GameCore.updateChars(charBuffer, charIndexes);

        if ((keyState[2] & 0x00000001) != 0) {
            if (handleInput()) {
            }
            computeModes();

            if ((keyState[2] & 0x00080000) != 0) {
                // Countdown set from layout byte 7. When it reaches 0 and bit 0x10 is set, the
                // level exits forward.
                keyState[7]--;
                if (keyState[7] <= 0) {
                    keyState[7] = 0;
                    if ((keyState[2] & 0x00000010) != 0) {
                        keyState[2] |= 2;
                    }
                }
            }

            if ((GameCanvas.flags & 0x00080000) != 0) {
                // Bit 2 exits to keyState[0] and bit 4 to keyState[1]. Clearing bit 1 stops
                // further input and drawing for this level.
                if ((keyState[2] & 0x00000006) != 0) {
                    GameCanvas.flags |= 0x00000006;
                    keyState[2] &= ~0x00000001;

                    if ((keyState[2] & 0x00000002) != 0) {
                        GameCanvas.savedState = keyState[0];
                    } else {
                        GameCanvas.savedState = keyState[1];
                    }
                    reloadLevel();

                    if (GameCanvas.savedState == -1) {
                        // A next state of -1 has no target level and is flagged in
                        // GameCanvas.flags.
                        GameCanvas.flags |= 0x00001000;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static void computeModes() {
        eventMask = -1;
        hudSlot = -1;

        if (GameCanvas.deviceLevel == 9 && saveData[41] != 0) {
            eventMask = 4;
        }

        if (GameCanvas.deviceLevel != 25 && GameCanvas.deviceLevel != 26) {
            if (hudSlot == -1 && (keyState[3] & 0x00000001) != 0)
                hudSlot = 0;

            // Bits 0x4/0x8 take priority over 0x2, which takes priority over 0x10. Level 9 with
            // saveData[41] set has already forced 4.
            if (eventMask == -1) {
                if ((keyState[3] & 0x0000000C) != 0) {
                    eventMask = 4;
                } else if ((keyState[3] & 0x00000002) != 0) {
                    eventMask = 1;
                } else if ((keyState[3] & 0x00000010) != 0) {
                    eventMask = 3;
                }
            }
        } else {
            // Levels 25 and 26 take their modes from animTimer instead of keyState[3]. Values
            // outside 0..5 leave both at -1.
            switch (animTimer) {
                case 0:
                    hudSlot = 0;
                    eventMask = 1;
                    break;
                case 1:
                    hudSlot = 0;
                    eventMask = 4;
                    break;
                case 2:
                case 3:
                case 4:
                    hudSlot = 0;
                    break;
                case 5:
                    hudSlot = 0;
                    eventMask = 3;
                    break;
            }
        }
    }

    public static void renderLevel(Graphics g) {
        if (keyState != null && (keyState[2] & 0x00000001) != 0) {
            // While fading, only a black screen and the bar are drawn. fadeStep 3 shows bar step
            // 1.
            if (fadeStep != 0) {
                g.setColor(0);
                g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawProgressBar(g, 4 - fadeStep, 0, 3, false);
                return;
            }

            GameCore.updateChars(charBuffer, charIndexes);
            // Marks that a frame has been rendered. updateLevel waits for this before exiting.
            GameCanvas.flags |= 0x00080000;
            if ((GameCanvas.flags & 0x00000040) != 0) {
                keyState[2] |= 0x00000060;
            }

            if ((keyState[2] & 0x00000040) != 0 && (animState & 1) == 0) {
                g.setColor(keyState[8]);
                g.fillRect(GameCore.viewX, GameCore.viewY, GameCore.viewWidth, GameCore.viewHeight + 4);

                if ((keyState[2] & 0x01000000) != 0 && (keyState[2] & 0x00800000) == 0) {
                    g.setColor(9139034);
                    g.fillRect(GameCore.viewX + 2, GameCore.viewY + 2, GameCore.viewWidth - 4, (GameCore.viewHeight - 4) + 4);
                }

                if ((keyState[2] & 0x00000200) == 0)
                    keyState[2] &= ~0x00000020;
            }

            // Nothing more is drawn unless a redraw was requested.
            if ((keyState[2] & 0x00000040) == 0) return;

            if ((keyState[2] & 0x00002000) != 0 && (animState & 1) == 0) {
                int textFrame;
                if (animTimer != 0) {
                    textFrame = 2;
                } else {
                    textFrame = 1;
                }

                GameCore.drawFrame(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, headerImages[textFrame], 0, 220, 100);
            }

            if ((keyState[2] & 0x00000400) != 0) {
                paintScreen(g);
            }

            if ((keyState[2] & 0x00000008) != 0
                    && keyState[6] != -1) {
                int selectColor = 0;
                if (GameCanvas.deviceLevel == 6) {
                    int remainder = GameCore.drawAligned(null, menuItems[1], (byte) keyState[35], 8);
                    // drawAligned packs y in the high 16 bits and x in the low 16. 0x00050010
                    // gives textY 36 and textX 16.
                    int textY = 31 + (remainder >> 16);
                    int textX;
                    int textW;
                    int textH;
                    int size = textX = remainder & 0xFFFF;

                    textW = menuItems[2].images[0].getWidth();
                    textH = menuItems[2].images[0].getHeight();

                    GameCore.fillGradient(g, textX, textY, textW, textH, 9145326, 16777215, 8);
                    // Two copies offset by ticks % textW make the strip scroll without a gap. With
                    // width 40 and ticks 95 the copies sit at +15 and -25.
                    g.drawImage(menuItems[2].images[0], textX + GameCore.ticks % textW, textY, 20);
                    g.drawImage(menuItems[2].images[0], textX - textW + GameCore.ticks % textW, textY, 20);

                    g.setColor(keyState[8]);
                    size = menuItems[1].images[0].getWidth();
                    int height = menuItems[1].images[0].getHeight();
                    // Paints over the strip left and right of the image, so it shows only within
                    // the image's columns.
                    g.fillRect(GameCore.viewX, GameCore.viewY + textY, textX, height);
                    g.fillRect(GameCore.viewX + textX + size, GameCore.viewY + textY, GameCore.viewWidth - textX - size, height);

                    selectColor = 8;
                }
                GameCore.drawAligned(g, menuItems[1], (byte) keyState[35], selectColor);
            }

            if (GameCanvas.deviceLevel == 2) {
                // Advances one animation step every two frames. When it finishes, bit 2 exits the
                // level.
                if (!GameCore.drawAnimation(g, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, keyState[11] / 2, -1, true, 0, (byte[]) GameCore.getResource(imageIds[5]))) {
                    keyState[11]++;
                } else {
                    keyState[2] |= 2;
                }
            }

            if (keyState[5] != -1) {
                int lbl = GameCore.textWidth(keyState[4], keyState[5]);
                int x;

                if (keyState[42] == 11) {
                    // Shift binds looser than minus: (176 - 60) >> 1 = 58.
                    x = GameCore.viewWidth - lbl >> 1;
                } else {
                    x = GameCore.viewWidth - 124;
                    if (80 > lbl) {
                        // Centers a label narrower than 80 inside an 80-pixel field: lbl 50 adds
                        // 15.
                        x += 80 - lbl >> 1;
                    }
                }

                GameCore.drawBox(g, (x + GameCore.viewX) - 8, 8 + GameCore.viewY, (GameCore.viewWidth - x) + 8, 14,
                        0x00FF0000, 0, 24);
                GameCore.drawText(g, keyState[5], x, 8, 0, 0, 0, keyState[4]);
            }

            if ((keyState[2] & 0x00004000) != 0) {
                handleListEvent(2, g);
            } else if ((keyState[2] & 0x00008000) != 0) {
                updateScrollBar(2, g);
            }

            if ((keyState[2] & 0x00000800) != 0) {
                paintScreen(g);
            }

            if ((keyState[2] & 0x00000080) != 0
                && GameCore.state == 34
                && (
                    GameCanvas.deviceLevel != 26
                    || animTimer != 0
                )) {
                GameCore.drawOverlay(g, GameCore.ticks, 0, 0);
                drawLetters(g);
            }

            if ((keyState[2] & 0x00600000) == 0x00600000) {
                paintSelectedItems(g);
            }

            // Bit 0x100 keeps the full redraw on every frame.
            if ((keyState[2] & 0x00000100) == 0)
                keyState[2] &= ~0x00000040;
            // Bit 0x20000 exits the level right after a frame is drawn.
            if ((keyState[2] & 0x00020000) != 0)
                keyState[2] |= 0x00000002;
        }
    }

    public static boolean handleInput() {
        if (!GameCore.keyPending) return false;

        GameCore.keyPending = false;

        if (keyState == null) return false;

        boolean handled = false;
        if ((keyState[2] & 0x00040000) != 0) {
            if (handleKeyEvent(GameCore.keyCode, false, false)) {
                // A consumed key ends input handling here. Otherwise it still reaches the list and
                // the keys below.
                return GameCanvas.savedState == -1;
            }
        }

        if ((keyState[2] & 0x00004000) != 0) {
            handled = handleListEvent(3, null);
        } else if ((keyState[2] & 0x00008000) != 0) {
            handled = updateScrollBar(3, null);
        }

        if (!handled) {
            if (GameCore.keyCode == -6) {
                if ((keyState[3] & 6) != 0) {
                    // Bit 4 makes updateLevel move to keyState[1].
                    keyState[2] |= 4;
                } else if ((keyState[3] & 0x18) != 0) {
                    if (choiceList != null) {
                        // Stores the item number of the shown choice as the next state. Setting
                        // bit 2 makes updateLevel move to keyState[0].
                        keyState[0] = (byte) (choiceList[keyState[20]] >> 8);
                    }
                    keyState[2] |= 2;
                }
            } else if (GameCore.keyCode == -7 || GameCore.keyCode == 8) {
                if ((keyState[3] & 1) != 0) {
                    if (choiceList != null) {
                        keyState[0] = (byte) (choiceList[keyState[20]] >> 8);
                    }
                    keyState[2] |= 2;
                }
            } else {
                if (animTimer == 0 &&
                        (GameCore.keyAction == 2 && GameCanvas.deviceLevel != 25
                                || GameCore.keyAction == 16 && GameCanvas.deviceLevel == 25)) {
                    if ((keyState[2] & 0x00004000) != 0 || GameCanvas.deviceLevel == 25) {
                        keyState[7] = (layoutTable[GameCanvas.deviceLevel * 22 + 7] & 0xFF) * 32;
                        // Clearing animState bit 0 makes renderLevel repaint the background.
                        // Resetting keyState[11] restarts the level 2 animation.
                        animState &= ~0x00000001;
                        GameCore.rotatePrev(choiceList);
                        keyState[11] = 0;
                    }
                } else if (animTimer == 0 &&
                        (GameCore.keyAction == 4 && GameCanvas.deviceLevel != 25
                            || GameCore.keyAction == 8 && GameCanvas.deviceLevel == 25
                            && animTimer == 0)) {
                    if ((keyState[2] & 0x00004000) != 0 || GameCanvas.deviceLevel == 25) {
                        keyState[7] = layoutTable[GameCanvas.deviceLevel * 22 + 7] & 0xFF;
                        animState &= ~0x00000001;
                        GameCore.rotateNext(choiceList);
                        keyState[11] = 0;
                    }
                }
            }
        }

        // 0x20|0x40 force a full redraw on the next renderLevel.
        keyState[2] |= 0x00000060;
        return false;
    }

    public static int drawTileRow(Graphics g, int x, int y, int length) {
        int offset = 30;
        if (x == -1)
            x = GameCore.viewX + (GameCore.viewWidth - (((length + offset - 1) / offset) * offset) >> 1);

        // Rounds up to whole 30-pixel tiles: length 100 gives 4 columns, which is a left cap, two
        // middle tiles and a mirrored right cap. The method returns x + 120. A length up to 30
        // still draws both caps.
        int columns = (length + offset - 1) / offset;
        int xCur = x;
        int tileAmt = columns - 2;
        if (g != null) {
            g.drawRegion(headerImages[0].images[0], 0, 0, 30, 40, 0, xCur, y, 20);
        }
        xCur += offset;
        for (int k = 0; k < tileAmt; k++) {
            if (g != null)
                g.drawRegion(headerImages[0].images[0], offset + k % 2 * offset, 0, 30, 40, 0, xCur, y, 20);
            xCur += offset;
        }
        if (g != null)
            g.drawRegion(headerImages[0].images[0], 0, 0, 30, 40, 2, xCur, y, 20); //mirror
        xCur += offset;
        return xCur;
    }
}
