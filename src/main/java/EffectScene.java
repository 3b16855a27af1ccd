/*
 * Holds the shared static state and logic for the menu scenes, the in-level actors and effect
 * entries, music requests and the save record, all kept in public static fields. A menu scene
 * starts in enterScene or setupLevel, which copies a 22-byte layoutTable row into keyState and
 * builds choiceList through applyLevelData; after that, updateLevel, handleInput and renderLevel
 * drive it each frame. A level starts in enterLevel, loads one stage per frame through updateStep,
 * and then runs in runFrame, which moves actors and the packed effect entries (updateEntries,
 * resolveContacts, resolveAttacks, resolveOverlaps); paintScene draws it. requestMusic only sets
 * musicFlags, and updateMusic later acts on them. loadState, transferSlot, writeSlot and
 * writeHeader move saveData into and out of the doorSlots record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class EffectScene {
    /**
     * A value of -1 means nothing is requested: updateMusic loads nothing while it is -1, and
     * stopMusic sets it back to -1.
     */
    public static int requestedTrack = -1; //id of the resource requested next
    /**
     * Track loaded by the last slot request. updateMusic will not reload it while it still loops,
     * and processPending asks for it again after a one-off track.
     */
    public static int focusSlot = -1;
    /**
     * Track loaded by the last one-off request. Asking for the same id again is ignored until this
     * field returns to -1.
     */
    public static int focusId = -1;
    /**
     * Bits 0x10 and 0x20 queue a resume and a pause. updateMusic applies them before it looks at
     * the load request bits 0x1 to 0x8.
     */
    public static int musicFlags = 0;

    /**
     * Only records the request; nothing loads until updateMusic runs. A nextMode of -1 leaves
     * every field unchanged.
     */
    public static void requestMusic(int nextMode, int requestFlags) {
        if (nextMode == -1) return;

        // Low 4 bits of requestFlags are ORed into musicFlags. Bit 0 asks for a one-off load and
        // clears any pending slot request and force bit. Bit 1 asks for a slot load and clears bit
        // 0. Bit 0x4 (no looping) survives only if requested again.
        if ((requestFlags & 1) != 0) {
            // For example, musicFlags 0xE with requestFlags 1 gives 0x4 after this line and 0x5
            // after the OR below.
            musicFlags &= ~0x0000000A;
        } else if ((requestFlags & 2) != 0) {
            musicFlags &= ~0x00000001;
            if ((requestFlags & 4) == 0)
                musicFlags &= ~0x00000004;
        }
        // Only the four low bits are taken, so a caller cannot queue a pause or resume this way.
        // The value 10 adds 0x2 and 0x8, a forced slot load.
        musicFlags |= requestFlags & 0x0000000F;
        requestedTrack = nextMode;
    }

    /**
     * Applies queued requests and returns true only when it has just loaded a new track. Pause and
     * resume are applied first. A load request made while paused therefore stays queued until
     * playback resumes.
     */
    public static boolean updateMusic(MIDlet midlet) {
        if ((musicFlags & 0x00000010) != 0) {
            // When both 0x10 and 0x20 are set, the resume runs now and the pause bit stays set, so
            // the next call pauses.
            FixedMath.setPaused(false);
            musicFlags &= ~0x00000010;
        } else if ((musicFlags & 0x00000020) != 0) {
            FixedMath.setPaused(true);
            musicFlags &= ~0x00000020;
        }

        // A load needs three things: playback running, a request bit set, and a track named.
        if (!FixedMath.paused &&
                (musicFlags & 0x00000003) != 0 &&
                requestedTrack != -1) {
            if ((musicFlags & 0x00000002) != 0) {
                // A slot request for the track that is already looping is dropped unless bit 0x8
                // forces a reload. The request bits stay set, so each later call checks again.
                if ((musicFlags & 0x00000008) == 0 && requestedTrack == focusSlot && FixedMath.looping)
                    return false;
                musicFlags &= ~0x00000008;
                // Loading a slot forgets the one-off id, so that one-off can play again later.
                focusSlot = requestedTrack;
                focusId = -1;
                // The slot track loops unless its request carried bit 0x4.
                FixedMath.looping = (musicFlags & 0x00000004) == 0;
            } else if (requestedTrack != focusId) {
                focusId = requestedTrack;
                FixedMath.looping = false;
            } else {
                return false;
            }

            FixedMath.stop();
            // The path is "/m" followed by the track number in decimal; track 3 loads "/m3".
            FixedMath.load(midlet, new StringBuffer(4).append("/m").append(requestedTrack).toString());
            // Request bits are cleared only after a load. A request skipped above is tried again
            // on the next call.
            musicFlags &= ~0x00000003;

            // Drops any pending GameCanvas.stateFlags bit 0x8 signal, so processPending does not
            // re-request the slot just loaded.
            GameCanvas.stateFlags &= ~0x00000008;
            return true;
        }
        return false;
    }

    /**
     * Stops playback at once. Bit 0x40 of requestFlags keeps focusSlot and focusId, so those
     * tracks are still known to processPending and to the duplicate checks. musicFlags is not
     * touched, so a queued pause or resume survives.
     */
    public static void stopMusic(int requestFlags) {
        FixedMath.stop();
        FixedMath.looping = false;

        if ((requestFlags & 0x00000040) == 0) {
            focusSlot = -1;
            focusId = -1;
        }
        // updateMusic will load nothing until requestMusic names a new track.
        requestedTrack = -1;
    }

    /**
     * Acts on GameCanvas.stateFlags bits 0x10000 and 0x8, which are set outside this code, by
     * deciding whether to request focusSlot again. While playback is paused, or a pause is queued,
     * both signals are thrown away.
     */
    public static void processPending() {
        if ((GameCanvas.stateFlags & 0x00010008) == 0)
            return;

        if (isPaused()) {
            GameCanvas.stateFlags &= ~0x00010008;
            return;
        }

        boolean shouldLoad = false;
        if ((GameCanvas.stateFlags & 0x00010000) != 0) {
            // Bit 0x10000 clears the one-off id. It asks for a reload only when a one-off had been
            // playing and bit 0x4 does not turn looping off.
            shouldLoad = (musicFlags & 0x00000004) == 0 && focusId != -1;
            GameCanvas.stateFlags &= ~0x00010000;
            focusId = -1;
        }

        if ((GameCanvas.stateFlags & 0x00000008) != 0) {
            // If both bits are set, this test overrides the result of the one above, because
            // shouldLoad is assigned here rather than ORed.
            shouldLoad = (musicFlags & 0x00000004) == 0 && focusSlot != -1;
            GameCanvas.stateFlags &= ~0x00000008;
        }

        if (shouldLoad) {
            // 10 is 0x2|0x8: a forced slot request. Bit 0x4 is not included, so requestMusic clears it
            // and the slot loops again.
            requestMusic(focusSlot, 10);
        }
    }

    /**
     * processPending uses this so that signals arriving during a queued pause are dropped rather
     * than acted on.
     */
    public static boolean isPaused() {
        // Pending resume (0x10) wins over pending pause (0x20). Both win over the current player
        // state, so callers see a request before updateMusic applies it.
        return (musicFlags & 0x00000010) != 0 ? false : (musicFlags & 0x00000020) != 0 ? true : FixedMath.paused;
    }

    /**
     * One 22-byte row per scene, read at currentScene * 22. From byte 770 the same table holds
     * choice nodes of 19 bytes each.
     */
    public static byte[] layoutTable;
    /**
     * Two ints per scene from index 0, copied to keyState[8] (the fill colour) and keyState[2]
     * (the flag word). From index 70 it holds menu blocks of 10 ints, read by drawMenuOptions.
     */
    public static int[] itemIndexes;
    /**
     * Three loaders. This code never fills slot 0; slot 1 holds the scene's title image and slot 2
     * the scrolling strip of scene 6. releaseSprites frees slots 1 and 2.
     */
    public static ResourceLoader[] menuItems;
    /**
     * Working state of the current menu scene, 47 ints. Index 2 is the flag word and 3 the
     * soft-key mask. Index 20 is the highlighted row; 14 and 15 are the total and visible rows; 31
     * and 32 are the top and bottom insets. Most other entries are copied from the scene's
     * layoutTable row.
     */
    public static int[] keyState;
    /**
     * In most scenes each entry is (target << 8) | text id, and rotating the list moves the
     * entries past the highlighted index keyState[20]. Scene 25 stores plain item numbers instead.
     */
    public static short[] choiceList;

    /**
     * Text of the current scene. It is kept so that each frame can make it current again with
     * GameCore.setText(charBuffer, charMap).
     */
    public static char[] charBuffer;

    public static char[] charBuffer2;
    public static int popupWidth;
    public static int popupHeight;
    /**
     * Bit 0 is set once the static part of a screen has been drawn, and later frames skip that
     * part while it stays set. Clearing the bit forces a redraw.
     */
    public static int animState;
    /**
     * Step of the shop dialog in scenes 25 and 26. computeModes also reads it to choose soft keys,
     * and paintScreen to choose animations.
     */
    public static int dialogState;
    /**
     * While this is non-zero, renderLevel draws only a black screen with a progress bar at 4 -
     * fadeStep.
     */
    public static int fadeStep;
    /**
     * Letter under the scene 9 picker, in the range 65 to 91. Value 91 is the blank choice: it is
     * typed as a space and drawn as character 95.
     */
    public static char currentChar;
    /**
     * Five bytes. In scenes 9 and 10 they hold the typed name; in scene 11, byte 0 is the slot
     * (0..5) and byte 1 the letter (0..25).
     */
    public static byte[] iconData;

    /**
     * Set by a cancel in scene 10, so that enterState for scene 9 keeps the typed name instead of
     * reloading it from saveData.
     */
    public static boolean keepTypedName;
    public static int loadingStep;
    public static int elapsedTicks;

    /**
     * Byte i names the image pack loaded into imageIds[i]. drawSprites and drawSelectionRing also
     * read 17-byte records from this array.
     */
    public static byte[] spriteData;
    /**
     * One 17-byte record per effect type: 0 first slot, 1 group, 2 limit, 3 point spacing, 13 ring
     * field (2 means the entry never expires by animation length), 14 number of hit points, 15
     * facet bits, 16 merge bonus.
     */
    public static byte[] actionTable;
    public static byte[] animBytes;
    /**
     * Eight frame ids per effect type from row 0x25, one for each 32-step direction. drawSprites
     * also reads the first eight entries by angle.
     */
    public static short[] frameTable;
    /**
     * Records of 8 ints. Item j uses field 0 frame, 1 image slot, 2 y offset, 3 purchase limit, 4
     * price and 6 unlock threshold. Save-slot records start at entry 7 and use field 7 as a text
     * id. Entries 51, 104 onward and 110 onward are read as single values.
     */
    public static int[] itemTable;
    /**
     * Six imageIds indexes per layout; -1 marks an unused place.
     */
    public static byte[] layoutData;
    public static int drawCursor;
    public static int drawCount;
    /**
     * Thirty-four actors: slot 0 the player, slots 1 to 4 the player's side, slots 5 to 33
     * enemies. Code throughout casts each one to UnitSprite.
     */
    public static Entity[] actors;
    /**
     * Nine pack handles, each -1 while not loaded. ensureResource and releaseUnusedResources keep
     * this array in step with layoutData.
     */
    public static int[] imageIds;
    /**
     * Scratch block. Actor.init reads [0] as the actor slot and [3] as its side code, and
     * GameCore.readMapSize writes a width and height into [0] and [1].
     */
    public static int[] pathLengths;
    /**
     * Slot 0 is the tile strip and icon sheet, slot 1 a fill pattern, and slot 2 a variant derived
     * from slot 1.
     */
    public static ResourceLoader[] headerImages;
    public static int[] effectPos;
    public static short[] effectSpeed;
    public static int[] effectAttrs;
    /**
     * Number of live entries in each of the six groups. tryAllocSlot compares it with the type's
     * limit, and every free lowers it again.
     */
    public static byte[] slotCounts;
    /**
     * Bit 2 selects the pulsing boxes in drawEffect. Bits 1, 4 and 8 select the three particle
     * styles.
     */
    public static int effectMode;
    /**
     * Twelve particles of 7 ints each: x, y, dx, dy, tail x, tail y and a reset value.
     */
    public static int[] effectParticles;
    /**
     * Per-level records of 6 ints from index 209. Ints 0 and 1 are the point moveUnit pulls
     * toward; ints 4 and 5 are the alignment arguments passed to drawMenuOptions. Actors also read
     * offsets 8 and 9 from their own tableOffset.
     */
    public static int[] frameOffsets;
    /**
     * Fourteen ints per level, starting at saveData[1] * 14: 0 to 7 formation steps, 8 and 9
     * move-cost factors, 10 group count, 11 and 12 colours, 13 base speed.
     */
    public static int[] cellTable;
    public static int gameState;
    /**
     * Level flag word. For example, bit 0x4 means a menu scene is open, 0x10 a message is showing,
     * 0x100 a transition is running, 0x200 enemies may move, and 0x80000 a pending-state countdown
     * is active.
     */
    public static int flags;
    public static int formationStep;
    public static int phaseTicks;
    public static int stepIndex;
    public static int groupCount;
    public static int bufferedInput;
    public static int pendingHint;
    public static int combo;
    public static char[] nameChars;
    public static int[] mapData;
    public static int transitionMode;
    public static int cursorX;
    public static int cursorY;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Inset of the growing transition box. In gameState 1 it is also the inset of the boxes drawn
     * around the cursor.
     */
    public static int ammo;
    public static int transitionSpeed;
    public static int gradientSeed;
    public static int gradientStep;
    public static int flashColor;
    public static int animIndex;
    public static int colorFg;
    public static int colorBg;
    public static int activeCount;
    public static int actionTimer;
    public static int levelIndex;
    public static int leftIcon;
    public static int rightIcon;
    public static short[] tildeIndices;
    /**
     * scores[1] holds the level's saved score from load time, so that retryLevel and updateEffect
     * can write it back.
     */
    public static int[] scores;
    public static short[] spriteFrames;
    public static int viewAngle;
    /**
     * One byte per map tile used as a countdown. A value of 2 makes spreadOccupancy spread to the
     * tile's neighbours.
     */
    public static byte[] occupancy;
    public static int savedWidth;
    public static int savedHeight;
    public static int cellIndex;
    public static ResourceLoader[] bannerImages;
    public static int exitY;
    public static int targetX;
    public static int targetY;
    public static int closeCount;
    /**
     * Level slots of the markers that are active. Rotating the list makes [0] the currently chosen
     * marker.
     */
    public static short[] markerLevels;
    public static int pickedLevel;
    public static byte[] doorData;
    /**
     * One save slot, bufferSize bytes long, copied to and from doorSlots by transferSlot. Among
     * the indexes used here: 0 flags, 1 current level, 2 to 27 per-level counters, 28 copy of the
     * current counter, 29 round, 31 to 34 balance, 35 a countdown, 36 to 40 name, 41 name cursor,
     * 43 kind, 45 and 46 a capped sum, 47 view style, 48 saved level, 49 onward item counts, 56
     * onward owned slots.
     */
    public static byte[] saveData;
    /**
     * The whole stored record. The header starts at byte 0, the unlock mask is an int at byte 9,
     * the score table starts at byte 17 with 100 bytes per kind, and save slots start at byte 626.
     */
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
    /**
     * Bit 0x1 mirrors whether the device has sound, bit 0x2 whether sound is on, and bit 0x4 is
     * set by loading a level. Scenes 19, 20 and 30 replace bits 0x2 and 0x20 from the chosen
     * option.
     */
    public static int buttonFlags;
    public static int levelMode;
    public static byte[] bonusData;
    public static byte[] bonusFlags;
    public static byte[] bonusSlots;
    public static char[] rowChars;
    public static int[] indexBuffer;
    public static byte[] checkBuffer;
    public static byte[] menuFlags;
    public static int sequenceIndex;
    public static int lastSequence;
    public static Entity[] sequenceSprites;
    public static int sequencePhase;
    public static int sequenceTick;
    public static int scrollX;
    public static int menuHeight;
    public static int scrollY;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] sequenceData;

    /**
     * Loads the scene tables and allocates the buffers of one menu session. releaseLevel undoes
     * all of it.
     */
    public static void initLevel() {
        layoutTable = GameCore.loadBytes(129);
        itemIndexes = GameCore.loadInts(130);

        // Forty-seven entries cover every keyState index used; the highest is 46.
        keyState = new int[47];
        menuItems = new ResourceLoader[3];
        iconData = new byte[5];

        allocBuffers();
    }

    /**
     * Sets the tables to null. applyLevelData and updateLevel test keyState for null and do
     * nothing afterwards, but setupLevel must not run until initLevel runs again.
     */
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

    /**
     * Resets keyState from the scene's layoutTable row and its two itemIndexes ints, requests the
     * scene's music, and then builds the screen through applyLevelData.
     */
    public static void setupLevel() {
        fadeStep = 0;
        animState = 0;
        dialogState = 0;

        // Cleared first so that every index not assigned below starts at 0 in each scene.
        for (int index = 0; index < keyState.length; index++)
            keyState[index] = 0;

        // Scene 3, for example, reads layoutTable[66] through layoutTable[87].
        int layoutIdx = GameCanvas.currentScene * 22;
        keyState[ 0] = layoutTable[layoutIdx + 0];
        keyState[ 1] = layoutTable[layoutIdx + 1];
        keyState[ 3] = layoutTable[layoutIdx + 2];
        keyState[ 5] = layoutTable[layoutIdx + 3];
        keyState[42] = layoutTable[layoutIdx + 4];
        keyState[ 6] = layoutTable[layoutIdx + 5];
        keyState[35] = layoutTable[layoutIdx + 6];
        // Byte 7 is read unsigned and multiplied by 32. A byte of 3 gives a countdown of 96
        // updateLevel calls.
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
        // A byte 20 of -1 means the scene has no sequence. Otherwise bytes 20 and 21 are the first
        // and last sequence records to play.
        if (layoutTable[layoutIdx + 20] != -1) {
            initSequences();
            sequenceIndex = layoutTable[layoutIdx + 20];
            lastSequence = layoutTable[layoutIdx + 21];
        }

        // Each scene has two ints in itemIndexes: the fill colour and the flag word.
        int idx = GameCanvas.currentScene * 2;
        keyState[ 8] = itemIndexes[idx + 0];
        keyState[ 2] = itemIndexes[idx + 1];
        // keyState[4] is the font index that the label and list code measure and draw with.
        keyState[ 4] = 0;
        keyState[43] = -1;

        // Needs keyState[3], set above, to choose the soft-key icons.
        computeModes();

        idx = 2;
        // A slot request. Mode 10 is a one-off (bit 0): it plays once, then processPending resumes the slot.
        if (keyState[26] == 10) {
            idx = 1;
        }
        // keyState[26], from byte 8 of the row, is the track; requestMusic ignores -1.
        requestMusic(keyState[26], idx);

        applyLevelData();
    }

    /**
     * Tears down what setupLevel built. It makes the scene text current before choiceList goes,
     * drops sequences, banner letters and scene images, and unloads the text. For scenes below 27
     * it also unloads the image packs that the next scene's layout does not name.
     */
    public static void reloadLevel() {
        GameCore.setText(charBuffer, charMap);
        choiceList = null;

        if (layoutTable[GameCanvas.currentScene * 22 + 20] != -1) {
            releaseSequences();
        }
        releaseLetters();
        releaseSprites();

        unloadResources();
        // From scene 27 up, every loaded pack is kept.
        if (GameCanvas.currentScene < 27)
            releaseUnusedResources(GameCanvas.nextScene);
    }

    /**
     * Starts at index 1 because menuItems[0] is never loaded here.
     */
    public static void releaseSprites() {
        if (menuItems != null) {
            for (int index = 1; index < menuItems.length; index++) {
                FixedMath.releaseResource(menuItems[index]);
                menuItems[index] = null;
            }
        }
    }

    /**
     * Builds the scene screen from the flag bits in keyState[2]: insets, title image, text box,
     * per-scene setup, scene text, the choice list and its layout. At the end it sets bits 0x1,
     * 0x20 and 0x40, so updateLevel accepts input and renderLevel repaints.
     */
    public static void applyLevelData() {
        if (keyState == null) return;

        // Bit 0x1000 gives a top inset of 64 and a bottom inset of 40.
        if ((keyState[2] & 0x00201000) != 0 && (keyState[2] & 0x00001000) != 0) {
            keyState[31] = 64;
            keyState[32] = 40;
        }

        // Bit 0x8 loads a title image when keyState[6] is not -1. With bit 0x02000000 the image is
        // a PNG named by the low byte of keyState[6].
        if ((keyState[2] & 0x00000008) != 0 && keyState[6] != -1) {
            if ((keyState[2] & 0x02000000) != 0) {
                int chr = keyState[6] & 0xFF;
                // levelMode 4 loads the 'z' image in place of the 'y' image.
                if (chr == 'y' && levelMode == 4) {
                    chr = 'z';
                }
                // For a keyState[6] of 'a' the path is "/a.png".
                String imgPath = new StringBuffer()
                        .append("/")
                        .append((char) chr)
                        .append(".png").toString();

                menuItems[1] = FixedMath.loadFile(
                        GameCanvas.midlet, imgPath, 2);
            } else {
                menuItems[1] = FixedMath.loadResource(keyState[6], 0);
            }
            // The top inset becomes the image height, so the list below is laid out under the
            // image.
            keyState[31] = menuItems[1].images[0].getHeight();
        }

        if ((keyState[2] & 0x00000080) != 0) {
            // Opens text 214 in a box 64 pixels narrower than the view.
            GameCore.showText(214, -1, GameCore.viewWidth - 64, 0, 0, 16);
        }

        switch (GameCanvas.currentScene) {
            case 6:
                menuItems[2] = FixedMath.loadResource(15, 0);
                break;
            case 25:
                // Scene 25 starts on row 0 and lists only items that are unlocked and still below
                // their purchase limit.
                GameCore.setGradientColors(12255232, 16763904);
                keyState[20] = 0;
                // arrows is the unlock mask that prepareNextRound keeps at byte 9 of doorSlots.
                int arrows = GameCore.readInt(doorSlots, 9);
                // Same two-pass pattern: i == 0 counts entries, i == 1 fills choiceList. Entry j
                // is kept when bit j of arrows is set and saveData[49+j] is below the j-th 8-int
                // record of itemTable.
                for (int i = 0; i <= 1; i++) {
                    int maxChoices = 0;
                    for (int j = 0; j < 13; j++) {
                        boolean hasArrows = (saveData[49 + j] < itemTable[j*8 + 3]);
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

        // Loads the scene text before the list code below measures and formats it.
        loadResources();

        // keyState[39] names the node that holds this screen's choices; enterState may replace it,
        // as it does for scene 28.
        if (keyState[39] != -1) {
            //build the choice list of this screen
            int node = enterState(keyState[39] & 0xFF);

            node *= 19; //each node is 19 entries long. first is amount of choices
            // Node k starts at 770 + 19*k. With 3 choices, the low bytes are at nodeStart+1..nodeStart+3 and
            // the item numbers are at nodeStart+4..nodeStart+6. 1 + 2*9 = 19, so a node holds at most 9
            // choices.
            int nodeStart = 770 + node;
            int choiceCount = layoutTable[nodeStart + 0];
            // Two passes: the first counts the kept choices and sizes choiceList exactly, the
            // second fills it.
            for (int i = 0; i <= 1; i++) {
                int choiceId = 0;
                for (int j = 0; j < choiceCount; j++) {
                    // The item byte is the high byte of the finished entry, and the byte at
                    // nodeStart + 1 + j is its text id.
                    byte itemNum = layoutTable[nodeStart + 1 + j + choiceCount];
                    boolean keep = true;
                    // With bit 0x08000000 choices are filtered by item number. Otherwise scenes
                    // 19, 20 and 30 drop items that have bit 0x2 set while buttonFlags bit 0x1 is
                    // clear.
                    if ((keyState[2] & 0x08000000) != 0) {
                        switch (itemNum) {
                            case -1:
                                keep = false;
                                break;
                            case 8:
                                break;
                            case 18:
                                // Item 18 with text id 17 is kept only while buttonFlags bit 0x4
                                // is set, and loadLevel sets that bit.
                                if (layoutTable[nodeStart + 1 + j] == 17) {
                                    if ((buttonFlags & 4) == 0)
                                        keep = false;
                                }
                                break;
                            case 19:
                                keep = true;
                                break;
                            case 20:
                                keep = true;
                                break;
                            case 30:
                                keep = true;
                                break;
                        }
                    } else {
                        switch (GameCanvas.currentScene) {
                            case 19:
                            case 20:
                            case 30:
                                if ((buttonFlags & 1) == 0 && (itemNum & 2) != 0) {
                                    keep = false;
                                }
                                break;
                        }
                    }
                    if (keep) {
                        if (i == 1)
                            choiceList[choiceId] = (short) ((itemNum << 8) | layoutTable[nodeStart + 1 + j] & 0xFF);
                        choiceId++;
                    }
                }
                if (i == 0)
                    choiceList = new short[choiceId];
            }

            // Two choices or fewer are shown one row at a time.
            if (choiceList.length <= 2) {
                keyState[15] = 1;
            }
            // Highlights the middle visible row, or the middle of the whole list when no row count
            // is set. With 5 choices and no count this is row 2.
            if (keyState[15] != 0) {
                keyState[20] = keyState[15] >> 1;
            } else {
                keyState[20] = choiceList.length >> 1;
            }
            // Rotates the list until the original first choice sits at the highlighted row, so the
            // screen opens with the first choice highlighted.
            short oldChoice = choiceList[0];
            while (choiceList[keyState[20]] != oldChoice) {
                GameCore.rotateNext(choiceList);
            }
        } else if ((keyState[2] & 0x20000C00) != 0) {
            enterState(-1);
        }

        // Event 0 lays out the list (bit 0x4000) or the scroll text (bit 0x8000).
        if ((keyState[2] & 0x00004000) != 0) {
            handleListEvent(0, null);
        } else if ((keyState[2] & 0x00008000) != 0) {
            updateScrollBar(0, null);
        }

        // Bit 0x1 enables updates; bits 0x20 and 0x40 ask for a full repaint.
        keyState[2] |= 0x00000061;
        GameCore.refresh();
        // renderLevel sets this canvas bit on its first paint. Clearing it makes updateLevel wait
        // for a fresh paint before it leaves the scene.
        GameCanvas.stateFlags &= ~0x00080000;
    }

    /**
     * Runs the logic of a menu scene for one frame. It returns true once it has chosen the next
     * scene and torn this one down. Leaving needs keyState[2] bit 0x2 (forward) or 0x4 (back),
     * plus a paint since applyLevelData.
     */
    public static boolean updateLevel() {
        if (keyState == null) return false;

        // Bit 0x80 marks a scene with a text box; isReady stays false while the box is still
        // showing.
        if ((keyState[2] & 0x00000080) != 0
            && isReady()) {
            // dialogState 5 reopens the text box, then continues at 4 or 0 depending on
            // saveData[55].
            if (dialogState == 5) {
                releaseLetters();
                GameCore.showText(214, -1, GameCore.viewWidth - 64, 0, 0, 16);
                if (saveData[55] >= itemTable[51]) {
                    dialogState = 4;
                } else {
                    dialogState = 0;
                }
                animState = 0;
            }
        }
        // Scene 5 leaves forward once its last sequence has finished.
        if (layoutTable[GameCanvas.currentScene * 22 + 20] != -1) {
            if (updateSequence()) {
                if (GameCanvas.currentScene == 5)
                    keyState[2] |= 0x00000002;
            }
        }

        GameCore.setText(charBuffer, charMap);

        // Bit 0x1 gates input and the countdown. applyLevelData sets it and the exit below clears
        // it.
        if ((keyState[2] & 0x00000001) != 0) {
            handleInput();
            computeModes();

            // With bit 0x80000, keyState[7] counts down. At zero, bit 0x10 turns the timeout into
            // a forward exit.
            if ((keyState[2] & 0x00080000) != 0) {
                keyState[7]--;
                if (keyState[7] <= 0) {
                    keyState[7] = 0;
                    if ((keyState[2] & 0x00000010) != 0) {
                        keyState[2] |= 2;
                    }
                }
            }

            if ((GameCanvas.stateFlags & 0x00080000) != 0) {
                if ((keyState[2] & 0x00000006) != 0) {
                    // GameCanvas.stateFlags bits 0x2 and 0x4 report the switch; enterScene clears
                    // them again.
                    GameCanvas.stateFlags |= 0x00000006;
                    keyState[2] &= ~0x00000001;

                    if ((keyState[2] & 0x00000002) != 0) {
                        // keyState[0] is the forward target, which input may replace with the
                        // chosen entry's target; keyState[1] is the back target.
                        GameCanvas.nextScene = keyState[0];
                    } else {
                        GameCanvas.nextScene = keyState[1];
                    }
                    reloadLevel();

                    if (GameCanvas.nextScene == -1) {
                        // A next state of -1 has no target level and is flagged in
                        // GameCanvas.stateFlags.
                        GameCanvas.stateFlags |= 0x00001000;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets leftIcon and rightIcon, indexes into the icon strip drawn by paintSelectedItems, where
     * -1 hides an icon. In most scenes the icons come from keyState[3]: bit 0x1 gives right icon
     * 0, bits 0xC left icon 4, bit 0x2 left icon 1 and bit 0x10 left icon 3.
     */
    public static void computeModes() {
        leftIcon = -1;
        rightIcon = -1;

        // Scene 9 shows left icon 4 once at least one letter has been typed.
        if (GameCanvas.currentScene == 9 && saveData[41] != 0) {
            leftIcon = 4;
        }

        if (GameCanvas.currentScene != 25 && GameCanvas.currentScene != 26) {
            if (rightIcon == -1 && (keyState[3] & 0x00000001) != 0)
                rightIcon = 0;

            if (leftIcon == -1) {
                // The order sets priority: bits 0xC beat 0x2, which beats 0x10.
                if ((keyState[3] & 0x0000000C) != 0) {
                    leftIcon = 4;
                } else if ((keyState[3] & 0x00000002) != 0) {
                    leftIcon = 1;
                } else if ((keyState[3] & 0x00000010) != 0) {
                    leftIcon = 3;
                }
            }
        } else {
            // Levels 25 and 26 take their modes from dialogState instead of keyState[3]. Values
            // outside 0..5 leave both at -1.
            switch (dialogState) {
                case 0:
                    rightIcon = 0;
                    leftIcon = 1;
                    break;
                case 1:
                    rightIcon = 0;
                    leftIcon = 4;
                    break;
                case 2:
                case 3:
                case 4:
                    rightIcon = 0;
                    break;
                case 5:
                    rightIcon = 0;
                    leftIcon = 3;
                    break;
            }
        }
    }

    /**
     * Draws a menu scene in layers: background fill, pattern, scene art, title image, label box,
     * list or scroll text, scene art on top, text box and soft keys. keyState[2] bit 0x40 means a
     * repaint is due; it is cleared after one frame unless bit 0x100 keeps it set.
     */
    public static void renderLevel(Graphics g) {
        if (keyState != null && (keyState[2] & 0x00000001) != 0) {
            if (fadeStep != 0) {
                g.setColor(0);
                g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawProgressBar(g, 4 - fadeStep, 0, 3, false);
                return;
            }

            GameCore.setText(charBuffer, charMap);
            // Marks the scene as painted, so updateLevel may act on an exit.
            GameCanvas.stateFlags |= 0x00080000;
            // A canvas-wide repaint request, bit 0x40, sets this scene's bits 0x20 and 0x40.
            if ((GameCanvas.stateFlags & 0x00000040) != 0) {
                keyState[2] |= 0x00000060;
            }

            // The background is drawn only while animState bit 0 is clear.
            if ((keyState[2] & 0x00000040) != 0 && (animState & 1) == 0) {
                g.setColor(keyState[8]);
                // The fill is 4 pixels taller than the view.
                g.fillRect(GameCore.offsetX + GameCore.viewX, GameCore.offsetY + GameCore.viewY, GameCore.viewWidth, GameCore.viewHeight + 4);

                // Bit 0x01000000 without bit 0x00800000 adds an inner panel inset by 2 pixels.
                if ((keyState[2] & 0x01000000) != 0 && (keyState[2] & 0x00800000) == 0) {
                    g.setColor(9139034);
                    g.fillRect(GameCore.offsetX + GameCore.viewX + 2, GameCore.offsetY + GameCore.viewY + 2, GameCore.viewWidth - 4, (GameCore.viewHeight - 4) + 4);
                }

                // Bit 0x200 keeps bit 0x20 set for the next frame.
                if ((keyState[2] & 0x00000200) == 0)
                    keyState[2] &= ~0x00000020;
            }

            // Nothing below is drawn unless a repaint is due.
            if ((keyState[2] & 0x00000040) == 0) return;

            if ((keyState[2] & 0x00002000) != 0 && (animState & 1) == 0) {
                int textFrame;
                // Uses the headerImages[2] pattern while a dialog is open and headerImages[1]
                // otherwise.
                if (dialogState != 0) {
                    textFrame = 2;
                } else {
                    textFrame = 1;
                }

                GameCore.fillPattern(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, headerImages[textFrame], 0, 220, 100);
            }

            // Bit 0x400 draws the scene art under the list; bit 0x800, further down, draws it on
            // top.
            if ((keyState[2] & 0x00000400) != 0) {
                paintScreen(g);
            }

            if ((keyState[2] & 0x00000008) != 0
                    && keyState[6] != -1) {
                int selectColor = 0;
                if (GameCanvas.currentScene == 6) {
                    // With a null Graphics, drawAligned only measures. It returns y in the high 16
                    // bits and x in the low 16.
                    int remainder = GameCore.drawAligned(null, menuItems[1], (byte) keyState[35], 8);
                    int textY = 31 + (remainder >> 16);
                    int textX;
                    int textW;
                    int textH;
                    textX = remainder & 0xFFFF;

                    textW = menuItems[2].images[0].getWidth();
                    textH = menuItems[2].images[0].getHeight();

                    GameCore.fillGradient(g, textX, textY, textW, textH, 9145326, 16777215, 8);
                    // Two copies of the strip, one width apart, scroll with GameCore.ticks and
                    // wrap every textW ticks.
                    g.drawImage(menuItems[2].images[0], textX + GameCore.ticks % textW, textY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuItems[2].images[0], textX - textW + GameCore.ticks % textW, textY, Graphics.TOP | Graphics.LEFT);

                    g.setColor(keyState[8]);
                    int size = menuItems[1].images[0].getWidth();
                    int height = menuItems[1].images[0].getHeight();
                    // Paints the fill colour to the left and right of the title image in its row,
                    // covering the strip there.
                    g.fillRect(GameCore.viewX, GameCore.viewY + textY, textX, height);
                    g.fillRect(GameCore.viewX + textX + size, GameCore.viewY + textY, GameCore.viewWidth - textX - size, height);

                    selectColor = 8;
                }
                GameCore.drawAligned(g, menuItems[1], (byte) keyState[35], selectColor);
            }

            if (GameCanvas.currentScene == 2) {
                // Scene 2 plays frame keyState[11] / 2, so the animation advances every second
                // paint. Once drawSprite reports the end, it asks for a forward exit.
                if (!GameCore.drawSprite(g, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0, keyState[11] / 2, -1, true, 0, GameCore.getResource(imageIds[5]))) {
                    keyState[11]++;
                } else {
                    keyState[2] |= 2;
                }
            }

            // keyState[5] is the text id of the label drawn in a box at the top. keyState[42]
            // equal to 11 centres it.
            if (keyState[5] != -1) {
                int lbl = GameCore.stringWidth(keyState[4], keyState[5]);
                int x;

                if (keyState[42] == 11) {
                    // The subtraction happens before the shift. A view of 240 with a label 60 wide
                    // gives x = 90.
                    x = GameCore.viewWidth - lbl >> 1;
                } else {
                    // Otherwise the label sits in an 80-pixel zone that starts 124 pixels from the
                    // right edge, centred when it is narrower. A label 40 wide gives viewWidth -
                    // 104.
                    x = GameCore.viewWidth - 124;
                    if (80 > lbl) {
                        x += 80 - lbl >> 1;
                    }
                }

                GameCore.drawBox(g, (x + GameCore.viewX) - 8, 8 + GameCore.viewY, (GameCore.viewWidth - x) + 8, 14,
                        0x00FF0000, 0, 24);
                GameCore.drawText(g, keyState[5], x + GameCore.viewX, 8 + GameCore.viewY, 0, 0, 0, keyState[4]);
            }

            if ((keyState[2] & 0x00004000) != 0) {
                handleListEvent(2, g);
            } else if ((keyState[2] & 0x00008000) != 0) {
                updateScrollBar(2, g);
            }

            if ((keyState[2] & 0x00000800) != 0) {
                paintScreen(g);
            }

            // The text box appears only in GameCore.state 34, which isReady sets once the banner
            // letters are loaded. Scene 26 also hides it while browsing.
            if ((keyState[2] & 0x00000080) != 0
                && GameCore.state == 34
                && (
                    GameCanvas.currentScene != 26
                    || dialogState != 0
                )) {
                GameCore.drawOverlay(g, GameCore.ticks, 0, 0);
                drawLetters(g);
            }

            // The soft keys are drawn only when both bits 0x200000 and 0x400000 are set.
            if ((keyState[2] & 0x00600000) == 0x00600000) {
                paintSelectedItems(g);
            }

            if ((keyState[2] & 0x00000100) == 0)
                keyState[2] &= ~0x00000040;
            // With bit 0x20000, a single paint turns into a forward exit.
            if ((keyState[2] & 0x00020000) != 0)
                keyState[2] |= 0x00000002;
        }
    }

    /**
     * Handles at most one pending key per call. The scene handler runs first when bit 0x40000 is
     * set, then the list or scroll control, and unhandled keys fall back to the soft keys (-6
     * left, -7 or 8 right) and left or right rotation. It returns true only when the scene handler
     * took the key and GameCanvas.nextScene is -1.
     */
    public static boolean handleInput() {
        if (!GameCore.keyPending) return false;

        // Cleared before the null test, so a key pressed while no scene is set up is dropped.
        GameCore.keyPending = false;

        if (keyState == null) return false;

        boolean handled = false;
        if ((keyState[2] & 0x00040000) != 0) {
            if (handleKeyEvent(GameCore.keyCode, false, false)) {
                return GameCanvas.nextScene == -1;
            }
        }

        if ((keyState[2] & 0x00004000) != 0) {
            handled = handleListEvent(3, null);
        } else if ((keyState[2] & 0x00008000) != 0) {
            handled = updateScrollBar(3, null);
        }

        if (!handled) {
            if (GameCore.keyCode == -6) {
                // Left soft key: keyState[3] bits 0x6 mean back (exit bit 0x4), and bits 0x18 mean
                // forward to the target of the highlighted entry.
                if ((keyState[3] & 6) != 0) {
                    keyState[2] |= 4;
                } else if ((keyState[3] & 0x18) != 0) {
                    if (choiceList != null) {
                        // The target is the high byte cast to byte, so a stored 0xFF reads as -1.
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
                // keyBits 2 and 4 rotate the list in most scenes; scene 25 uses 16 and 8. Both
                // apply only while no dialog is open.
                if (dialogState == 0 &&
                        (GameCore.keyBits == 2 && GameCanvas.currentScene != 25
                                || GameCore.keyBits == 16 && GameCanvas.currentScene == 25)) {
                    if ((keyState[2] & 0x00004000) != 0 || GameCanvas.currentScene == 25) {
                        // Restarts the countdown with the same value setupLevel stored.
                        keyState[7] = (layoutTable[GameCanvas.currentScene * 22 + 7] & 0xFF) * 32;
                        // Clearing animState bit 0 makes the new selection redraw, and
                        // keyState[11] = 0 restarts the item animation.
                        animState &= ~0x00000001;
                        GameCore.rotatePrev(choiceList);
                        keyState[11] = 0;
                    }
                } else if (dialogState == 0 &&
                        (GameCore.keyBits == 4 && GameCanvas.currentScene != 25
                            || GameCore.keyBits == 8 && GameCanvas.currentScene == 25
                            && dialogState == 0)) {
                    if ((keyState[2] & 0x00004000) != 0 || GameCanvas.currentScene == 25) {
                        keyState[7] = (layoutTable[GameCanvas.currentScene * 22 + 7] & 0xFF) * 32;
                        animState &= ~0x00000001;
                        GameCore.rotateNext(choiceList);
                        keyState[11] = 0;
                    }
                }
            }
        }

        keyState[2] |= 0x00000060;
        return false;
    }

    /**
     * Draws a 40-pixel-high bar of 30-pixel tiles from headerImages[0]: a cap, alternating middle
     * tiles, then the cap mirrored. It returns the x just past the bar, so a null Graphics only
     * measures. The length is rounded up to whole tiles: 48 gives 2 columns and 60 pixels, 180
     * gives 6 columns. Lengths under 31 still draw both caps.
     */
    public static int drawTileRow(Graphics g, int x, int y, int length) {
        int tileWidth = 30;
        if (x == -1)
            x = GameCore.viewX + (GameCore.viewWidth - (((length + tileWidth - 1) / tileWidth) * tileWidth) >> 1);

        int columns = (length + tileWidth - 1) / tileWidth;
        int xCur = x;
        int tileAmt = columns - 2;
        if (g != null) {
            g.drawRegion(headerImages[0].images[0], 0, 0, 30, 40, 0, xCur, y, Graphics.TOP | Graphics.LEFT);
        }
        xCur += tileWidth;
        for (int k = 0; k < tileAmt; k++) {
            if (g != null)
                g.drawRegion(headerImages[0].images[0], tileWidth + k % 2 * tileWidth, 0, 30, 40, 0, xCur, y, Graphics.TOP | Graphics.LEFT);
            xCur += tileWidth;
        }
        if (g != null)
            g.drawRegion(headerImages[0].images[0], 0, 0, 30, 40, 2, xCur, y, Graphics.TOP | Graphics.LEFT); //mirror
        xCur += tileWidth;
        return xCur;
    }

    public static int[] charMap = null;
    
    /**
     * While this is non-zero, handleKeyEvent ignores every key.
     */
    public static int inputLock;

    public static byte[] visualStyles = null;
    public static short[] colorData = null;

    /**
     * Runs when a menu scene is entered, keyed by GameCanvas.currentScene. It returns node unchanged
     * except in case 28, which overrides it from gameState and saveData[54].
     */
    public static int enterState(int node) {
        switch (GameCanvas.currentScene) {
            case 6:
                keyState[11] = 2048;
                keyState[2] |= 1048576;
                break;
            case 9:
                int len = 0;
                for (int i = 0; i < 5; i++) {
                    // While keepTypedName is set (cancel in scene 10), the typed buffer in iconData
                    // is kept. Otherwise it is reloaded from saveData[36..40], where -1 marks an
                    // empty slot, shown as space 32.
                    if (!keepTypedName) {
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
                // The picker starts on the last filled letter, or on the blank 91 when the name is
                // empty.
                if (iconData[len] != 32) {
                    currentChar = (char) iconData[len];
                } else {
                    currentChar = (char) 91;
                }
                // The cursor moves past the last filled slot, and stays at slot 0 when none is. When
                // all five are filled, the last slot is blanked so it can be retyped.
                if (len < 5 - 1 && iconData[len] != 32) {
                    len++;
                } else {
                    iconData[len] = 32;
                }
                // saveData[41] is the typing cursor. At 0, keyState[3] gets bit 0x2, which
                // computeModes turns into left icon 1.
                saveData[41] = (byte) len;
                if (saveData[41] == 0) {
                    keyState[3] |= 2;
                }
                keepTypedName = false;
                break;
            case 11:
                for (int i = 0; i < 5; i++) {
                    if (saveData[i + 36] != -1) {
                        iconData[i] = saveData[i + 36];
                    } else {
                        iconData[i] = 32;
                    }
                }
                // bonusData[192] is the number of score digits in the code.
                byte digitCount = bonusData[192];
                byte[] digits = new byte[digitCount];
                int score = readSlotValue((byte) 8, (byte) 0);
                // Splits score into bonusData[192] decimal digits, most significant first. For
                // digitCount 4 and score 123 this gives 0,1,2,3. Digits beyond digitCount are dropped.
                for (int i = digitCount - 1; i >= 0; i--) {
                    digits[i] = (byte) (score % 10);
                    score /= 10;
                }
                // Decodes the fixed bytes, the name, the score digits and the buildCode block into
                // bonusSlots. It then zeroes iconData, which leaves scene 11's slot and letter at
                // 0.
                decodeStrings("LAN".getBytes(), iconData, digits, buildCode(true), true);
                digits = null;
                for (int i = 0; i < iconData.length; i++) {
                    iconData[i] = 0;
                }
                break;
            case 22:
                // Formats the capped sum as a percentage of 208; a sum of 104 gives 50.
                GameCore.formatNumber(0, 0, GameCore.readShort(saveData, 45) * 100 / 208, null, 0, 0, false);
                // Canvas bit 0x4000000, set by updateEffect in mode 2, makes the back target scene
                // 6 for this one visit.
                if ((GameCanvas.stateFlags & 67108864) != 0) {
                    keyState[1] = 6;
                    GameCanvas.stateFlags &= -67108865;
                }
            // Scene 22 falls through to here, so it also formats the application's name, version
            // and vendor properties.
            case 12:
                String s = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                GameCore.formatNumber(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                s = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                GameCore.formatNumber(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                s = GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                GameCore.formatNumber(0, 0, 0, s.toCharArray(), 0, s.length(), false);
                keyState[18] = 0;
                break;
            case 13:
            case 21:
            case 26:
                break;
            case 28:
                // Scene 28 picks its node from gameState. In state 6 or 7 it picks node 7 when
                // saveData[54] is positive and node 17 otherwise; any other state gives node 6.
                if (gameState == 7 || gameState == 6) {
                    if (saveData[54] > 0) {
                        node = 7;
                    } else {
                        node = 17;
                    }
                } else {
                    node = 6;
                }
                // Bit 0x10000000 makes layoutItems size and place the list as a popup.
                keyState[2] |= 268435456;
                break;
            default:
                if (GameCanvas.currentScene > 27) {
                    keyState[2] |= 268435456;
                }
                break;
        }
        return node;
    }

    /**
     * Scene-specific key handling. It returns true only where the generic handling should be
     * skipped: scenes 19, 20 and 30 on confirm, and scenes 25 and 26 through handleActionKey. When
     * handleListEvent calls it, keyCode is 0 and the flags carry the key.
     */
    public static boolean handleKeyEvent(int keyCode, boolean isConfirm, boolean isBack) {
        if (inputLock != 0) {
            return false;
        }
        switch (GameCanvas.currentScene) {
            case 3:
            case 4:
                if (isConfirm) {
                    // The low byte of the highlighted entry becomes both the selected item and
                    // levelMode. Assets are then reloaded for it, and the save is written with bit
                    // 0x1 set.
                    GameCore.selectedItem = choiceList[keyState[20]] & 255;
                    levelMode = GameCore.selectedItem;
                    GameCanvas.unloadAssets();
                    GameCanvas.loadAssets();
                    saveData[0] |= 1;
                    writeSlot();
                }
                break;
            case 6:
                if (keyCode == -7 || keyCode == 8) {
                    // Choosing text 7 before any name has been saved (saveData[42] != 1) rewrites
                    // the entry to target 9, which the soft-key code then reads as the forward
                    // target.
                    if ((choiceList[keyState[20]] & 255) == 7 && saveData[42] != 1) {
                        choiceList[keyState[20]] = (short) (9 << 8);
                    }
                    if ((choiceList[keyState[20]] & 255) == 17) {
                        // Text 17 sets saveData[1] to 28, so startLevelLoad loads level 28 with
                        // type 7.
                        saveData[1] = 28;
                    }
                }
                break;
            case 9:
                if (keyCode == 8 || keyCode == -7) {
                    // Five letters is the limit; further confirms do nothing.
                    if (saveData[41] >= 5) {
                        break;
                    }
                    char cc = currentChar;
                    if (cc == 91) {
                        cc = 32;
                    }
                    // Writes the picked letter at the cursor; the blank 91 is stored as a space,
                    // 32.
                    iconData[saveData[41]] = (byte) cc;
                    saveData[41]++;
                    if ((keyState[3] & 2) != 0) {
                        keyState[3] &= -3;
                    }
                    if (saveData[41] < 5) {
                        GameCore.resetInput();
                    }
                } else if (keyCode == 42 || keyCode == -6) {
                    // Delete (key 42 or the left soft key) blanks the last letter and moves the
                    // cursor back.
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
                    // keyBits 8 and 16 step currentChar through 65..91, wrapping at both ends.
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
                    // This is the inverse of the load in enterState: spaces are stored as -1.
                    for (int i = 0; i < 5; i++) {
                        if (iconData[i] != 32) {
                            saveData[i + 36] = iconData[i];
                        } else {
                            saveData[i + 36] = -1;
                        }
                    }
                    // The first time a name is saved, the forward target becomes scene 11;
                    // saveData[42] stays 1 from then on.
                    if (saveData[42] != 1) {
                        keyState[0] = 11;
                    }
                    saveData[42] = 1;
                } else if (keyCode == -6) {
                    // Cancelling keeps the typed name for scene 9, as enterState shows.
                    keepTypedName = true;
                }
                break;
            case 11:
                boolean changed = false;
                // keyBits 8 and 16 change the letter (0..25), and 2 and 4 change the slot (0..5);
                // both wrap.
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
                    byte digitCount = bonusData[192];
                    byte[] digits = new byte[digitCount];
                    // Slot s reads the score of kind s + 8 at letter iconData[1] and splits it
                    // into digits as enterState does.
                    int score = readSlotValue((byte) (iconData[0] + 8), iconData[1]);
                    for (int i = digitCount - 1; i >= 0; i--) {
                        digits[i] = (byte) (score % 10);
                        score /= 10;
                    }
                    // Only the digits and the buildCode block are decoded again; fields 0 and 1
                    // keep their earlier values in bonusFlags.
                    decodeStrings(null, null, digits, buildCode(false), true);
                    digits = null;
                }
                break;
            // These confirm scenes set gameState for runFrame: 11 leads to startEffect(0), 12 to
            // startEffect(4), 3 to startEffect(1), and 4 to a player attack.
            case 13:
            case 31:
                if (isConfirm) {
                    gameState = 11;
                }
                break;
            case 14:
                if (isConfirm && keyState[20] == 1) {
                    // Confirming row 1 clears save bit 0x1 and writes the save.
                    saveData[0] &= -2;
                    writeSlot();
                }
                break;
            case 19:
            case 20:
            case 30:
                if (isConfirm) {
                    // -35 clears bits 0x2 and 0x20; the high byte of the highlighted entry then
                    // sets the new choice.
                    buttonFlags &= -35;
                    buttonFlags |= (byte) (choiceList[keyState[20]] >> 8);
                    // Bit 0x20 queues a resume (0x10) and asks for the scene's track as a forced
                    // slot. Otherwise it queues a pause (0x20) and stops the music.
                    if ((buttonFlags & 32) != 0) {
                        musicFlags |= 16;
                        requestMusic(layoutTable[GameCanvas.currentScene * 22 + 8], 10);
                    } else {
                        musicFlags |= 32;
                        stopMusic(0);
                    }
                    // Tones play as tones only when both bits 0x1 and 0x2 are set; otherwise
                    // FixedMath plays them as vibration.
                    if ((buttonFlags & 3) == 3) {
                        FixedMath.tonesAsVibration = false;
                        FixedMath.attach(GameCanvas.display);
                    } else {
                        FixedMath.tonesAsVibration = true;
                    }
                    keyState[2] |= 2;
                    return true;
                }
                break;
            case 25:
            case 26:
                // Uses GameCore.lastKey rather than the keyCode argument, which is 0 when the call
                // comes from the list.
                return handleActionKey(GameCore.lastKey);
            case 28:
                // On the map (gameState 7), confirming target 27 takes the head of markerLevels as
                // the picked level and moves on to gameState 9.
                if ((byte) (choiceList[keyState[20]] >> 8) == 27 && isConfirm && gameState == 7) {
                    pickedLevel = markerLevels[0];
                    gameState = 9;
                }
                break;
            case 32:
                if (isConfirm) {
                    gameState = 12;
                }
                break;
            case 33:
                if (isConfirm) {
                    gameState = 3;
                }
                break;
            case 34:
                if (isConfirm) {
                    gameState = 4;
                }
                break;
        }
        return false;
    }

    /**
     * Key handler driven by dialogState. 0: browsing. 1: confirm prompt. 2: refused. 3: bought, more
     * allowed. 4: limit reached. 5: keys go to GameCore.handleKey. Keys -7 and 8 confirm, -6 goes
     * back. Any other key returns false.
     */
    public static boolean handleActionKey(int keyCode) {
        // balance is the int at saveData[31]. countIndex is the counter byte of choiceList[0], the
        // item on show, since scene 25 keeps keyState[20] at 0.
        int balance = GameCore.readInt(saveData, 31);
        int countIndex = 49 + choiceList[0];
        if (keyCode == -7 || keyCode == 8 || keyCode == -6) {
            animState &= -2;
            switch (dialogState) {
                case 0:
                    if (keyCode == -7 || keyCode == 8) {
                        if (GameCanvas.currentScene == 26) {
                            // Scene 26 checks whether the highlighted slot is owned: the entry's
                            // low byte minus 35 indexes saveData from 56.
                            if (saveData[56 + ((choiceList[keyState[20]] & 255) - 35)] > 0) {
                                dialogState = 1;
                            } else {
                                dialogState = 2;
                            }
                            break;
                        }
                        // The balance (int at saveData[31]) must reach field 4 of the 8-int
                        // itemTable entry for choiceList[0].
                        if (GameCore.readInt(saveData, 31) >= itemTable[8 * choiceList[0] + 4]) {
                            dialogState = 1;
                        } else {
                            dialogState = 2;
                        }
                        animState = 0;
                    } else if (keyCode == -6) {
                        // Back sets canvas bit 0x8000 and returns false.
                        GameCanvas.stateFlags |= 32768;
                        animState = 0;
                        return false;
                    }
                    break;
                case 1:
                    if (keyCode == -7 || keyCode == 8) {
                        if (GameCanvas.currentScene == 26) {
                            // Scene 26 stores the chosen kind, the high byte, in saveData[43] and
                            // leaves forward.
                            saveData[43] = (byte) (choiceList[keyState[20]] >> 8);
                            keyState[2] |= 2;
                        } else {
                            // Item 0 leaves without charging anything.
                            if (choiceList[0] == 0) {
                                keyState[2] |= 2;
                            } else {
                                balance -= itemTable[8 * choiceList[0] + 4];
                                GameCore.writeInt(saveData, 31, balance);
                                if (choiceList[0] == 6) {
                                    releaseLetters();
                                    // The message id is 215 plus the count before the increment
                                    // below, because countIndex indexes the same counter.
                                    GameCore.showText(saveData[countIndex] + 215, -1, GameCore.screenWidth - 64, 0, 0, 16);
                                }
                                saveData[49 + choiceList[0]]++;
                                if (choiceList[0] == 6) {
                                    dialogState = 5;
                                } else {
                                    if (saveData[49 + choiceList[0]] < itemTable[8 * choiceList[0] + 3]) {
                                        dialogState = 3;
                                    } else {
                                        dialogState = 4;
                                    }
                                }
                                animState = 0;
                            }
                        }
                    } else if (keyCode == -6) {
                        animState = 0;
                        dialogState = 0;
                    }
                    break;
                case 2:
                case 3:
                    if (keyCode == -7 || keyCode == 8) {
                        dialogState = 0;
                        animState = 0;
                    }
                    break;
                case 4:
                    if (keyCode == -7 || keyCode == 8) {
                        keyState[2] |= 2;
                        // At the limit, confirming leaves forward to this same scene. The rebuilt
                        // list no longer includes the item.
                        keyState[0] = GameCanvas.currentScene;
                    }
                    break;
                case 5:
                    // In dialogState 5, keys go to the text box and the state is unchanged; the
                    // method still returns true.
                    GameCore.handleMenuKey(keyCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the scene-specific part of a menu screen, chosen by GameCanvas.currentScene. Cases 9,
     * 22 and 26 fall through into 10, 12 and 25. lineHeight is the height of the scene font.
     */
    public static void paintScreen(Graphics g) {
        int pairIndex = 0;
        int oy = 0;
        int lineHeight = GameCore.fontHeight(keyState[4]);
        switch (GameCanvas.currentScene) {
            case 5:
                drawSequence(g);
                break;
            case 9:
                // Scene 9 draws seven cells 10 pixels apart: the current letter in a box, arrow
                // glyphs 179 and 177 on either side of it, and two neighbours beyond each arrow.
                int y = GameCore.screenHeight / 3 * 2;
                int x = (GameCore.screenWidth >> 1) - 35;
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
                    // Wraps neighbours that leave 65..91: 63 and 64 become 90 and 91, and 92 and
                    // 93 become 65 and 66. For currentChar 65, the left neighbours are 90 and 91.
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
                    // The blank 91 is drawn as character 95.
                    if (index == 91) {
                        index = 95;
                    }
                    // The current letter is dark on its white box.
                    GameCore.defaultColor = j == 0 ? 0 : 0xffffff;
                    GameCore.drawChar(g, (char) index, x, y, 0, -1);
                    x += 10;
                }
                // Restores the default colour before scene 9 falls through into the name row of
                // scene 10.
                GameCore.defaultColor = 0xffffff;
            case 10:
                y = 73;
                if (GameCanvas.currentScene == 10) {
                    GameCore.drawText(g, 18, GameCore.screenWidth >> 1, 143, 15, 0, 0, 0);
                }
                x = (GameCore.screenWidth >> 1) - 90;
                drawTileRow(g, GameCore.offsetX + x, GameCore.offsetY + y, 180);
                // Five 18-pixel cells, centred, so x starts at (screenWidth - 72) >> 1.
                x = GameCore.screenWidth - (18 << 2) >> 1;
                y += (40 - GameCore.fontHeight(1) >> 1);
                for (int j = 0; j < 5; j++) {
                    char index = (char) iconData[j];
                    boolean selected = j == saveData[41];
                    // The cursor cell shows the picked letter on two ticks of every three. Letters
                    // after the cursor are not drawn, because of the break below.
                    if (selected && (GameCore.ticks % 3 != 0)) {
                        index = currentChar;
                        if (index == 91) {
                            index = 95;
                        }
                    }
                    // Each character is centred on its cell by half its measured width.
                    GameCore.drawChar(g, index, x - (GameCore.drawChar(null, index, 0, 0, 1, -1) >> 1), y, 1, -1);
                    if (selected) {
                        break;
                    }
                    x += 18;
                }
                break;
            case 11:
                // Field 0 of entry 7 + slot, so slot 0 reads itemTable[56].
                int wi = (iconData[0] + 7) * 8 + 0;
                // An owned slot (saveData[56 + slot] > 0) shows its sprite; any other slot shows
                // '?'.
                if (saveData[56 + iconData[0]] > 0) {
                    GameCore.drawSprite(g, GameCore.offsetX + 16, GameCore.offsetY + 103, itemTable[wi], 0, -1, true, 0,
                            GameCore.getResource(imageIds[3]));
                } else {
                    GameCore.drawChar(g, '?', 12, 80, 0 | 1, -1);
                }
                GameCore.drawChar(g, (char) 178, 12, 60, 0, -1);
                GameCore.drawChar(g, (char) 176, 12, 105, 0, -1);

                // y is reused here as the panel width, screenWidth - 50.
                y = GameCore.screenWidth - 50;
                g.setColor(0x010000);
                g.fillRect(GameCore.offsetX + 40, GameCore.offsetY + 140, y, GameCore.screenHeight - 150);
                g.setColor(0xbb7b10);
                g.fillRect(GameCore.offsetX + 40 + 3, GameCore.offsetY + 140 + 3, y - 6, GameCore.screenHeight - 150 - 6);
                GameCore.drawText(g, 5, 40 + (y >> 1), 150, 15, 0, 0, 0);

                int v = readSlotValue((byte) (iconData[0] + 8), iconData[1]);

                if (saveData[56 + iconData[0]] > 0 && v > 0) {
                    // Prints bonusSlots in 4 rows of length / 4 symbols, plus a fifth row when the
                    // length is not a multiple of 4. With 20 bytes each row holds 5.
                    pairIndex = bonusSlots.length / 4;
                    int round = 4;
                    if (bonusSlots.length % 4 != 0) {
                        round++;
                    }
                    oy = 140 + ((GameCore.screenHeight - 150) >> 1) + 10;
                    oy -= 20;
                    x = 0;
                    // The text buffers are swapped to rowChars and indexBuffer and restored at
                    // the end. Any exit in between would leave drawText on the wrong buffers.
                    GameCore.setText(rowChars, indexBuffer);
                    for (int j = 0; j < round; j++) {
                        int n = 0;
                        while (x < bonusSlots.length && x < pairIndex) {
                            // Values 0..25 become letters from 65; other values get 22 added, so
                            // the symbols 26..35 that decodeString makes from digits come out as
                            // 48..57.
                            char ch = (char) (bonusSlots[x] + (bonusSlots[x] >= 0 && bonusSlots[x] <= 25 ? 65 : 22));
                            rowChars[n++] = ch;
                            rowChars[n++] = ' ';
                            x++;
                        }
                        int cx = 40 + (y >> 1);
                        // The single index word holds the row length in the high 16 bits and start
                        // 0 in the low 16.
                        indexBuffer[0] = n << 16 | 0;
                        GameCore.drawText(g, 0, cx, oy, 15, 0, 0, 0);
                        pairIndex += bonusSlots.length / 4;
                        oy += GameCore.fontHeight(0) - 2;
                    }
                    GameCore.setText(charBuffer, charMap);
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
            case 12:
                // keyState[18] indexes the first line of the current page. A line whose first
                // character is '$' ends the page.
                x = keyState[18];
                if (x < 0) {
                    x = 0;
                } else if (x >= GameCore.textIndexes.length) {
                    x = GameCore.textIndexes.length - 1;
                    // Past the last line the index is clamped and bit 0x4 asks for a back exit.
                    keyState[2] |= 4;
                }

                y = x;//起始点下标
                pairIndex = 0;//元素个数
                while ((y < GameCore.textIndexes.length) && GameCore.textChars[GameCore.textIndexes[y] & 0xffff] != '$') {
                    y++;
                    pairIndex++;
                }

                // Every 128 ticks the page moves on past the '$' line.
                if (GameCore.ticks != 0 && GameCore.ticks % 128 == 0) {
                    keyState[18] = y + 1;
                }

                // The first call, with a null Graphics, returns the line count so that the second
                // can centre the page vertically.
                y = GameCore.drawText(null, x, 0, 0, 8 | 2 | 1, (pairIndex << 24) | GameCore.screenWidth, 0, 0);
                GameCore.drawText(g, x, GameCore.screenWidth >> 1, GameCore.screenHeight - (lineHeight * y) >> 1, 8 | 2 | 1, (pairIndex << 24) | GameCore.screenWidth, 0, 0);
                break;
            case 26:
                // The high byte minus 8 gives the save slot.
                int slot = (choiceList[keyState[20]] >> 8) - 8;
                // Plays the slot animation once per selection: keyState[11] advances until
                // drawSprite reports the end, and then animState bit 0 stops it from being
                // redrawn.
                if (saveData[56 + slot] > 0 && (animState & 1) == 0) {
                    if (!GameCore.drawSprite(g, GameCore.offsetX, GameCore.offsetY, itemTable[104 + slot], keyState[11], -1, true, 0,
                            GameCore.getResource(imageIds[6]))) {
                        keyState[11]++;
                        animState &= -2;
                    } else {
                        animState |= 1;
                    }
                }
                // While browsing, scene 26 resets the text animation and stops here. In a dialog
                // it falls through to scene 25's code.
                if (dialogState == 0) {
                    GameCore.animFrame = 0;
                    GameCore.animReset = true;
                    GameCore.animStep = 1;
                    break;
                }
            case 25:
                if (GameCore.state != 34) {
                    break;
                }
                // The animation id is 14 + item index while browsing and 26 + dialogState in the
                // dialog states. It is not restarted while dialogState is 5.
                if (dialogState == 0) {
                    wi = 14 + choiceList[0];
                } else {
                    wi = 14 + 12 + dialogState;
                }
                if (GameCore.animId != wi && dialogState != 5) {
                    GameCore.animFrame = 0;
                    GameCore.animReset = true;
                    GameCore.animStep = 1;
                    GameCore.animId = wi;
                }
                // oy is the y just below the text area.
                oy = GameCore.textAreaHeight;
                // Scene 26 draws nothing beyond the animation choice.
                if (GameCanvas.currentScene == 26) {
                    break;
                }
                if (dialogState != 5) {
                    if ((animState & 1) == 0) {
                        x = GameCore.screenWidth;
                        // The balance is drawn at the top right: label 34, then the number, over a
                        // gradient 32 + 4 pixels wider than the label.
                        y = GameCore.stringWidth(0, 34) + 2;
                        x = x - (y + 32 + 4);
                        GameCore.fillGradient(g, x + GameCore.offsetX - 1, oy + GameCore.offsetY, y + 32 + 4 + 1, lineHeight, 16763904, 0, 8);
                        GameCore.drawText(g, 34, x, oy, 0, 0, 0, 0);
                        GameCore.drawNumber(g, GameCore.readInt(saveData, 31), x + y, oy, 6, false, -1, 0);
                    }
                    // Measures a 48-pixel bar, 60 pixels wide, to centre it on the screen.
                    int rowWidth = drawTileRow(null, 0, 0, 48);
                    x = GameCore.screenWidth - rowWidth >> 1;
                    y = GameCore.screenHeight >> 1;
                    drawTileRow(g, GameCore.offsetX + x, GameCore.offsetY + y, 48);
                    wi = itemTable[8 * choiceList[0] + 0];
                    // The item sprite is drawn on odd ticks only, so it blinks; -1 means the item
                    // has no sprite.
                    if (wi != -1 && (GameCore.ticks & 1) != 0) {
                        GameCore.drawSprite(g, GameCore.offsetX + (GameCore.screenWidth >> 1), GameCore.offsetY + (GameCore.screenHeight >> 1) + itemTable[8 * choiceList[0] + 2], wi, 0, -1, true, 0,
                                GameCore.getResource(imageIds[itemTable[8 * choiceList[0] + 1]]));
                    }
                    if (dialogState == 0) {
                        GameCore.drawChar(g, (char) 179, x - GameCore.drawChar(null, (char) 179, 0, 0, keyState[4], -1), y - 6 + 20, 0, -1);
                        GameCore.drawChar(g, (char) 177, x + rowWidth, y - 6 + 20, 0, -1);
                    }
                    if ((animState & 1) == 0) {
                        // Draws the item name (text 1 + item) and then, for items with a price,
                        // the price and the owned count against the limit.
                        y += 40 + keyState[37];
                        GameCore.drawText(g, 1 + choiceList[0], (GameCore.screenWidth >> 1) - 1, y, 8 | 2 | 1, 0, 0, 0);
                        if (itemTable[8 * choiceList[0] + 4] > 0) {
                            y += lineHeight + 1;
                            int labelWidth = GameCore.stringWidth(0, 31);
                            x = (GameCore.screenWidth >> 1) - (labelWidth + (32 + 4));
                            GameCore.drawText(g, 31, x + 1, y, 0, 0, 0, 0);
                            GameCore.drawNumber(g, itemTable[8 * choiceList[0] + 4], x + labelWidth, y, 4, false, -1, 0);
                            x = GameCore.screenWidth >> 1;
                            GameCore.drawText(g, 32, (GameCore.screenWidth >> 1) - 1, y, 0, 0, 0, 0);
                            x += GameCore.stringWidth(0, 32);
                            GameCore.drawNumber(g, saveData[49 + choiceList[0]], x, y, 2, false, -1, 0);
                            x += 12;
                            int slashEnd = GameCore.drawChar(g, (char) 47, x, y, 0, -1);
                            GameCore.drawNumber(g, itemTable[8 * choiceList[0] + 3], slashEnd, y, 2, false, -1, 0);
                        }
                    }
                }
                animState |= 1;
                break;
        }
    }

    /**
     * Loads text bundle 194 + keyState[9] and keeps its buffers. A keyState[9] of -1 leaves the
     * current text in place.
     */
    public static void loadResources() {
        if (keyState[9] == -1) {
            return;
        }
        GameCore.loadText((keyState[9] & 255) + 194);
        charBuffer = GameCore.textChars;
        charMap = GameCore.textIndexes;
        // The sign bit of keyState[2] asks for a second buffer the size of the text.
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

    /**
     * After setting the view, keyState[34] and keyState[33] become the left and right x of a block
     * savedWidth wide centred in the view, the right one 30 pixels in from the block's edge.
     * keyState[38] becomes the bottom of a centred block savedHeight tall. With a view 240 wide
     * and a saved width of 200, they are 20 and 190.
     */
    public static void setViewport(int width, int height, boolean full, int dx, int dy) {
        GameCore.setView(width, height, full, dx, dy);
        int d = ((GameCore.viewWidth - savedWidth) >> 1);
        keyState[34] = d;
        keyState[33] = d + savedWidth - 30;
        keyState[38] = savedHeight + ((GameCore.viewHeight - savedHeight) >> 1);
    }

	//-------------------------------------------------------------------------
	// Public static state
	//-------------------------------------------------------------------------

	public static int pendingY;

	public static int phase;

	public static int tick;
	public static int timer;

	public static int delay;

	public static int cursor;

	public static int total;
	public static int offset;
	public static int spacing;
	public static int mark;
	public static int depth;
	public static int span;
	public static int stage;
	public static int section;
	public static int marker;

	/**
	 * Scroll-text control that uses the same event codes as handleListEvent: 0 lays out, 2 draws,
	 * 3 moves one line. keyState[16] is the first visible line and keyState[14] the largest first
	 * line. It returns false every time, so keys go on to the soft-key handling.
	 */
	public static boolean updateScrollBar(int event, Graphics g)
	{
		boolean result = false;
		switch (event)
		{
		case 0:
			keyState[16] = 0;
			// The text width is the screen width minus 30 and minus the side padding keyState[36]
			// on both sides.
			keyState[17] = GameCore.screenWidth - 30 - (keyState[36] << 1);
			// With a null Graphics, drawText returns the line count of text keyState[13].
			keyState[14] = GameCore.drawText(null, keyState[13], 0, 0, 11,
					0xff000000 | keyState[17], 0, keyState[4]);
			int visibleRows = layoutItems(0);
			// Subtracting the visible rows gives the last scroll position: 20 lines with 8 visible
			// gives 12.
			keyState[14] -= visibleRows;
			// keyState[11] is reused as drawText's format word: 0xFF in the top byte, the visible
			// rows in bits 16 to 23, and the width below.
			keyState[11] = 0xff000000 | (visibleRows & 0xff) << 16
					| keyState[17];
			break;

		case 2:
			GameCore.drawText(g, keyState[13], (GameCore.screenWidth >> 1) - keyState[44], keyState[31]
					+ keyState[45], 11, keyState[11], keyState[16],
					keyState[4]);
			// The up arrow shows once the text has scrolled; the down arrow shows while more lines
			// remain.
			if (keyState[16] > 0)
			{
				GameCore.drawChar(
						g,
						(char) 178,
						(GameCore.screenWidth - keyState[44] - GameCore.drawChar(null, (char) 178, 0, 0, keyState[4], -1)),
						((keyState[31] + keyState[45]) - GameCore.fontHeight(keyState[4])),
						keyState[4], 0xffffffff);
			}
			if (keyState[16] < keyState[14])
			{
				GameCore.drawChar(g, (char) 176, (GameCore.screenWidth - keyState[44] - GameCore.drawChar(null, (char) 176, 0, 0, keyState[4], -1)),
						(GameCore.screenHeight - keyState[32] - keyState[45]
								- 6 - 1), keyState[4],
						0xffffffff);
			}
			break;

		case 3:
			if (GameCore.keyBits == 2)
			{
				if (keyState[16] > 0)
				{
					keyState[16]--;
				}
			}
			else if (GameCore.keyBits == 4)
			{
				if (keyState[16] < keyState[14])
				{
					keyState[16]++;
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Option list controller: slots 0 and 4 measure and lay out the list,
	 * slot 2 draws it and slot 3 handles a key press.
	 */
	public static boolean handleListEvent(int event, Graphics g)
	{
		int maxWidth;
		boolean result = false;
		maxWidth = 0;

		if (event == 0 || event == 4)
		{
			if (event == 0)
			{
				// Bit 0x800000 adds one pixel per row through keyState[21], and layoutItems then
				// fixes h at 15.
				keyState[21] = (keyState[2] & 0x800000) != 0
						? 1
						: 0;
				keyState[14] = choiceList.length;
			}

			keyState[17] = 0;
			for (int i = 0; i < choiceList.length; i++)
			{
				int itemWidth = GameCore.stringWidth(keyState[4], choiceList[i] & 255);
				if (itemWidth > keyState[17])
				{
					keyState[17] = itemWidth;
				}
			}

			// The widest item plus padding on both sides. Unless bit 0x800000 is set, this is
			// capped at the screen width minus the padding.
			keyState[17] += 2 * keyState[36];
			if ((keyState[2] & 0x800000) == 0)
			{
				maxWidth = GameCore.screenWidth - (2 * keyState[36]); // Fill the width
				if (maxWidth < keyState[17])
				{
					keyState[17] = maxWidth;
				}
			}

			// keyState[37] is the vertical padding of a row.
			layoutItems(keyState[37]);
		}
		else if (event == 2)
		{
			paintItems(g);
		}
		else if (event == 3)
		{
			// Event 3 always hands over to handleKeyEvent with keyCode 0, isConfirm for -7 or 8,
			// and isBack for -6.
			boolean flag = GameCore.keyCode == -7 || GameCore.keyCode == 8;
			if (GameCore.keyCode == -6)
			{
				return handleKeyEvent(0, flag, true);
			}
			else
			{
				return handleKeyEvent(0, flag, false);
			}
		}
		
		return result;
	}

	/**
	 * Draws the option list, or only measures it when {@code g} is null.
	 * Returns the height the rows take.
	 */
	public static int paintItems(Graphics g)
	{
		int p;
		int arrowWidth;
		int textX, slotIndex, font;
		int boxWidth, gap, rowHeight;
		int start;
		int realx;
		boolean hasText;

		// start is the first row drawn. It is 0 while the selection lies within the first
		// keyState[15] rows; otherwise the list scrolls so that the selection is the last visible
		// row. With 6 visible rows and selection 8, the first row is 3.
		start = keyState[20] < keyState[15] ? 0 : keyState[20] - keyState[15] + 1;

		p = keyState[19];
		// arrowWidth is the measured width of glyph 178, used to centre the arrows.
		arrowWidth = GameCore.drawChar(null, (char) 178, GameCore.screenWidth >> 1, p, 0, GameCore.screenWidth);

		realx = -(1 + ((GameCore.screenWidth - arrowWidth) >> 1));

		int i2 = 0;

		for (int i = start; i2 < keyState[15] && i < choiceList.length; i++, i2++)
		{
			boolean isSelected = i == keyState[20];
			// Scene 26 rows are 40-pixel save-slot cards. Other scenes use 15-pixel rows, and
			// outside scenes 28 and above (apart from 30) the selected row uses font 1.
			if (GameCanvas.currentScene == 26)
			{
				slotIndex = (choiceList[i] >> 8) - 8;
				font = 0;
				int width = 0;
				textX = (GameCore.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 15;
				rowHeight = 40;
				hasText = saveData[56 + slotIndex] > 0;
			}
			else if (GameCanvas.currentScene > 27 && GameCanvas.currentScene != 30)
			{
				slotIndex = 0;
				font = 0;
				int width = GameCore.stringWidth(1, choiceList[i] & 255);
				textX = (GameCore.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 10;
				rowHeight = 15;
				hasText = true;
			}
			else
			{
				slotIndex = 0;
				font = isSelected ? 1 : 0;
				int width = GameCore.stringWidth(1, choiceList[i] & 255);
				textX = (GameCore.screenWidth - width) >> 1;
				boxWidth = width + 30;
				gap = 10;
				rowHeight = 15;
				hasText = true;
			}

			// An up arrow goes above the list when there are two choices, or above the single
			// visible row of a longer list.
			if ((choiceList.length == 2 && i == 0)
					|| (keyState[15] == 1 && choiceList.length > 1))
			{
				GameCore.drawChar(g, (char) 178, realx, (p + (keyState[37])), 0, GameCore.screenWidth);
				p += gap;
			}

			if (GameCanvas.currentScene == 26 && g != null)
			{
				// Each save slot uses 8 ints of itemTable from 8 * (7 + slotIndex): +0 frame, +1
				// image-table entry, +7 string id. Slot 0 reads entries 56, 57 and 63.
				int row = 8 * (7 + slotIndex);
				// A selected owned slot draws frame 946 from image slot 6. An unselected owned
				// slot draws two boxes, and an empty slot draws boxes with texts 42 and 41.
				if (isSelected && hasText)
				{
					GameCore.drawSprite(g, GameCore.offsetX + textX, GameCore.offsetY + p, 946, slotIndex, -1, true, 0,
							GameCore.getResource(imageIds[6]));
				}
				else if (hasText)
				{
					GameCore.fillRect(g, 0, 9139034, textX - 58, p, 116, 40, 1);
					GameCore.fillRect(g, 0, 16777215, textX - 58, p, 28, 28, 1);
				}
				else
				{
					GameCore.fillRect(g, 16777215, 0, textX - 58, p, 116, 40, 1);
					GameCore.fillRect(g, 16777215, 0, textX - 58, p, 28, 28, 1);
					GameCore.drawText(g, 42, (GameCore.screenWidth >> 1) - 44, p + 3 + keyState[37], 11, 0, 0, font);
					GameCore.drawText(g, 41, (GameCore.screenWidth >> 1) - 1 + 14, p + 3 + keyState[37], 11, 0, 0, font);
				}
				if (hasText)
				{
					// The inner drawText returns the x after text 44, where the slot's name, field
					// 7 of its record, continues.
					GameCore.drawText(g, itemTable[row + 7],
							GameCore.drawText(g, 44,
									(GameCore.screenWidth >> 1) - 58 + 28,
									p + keyState[37] + 10 + 11,
									65536, 0, 0, font),
							p + keyState[37] + 10 + 11, 0, 0, 0, font);

					GameCore.drawSprite(g, GameCore.offsetX + (GameCore.screenWidth >> 1) - 45, GameCore.offsetY + p + 28 - 3,
							itemTable[row + 0], 0, -1, true, 0,
							GameCore.getResource(imageIds[itemTable[row + 1]]));
				}
			}
			else if (isSelected && (GameCanvas.currentScene < 27 || GameCanvas.currentScene == 30))
			{
				// The selected row sits in a tile bar, and p moves so that the text is centred in
				// the 40-pixel bar.
				int boxY = p + gap;
				int boxX = (GameCore.screenWidth - drawTileRow(null, 0, 0, boxWidth)) >> 1;
				drawTileRow(g, GameCore.offsetX + boxX, GameCore.offsetY + boxY + keyState[37],
						boxWidth);
				p = boxY + ((40 - GameCore.fontHeight(font)) >> 1);
			}

			if (hasText)
			{
				GameCore.drawText(g, choiceList[i] & 255, (GameCore.screenWidth >> 1) - 1 + (GameCanvas.currentScene != 26 ? 0 : 14),
						p + keyState[37] + ((isSelected && GameCanvas.currentScene != 26) ? 2 : 0),
						11, 0, 0, font);
			}
			
			// With a single choice, p advances only when measuring, so the measured height
			// includes one row.
			if (choiceList.length > 1 || g == null)
			{
				p += rowHeight;
				// The up arrow above the selected row is drawn while handling the row before it.
				if ((i + 1) == keyState[20]){
					GameCore.drawChar(g, (char) 178, realx, (p + (keyState[37])), 0, GameCore.screenWidth);
					p += gap;
				}

				if (isSelected)
				{
					// In bar scenes the selected row takes up the whole 40-pixel bar.
					if (GameCanvas.currentScene != 26 && (GameCanvas.currentScene < 27 || GameCanvas.currentScene == 30))
						p += 40 - rowHeight;

					GameCore.drawChar(g, (char) 176, realx, (p + (keyState[37])), 0, GameCore.screenWidth);
					if (GameCanvas.currentScene != 26)
						p += rowHeight;
					else
						p += gap;
				}
			}
		}

		// Returns the height used, measured from keyState[19]. layoutItems passes null to get it.
		return p - keyState[19];

	}

	/**
	 * Lays out the list: sets up the popup size, works out how many rows fit
	 * on screen and where the list starts. Returns the number of visible rows.
	 */
	public static int layoutItems(int padding)
	{
		int endki, end;
		int h;

		// A row is the font height plus the padding above and below: font height 12 with padding 2
		// gives 16.
		int charHeight = 2 * padding + GameCore.fontHeight(keyState[4]);

		keyState[19] = 0;

		// A keyState[15] of 0 means every row is visible.
		if (keyState[15] == 0)
		{
			keyState[15] = keyState[14]; 
		}

		end = keyState[15];
		// h is extra height added once to the whole list; it is 15 under bit 0x800000.
		h = (keyState[2] & 0x800000) != 0 ? 15 : charHeight;
		int bonusHeight = keyState[21];

		if ((keyState[2] & 0x4000) != 0)
		{
			endki = paintItems(null);
		}
		else
		{
			// Without the list bit the height is estimated as rows times (row height +
			// keyState[21]), plus h.
			endki = keyState[15] * (charHeight + bonusHeight) + h;
		}

		// Bit 0x10000000 sizes a popup and places it using bytes 18 and 19 of the layout row.
		if ((keyState[2] & 0x10000000) != 0)
		{
			popupWidth = keyState[17] + keyState[46] + 4;
			if ((keyState[2] & 0x4000) != 0)
			{
				popupHeight = endki + h + keyState[31] + keyState[32]
						+ (keyState[37] << 1);
			}
			else
			{
				popupHeight = keyState[15] * charHeight + 10 + 24;
			}
			setViewport(popupWidth, popupHeight, false,
					layoutTable[GameCanvas.currentScene * 22 + 18],
					layoutTable[GameCanvas.currentScene * 22 + 19]);
		}

		// space is the height between the top and bottom insets.
		int space = GameCore.screenHeight - keyState[31] - keyState[32];
		if (endki > space || keyState[14] > keyState[15])
		{

			if (endki > space)
			{
				if ((keyState[2] & 0x4000) == 0)
				{
					endki = 2 * (6 + (2 * keyState[45]));

					// Rows that fit. For space 200, keyState[45] 0, h 16 and no bonus, this is
					// (200 - 12) / 16 = 11.
					end = (space - endki) / (h + bonusHeight);
				}

				// The fitted count can lower keyState[15] but never raise it.
				if (end > keyState[15])
				{
					end = keyState[15];
				}
				else
				{
					keyState[15] = end;
				}
			}
			else
			{

				if ((keyState[2] & 0x4000) == 0)
				{
					endki = 2 * (6 + (2 * keyState[45]));
				}

				end = keyState[15];
			}
		}

		if (keyState[41] == 14)
		{
			// Align the bottom of the list to the bottom of the safe area
			keyState[19] = GameCore.screenHeight
					- (keyState[32] + endki);
			
		}
		else
		{
			// Centres the list in the space between the top and bottom insets, shifted down by
			// padding.
			keyState[19] += keyState[31] + (space - endki) / 2 + padding;
		}

		return end;
	}

	/**
	 * Loads the effect and image tables and sets up the slots.
	 */
	public static void loadTables()
	{
		headerImages = new ResourceLoader[3];

		spriteData = GameCore.loadBytes(126);
		animBytes = GameCore.loadBytes(128);
		frameTable = GameCore.loadShorts(132);
		cellTable = GameCore.loadInts(127);
		frameOffsets = GameCore.loadInts(133);
		actionTable = GameCore.loadBytes(124);
		itemTable = GameCore.loadInts(134);
		layoutData = GameCore.loadBytes(131);
		initSlots();
	}

	/**
	 * Reverses {#loadTables}: releases the resource loaders, unloads the
	 * images, frees the slots and drops the loaded tables.
	 */
	public static void unloadTables()
	{
		if (headerImages != null)
		{
			for (int i = 0; i < headerImages.length; i++)
			{
				FixedMath.releaseResource(headerImages[i]);
				headerImages[i] = null;
			}
		}

		// Unloads every loaded pack that row 35 of layoutData does not name.
		releaseUnusedResources(35);

		releaseSlots();

		itemTable = null;
		spriteData = null;
		animBytes = null;
		frameTable = null;
		cellTable = null;
		actionTable = null;
		layoutData = null;
		headerImages = null;
		imageIds = null;
	}

	/**
	 * Restarts the step-by-step loading sequence.
	 */
	public static void resetStep()
	{
		loadingStep = 0;
	}

	/**
	 * Runs one step of the loading sequence; step 0 is repeated until its
	 * load has finished.
	 */
	public static void updateStep()
	{
		// Step 1 places actors from the level objects, step 2 sizes the tile buffer, and step 4
		// finishes the level in loadLevel. loadLevel moves gameState off 0, so runFrame stops
		// calling this.
		switch (loadingStep)
		{
		case 0:
			// loadingStep stays 0 while startLoad returns true. Steps 3 and 5 upward only advance
			// the count.
			if (startLevelLoad())
				return;
			break;
		case 1:
			buildSpriteList(true);
			break;
		case 2:
			allocTileBuffer();
			break;
		case 4:
			loadLevel();
			break;
		default:
			break;
		}

		loadingStep++;
	}

	/**
	 * Allocates the actor parameter block, the image table (all -1) and the
	 * actor array, and sets up the draw slots.
	 */
	public static void initSlots()
	{
		// Thirty-four actors and 42 effect slots.
		pathLengths = new int[32];
		imageIds = new int[9];

		for (int i = 0; i < imageIds.length; i++)
			imageIds[i] = -1;

		clearAttrs();
		actors = new Entity[34];

		allocSlots(42);
	}

	/**
	 * Reverses {#initSlots}: frees the arrays and sprite-slot objects.
	 */
	public static void releaseSlots()
	{
		freeSlotArrays();
		clearAttrs();
		pathLengths = null;
		destroySprites();
		actors = null;
	}

	public static void clearAttrs()
	{
		if (pathLengths != null)
			for (int i = 0; i < pathLengths.length; i++)
				pathLengths[i] = 0;
	}

	/**
	 * Picks the level for the current mode and starts loading it.
	 * Returns the loader's result.
	 */
	public static boolean startLevelLoad()
	{
		int type;
		// Unless level 28 is asked for or flags bit 0x4000000 is set, the map level 27 loads with
		// type 0. The resource loaded is 92 + levelIndex.
		if (saveData[1] != 28 && (flags & 0x4000000) == 0)
		{
			type = 0;
			levelIndex = 27;
		}
		else
		{
			type = 7;
			levelIndex = saveData[1];
		}

		return GameCore.startLoad(levelIndex + 92, -1, -1, 0, type);
	}

	/**
	 * Loads one image-table entry's image pack unless it is already loaded.
	 */
	public static void ensureResource(int spriteIdx)
	{
		// The pack id is spriteData[spriteIdx] read unsigned. An entry already loaded is left
		// alone.
		if (imageIds[spriteIdx] == -1)
			imageIds[spriteIdx] = GameCore.loadPack(
					spriteData[spriteIdx] & 0xff,
					-1, 3);
	}

	/**
	 * Loads every image-table entry named by the given layout.
	 */
	public static void loadSlotResources(int layout)
	{
		int layoutOff, id;

		layoutOff = layout * 6;
		// Six entries per layout; layout 5 reads layoutData[30] to layoutData[35].
		for (int i = 0; i < 6; i++)
		{
			id = layoutData[i + layoutOff];
			if (id != -1)
				ensureResource(id);
		}
	}

	/**
	 * Unloads every loaded image-table entry that the given layout does not
	 * name. Returns whether anything was unloaded.
	 */
	public static boolean releaseUnusedResources(int layout)
	{
		boolean result = false;
		int slotOff, i, j, needed;

		slotOff = layout * 6;
		for (i = 0; i < imageIds.length; i++)
		{
			if (imageIds[i] == -1)
				continue;
			needed = 1;
			for (j = 0; j < 6; j++)
			{
				// A loaded entry is kept only when its index appears among the layout's six bytes.
				if (i == layoutData[j + slotOff])
				{
					needed = 0;
					break;
				}
			}
			if (needed != 0)
			{
				GameCore.unloadPack(imageIds[i], 3);
				imageIds[i] = -1;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Fills all 34 actor slots with new UnitSprite objects.
	 */
	public static void createSprites()
	{
		for (int i = 0; i < actors.length; i++)
		{
			actors[i] = new UnitSprite();
		}
	}

	/**
	 * Places the actors from the level's object records: slot 0 and slots
	 * 1 to 4 only when {@code initTableRead} is set, slots 5 to 33 always.
	 */
	public static void buildSpriteList(boolean initTableRead)
	{
		short iPos[];
		int cfg;
		int i, type;
		int x, y;
		int enemySlot, playerSlot;
		int dataPos;

		playerSlot = 0;
		enemySlot = 0;
		dataPos = 0;

		// saveData[28] must hold the current level's counter before enemy kinds are raised by it
		// below.
		copyCurrentCounter();

		for (i = 0; i < actors.length; i++)
		{
			// Clearing bit 0x8 marks an actor inactive. Slots 0 to 4 keep their state unless the
			// whole table is read.
			if (i > 4 || initTableRead)
			{
				// Clear bit 8 of the actor's flags
				((UnitSprite) actors[i]).stateFlags &= -9;
			}

		}

		// Each object record is 5 shorts: a code word followed by two corner points.
		for (i = 0, iPos = GameCore.objectData; i < GameCore.objectCount; i++)
		{
			cfg = iPos[dataPos++];
			// The low 13 bits are the type and the top 3 bits the record mode; mode 32768 marks a
			// spawn point. Bits 5 to 12 of the type give the unit kind.
			type = cfg & 8191;
			int mode = (cfg & 57344);

			x = iPos[dataPos++];
			y = iPos[dataPos++];
			int x2 = iPos[dataPos++];
			int y2 = iPos[dataPos++];
			// Midpoint of the two stored positions
			x = (x + (((x2 - x) * 128) >> 8));
			// For x 10 and x2 30, the line above gives 10 + (20 * 128 >> 8) = 20.
			y = (y + (((y2 - y) * 128) >> 8));

			if (mode == 32768)
			{

				// Kind 8 is the player, placed only on a full read. Its kind comes from
				// saveData[43], and its position is stored as fixed point with 8 fraction bits.
				if (((type & 8160) >> 5) == 8 && initTableRead)
				{
					pathLengths[0] = 0;
					pathLengths[3] = 0;
					actors[0].init(pathLengths);
					((UnitSprite) actors[0]).stateFlags |= 8;

					((UnitSprite) actors[0]).kind = saveData[43];
					((UnitSprite) actors[0]).coords[10] = x << 8;
					((UnitSprite) actors[0]).coords[11] = y << 8;

					((UnitSprite) actors[0]).side = 0;
				}
				else if (((type & 8160) >> 5) < 8 && enemySlot < 29)
				{

					// Kinds below 8 become enemies, at most 29 of them, in slots 5 to 33.
					pathLengths[0] = 5 + enemySlot;
					pathLengths[3] = 2;
					actors[5 + enemySlot].init(pathLengths);
					((UnitSprite) actors[5 + enemySlot]).group = 5 + enemySlot;

					((UnitSprite) actors[5 + enemySlot]).stateFlags |= 8;
					int ty = (type & 8160) >> 5;
					// Kinds up to 6 are raised by the level counter saveData[28] and capped at 6,
					// so kind 4 with counter 5 becomes 6.
					if (ty <= 6)
					{
						ty += saveData[28];
						if (ty > 6)
							ty = 6;
					}

					((UnitSprite) actors[5 + enemySlot]).kind = ty;
					((UnitSprite) actors[5 + enemySlot]).coords[10] = x << 8;
					((UnitSprite) actors[5 + enemySlot]).coords[11] = y << 8;

					((UnitSprite) actors[5 + enemySlot]).side = 2;
					enemySlot++;
				}
				else if (((type & 8160) >> 5) <= 18
						&& playerSlot < 4 && initTableRead)
				{
					// Kinds 9 to 18 fill the four allied slots, and only on a full read.
					pathLengths[0] = 1 + playerSlot;
					pathLengths[3] = 1;

					actors[1 + playerSlot].init(pathLengths);

					((UnitSprite) actors[1 + playerSlot]).stateFlags |= 8;

					((UnitSprite) actors[1 + playerSlot]).kind = (type & 8160) >> 5;

					((UnitSprite) actors[1 + playerSlot]).coords[10] = x << 8;
					((UnitSprite) actors[1 + playerSlot]).coords[11] = y << 8;

					((UnitSprite) actors[1 + playerSlot]).side = 1;

					playerSlot++;

				}
			}
		}
	}

	/**
	 * clear keeps each object; destroySprites below disposes of it and drops it.
	 */
	public static void destroyAll()
	{
		if (actors == null)
			return;
		for (int i = 0; i < actors.length; i++) {
			if(actors[i]!=null)
			actors[i].clear();
		}
	}

	public static void destroySprites()
	{
		if (actors == null)
			return;

		for (int i = 0; i < actors.length; i++)
		{
			if (actors[i] != null)
			{
				actors[i].dispose();
				actors[i] = null;
			}
		}
	}

	public static void assignSprite(int sprite, int image) {
		actors[sprite].imageData = GameCore.getResource(imageIds[image]);
		
		actors[sprite].setAnimation(0);
	}
	/**
	 * Allocates the slot arrays for the given number of slots and clears them.
	 */
	public static void allocSlots(int count)
	{
		// Two position ints and two speed shorts per slot, and one counter for each of the six
		// groups.
		effectPos = new int[count * 2];
		effectAttrs = new int[count];
		effectSpeed = new short[count * 2];
		slotCounts = new byte[6];
		resetSlotArrays();
	}

	/**
	 * Reverses {#allocSlots}.
	 */
	public static void freeSlotArrays()
	{
		effectSpeed = null;
		effectPos = null;
		effectAttrs = null;
		slotCounts = null;
	}

	/**
	 * Marks every slot free and clears the slot words and group counts.
	 */
	public static void resetSlotArrays()
	{
		int i;

		for (i = 0; i < effectAttrs.length; i++)
		{
			// Only effectAttrs marks a slot free; effectPos keeps its old values.
			effectAttrs[i] = -1;
		}

		for (i = 0; i < effectSpeed.length; i++)
		{
			effectSpeed[i] = 0;
		}

		for (i = 0; i < slotCounts.length; i++)
		{
			slotCounts[i] = 0;
		}
	}

	/**
	 * Claims a slot for an effect of the given type: enforces the group's
	 * limit (except for type 13), takes the first free slot of the type's
	 * range (or its last one) and fills it. Returns false if the limit was
	 * reached.
	 */
	public static boolean tryAllocSlot(int x, int y, int image, int angle, int speed, int life,
			int type, int strength)
	{
		int i, end;
		int limit;
		int slotOff;
		int group, selSlot;

		// Each type has a 17-byte record in actionTable.
		slotOff = type * 17;
		group = actionTable[slotOff + 1];
		limit = actionTable[slotOff + 2];

		if (type != 13)
		{
			if (slotCounts[group] >= limit)
			{
				return false;
			}
		}

		// The counter goes up even for type 13 beyond its limit.
		slotCounts[group]++;

		selSlot = actionTable[slotOff + 0];
		// From its third live entry on, type 13 reuses the type's first slot instead of searching
		// for a free one.
		if (type == 13 && slotCounts[group] >= 3)
		{
			i = selSlot;
		}
		else
		{

			end = limit - 1;
			int n = 0;
			// Checks at most limit - 1 slots from the first. If all of them are taken, i stops on
			// the next slot, which is overwritten. For first slot 12 and limit 4 it checks 12, 13
			// and 14, then falls back to 15.
			for (i = selSlot; n < end; i++, n++)
				if (effectAttrs[i] == -1)
					break;

		}
		setSlot(x, y, image, angle, speed, life, type, strength, i);

		return true;
	}

	/**
	 * Fills slot {@code i} with the given parameters.
	 */
	public static void setSlot(int x, int y, int image, int angle, int speed, int life,
			int type, int strength, int i)
	{
		effectPos[i * 2 + 0] = x;
		effectPos[i * 2 + 1] = y;

		// The first speed short is the forward speed. The second, which moveUnit drives, starts at
		// 0.
		effectSpeed[i
				* 2 + 0] = (short) speed;
		effectSpeed[i
				* 2 + 1] = 0;

		// Packs life into bits 0-7, image into 8-10, angle into 11-18, type into 19-23 and strength into
		// 24-31, so a strength of 128 or more makes the word negative. For life 3, image 2, angle 5, type
		// 4 and strength 1 the word is 18885123.
		effectAttrs[i] =
				(life & 255) << 0
				| (image & 7) << 8
				| (angle & 255) << 11
				| (type & 31) << 19
				| (strength & 255) << 24;

	}

    /**
     * Entry i is stored across parallel arrays: effectAttrs[i] holds the packed fields, effectPos[2i]
     * and [2i+1] its position (fixed point, shifted right 8 for whole units), and effectSpeed[2i] its
     * speed. An effectAttrs value of -1 marks a free entry, and every free must also decrement the
     * matching slotCounts group.
     */

    public static int activeIndex = -1;
    public static int pendingIndex = -1;
    public static int targetIndex = -1;
    public static char[] textBuffer;
    public static int currentState;
    public static int nextState;

    public static int[] animationData;

    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    // Entry layout: life (8 bits), image (3), angle (8), type (5), strength (8)
    public static void updateEntries()
    {
        // evenTick alternates with activeCount, and several rules below run only on even ticks, at
        // half rate.
        boolean evenTick = (activeCount & 1) == 0;
        for(int i = 0; i < effectAttrs.length; i++)
        {
            int e = effectAttrs[i];
            int lo = i * 2 + 0;
            int hi = i * 2 + 1;
            if(e == -1)
                continue;
            int image = e >> 8 & 7;
            int life = e >> 0 & 255;
            int angle = e >> 11 & 255;
            int type = e >> 19 & 31;
            int strength = e >> 24 & 255;
            // Facet bits 0x20 and 0x40 turn on the wall test; 0x40 makes the entry bounce instead
            // of dying.
            int facet = actionTable[type * 17 + 15];
            int circle = actionTable[type * 17 + 13];
            int group = actionTable[type * 17 + 1];
            int script = i * 2 + 0;
            UnitSprite player = (UnitSprite)actors[0];
            // Each type has eight frame rows, one per direction. For example, angle 200 >> 5 = 6
            // selects row 6 of frame set type + 0x25.
            short anim = frameTable[8 * (0x25 + type) + (angle >> 5)];
            // life advances on even ticks and serves as the animation frame.
            if(evenTick)
                life++;
            // The position before this tick's move is kept so alignToTile can test the segment
            // travelled.
            int a = effectPos[lo];
            int b = effectPos[hi];
            // Speeds of 0x1400 (5120) and above are cut to 4800.
            if(effectSpeed[script] >= 0x1400)
                effectSpeed[script] = 4800;
            // Type 12 does not move by itself.
            if(type != 12)
            {
                // Angles run 0..255 for a full turn.
                effectPos[lo] += FixedMath.cosScaled(effectSpeed[script], angle);
                effectPos[hi] += FixedMath.sinScaled(effectSpeed[script], angle);
            }
            switch(type)
            {
            case 4:
            case 6:
                // Types 4 and 6 also drift toward the level's anchor point, type 6 twice as fast.
                // On even ticks they slow by 160, down to 0.
                moveUnit(i, type != 6 ? 480 : 960);
                if(!evenTick)
                    break ;
                if(effectSpeed[script] > 0)
                    effectSpeed[script] -= 160;
                else
                    effectSpeed[script] = 0;
                break;

            case 5:
                // Type 5 re-aims at the player on four ticks of every eight.
                if(((activeCount / 2) & 2) != 0)
                    angle = FixedMath.angleOf(player.coords[0] - effectPos[lo], player.coords[1] - effectPos[hi]);
                break;

            case 9:
            case 10:
                // Types 9 and 10 turn toward angle 64 by 3 each tick, then share type 11's
                // slow-down to a floor of 160.
                angle = approachAngle(angle, 64, 3);
            case 11:
                if(!evenTick)
                    break ;
                // A speed of 400 becomes 240, then 160 from the next even tick on.
                if(effectSpeed[script] - 160 > 160)
                    effectSpeed[script] -= 160;
                else
                    effectSpeed[script] = 160;
                break;

            case 14:
                // A type 14 entry with no strength left is freed; every free also lowers its
                // group's counter.
                if(strength == 0)
                {
                    effectAttrs[i] = -1;
                    slotCounts[group]--;
                    continue;
                }
                break;
            }
            if(type != 13 && (facet & 0x60) != 0)
            {
                // A tile cost below 5 starts the wall test. For type 17, costs 2 and 4 also mark
                // the tile in occupancy for spreadOccupancy.
                int cost = tileCostAt(effectPos[lo], effectPos[hi], 20);
                if(cost < 5)
                {
                    if((cost == 2 || cost == 4) && type == 17)
                        occupancy[tileIndexAt(effectPos[lo], effectPos[hi], 20)] = 2;
                    // alignToTile moves the entry to the contact point and returns the wall angle,
                    // or -1 when nothing was hit.
                    int newAngle = alignToTile(effectPos, lo, hi, a, b, angle, true, true);
                    if(newAngle != -1)
                        if((facet & 0x40) == 0)
                        {
                            effectAttrs[i] = -1;
                            slotCounts[group]--;
                            // Without bounce, the entry is freed and a type 12 entry appears at
                            // the contact point.
                            tryAllocSlot(effectPos[lo], effectPos[hi], 0, 0, 0, 0, 12, 1);
                            continue;
                        } else
                        {
                            angle = reflectAngle(angle, newAngle);
                            // The second speed is flipped and reduced: 100 becomes -(177 >> 1) =
                            // -88.
                            effectSpeed[i * 2 + 1] = (short)-(effectSpeed[i * 2 + 1] + 77 >> 1);
                            if(type == 14)
                            {
                                tryAllocSlot(effectPos[lo], effectPos[hi], 0, 0, 0, 0, 12, 1);
                                // Each bounce costs type 14 one strength; the check below frees it
                                // at 0.
                                strength--;
                            }
                        }
                }
            }
            switch(type)
            {
            case 7:
            case 8:
                // Young type 7 and 8 entries over a tile of cost 5 or more spawn two entries, type
                // 10 or type 6, at random angles from 128 to 256.
                if(life < 5 && evenTick && tileCostAt(effectPos[lo], effectPos[hi], 20) >= 5)
                {
                    for(int r = 0; r < 2; r++)
                        tryAllocSlot(effectPos[lo], effectPos[hi], 0, GameCore.randomRange(128, 256), 1280, 0, type != 7 ? 6 : 10, 1);

                }
                break;

            case 9:
                if(evenTick)
                    tryAllocSlot(effectPos[lo], effectPos[hi], 0, 0, 0, 0, 10, 1);
                break;

            case 14:
                if(strength == 0)
                {
                    effectAttrs[i] = -1;
                    slotCounts[group]--;
                    continue;
                }
                break;

            default:
                // Moving type 15 and 17 entries leave a type 11 trail within 16 of the opposite
                // direction on even ticks.
                if((type == 15 || type == 17) && effectSpeed[script] != 0 && (activeCount & 1) == 0 && evenTick)
                    tryAllocSlot(effectPos[lo], effectPos[hi], 0, normalizeAngle(angle + 128 + GameCore.randomRange(-16, 16)), 1600, 0, 11, 1);
                break;
            }
            // Unless the type's ring field is 2, reaching the animation's frame count frees types
            // 7 and up and restarts lower types at life 0.
            if(circle != 2 && life >= GameCore.lookupLimit(anim, GameCore.getResource(imageIds[image])))
            {
                if(type >= 7)
                {
                    effectAttrs[i] = -1;
                    slotCounts[group]--;
                    continue;
                }
                life = 0;
            }
            // Repacks the fields as setSlot does, keeping any change to life, angle or strength.
            effectAttrs[i] = (life & 255) << 0 | (image & 7) << 8 | (angle & 255) << 11 | (type & 31) << 19 | (strength & 255) << 24;
        }

    }

    /**
     * Returns the angle of a - 2(a·b)b / |b|², working on reduced-scale unit vectors: the part of
     * a that lies along b is reversed. For a of 0 and b of 0 the result is 128.
     */
    public static int reflectAngle(int a, int b)
    {
        int ax = FixedMath.cos(a) >> 8;
        int ay = FixedMath.sin(a) >> 8;
        int bx = FixedMath.cos(b) >> 8;
        int by = FixedMath.sin(b) >> 8;
        int denom = bx * bx + by * by;
        // A zero denominator is forced to 1, so the division below never divides by zero.
        if(denom == 0)
            denom = 1;
        int proj = (2 * (ax * bx + ay * by) << 8) / denom;
        return normalizeAngle(FixedMath.angleOf(-((proj * bx >> 8) - ax), -((proj * by >> 8) - ay)));
    }

    /**
     * For each pair of active actors whose boxes overlap, it may call access(-1, -1) on both.
     * Sides give layer bits 1, 2 and 4. A pair acts when layers is 5 (sides 0 and 2), or when it
     * is 6 (sides 1 and 2) and the target is kind 15 with bit 0x400.
     */
    public static void resolveOverlaps()
    {
        for(int first = 0; first < 34; first++)
        {
            UnitSprite actor = (UnitSprite)actors[first];
            // The first actor must be active (0x8), hittable (0x20000), not flagged 0x200 or
            // 0x800000, and not kind 7. The second actor skips the 0x20000 test.
            if((actor.stateFlags & 8) == 0 || (actor.stateFlags & 0x200) != 0 || (actor.stateFlags & 0x20000) == 0 || actor.kind == 7 || (actor.stateFlags & 0x800000) != 0)
                continue;
            for(int second = first + 1; second < 34; second++)
            {
                UnitSprite other = (UnitSprite)actors[second];
                if((other.stateFlags & 8) == 0 || (other.stateFlags & 0x200) != 0 || other.kind == 7 || (other.stateFlags & 0x800000) != 0)
                    continue;
                int layers = 1 << other.side | 1 << actor.side;
                // Only mixed layer pairs whose bounding boxes overlap
                if(layers != 3 && layers != 2 && layers != 4 && other.coords[0] + other.bounds[2] >= actor.coords[0] + actor.bounds[0]
                        && other.coords[1] + other.bounds[3] >= actor.coords[1] + actor.bounds[1]
                        && other.coords[0] + other.bounds[0] <= actor.coords[0] + actor.bounds[2]
                        && other.coords[1] + other.bounds[1] <= actor.coords[1] + actor.bounds[3])
                {
                    boolean outerPair = layers == 5;
                    UnitSprite target;
                    if(other.side != 0 && (other.side == 1 || outerPair))
                        target = other;
                    else
                        target = actor;
                    if(outerPair || target.kind == 15 && (target.stateFlags & 0x400) != 0 && layers == 6)
                    {
                        // A kind 14 actor causes no access on its partner.
                        if(actor.kind != 14)
                            other.access(-1, -1);
                        if(other.kind != 14)
                            actor.access(-1, -1);
                    }
                }
            }
        }
    }

    /**
     * Tests each live entry against the actors at several points along its trail. actionTable
     * field 14 gives the number of points, spaced step + 2 * strength apart. A hit is an overlap
     * of circles; it spawns a type 12 entry, calls actor.access(kind, angle) and usually frees the
     * entry.
     */
    public static void resolveAttacks()
    {
        for(int i = 0; i < effectAttrs.length; i++)
        {
            if(effectAttrs[i] == -1)
                continue;
            int kind = effectAttrs[i] >> 19 & 31;
            // Type 17 hits only while it is moving.
            if(kind == 17 && effectSpeed[i * 2 + 0] <= 0)
                continue;
            int facet = actionTable[kind * 17 + 15];
            if(facet == 0)
                continue;
            boolean goAway = false;
            int ml = i * 2;
            int angle = effectAttrs[i] >> 11 & 255;
            for(int r = 0; r < actionTable[kind * 17 + 14]; r++)
            {
                int step = actionTable[kind * 17 + 3];
                for(int zi = 0; zi < 34; zi++)
                {
                    UnitSprite actor = (UnitSprite)actors[zi];
                    // Type 2 never hits side 1.
                    if((actor.stateFlags & 8) == 0 || kind == 2 && ((actor).side == 1))
                        continue;
                    if(((actor.stateFlags & 0x200) != 0) || (actor.stateFlags & 0x20000) == 0 || (actor.side == 1 && (actor.stateFlags & 0x400) == 0) && ((facet & 2) == 0))
                        continue;
                    // Facet bit 0x8 allows hitting side 0 and bit 0x10 side 2. A kind 16 actor
                    // with bit 0x400 also needs facet bit 0x1, and type 6 hits only side 0.
                    if(((actor.side != 0) || (facet & 8) != 0) && ((actor.side != 2) || (facet & 0x10) != 0) && ((actor.kind != 16) || (actor.stateFlags & 0x400) == 0 || (facet & 1) != 0) && (kind != 6 || actor.side == 0))
                    {
                        int image = effectAttrs[i] >> 8 & 7;
                        int life = effectAttrs[i] >> 0 & 255;
                        int strength = effectAttrs[i] >> 24 & 255;
                        // g is both the spacing between points and the entry's hit diameter:
                        // strength 3 with step 4 gives 10.
                        int g = step + 2 * strength;
                        int zX = effectPos[ml + 0] >> 8;
                        zX -= FixedMath.cosScaled(r * g, angle);
                        int zY = effectPos[ml + 1] >> 8;
                        zY -= FixedMath.sinScaled(r * g, angle);
                        // The actor's hit centre is pushed forward along its heading by
                        // frameOffsets[tableOffset + 9].
                        int gA = frameOffsets[actor.tableOffset + 9];
                        // gB is the actor's box width in pixels plus a per-table extra, so the hit
                        // radius is (g + gB) / 2.
                        int gB = (actor.bounds[2] - actor.bounds[0] >> 8) + frameOffsets[actor.tableOffset + 8];
                        int eX = actor.coords[0] >> 8;
                        eX += FixedMath.cosScaled(gA, actor.heading);
                        int eY = actor.coords[1] >> 8;
                        eY += FixedMath.sinScaled(gA, actor.heading);
                        int dx = zX - eX;
                        dx *= dx;
                        int dy = zY - eY;
                        dy *= dy;
                        int gX = g + gB >> 1;
                        gX *= gX;
                        // Distances are compared squared, so no square root is taken. A radius of
                        // 10 hits at dx 6 and dy 8.
                        if(gX >= dx + dy)
                        {
                            // A kind 16 actor in phase 2 reflects the entry. It becomes type 2
                            // heading the other way, with life and image 0 and its strength kept,
                            // and at least speed 240.
                            if((actor.kind == 16) && actor.phase == 2)
                            {
                                effectAttrs[i] = 0x100000 | (normalizeAngle(angle + 128) & 255) << 11 | ((strength & 255) << 24);
                                if(effectSpeed[i * 2 + 0] <= 240)
                                    effectSpeed[i * 2 + 0] = 240;
                                tryAllocSlot(effectPos[i * 2 + 0], effectPos[i * 2 + 1], 0, 0, 0, 0, 12, 1);
                            } else
                            if(kind != 14 && kind != 17 && kind != 16)
                                goAway = true;
                            // Types 14 and 17 lose strength instead of vanishing. Type 17 does so
                            // only against side 2 or against kind 15 with bit 0x400, and loses 2
                            // per hit.
                            if((kind == 14) || ((kind == 17) && ((actor.side == 2) || ((actor.kind == 15) && (actor.stateFlags & 0x400) != 0))))
                            {
                                if(kind == 14)
                                    angle = normalizeAngle(angle + GameCore.randomRange(32, -32));
                                if(strength > 0)
                                    if(kind == 17)
                                        strength -= 2;
                                    else
                                        strength--;
                                if(strength <= 0)
                                    goAway = true;
                                else
                                    effectAttrs[i] = (life & 255) << 0 | (image & 7) << 8 | (angle & 255) << 11 | (kind & 31) << 19 | (strength & 255) << 24;
                            }
                            tryAllocSlot(effectPos[ml + 0], effectPos[ml + 1], 0, 0, 0, 0, 12, 1);
                            actor.access(kind, angle);
                            // After a freeing hit, this break ends the actor scan and the break
                            // below ends the point scan.
                            if(goAway)
                                break;
                        }
                    }
                }

                if(goAway)
                {
                    // The group comes from the entry's type record, as in tryAllocSlot.
                    slotCounts[actionTable[kind * 17 + 1]]--;
                    effectAttrs[i] = -1;
                    break;
                }
            }
        }

    }

    /**
     * Checks every pair of live entries with facet bit 0x4 for overlapping points. Two type 14
     * entries deflect each other and wear each other down. Any other pair merges into one type 17
     * entry in slot A; slot B is freed and a type 12 entry appears where B was.
     */
    public static void resolveContacts()
    {
        for(int e0 = 0; e0 < effectAttrs.length; e0++)
        {
            boolean goAway = false;
            if(effectAttrs[e0] == -1)
                continue;
            int kind0 = effectAttrs[e0] >> 19 & 31;
            int facet0 = actionTable[kind0 * 17 + 15];
            if((facet0 & 4) == 0)
                continue;
            int step0 = actionTable[kind0 * 17 + 3];
            // g0 is half of step + 2 * strength, used both as radius and as point spacing.
            int g0 = step0 + 2 * (effectAttrs[e0] >> 24 & 255) >> 1;
            int ml0 = e0 * 2;
            int angle0 = effectAttrs[e0] >> 11 & 255;
            for(int r0 = 0; r0 < actionTable[kind0 * 17 + 14]; r0++)
            {
                int zX = effectPos[ml0 + 0] >> 8;
                zX -= FixedMath.cosScaled(r0 * g0, angle0);
                int zY = effectPos[ml0 + 1] >> 8;
                zY -= FixedMath.sinScaled(r0 * g0, angle0);
                for(int e1 = e0 + 1; e1 < effectAttrs.length; e1++)
                {
                    if(effectAttrs[e1] == -1)
                        continue;
                    int kind1 = effectAttrs[e1] >> 19 & 0x1f;
                    int facet1 = actionTable[kind1 * 17 + 15];
                    if((facet1 & 4) == 0)
                        continue;
                    int ml1 = e1 * 2;
                    int angle1 = effectAttrs[e1] >> 11 & 255;
                    // Pairs that share facet bit 0x2 or 0x1 ignore each other, unless one of them
                    // is type 17 or both are type 14.
                    if(kind1 != 17 && kind0 != 17 && ((facet1 & 2) != 0 && (facet0 & 2) != 0 || (facet1 & 1) != 0 && (facet0 & 1) != 0) && (kind1 != kind0 || kind0 != 14))
                        continue;
                    int step1 = actionTable[kind1 * 17 + 3];
                    int g1 = step1 + 2 * (effectAttrs[e1] >> 24 & 255) >> 1;
                    boolean hit = false;
                    int r1 = 0;
                    do
                    {
                        if(r1 >= actionTable[kind1 * 17 + 14])
                            break;
                        int vX = effectPos[ml1 + 0] >> 8;
                        vX -= FixedMath.cosScaled(r1 * g1, angle1);
                        int vY = effectPos[ml1 + 1] >> 8;
                        vY -= FixedMath.sinScaled(r1 * g1, angle1);
                        int dX = zX - vX;
                        dX *= dX;
                        int dY = zY - vY;
                        dY *= dY;
                        int gG = g1 + g0;
                        gG *= gG;
                        // They overlap when the distance is at most g0 + g1.
                        if(gG >= dX + dY)
                        {
                            hit = true;
                            break;
                        }
                        r1++;
                    } while(true);
                    if(hit)
                    {
                        if((kind0 == kind1) && (kind1 == 14))
                        {
                            // Two of the same bouncing kind deflect each other and wear down
                            angle0 = normalizeAngle(angle0 + GameCore.randomRange(32, -32));
                            int image = effectAttrs[e0] >> 8 & 7;
                            int life = effectAttrs[e0] >> 0 & 255;
                            int strength = effectAttrs[e0] >> 24 & 255;
                            if(strength > 0)
                                strength--;
                            if(strength == 0)
                            {
                                effectAttrs[e0] = -1;
                                slotCounts[0]--;
                                goAway = true;
                            } else
                            {
                                effectAttrs[e0] = (life & 255) << 0 | (image & 7) << 8 | (angle0 & 255) << 11 | (kind0 & 31) << 19 | (strength & 255) << 24;
                            }
                            int newAngle1 = normalizeAngle(angle1 + GameCore.randomRange(32, -32));
                            image = effectAttrs[e1] >> 8 & 7;
                            life = effectAttrs[e1] >> 0 & 255;
                            strength = effectAttrs[e1] >> 24 & 255;
                            if(strength > 0)
                                strength--;
                            if(strength == 0)
                            {
                                effectAttrs[e1] = -1;
                                slotCounts[0]--;
                                break;
                            }
                            effectAttrs[e1] = (life & 255) << 0 | (image & 7) << 8 | (newAngle1 & 255) << 11 | (kind1 & 31) << 19 | (strength & 255) << 24;
                            break;
                        }
                        goAway = true;
                        int A;
                        int B;
                        int angle;
                        int speed;
                        int count;
                        int removedKind;
                        if(kind1 != 17 && kind0 != 17)
                        {
                            angle = 0;
                            speed = 0;
                            count = 1;
                            // Without a type 17, the entry whose facet has bit 0x10 is removed as
                            // B. The other becomes the merged type 17, at rest, with strength 1.
                            if((facet0 & 0x10) != 0)
                            {
                                B = e0;
                                removedKind = kind0;
                                A = e1;
                            } else
                            {
                                A = e0;
                                B = e1;
                                removedKind = kind1;
                            }
                        } else
                        {
                            // With a type 17 present, the other entry is absorbed and the type 17
                            // stays in A. When both are type 17, e0 is absorbed into e1.
                            if((kind1 != 17) && ((kind1 != 17) || (kind1 != kind0)))
                            {
                                A = e0;
                                B = e1;
                                removedKind = kind1;
                            } else
                            {
                                A = e1;
                                B = e0;
                                removedKind = kind0;
                            }
                            // The merged strength adds both strengths and the removed type's
                            // bonus: 3 and 2 with bonus 1 give 6.
                            count = (effectAttrs[A] >> 24 & 255) + (effectAttrs[B] >> 24 & 255) + actionTable[removedKind * 17 + 16];
                            if(removedKind == 17)
                                angle = effectAttrs[A] >> 11 & 255;
                            else
                                angle = effectAttrs[B] >> 11 & 255;
                            // The merged entry keeps A's speed plus 80.
                            speed = effectSpeed[A * 2 + 0] + 80;
                        }
                        // setSlot also resets life and image to 0.
                        setSlot(effectPos[A * 2 + 0], effectPos[A * 2 + 1], 0, angle, speed, 0, 17, count, A);
                        tryAllocSlot(effectPos[B * 2 + 0], effectPos[B * 2 + 1], 0, 0, 0, 0, 12, 1);
                        slotCounts[actionTable[removedKind * 17 + 1]]--;
                        effectAttrs[B] = -1;
                        break;
                    }
                }

                if(goAway)
                    break;
            }
        }

    }

    // Moves the point xy[x_ofs], xy[y_ofs] toward (tx, ty) against the tile grid; returns the wall angle hit or -1.
    public static int alignToTile(int[] xy, int x_ofs, int y_ofs, int tx, int ty, int sub, boolean allowSnap, boolean atWall)
    {
    int rlt = -1;
    int dir = 0;
    // Positions are 8-bit fixed point on 20-pixel tiles. In updateEntries, xy holds the position
    // after the move and (tx, ty) the position before it.
    int fromTile = tileIndexAt(xy[x_ofs], xy[y_ofs], 20);
    int toTile = tileIndexAt(tx, ty, 20);
    int toCost = tileCostAt(tx, ty, 20);
    // A move that stays inside one tile of cost 5 or more needs no test.
    if(fromTile == toTile && toCost >= 5)return -1;
    int fromCost = tileCostAt(xy[x_ofs], xy[y_ofs], 20);
    // Ending on a slope tile (cost 3 or 4) tests the slope first.
    if(toCost >= 3 && toCost < 5 && allowSnap)
    {
    dir = GetCellDirection(toTile);
    rlt = xySnap(tx, ty, xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
    }
    int x1 = xy[x_ofs];
    int y1 = xy[y_ofs];
    int difX = x1 - tx;
    int difY = y1 - ty;
    boolean mostlyHorizontal = difX * difX > difY * difY;
    int xs = x1 >> 8;
    int ys = y1 >> 8;
    int targetPx = tx >> 8;
    int targetPy = ty >> 8;
    // Pixel coordinates are shifted by 80 before the / 20 tile maths, so -30 becomes 50, which is
    // tile 2.
    xs += 80;
    targetPx += 80;
    ys += 80;
    targetPy += 80;
    int dstl_x = xs;
    int dstl_y = ys;
    int tileCol = dstl_x / 20;
    int tileRow = dstl_y / 20;
    // These are the edges of the current tile; column 3 spans 60 to 79.
    dstl_x = tileCol * 20;
    int dstl_xe = ((tileCol + 1) * 20 - 1);
    dstl_y = tileRow * 20;
    int dstl_ye = ((tileRow + 1) * 20 - 1);
    if(rlt == -1)
     {
    // A move within one column is tested against the tile's top edge (angle 192) and bottom edge
    // (angle 64).
    if(tileCol == targetPx / 20)
    {
     if(fromCost >= 5)
     {
        rlt = -1;
     }
     else if(fromCost >= 3)
     {
        rlt = xySnap(xy[x_ofs], xy[y_ofs], xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
     }
     else if(GameCore.CheckCross(xs, ys, targetPx, targetPy, dstl_x, dstl_y, dstl_xe, dstl_y, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 64 + 128;
     }
     else if(GameCore.CheckCross(xs, ys, targetPx, targetPy, dstl_x, dstl_ye, dstl_xe, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 64;
     }
    }
    if(rlt == 64 || rlt == 64 + 128)
    {
    // CheckCross writes the crossing point as shifted pixels, and this turns it back into fixed
    // point.
    xy[x_ofs] = (xy[x_ofs] - 80) << 8;
    xy[y_ofs] = (xy[y_ofs] - 80) << 8;
    }
    // A move within one row is tested against the left edge (angle 128) and right edge (angle 0).
    // A hit from the column test is kept unless the move is mostly horizontal.
    if(tileRow == targetPy / 20 && (mostlyHorizontal || rlt == -1))
    {
     if(fromCost >= 5)
     {
        rlt = -1;
     }
     else if(fromCost >= 3)
     {
        rlt = xySnap(xy[x_ofs], xy[y_ofs], xy[x_ofs], xy[y_ofs], tx, ty, xy, x_ofs, y_ofs);
     }
     else if(GameCore.CheckCross(xs, ys, targetPx, targetPy, dstl_x, dstl_y, dstl_x, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 128;
     }
     else if(GameCore.CheckCross(xs, ys, targetPx, targetPy, dstl_xe, dstl_y, dstl_xe, dstl_ye, xy, x_ofs, y_ofs) == 1)
     {
        rlt = 0;
     }
    if(rlt == 128 || rlt == 0)
    {
        xy[x_ofs] = (xy[x_ofs] - 80) << 8;
        xy[y_ofs] = (xy[y_ofs] - 80) << 8;
    }
    }
    // A move across both a row and a column tests the row line and the column line of the move's
    // box separately, then chooses between the hits.
    if(tileRow != targetPy / 20 && tileCol != targetPx / 20)
    {
     rlt = -1;
     int columnAngle = -1;
     int xx = xy[x_ofs];
     int yy = xy[y_ofs];
     int ttx = tx;
     int tty = ty;
     xx = xx >> 8;
     ttx = ttx >> 8;
     yy = yy >> 8;
     tty = tty >> 8;
     xx += 80;
     ttx += 80;
     yy += 80;
     tty += 80;
     // bounding box of the move
     int minx;
     int maxx;
     if(xx > ttx)
     {
        minx = ttx;
        maxx = xx;
     }
     else
     {
        minx = xx;
        maxx = ttx;
     }
     int miny;
     int maxy;
     if(yy > tty)
     {
        miny = tty;
        maxy = yy;
     }
     else
     {
        miny = yy;
        maxy = tty;
     }
     int tmpc1 = (minx / 20) * 20;
     int tmpc2 = (maxx / 20) * 20;
     int tmpc2_stand = tmpc2 + 20;
     int r1 = (miny / 20) * 20;
     int r2 = (maxy / 20) * 20;
     int r2_stand = r2 + 20;
     // The far bounds are pulled in by one pixel on the side the move heads toward.
     if(xx < ttx)
     {
        tmpc2--;
     }
     if(yy < tty)
     {
        r2--;
     }
     tmpc2_stand--;
     r2_stand--;
     if(GameCore.CheckCross(xx, yy, ttx, tty, tmpc1, r2, tmpc2_stand, r2, xy, x_ofs, y_ofs) == 1)
     {
        dstl_x = (xy[x_ofs] - 80) << 8;
        dstl_y = (xy[y_ofs] - 80) << 8;
        int costl = tileCostAt(dstl_x, dstl_y, 20);
        if(costl >= 5)
        {
    rlt = -1;
        }
        else if(costl >= 3)
        {
    rlt = xySnap(dstl_x, dstl_y, (xx - 80) << 8, (yy - 80) << 8, tx, ty, xy, x_ofs, y_ofs);
    if(rlt != -1)
    {
     dstl_x = xy[x_ofs];
     dstl_y = xy[y_ofs];
    }
        }
        else
        {
    if(yy < tty)
    {
     rlt = 64;
    }
    else
    {
     rlt = 64 + 128;
    }
        }
     }
     // This tests the column line. Its hit is kept in `dstl_xe`/`dstl_ye` with the angle in
     // `columnAngle`.
     if(GameCore.CheckCross(xx, yy, ttx, tty, tmpc2, r1, tmpc2, r2_stand, xy, x_ofs, y_ofs) == 1)
     {
        dstl_xe = (xy[x_ofs] - 80) << 8;
        dstl_ye = (xy[y_ofs] - 80) << 8;
        int costl = tileCostAt(dstl_xe, dstl_ye, 20);
        if(costl >= 5)
        {
    columnAngle = -1;
        }
        else if(costl >= 3)
        {
    columnAngle = xySnap(dstl_xe, dstl_ye, (xx - 80) << 8, (yy - 80) << 8, tx, ty, xy, x_ofs, y_ofs);
    if(columnAngle != -1)
    {
     dstl_xe = xy[x_ofs];
     dstl_ye = xy[y_ofs];
    }
        }
        else
        {
    if(xx < ttx)
    {
     columnAngle = 0;
    }
    else
    {
     columnAngle = 128;
    }
        }
     }
     // Puts the start back in shifted fixed point; the branch with no hit removes the shift.
     xy[x_ofs] = xx << 8;
     xy[y_ofs] = yy << 8;
     if(columnAngle == -1 && rlt == -1)
     {
     xy[x_ofs] = xy[x_ofs] - 80 * 256;
     xy[y_ofs] = xy[y_ofs] - 80 * 256;
    rlt = -1;
     }
     else if(columnAngle == -1 && columnAngle != rlt)
     {
    xy[x_ofs] = dstl_x;
    xy[y_ofs] = dstl_y;
     }
     else if(rlt == -1 && columnAngle != rlt)
     {
    xy[x_ofs] = dstl_xe;
    xy[y_ofs] = dstl_ye;
    rlt = columnAngle;
     }
     else
     {
    // When both lines were hit, it steps one pixel off the row hit along the wall normal. If that
    // tile costs more than 2, the row hit is kept; otherwise the column hit is used.
    int addx = FixedMath.cosScaled(256L, rlt);
    int addy = FixedMath.sinScaled(256L, rlt);
    if(addx > 0)
    {
        addx = 256;
    }
    if(addx < 0)
    {
        addx = -256;
    }
    if(addy > 0)
    {
        addy = 256;
    }
    if(addy < 0)
    {
        addy = -256;
    }
    if(atWall || addx == 0 || addy == 0)
    {
     xx = dstl_x + addx;
     yy = dstl_y + addy;
    }
    int costl = tileCostAt(xx, yy, 20);
    if(costl > 2)
    {
     xy[x_ofs] = dstl_x;
     xy[y_ofs] = dstl_y;
    }
    else
    {
     xy[x_ofs] = dstl_xe;
     xy[y_ofs] = dstl_ye;
     rlt = columnAngle;
    }
     }
    }
     }
     // After a hit, the point is nudged one pixel along the wall normal. If that lands on a tile
     // of cost 2 or less, the point goes back to (tx, ty).
     if(rlt != -1)
     {
    int addx = FixedMath.cosScaled(256L, rlt);
    int addy = FixedMath.sinScaled(256L, rlt);
    if(addx > 0)
    {
        addx = 256;
    }
    if(addx < 0)
    {
        addx = -256;
    }
    if(addy > 0)
    {
        addy = 256;
    }
    if(addy < 0)
    {
        addy = -256;
    }
    // Only axis-aligned normals move the point, unless atWall is set.
    if(atWall || addx == 0 || addy == 0)
    {
     xy[x_ofs] = xy[x_ofs] + addx;
     xy[y_ofs] = xy[y_ofs] + addy;
    }
    int costl = tileCostAt(xy[x_ofs], xy[y_ofs], 20);
    if(costl <= 2)
    {
     xy[x_ofs] = tx;
     xy[y_ofs] = ty;
     }
     }
    return rlt;
    }

    // Handles a slope tile; returns the slope angle, or -1.
    public static int xySnap(int cellX, int cellY, int fromX, int fromY, int toX, int toY, int[] xy, int x_ofs, int y_ofs)
    {
    // `cellX`/`cellY` pick the tile, and the segment runs from (`fromX`,`fromY`) to (`toX`,`toY`).
    int dir = GetCellDirection(tileIndexAt(cellX, cellY, 20));
    int cx = cellX >> 8;
    int cy = cellY >> 8;
    int fx = fromX >> 8;
    int fy = fromY >> 8;
    int ex = toX >> 8;
    int ey = toY >> 8;
    cx += 80;
    cy += 80;
    fx += 80;
    fy += 80;
    ex += 80;
    ey += 80;
    int left = (cx / 20) * 20;
    int right = left + 20 - 1;
    int top = (cy / 20) * 20;
    int bottom = top + 20 - 1;
    // Slopes 32 and 160 run from the tile's bottom-left corner to its top-right; 96 and 224 run
    // from top-left to bottom-right.
    int slope = GetDirValue(dir);
    switch(slope)
    {
    case 32:
    case 160:
        {
        // The first call, with null, only tests. On result 1 a second call writes the crossing
        // into xy, and result 2 puts the point back at (fromX, fromY); any other result means no
        // contact.
        int hit = GameCore.CheckCross(fx, fy, ex, ey, left, bottom, right, top, null, x_ofs, y_ofs);
        if(hit == 1)
        {
            GameCore.CheckCross(fx, fy, ex, ey, left, bottom, right, top, xy, x_ofs, y_ofs);
            xy[x_ofs] = (xy[x_ofs] - 80) << 8;
            xy[y_ofs] = (xy[y_ofs] - 80) << 8;
            break;
        }
        if(hit != 2)
        {
            return -1;
        }
        xy[x_ofs] = (fx - 80) << 8;
        xy[y_ofs] = (fy - 80) << 8;
        break;
        }
    case 96:
    case 224:
        {
        int hit = GameCore.CheckCross(fx, fy, ex, ey, left, top, right, bottom, null, x_ofs, y_ofs);
        if(hit == 1)
        {
            GameCore.CheckCross(fx, fy, ex, ey, left, top, right, bottom, xy, x_ofs, y_ofs);
            xy[x_ofs] = (xy[x_ofs] - 80) << 8;
            xy[y_ofs] = (xy[y_ofs] - 80) << 8;
            break;
        }
        if(hit != 2)
        {
            return -1;
        }
        xy[x_ofs] = (fx - 80) << 8;
        xy[y_ofs] = (fy - 80) << 8;
        break;
        }
    default:
        break;
    }
    return slope;
    }

    /**
     * Sets pos[y] onto the surface of the slope tile under pos[x] and returns its angle, or -1
     * when the tile is not a slope. The direction is read at pos[y] + tile and the cost at pos[y]
     * - tile.
     */
    public static int snapToTile(int[] pos, int x, int y, boolean updatePrevious, int tile)
    {
    int dir = GetCellDirection(tileIndexAt(pos[x], pos[y]+tile, 20));
    int costl = tileCostAt(pos[x], pos[y]-tile, 20);
    if(costl >= 5)
    {
     return -1;
    }
    else if(costl >= 3)
    {
        int xstart = (pos[x] >> 8) / 20;
        xstart = xstart * 20;
        int ystart = (pos[y] >> 8) / 20;
        ystart = ystart * 20;
        ystart = ystart << 8;
        xstart = (pos[x] >> 8) - xstart;
        xstart = xstart << 8;
        if(dir == 0)
        {
        // Directions 0 and 3 put the surface at row 19 - x of the tile, directions 1 and 2 at row
        // x; 5 pixels in, that gives rows 14 and 5.
        pos[y] = ystart - xstart + 19 * 256;
        if(updatePrevious)
        {
        // updatePrevious also sets pos[y + 2]: equal to pos[y] here, and one pixel above it for
        // directions 1 and 2.
        pos[y + 2] = pos[y];
        }
        }
        else if(dir == 2)
        {
        pos[y] = ystart + xstart;
        if(updatePrevious)
        {
        pos[y + 2] = pos[y] - 1 * 256;
        }
        }
        else if(dir == 1)
        {
        pos[y] = ystart + xstart;
        if(updatePrevious)
        {
        pos[y + 2] = pos[y] - 1 * 256;
        }
        }
        else
        {
        pos[y] = ystart - xstart + 19 * 256;
        if(updatePrevious)
        {
        pos[y + 2] = pos[y];
        }
        }
                }
    else
    {
     return -1;
    }
    return GetDirValue(dir);

    }
    /**
     * Maps directions 0, 1 and 2 to angles 160, 96 and 224; every other value gives 32.
     */
    public static int GetDirValue(int dir)
    {
    if(dir == 0)
    {
        dir = 160;
    }
    else if(dir == 2)
    {
        dir = 224;
    }
    else if(dir == 1)
    {
        dir = 96;
    }
    else
    {
        dir = 32;
    }
    return dir;
    }
    public static void moveUnit(int slot, int dstSpeed)
    {
    // Each unit owns two entries in `effectSpeed` and `effectPos`.
    int speedIndex = 1 + slot * 2;
    // On even ticks the drift speed grows by 62 until it passes dstSpeed and is then pinned there.
    // 450 with a cap of 480 becomes 512, then 480.
    if(activeCount % 2 == 0)
    {
    if(effectSpeed[speedIndex] <= dstSpeed)
    {
            effectSpeed[speedIndex] += 62;
    }
    else
    {
             effectSpeed[speedIndex] = (short)dstSpeed;
    }
    }
    // Reads the current level's 6-int record in frameOffsets, from index 209.
    int anchorBase = 209 + 6 * levelIndex;
    int xi = slot * 2;
    int yi = slot * 2 +1;
    int srcx = frameOffsets[anchorBase + 0] << 8;
    int srcy = frameOffsets[anchorBase + 1] << 8;
    int dstx = effectPos[xi];
    int dsty = effectPos[yi];
    // The angle points from the anchor to the entry, so subtracting moves the entry toward the
    // anchor.
    int angle = FixedMath.angleOf(dstx - srcx, dsty - srcy);
    effectPos[xi] -= FixedMath.cosScaled(effectSpeed[speedIndex], angle);
    effectPos[yi] -= FixedMath.sinScaled(effectSpeed[speedIndex], angle);
    }
    /**
     * Angles run from 0 to 255. If `angle` is within `step` of `target` it snaps to `target`, and otherwise it
     * turns the shorter way. For example, 250 → 5 with a step of 4 gives 254.
     */
    public static int approachAngle(int angle, int target, int step)
    {
    if(angle <= target + step && angle >= target - step)
    {
        return target;
    }
    int l = target - angle;
    int r = angle - target;
    if(l < 0)
    {
        l += 256;
    }
    if(r < 0)
    {
        r += 256;
    }
    if(l < r)
    {
        angle += step;
    }
    else
    {
        angle -= step;
    }
    return normalizeAngle(angle);
    }
    /**
     * Wraps by one turn only, so input must lie within -256..511: 300 gives 44 and -10 gives 246.
     */
    public static int normalizeAngle(int x)
    {
    if(x > 255)
    {
        x = x - 256;
    }
    else if(x < 0)
    {
        x = x + 256;
    }
    return x;
    }
    /**
     * x and y are fixed point; dividing by the cell size before the shift gives the cell, so 5120
     * / 20 >> 8 is cell 1. Outside the map the cost is 1.
     */
    public static int tileCostAt(int x, int y, int cellSize)
    {
    x = x / cellSize;
    y = y / cellSize;
    x >>= 8;
    y >>= 8;
    if(x < GameCore.mapInfo[1] && x >= 0 && y >= 0 && y < GameCore.mapInfo[2])
    {
        return FixedMath.getTileCost(GameCore.layers[0],x, y);
    }
    return 1;
    }
    /**
     * The argument is a tile index from `tileIndexAt`. -1 gives direction 0, and any other value
     * reads bits 8–9 of that tile.
     */
    public static int GetCellDirection(int cell)
    {
        int dir = 0;
    if(cell < 0)
    {
        return dir;
    }
    int tile = GameCore.layers[0].tiles[cell];
    dir = (tile >> 8) & 0x03;
    return dir;
    }
    /**
     * Returns the row-major index y * width + x, or -1 outside the map. mapInfo[1] is the width in
     * tiles and mapInfo[2] the height.
     */
    public static int tileIndexAt(int x, int y, int cellSize)
    {
    x = x / cellSize;
    y = y / cellSize;
    x >>= 8;
    y >>= 8;
    if(x < GameCore.mapInfo[1] && x >= 0 && y >= 0 && y < GameCore.mapInfo[2])
    {
        return (y * (GameCore.mapInfo[1]) + x);
    }
    return -1;
    }
    /**
     * Draws the live entries from..to - 1. Here frame is the life field, type the image slot, mode
     * the angle, typec the effect type and dir the strength. A type 17 entry at rest gets an extra
     * marker frame, and ring types are drawn by drawSelectionRing.
     */
    public static void drawSprites(Graphics graphics, int from, int to)
    {
    for(int ii= from; ii < to; ii++)
    {
        int drawData = effectAttrs[ii];
        if(drawData == -1)
        {
        continue;
        }
        int frame = (drawData >> 0) & 0xff;
        int type = (drawData >> 8) & 0x07;
        int mode = (drawData >> 11) & 0xff;
        int typec = (drawData >> 19) & 0x1f;
        int dir = (drawData >> 24) & 0xff;
        int spriteSum = 17 * typec;
        // This reads the 17-byte type record from spriteData, not from actionTable.
        int drawKind = spriteData[spriteSum + 13];
        int spriteFlag = spriteData[spriteSum + 15];
        short crect = 0;
        // Draw kind 1 passes frameTable[angle >> 5] as drawSprite's extra argument.
        if(drawKind == 1)
            crect = frameTable[mode >> 5];
        int px = GameCore.offsetX + GameCore.toScreenX(0, effectPos[ii * 2 + 0] >> 8);
        int py = GameCore.offsetY + GameCore.toScreenY(0, effectPos[ii * 2 + 1] >> 8);
        if(typec == 17)
        {
         if(effectSpeed[ii * 2 + 0] == 0)
         GameCore.drawSprite(graphics, px, py, 260, viewAngle >> 6, -1, true, 0, GameCore.getResource(imageIds[0]));
        }
        if(drawKind == 2)
        {
        drawSelectionRing(graphics, px, py, spriteSum, dir);
        continue;
        }
        // At most 32 sprites are drawn, counted by `drawCount`. Slots below `drawCursor` are
        // skipped, and the cursor wraps at the end of `effectAttrs`.
        if(drawCursor > ii || drawCount > 32)
        continue;
        short da = frameTable[8 * (37 + typec) + (mode >> 5)];
        if(typec == 13)
        {
        int daa = effectSpeed[ii * 2 + 0];
        // Type 13 also draws a base frame from pack 4: speed >> 8 plus 10 for each quarter turn of
        // its angle.
        GameCore.drawSprite(graphics, px, py, 0, (daa >> 8) + 10 * ((mode >> 5) >> 1), -1, true, 0, GameCore.getResource(imageIds[4]));
        }
        GameCore.drawSprite(graphics, px, py, da, frame, -1, true, crect, GameCore.getResource(imageIds[type]));
        drawCount++;
        drawCursor++;
        if(drawCursor >= effectAttrs.length)
        {
          drawCursor = 0;
        }
    }
    }
    /**
     * Draws spriteData[record + 5] nested ellipses, at least one, shrinking by spriteData[record +
     * 6] each time. size is the entry's strength and adds 2 per unit to the radii.
     */
    public static void drawSelectionRing(Graphics graphics, int x, int y, int record, int size)
    {
        int rings = spriteData[record + 5];
        int rs = spriteData[record + 6];
        int r = 2 + spriteData[record + 3] + size * 2;
        int rr = 2 + spriteData[record + 4] + size * 2;
        int disperse = spriteData[record + 12];
        // On even ticks the radii shrink by spriteData[record + 12] and the colours start one byte
        // later, so the rings pulse.
        int basei = (activeCount & 1) != 0? record + 7: record + 8;
        if((activeCount & 1) == 0)
        {
        r -= disperse;
        rr -= disperse;
        }
        do
        {
            GameCore.drawArc(graphics, x, y, r, rr, 0, 360,
                    itemTable[110 + spriteData[basei]]);
            basei++;
            r -= rs;
            rr -= rs;
        } while(--rings > 0);
    }
    /**
     * Seeds 12 particles inside the map area. With bit 8 they are held to a 40-pixel band 140
     * below its top. Bit 1 gives streaks with dx 1..2 and dy 60..80; bits 4 and 8 give dots of
     * size 1..3.
     */
    public static void initEffect(int effectType)
    {
    int dy = 0;
    effectMode = effectType;
    int ex = GameCore.mapInfo[10];
    int ww = GameCore.mapInfo[12];
    int ey;
    int hh;
    if((effectMode & 8) == 0)
    {
        ey = GameCore.mapInfo[11];
        hh = GameCore.mapInfo[13];
    }
    else
    {
        ey = GameCore.mapInfo[11] + 140;
        hh = 40;
    }
    if((effectMode & (1 + 4 + 8)) != 0)
    {
    for(int i = 0; i < 12 * 7; i += 7)
    {
        effectParticles[i] = GameCore.randomRange(ex, ex + ww);
        effectParticles[i + 1] = GameCore.randomRange(ey, ey + hh);
        int dx;
        if((effectMode & (4 + 8)) != 0)
        {
        // For modes 4 and 8, dx is the dot size. Mode 4 also falls by that size each frame.
        dx = effectParticles[i + 2] = GameCore.randomRange(1, 3);
        if((effectMode & 4) != 0)
        {
            effectParticles[i + 3] = dx;
            dy = dx;
        }
        }
        else
        {
        dx = effectParticles[i + 2] = GameCore.randomRange(1, 2);
        dy = effectParticles[i + 3] = GameCore.randomRange(60, 80);
        }
        // The tail is 80..160 / 256 of the velocity: dx 2 with length 128 gives a tail of 1.
        int len = GameCore.randomRange(80, 160);
        effectParticles[i + 4] = len * dx >> 8;
        effectParticles[i + 5] = len * dy >> 8;
        effectParticles[i + 6] = 128;
    }
    }
    }
    public static void clearEffect()
    {
     effectParticles = null;
     effectMode = 0;
    }
    /**
     * Draws the effect chosen by effectMode, and also moves the particles, so they advance once
     * per call. Bit 2 draws eight pulsing boxes blended from colorBg to colorFg; bits 1, 4 and 8
     * draw the particles.
     */
    public static void drawEffect(Graphics graphics)
    {
    if(effectMode == 0 || effectParticles == null)
        return;
    int ex = GameCore.mapInfo[10];
    int ey = GameCore.mapInfo[11];
    int ww = GameCore.mapInfo[12];
    int hh = GameCore.mapInfo[13];
    int ox = GameCore.offsetX;
    int oy = GameCore.offsetY;
    if((effectMode & 2) != 0)
    {
        int bx = 110;
        int by = 110;
        int bw = 160;
        int bh = 160;
        int hx = bw / 2;
        int hy = bh / 2;
        for(int y = 0; y < 8; y++)
        {
        int spacy = 60;
        int spacx = 60;
        int x1 = hx + spacx;
        int x2 = hy + spacy;
        int angle = y + elapsedTicks;
        angle += 128;
        // Width and height both use cos with the same half size, so the boxes stay square;
        // elapsedTicks turns the phase.
        spacx = x1 + (hx * FixedMath.cos(angle) >> 16);
        spacy = x2 + (hy * FixedMath.cos(angle) >> 16);
        GameCore.fillBox(graphics, GameCore.blendColor(colorBg, colorFg, y * 32), bx - (spacx >> 1) + GameCore.viewX, by - (spacx >> 1) + GameCore.viewY, spacx, spacy);
        }
    }
    if((effectMode & (1 + 4 + 8)) != 0)
    {
        int x = ex - 48;
        // A particle respawns once its x leaves ex - 48 .. ww + 48 + ex or its y falls below the
        // area.
        int ww2 = ww + 48 + ex;
        for(int i = 0; i < 12 * 7; i += 7)
        {
        graphics.setColor(colorFg);
        int oldx = ox + GameCore.toScreenX(0, effectParticles[i + 0]);
        int oldy = oy + GameCore.toScreenY(0, effectParticles[i + 1]);
        int disx = oldx + effectParticles[i + 4];
        int disy = oldy + effectParticles[i + 5];
        if((effectMode & (4 + 8)) != 0)
        {
            graphics.fillRect(oldx - (effectParticles[i + 2] >> 1),
                oldy, effectParticles[i + 2] + (effectParticles[i + 2] >> 1),
                effectParticles[i + 2] - (effectParticles[i + 2] >> 1));
            if(effectParticles[i + 2] > 1)
            {
                graphics.fillRect(oldx, oldy - (effectParticles[i + 2] >> 1),
                effectParticles[i + 2] - (effectParticles[i + 2] >> 1), effectParticles[i + 2] + (effectParticles[i + 2] >> 1));
                graphics.setColor(colorBg);
                if(effectParticles[i + 2] > 2)
                    graphics.fillRect(oldx, oldy, 2, 2);
            }
            if((effectMode & 4) != 0)
            {
                // Mode 4 sways sideways by a sine of its screen y, scaled by its size.
                int acx = oldy / effectParticles[i + 3];
                acx = (FixedMath.sin(i * 2 + acx * 28) >> 16) * effectParticles[i + 2];
                effectParticles[i + 0] += acx;
                effectParticles[i + 1] += effectParticles[i + 3];
            }
            else
            {
            // Mode 8 drifts right by 1 plus its size rounded down to even, so size 3 moves 3.
            effectParticles[i + 0] += 1 + (effectParticles[i + 2] >> 1 << 1);
            }
        }
        else
        {
            graphics.drawLine(oldx, oldy, disx, disy);
            effectParticles[i + 0] += effectParticles[i + 2];
            effectParticles[i + 1] += effectParticles[i + 3];
        }
        if(effectParticles[i + 0] < x || effectParticles[i + 0] > ww2
           || effectParticles[i + 1] > ey + hh)
        {
            effectParticles[i + 6] = 128;
            if((effectMode & 8) == 0)
            {
            effectParticles[i + 0] = GameCore.randomRange(x, ww2);
            effectParticles[i + 1] = ey - GameCore.randomRange(x, ww2);
            }
            else
            {
         effectParticles[i + 0] = 0;
            }
        }
        }
        }
    }
    /**
     * headerImages[2] is derived from headerImages[1] with table 187, so [1] has to load first.
     */
    public static void initResources()
    {
    headerImages[1] = FixedMath.loadResource(21, 0);
    headerImages[2] = FixedMath.deriveResource(headerImages[1], GameCore.loadInts(187), -1);
    headerImages[0] = FixedMath.loadResource(20, 0);
    }
    public static void releaseResources()
    {
    GameCore.setText(null, null);

    mapData = null;
    nameChars = null;
    for(int i = 0; i < 3; i++)
    {
        FixedMath.releaseResource(headerImages[i]);
        headerImages[i] = null;
    }
    }
    /**
     * Prepares a level. It clears canvas bit 0x4000000, loads text bundle 206 as the level text,
     * resets counters and allocates per-level arrays. Loading proper happens later, one step per
     * frame, through updateStep.
     */
    public static void enterLevel()
    {
      GameCanvas.stateFlags &= 0xfbffffff;
      GameCore.loadText(206);
        nameChars = GameCore.textChars;
        mapData = GameCore.textIndexes;
        formationStep = -1;
        combo = 0;
        // flags starts at 10, that is bits 0x2 and 0x8.
        flags = 10;
        gameState = 0;
        closeCount = 0;
        scores = new int[2];
        tildeIndices = new short[186];
        spriteFrames = new short[48 * 2];
        effectParticles = new int[12 * 7];
        // Has to follow the text load, since it records every '~' in nameChars.
        toggleMarkers(true);
        initLevelSlots();
        createSprites();
        resetStep();
    }
    public static void exitLevel()
    {
        resetState();
        spriteFrames = null;
        scores = null;
        tildeIndices = null;
        markerLevels = null;
        occupancy = null;
        clearEffect();
        releaseUnusedResources(GameCanvas.nextScene);
    }
    public static void resetState()
    {
        releaseLetters();
        GameCore.resetLayers();
        GameCore.resetObjects();
        destroyAll();
        markerLevels = null;
        occupancy = null;
        clearAttrs();
        gameState = 0;
    }

    public static int previousIndex = -1;

    public static int tickCounter;
    
    public static boolean pause;

    public static int menuCursor;
    public static int menuOffset;

    public static int stageTimer;

    /**
     * One occupancy byte per map tile. It also clears flags bit 0x400.
     */
    public static void allocTileBuffer() {
        flags &= 0xfffffbff;
        occupancy = new byte[GameCore.mapInfo[2] * GameCore.mapInfo[1]];
    }

    /**
     * Precomputes four 24-short records, one per quarter turn (angles 0, 64, 128 and 192). Shorts
     * 0 and 1 are a unit step, 2 to 9 points from the screen centre toward that edge, and 10 to 21
     * a corner point and points offset from it.
     */
    public static void initLevelSlots() {
        int angle = 0;
        for (int i = 0; i < 4; i++, angle += 64) {
            int base = i * 24;
            int n = (angle >> 5) >> 1;
            int sin = FixedMath.cosScaled(1, angle + 64);
            int cos = FixedMath.sinScaled(1, angle + 64);
            spriteFrames[base + 0] = (short) sin;
            spriteFrames[base + 1] = (short) cos;
            int a = 18;
            int b = GameCore.screenWidth >> 1;
            int bv = GameCore.screenHeight >> 1;
            int as = GameCore.viewX + b - FixedMath.cosScaled(a, angle + 64);
            int bs = GameCore.viewY + bv - FixedMath.sinScaled(a, angle + 64);
            int ae = GameCore.viewX + b + FixedMath.cosScaled(a, angle + 64);
            int be = GameCore.viewY + bv + FixedMath.sinScaled(a, angle + 64);
            spriteFrames[base + 2] = (short) (as + FixedMath.cosScaled(b, angle));
            spriteFrames[base + 3] = (short) (bs + FixedMath.sinScaled(bv, angle));
            spriteFrames[base + 4] = (short) (as + FixedMath.cosScaled(b - 12, angle));
            spriteFrames[base + 5] = (short) (bs + FixedMath.sinScaled(bv - 12, angle));
            sin = FixedMath.cosScaled(b - 13, angle);
            cos = FixedMath.sinScaled(bv - 13, angle);
            int ax = as + sin;
            int ay = bs + cos;
            int bx = ae + sin;
            int by = be + cos;
            spriteFrames[base + 6] = (short) ax;
            spriteFrames[base + 7] = (short) ay;
            spriteFrames[base + 8] = (short) bx;
            spriteFrames[base + 9] = (short) by;
            int cornerAngle = angle - 32;
            int cx, cy;
            // cornerAngle takes the values -32, 32, 96 and 160 in the four passes; -32 falls to
            // the last branch, the top-right corner.
            if (cornerAngle == 32) {
                cx = GameCore.screenWidth - 14;
                cy = GameCore.screenHeight;
            } else if (cornerAngle == 96) {
                cx = 0;
                cy = GameCore.screenHeight - 14;
            } else if (cornerAngle == 160) {
                cx = 0;
                cy = 0;
            } else {
                cx = GameCore.screenWidth;
                cy = 0;
            }
            int dd = 32;
            int df = 6;
            sin = FixedMath.cosScaled(dd, angle + 64) + FixedMath.sinScaled(df, angle + 64);
            cos = FixedMath.sinScaled(dd, angle + 64) + FixedMath.cosScaled(df, angle + 64);
            // When adding the offset would put the corner off-screen, the corner moves by minus
            // the offset instead; otherwise it stays where it is.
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

    /**
     * The last load step. It records the level in saveData, sizes and centres the map, and spawns
     * the active actors. It chooses gameState 1 for a normal level or level 28 and 7 for the map
     * level 27, sets up the level effect and colours, and requests the level's music.
     */
    public static void loadLevel() {
        int i;
        int marginEnd, marginStart;

        // saveData[48] remembers the level; startEffect copies it back into saveData[1].
        saveData[48] = saveData[1];
        GameCore.markRange(saveData, levelIndex, 0, 1, bossHealth);
        for (i = 0; i < 37; i++) {
            GameCore.markRange(saveData, i, 0, 1, gateLimit);
        }

        GameCore.setupView(0, GameCore.screenWidth, GameCore.screenHeight, true);
        // readMapSize writes the width and height into pathLengths[0] and pathLengths[1].
        GameCore.readMapSize(0, pathLengths);
        GameCore.mapWidth = pathLengths[0]; //width
        GameCore.mapHeight = pathLengths[1]; ///height
        GameCore.mapOffsetX = (GameCore.screenWidth - GameCore.mapWidth) >> 1;
        GameCore.mapOffsetY = (GameCore.screenHeight - GameCore.mapHeight) >> 1;
        // Clears edge bits 0x10 to 0x80, then sets one for each side with a margin: 0x80 left,
        // 0x20 right, 0x10 top, 0x40 bottom.
        GameCore.edgeFlags &= (-1) ^ 240;
        if (GameCore.mapWidth < GameCore.screenWidth) {
            marginStart = (GameCore.screenWidth - GameCore.mapWidth) >> 1;
            // An odd margin puts the extra pixel on the right: 21 spare pixels give 10 on the left
            // and 11 on the right.
            marginEnd = (GameCore.screenWidth - GameCore.mapWidth) - marginStart;

            GameCore.mapOffsetX = marginStart;
            if (GameCore.mapOffsetX > 0) {
                GameCore.edgeFlags |= 128;
            }
            if (marginEnd > 0) {
                GameCore.edgeFlags |= 32;
            }
        }
        if (GameCore.mapHeight < GameCore.screenHeight) {
            marginStart = (GameCore.screenHeight - GameCore.mapHeight) >> 1;
            marginEnd = (GameCore.screenHeight - GameCore.mapHeight) - marginStart;

            GameCore.mapOffsetY = marginStart;
            if (GameCore.mapOffsetY > 0) {
                GameCore.edgeFlags |= 16;
            }
            if (marginEnd > 0) {
                GameCore.edgeFlags |= 64;
            }
        }

        saveData[29] = 0;
        stepIndex = 0;
        phaseTicks = 0;
        groupCount = 0;
        formationStep = 0;
        for (i = 0; i < actors.length; i++) {
            // When the sign bit of flags is set, slots 0 to 4 are left as they are.
            if (i > 4
                    || (flags & 0x80000000) == 0) {
                if ((((UnitSprite) actors[i]).stateFlags & 0x8) != 0) {
                    ((UnitSprite) actors[i]).spawn(true);
                }
            }
        }

        effectMode = 0;
        elapsedTicks = 0;

        if (levelIndex == 28) {
            gameState = 1;
            GameCore.centerCamera(0, 0, 0, false, true);
        } else {
            // buttonFlags bit 0x4 is set by loading any level except 28.
            buttonFlags |= 0x4;
            if (levelIndex == 27) {
                gameState = 7;
                flags &= (-1) ^ 0x08000000;

                UnitSprite player = ((UnitSprite) actors[0]);
                drawMarkers(null, true);
                if (saveData[1] < 27) {
                    // Rotates markerLevels until its head is the current level, then calls
                    // moveCameraToTarget(true) until it returns false, so the player stands on
                    // that marker before the first frame.
                    while (markerLevels[0] != saveData[1]) {
                        GameCore.rotateNext(markerLevels);
                    }
                }
                while (moveCameraToTarget(true));
                GameCore.centerCamera(0, player.coords[0] >> 8,
                        player.coords[1] >> 8, false, true);
            } else {
                // A fresh start, with the sign bit clear, resets the round and scores; scores[1]
                // keeps the saved value for this kind and level.
                if ((flags & 0x80000000) == 0) {
                    saveData[30] = 0;
                    scores[0] = 0;
                    scores[1] = readSlotValue(saveData[43], saveData[1]);
                }
                GameCore.centerCamera(0, 0, 0, false, true);
                int effectType = animBytes[saveData[1]] & 0xff;
                if (effectType != 0) {
                    initEffect(effectType);
                }
                // cellTable holds 14 ints per level.
                cellIndex = saveData[1] * 14;
                colorFg = cellTable[cellIndex + 11];
                colorBg = cellTable[cellIndex + 12];
                gameState = 1;
            }
        }
        updateViewAngle();
        flags &= 0x74fc77ff;
        resetSlotArrays();
        GameCore.refresh();
        activeCount = 0;
        actionTimer = 0;

        // A level with a start track asks for it as a looping slot; otherwise the music stops.
        if (GameCore.startEvent != -1) {
            requestMusic(GameCore.startEvent, 2);
        } else {
            stopMusic(0);
        }
        pendingHint = GameCore.startHint;
    }

    /**
     * The score table in doorSlots has 25 ints per kind from byte 17, with kinds numbered from 8.
     * Kind 9 slot 3 reads byte 17 + 100 + 12 = 129.
     */
    public static int readSlotValue(byte type, byte slot) {
        int offset = 17 + ((type - 8) * (25 * 4));
        offset += slot * 4;
        return GameCore.readInt(doorSlots, offset);
    }

    /**
     * View styles 0 and 2 fix the angle at 192; style 1 follows the player's heading.
     */
    public static void updateViewAngle() {
        if ((saveData[47] != 0)
                && (saveData[47] != 2)) {
            viewAngle = (((UnitSprite) actors[0]).heading);
        } else {
            viewAngle = 192;
        }
    }

    /**
     * Walks the object records with mode 0x8000. With a Graphics it draws a letter 65 + slot for
     * each marker it does not record. With null and markers set, it counts and then records the
     * slots of flagged markers in markerLevels and marks map paths at them.
     */
    public static void drawMarkers(Graphics g, boolean markers) {
        int index = 0;
        int offsetX = GameCore.mapInfo[index + 10] - GameCore.mapOffsetX;
        int offsetY = (GameCore.mapInfo[index + 11] - GameCore.mapOffsetY) + 8;
        int markersCount = 0;
        short by;
        short bx;
        short ex;
        short ey;
        int slot, mapId, code, pathCost, dir;

        // first pass counts the markers, second pass records them
        for (int loops = 0; loops <= 1; loops++) {
            index = 0;
            int i = 0;
            while (i < GameCore.objectCount) {
                code = (GameCore.objectData[index] & 8191);
                if ((GameCore.objectData[index] & 57344) == (2 << 14)) {
                    mapId = code & 511;
                    slot = mapId - 92;
                    bx = GameCore.objectData[index + 1];
                    by = GameCore.objectData[index + 2];
                    ex = GameCore.objectData[index + 3];
                    ey = GameCore.objectData[index + 4];
                    // A marker is drawn as a letter when markers is false or its level is not
                    // flagged in the bossHealth range.
                    if (!markers || !GameCore.hasChunk(saveData, slot, 0, 1, bossHealth)) {
                        if (g != null) {
                            GameCore.drawChar(g,
                                    (char) (65 + slot), ((bx + ex) >> 1) - offsetX,
                                    ((by + ey) >> 1) - offsetY, 0, 0);
                        }
                    } else if (loops == 1) {
                        int markerX = ((bx + ex) >> 1);
                        int markerY = ((by + ey) >> 1);
                        pathCost = 5;
                        // The path cost is 5, or 10 once the level's counter reaches 8, plus the
                        // tile cost.
                        if (saveData[2 + slot] >= 8) {
                            pathCost = 10;
                        }
                        pathCost += tileCostAt(markerX << 8, markerY << 8, 30);
                        dir = tileIndexAt(markerX << 8, markerY << 8, 30);
                        // Markers use 30-pixel path cells, unlike the 20-pixel collision tiles.
                        bx = (short) (markerX / 30);
                        by = (short) (markerY / 30);
                        FixedMath.markPath(GameCore.layers[GameCore.layerIndex], bx, by, pathCost, GetCellDirection(dir), true);
                        markerLevels[markersCount] = (short) slot;
                        ++markersCount;
                    } else {
                        ++markersCount;
                    }
                }
                ++i;
                index += 5;
            }
            if (loops == 0 && markers) {
                markerLevels = new short[markersCount];
                markersCount = 0;
            }
            // When drawing, only the first pass runs, so no path marks are written and markerLevels
            // is not rebuilt.
            if (g != null) {
                return;
            }
        }
    }

    /**
     * Sums the counters of levels 0 to 25 (saveData[2] to saveData[27]), each capped at 8, so the
     * most it can be is 208. The sum is also stored as a short at saveData[45].
     */
    public static int computeCappedSum() {
        int sum, i;
        sum = 0;
        for (i = 2; i <= 27; i++) {
            if (saveData[i] < 8) {
                sum += saveData[i];
            } else {
                sum += 8;
            }
        }
        GameCore.writeShort(saveData, 45, (short) sum);
        return sum;
    }

    public static void copyCurrentCounter() {
        saveData[28] = saveData[saveData[1] + 2];
    }

    public static void flushPendingEvent() {
        if (pendingHint == -1) {
            return;
        }
        showMessage(pendingHint);
        pendingHint = -1;
    }

    /**
     * Drives movement on the map through flags. Bit 0x08000000 means the player stands on a marker
     * and keys choose another; bit 0x10000000 means it is travelling to targetX, targetY. It
     * returns false on arrival and true otherwise.
     */
    public static boolean moveCameraToTarget(boolean instant) {
        int xd, yd;
        UnitSprite player = ((UnitSprite) actors[0]);

        if ((flags & 0x08000000) != 0) {
            if ((GameCore.keyCode == 8) || (GameCore.keyCode == -7)) {
                gameState = 7;
            } else if (GameCore.keyCode == -6) {
                // Rotates the list until its head is pickedLevel.
                while (markerLevels[0] != pickedLevel) {
                    GameCore.rotateNext(markerLevels);
                }

                // Back rotates to the picked level and sets 0x20000000, so arriving there moves to
                // gameState 7.
                flags &= (-1) ^ (0x18000000);
                flags |= (0x20000000);
            } else if ((GameCore.keysPressed & 8) != 0) {
                GameCore.rotateNext(markerLevels);
                flags &= (-1) ^ (0x18000000);
            } else if ((GameCore.keysPressed & 16) != 0) {
                GameCore.rotatePrev(markerLevels);
                flags &= (-1) ^ (0x18000000);
            }
        } else {
            int i = 0;
            int scrPtr = 0;
            // Finds the marker of markerLevels[0] and starts travelling once
            // player.adjustFatigue(-32) returns true.
            if ((flags & 0x10000000) == 0) {
                while (i < GameCore.objectCount) {
                    int a = (GameCore.objectData[scrPtr] & 8191);

                    if ((GameCore.objectData[scrPtr] & 57344) == (2 << 14)) {
                        int slot = (a & 511) - 92;

                        if (slot == markerLevels[0]) {
                            targetX = ((GameCore.objectData[scrPtr + 1] + GameCore.objectData[scrPtr + 3]) >> 1) << 8;
                            targetY = ((GameCore.objectData[scrPtr + 2] + GameCore.objectData[scrPtr + 4]) >> 1) << 8;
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
                xd = ((targetX - player.coords[0]) >> 1);
                yd = ((targetY - player.coords[1]) >> 1);
                // Steps are half the remaining distance, capped: a distance of 20000 gives a step
                // of 7360 rather than 10000.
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
                // Within 320, which is 1.25 pixels, the player snaps onto the target.
                if ((Math.abs(targetX - player.coords[0]) <= 320)
                        && (Math.abs(targetY - player.coords[1]) <= 320)) {
                    player.coords[0] = targetX;
                    player.coords[1] = targetY;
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

    /**
     * In play states 1, 2 and 10, the right soft key opens scene 28 and the left one cycles the
     * view style through 0, 1 and 2. While a message shows (flags 0x10), keys go to the text box.
     */
    public static void handleKeyPress() {
        if (!GameCore.keyPending) {
            return;
        }

        GameCore.keyPending = false;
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
                        saveData[47]++;
                        if (saveData[47] > 2) {
                            saveData[47] = 0;
                        }
                        updateViewAngle();
                    }
                    break;
            }
        }
    }

    /**
     * restore false sets kind 7 on every live enemy and starts a timed phase (flags 0x02000000,
     * counted by activeCount). runFrame calls it with true after 320 ticks to set kind 0 back.
     */
    public static void resetSprites(boolean restore) {
        int resetState;

        if (restore) {
            resetState = 0;
        } else {
            resetState = 7;
            flags |= 0x02000000;
            activeCount = 0;
        }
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

    /**
     * Closes a round. It raises the level counter (up to 99) and recomputes the capped sum. It
     * queues message 213 once when level 25 reaches 208, or otherwise message 230 for thresholds
     * newly reached. It frees effect slots 12 to 23 and sets saveData[35].
     */
    public static void prepareNextRound() {
        int reachedMask;
        int i;
        int threshold;
        int sum;

        if ((flags & 0x00000800) != 0) {
            return;
        }

        activeCount = 0;
        flags &= (-1) ^ (0x02800000);
        flags |= (0x01020000);
        formationStep = 32768;
        ((UnitSprite) actors[0]).transform(false);
        reachedMask = GameCore.readInt(doorSlots, 9);
        if (saveData[saveData[1] + 2] < 99) {
            saveData[saveData[1] + 2]++;
        }
        copyCurrentCounter();

        sum = computeCappedSum();

        if (sum >= 208 && saveData[1] == 25 && ((saveData[0] & 0x4) == 0)) {
            saveData[0] |= 0x4;
            pendingHint = 213;
        } else {
            // Bit i of reachedMask is set once the sum reaches threshold i. The thresholds sit every 8
            // ints at index 6, and -1 means never. Bits already set are skipped, so each one fires
            // once.
            for (i = 0; i < 13; i++) {
                if ((reachedMask & (1 << i)) == 0) {
                    threshold = itemTable[i * 8 + 6];

                    if ((sum >= threshold) && (threshold != -1)) {
                        reachedMask |= 1 << i;
                        GameCore.writeInt(doorSlots, 9, reachedMask);
                        pendingHint = 230;
                    }
                }
            }
        }
        // Slots 12 to 23 are freed directly; slotCounts is not changed here.
        i = 12;
        while (i < 24) {
            if (effectAttrs[i] != -1) {
                effectAttrs[i] = -1;
            }
            ++i;
        }
        // 10 minus the counter, but at least 3: counter 4 gives 6, and from counter 7 on the
        // result stays 3.
        saveData[35] = (byte) (10 - saveData[saveData[1] + 2]);
        if (saveData[35] <= 3) {
            saveData[35] = 3;
        }
    }

    /**
     * Writes the saved score back, sets saveData[35] to 5, and lowers the level counter without
     * going below 0.
     */
    public static void retryLevel() {
        flags |= 0x00020800;
        formationStep = 32768;
        flags &= (-1) ^ (0x03800000);
        activeCount = 0;
        // This is the same layout as readSlotValue, but it is indexed by levelIndex rather than
        // saveData[1]. It writes back the value that loadLevel saved in scores[1].
        int offset = 17 + ((saveData[43] - 8) * (25 * 4));
        offset += levelIndex * 4;
        GameCore.writeInt(doorSlots, offset, scores[1]);
        saveData[35] = 5;
        if (saveData[saveData[1] + 2] > 0) {
            saveData[saveData[1] + 2]--;
        }
        copyCurrentCounter();
    }

    /**
     * While a menu scene is open (flags 0x4), computeModes sets the icons instead.
     */
    public static void updateSoftKeys() {
        if ((flags & 0x00000004) != 0) {
            return;
        }
        rightIcon = -1;
        leftIcon = -1;
        if (((flags & 0x08000000) != 0) && (gameState == 9)) {
            leftIcon = 4;
            rightIcon = 0;
        } else if ((flags & 0x10) != 0) {
            if (GameCore.menuIndex < GameCore.menuCount - 1) {
                leftIcon = 3;
            }
            rightIcon = 0;
        } else if ((gameState == 10)
                || (gameState == 2)
                || (gameState == 1)) {
            leftIcon = 6;
            rightIcon = 2;
        }
    }

    /**
     * Delay between enemy moves: the base cellTable[13] minus 2 per counter step, at least 2,
     * times (1 + round), doubled. Base 10, counter 2 and round 1 give 24.
     */
    public static void computeSpeed() {
        bufferedInput = cellTable[cellIndex + 13] - saveData[28] * 2; //spd
        if (bufferedInput < 2) {
            bufferedInput = 2;
        }
        bufferedInput += bufferedInput * saveData[29];
        bufferedInput = bufferedInput * 2;
    }

    public static int[] selEntryIds = new int[1];

    public static int drawIterations;
    public static int tileResId;

    /**
     * Runs one game frame and returns true only while loading (gameState 0). A pending-state
     * countdown, a menu overlay, a message or a transition each take over the frame; otherwise the
     * gameState machine runs: 1 readies enemies, 2 and 10 play, 3, 11 and 12 start transitions, 4
     * attacks, and 7 and 9 run the map.
     */
    public static boolean runFrame() {
        if (gameState == 0) {
            updateStep();
            return true;
        }
        if ((flags & 0x80000) == 0) {
            // With a menu scene open, only that scene runs. When it exits, the level ends for
            // scenes below 27; otherwise the next scene is entered.
            if ((flags & 4) != 0) {
                updateLevel();
                if ((GameCanvas.stateFlags & 2) != 0) {
                    if (GameCanvas.nextScene < 27) {
                        exitLevel();
                        return false;
                    }
                    enterScene(GameCanvas.nextScene);
                }
                GameCore.setText(nameChars, mapData);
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
                // In GameCore.mode 1, once play has started, the frame is skipped unless keyMask
                // bit 0x40 is set.
                if (GameCore.mode == 1 && (GameCore.keyMask & 0x40) == 0 && activeCount > 0) {
                    return false;
                }
                switch (gameState) {
                case 1: {
                    // limit grows with saveData[29], which rises while the last enemy in range is
                    // active. Play starts (state 2, or 10 on level 28) at an inactive slot met
                    // while every earlier enemy has reached fatigue 255.
                    int limit = 5 + saveData[29] + 1;
                    int j = 1;
                    for (int k = 0; k < 5; k++) {
                        Actor actor = (Actor) actors[k];
                        if ((actor.stateFlags & 8) != 0) {
                            actor.adjustFatigue(12);
                        }
                    }
                    ((Actor) actors[0]).update();
                    if (limit > actors.length) {
                        limit = actors.length;
                    }
                    int k;
                    for (k = 5; k < limit; k++) {
                        UnitSprite actor = (UnitSprite) actors[k];
                        if ((actor.stateFlags & 8) == 0) {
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
                        if ((actor.stateFlags & 8) != 0) {
                            actor.prepare();
                        }
                        if (actor.fatigue != 255) {
                            j = 0;
                            actor.adjustFatigue(16);
                        }
                    }
                    if (k >= 5 && j != 0 && k == actors.length) {
                        gameState = 2;
                    }
                    flags &= 0xfffffdff;
                    break;
                }
                case 10:
                    bufferedInput = 1;
                    // falls through
                case 2: {
                    // After 96 ticks bit 0x200 is set; the move code below needs it, and
                    // paintScene stops showing menu 6.
                    if (activeCount >= 96) {
                        flags |= 0x200;
                    }
                    int step;
                    // step is 60 / round from round 2 on, and 30 before that.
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
                            // A move phase (0x10000) starts every bufferedInput ticks.
                            if (actionTimer % bufferedInput == 0) {
                                computeSpeed();
                                flags |= 0x10000;
                            }
                        }
                        int moveCost = cellTable[cellIndex + 8] * cellTable[cellIndex + 9];
                        if ((flags & 0x10000) != 0 && (flags & 0x800000) == 0) {
                            int moved = 0;
                            // Moves up to 8 enemies a frame. When tryMove returns true, the move
                            // phase ends and the hold phase (0x20000) begins.
                            for (int slot = 5; slot < 34 && moved < 8; slot++) {
                                formationStep = cellTable[cellIndex + stepIndex];
                                Actor actor = (Actor) actors[slot];
                                actor.stateFlags &= 0xffffbfff;
                                if ((actor.stateFlags & 8) != 0) {
                                    if (actor.tryMove(moveCost, true)) {
                                        flags &= 0xfffeffff;
                                        flags |= 0x20000;
                                    } else {
                                        flags &= 0xfffdffff;
                                        flags |= 0x10000;
                                        stepIndex++;
                                        moved++;
                                        // A group ends after 8 steps, or early when formationStep has
                                        // bit 4096. Once groupCount reaches cellTable entry 10,
                                        // formationStep = 32768 switches to the return phase below.
                                        if (stepIndex >= 8 || (formationStep & 4096) != 0) {
                                            stepIndex = 0;
                                            groupCount++;
                                            if (groupCount >= cellTable[cellIndex + 10]) {
                                                flags &= 0xfffeffff;
                                                flags |= 0x20000;
                                                formationStep = 32768;
                                                break;
                                            }
                                        }
                                        // restart the scan from the first enemy slot (the
                                        // loop's step takes 4 to 5)
                                        slot = 4;
                                    }
                                }
                            }
                        }
                    }
                    int allReached = 1;
                    for (int k = 0; k < 34; k++) {
                        Actor actor = (Actor) actors[k];
                        if ((actor.stateFlags & 8) != 0) {
                            // allReached stays 1 only if every active enemy reports arrival from
                            // tryMove with field 8.
                            if (k >= 5 && (flags & 0x20000) != 0 && (flags & 0x800000) == 0 && !actor.tryMove(cellTable[cellIndex + 8], false)) {
                                allReached = 0;
                            }
                            // While the level is ending (0x800 or 0x1000000), enemies only run
                            // adjustFatigue(-32).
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
                    // Entries freed by resolveContacts are skipped by resolveAttacks, which tests
                    // for -1.
                    resolveContacts();
                    resolveAttacks();
                    resolveOverlaps();
                    if ((flags & 0x20000) != 0 && (flags & 0x800000) == 0) {
                        // formationStep bit 32768 means enemies head home, with coords[10] and [11] as
                        // the home point. The phase ends and the counters reset only when every
                        // active enemy is back.
                        if ((formationStep & 32768) != 0) {
                            phaseTicks = 0;
                            stepIndex = 0;
                            boolean allHome = true;
                            for (int slot = 5; slot < 34; slot++) {
                                UnitSprite actor = (UnitSprite) actors[slot];
                                if ((actor.stateFlags & 8) != 0) {
                                    if (!(actor.coords[0] == actor.coords[10] && actor.coords[1] == actor.coords[11])) {
                                        allHome = false;
                                    } else if ((actor.stateFlags & 16384) == 0) {
                                        actor.spawn(false);
                                    }
                                }
                            }
                            if (allHome) {
                                flags &= 0xfffdffff;
                                groupCount = 0;
                                actionTimer = 0;
                            }
                        } else {
                            phaseTicks++;
                            actionTimer = 0;
                            // phaseTicks counts ticks spent in this phase. It advances after cellTable
                            // entry 9 ticks, or at once when formationStep has bit 1024, and only when
                            // all have arrived.
                            if (allReached != 0 && (phaseTicks >= cellTable[cellIndex + 9] || (formationStep & 1024) != 0)) {
                                phaseTicks = 0;
                                if ((formationStep & 0x20000) == 0) {
                                    if ((formationStep & 2048) != 0) {
                                        stepIndex++;
                                        if (stepIndex >= 8 || (formationStep & 4096) != 0) {
                                            groupCount++;
                                            if (groupCount >= cellTable[cellIndex + 10]) {
                                                flags &= 0xfffeffff;
                                                flags |= 0x20000;
                                                formationStep = 32768;
                                            }
                                            stepIndex = 0;
                                        }
                                    }
                                    if ((formationStep & 32768) == 0) {
                                        flags &= 0xfffdffff;
                                    }
                                }
                            }
                        }
                    }
                    // Keeps stepIndex in 0..7 whichever branch raised it.
                    if (stepIndex >= 8) {
                        stepIndex = 0;
                    }
                    // Ends the level when bit 0x800 or 0x1000000 is set, saveData[35] is used up,
                    // and no return phase is running. The early return skips activeCount,
                    // updateViewAngle and updateSoftKeys for this frame.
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
                    UnitSprite actor = (UnitSprite) actors[0];
                    // saveData[35] drops once every 32 ticks while the player is at fatigue 255 or
                    // the level is ending.
                    if ((flags & 0x20000) == 0 && (actor.fatigue >= 255 || (flags & 0x800) != 0) && activeCount % 32 == 0) {
                        saveData[35]--;
                        break;
                    }
                    break;
                }
                // State 3 centres a 20-pixel box on the player and starts transition 1.
                case 3: {
                    flags &= 0xfbffffff;
                    UnitSprite actor = (UnitSprite) actors[0];
                    cursorX = actor.coords[0] >> 8;
                    cursorY = actor.coords[1] >> 8;
                    boxWidth = 20;
                    boxHeight = 20;
                    cursorX += GameCore.viewX - 10;
                    cursorY += GameCore.viewY - 10;
                    startEffect(1);
                    break;
                }
                case 4: {
                    Actor actor = (Actor) actors[0];
                    flags |= 0x4000000;
                    actor.attack(true);
                    break;
                }
                case 9:
                    ((Actor) actors[0]).attack(false);
                    moveCameraToTarget(false);
                    // falls through
                case 7: {
                    UnitSprite actor = (UnitSprite) actors[0];
                    actor.attack(false);
                    if ((flags & 0x8000000) != 0) {
                        copyCurrentCounter();
                    }
                    if (gameState == 7 && actor.adjustFatigue(16)) {
                        actor.stateFlags |= 0x20000;
                        tryEnterScene(true, 28);
                    }
                    GameCore.centerCamera(0, actor.coords[0] >> 8, actor.coords[1] >> 8, false, true);
                    break;
                }
                case 11:
                case 12:
                    // States 11 and 12 wait for adjustFatigue(-21) to return true, then start
                    // transition 0 or 4.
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
                updateViewAngle();
            }
        } else {
            // While bit 0x80000 is set, the frame only counts animIndex down. The pending state is
            // applied once it reaches 0.
            animIndex--;
            if (animIndex <= 0) {
                setPendingState(false, 1);
            }
        }
        updateSoftKeys();
        return false;
    }

    /**
     * Each tile at 2 spreads to neighbouring empty tiles of cost 2 or 4, becomes tile 9, and
     * spawns a type 10 entry at its centre; then every positive value counts down by 1. A later
     * neighbour is set to 3, which the decrement in this pass turns into 2. An earlier one is set
     * to 2 directly, so both spread on the next call.
     */
    public static void spreadOccupancy() {
        for (int i = 0; i < occupancy.length; i++) {
            int row;
            if (occupancy[i] == 2) {
                row = i / GameCore.mapInfo[1];
                int col = i - row * GameCore.mapInfo[1];
                int rowStart = row - 1;
                int colStart = col - 1;
                int rowEnd = rowStart + 3;
                int colEnd = colStart + 3;
                for (int y = rowStart; y < rowEnd; y++) {
                    if (y >= 0 && y < GameCore.mapInfo[2]) {
                        for (int x = colStart; x < colEnd; x++) {
                            if (x >= 0) {
                                if (x >= GameCore.mapInfo[1]) {
                                    break;
                                }
                                int cell = y * GameCore.mapInfo[1] + x;
                                // 5120 is 20 pixels in 8-bit fixed point, one tile.
                                int cellY = y * 5120;
                                int cellX = x * 5120;
                                if (cell != i && occupancy[cell] <= 0 && (tileCostAt(cellX, cellY, 20) == 2 || tileCostAt(cellX, cellY, 20) == 4)) {
                                    if (cell < i) {
                                        occupancy[cell] = 2;
                                    } else {
                                        occupancy[cell] = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                TileMap.setTile(GameCore.layers[GameCore.layerIndex], col, row, 9, 0, true);
                // 2560 is half a tile, the tile's centre.
                tryAllocSlot((col * 5120 + 2560), (row * 5120 + 2560), 0, 0, 0, 0, 10, 0);
            }
            if (occupancy[i] > 0) {
                occupancy[i]--;
            }
        }
    }

    /**
     * Draws the level frame, or only a progress bar while loading (flags 0x400000). With a menu
     * scene open it draws only when the canvas or the scene asks for a repaint. Layers run map,
     * effect, markers, margins, flash, highlights, HUD, entries 0 to 11, actors 1 to 33, entries
     * 12 to 41, player, overlay text, cursor boxes and soft keys, followed by the message or menu
     * and the transition.
     */
    public static void paintScene(Graphics graphics) {
        // drawCursor goes back to 0 only when the last frame drew at most 32 entries; otherwise
        // drawing carries on from where it stopped.
        if (drawCount <= 32) {
            drawCursor = 0;
        }
        drawCount = 0;
        GameCore.setText(nameChars, mapData);
        if ((GameCanvas.stateFlags & 64) != 0) {
            flags |= 0x100000;
        }
        if ((flags & 0x400000) != 0) {
            drawProgressBar(graphics, loadingStep, 4, 4, true);
            return;
        }
        if ((flags & 4) != 0) {
            if ((GameCanvas.stateFlags & 64) == 0 && (keyState[2] & 64) == 0) {
                return;
            }
            GameCore.setView(savedWidth, savedHeight, false, 0, 0);
        }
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
                GameCore.drawMap(0, graphics, GameCore.shakeX, GameCore.shakeY, false);
                if (saveData[29] != 0) {
                    drawEffect(graphics);
                }
                if (gameState == 7 || gameState == 9) {
                    drawMarkers(graphics, false);
                }
                if ((GameCore.edgeFlags & 0xf0) != 0) {
                    // Level 27 fills the margins with the header pattern and frames the view;
                    // other levels fill only the margins flagged in edgeFlags.
                    if (levelIndex == 0x1B) {
                        int i = GameCore.viewX + GameCore.viewWidth;
                        int j = GameCore.viewY + GameCore.viewHeight;
                        GameCore.fillPattern(graphics, 0, 0, GameCore.viewX, GameCore.screenHeight, headerImages[1], 0, 220, 100);
                        GameCore.fillPattern(graphics, i, 0, GameCore.screenWidth - i, GameCore.screenHeight, headerImages[1], 0, 220, 100);
                        GameCore.fillPattern(graphics, 0, 0, GameCore.screenWidth, GameCore.viewY, headerImages[1], 0, 220, 100);
                        GameCore.fillPattern(graphics, 0, j, GameCore.screenWidth, GameCore.screenHeight - j, headerImages[1], 0, 220, 100);
                        graphics.setColor(0);
                        graphics.drawRect(GameCore.offsetX + GameCore.viewX - 2, GameCore.offsetY + GameCore.viewY - 2, GameCore.viewWidth + 3, GameCore.viewHeight + 3);
                        graphics.drawRect(GameCore.offsetX + GameCore.viewX - 1, GameCore.offsetY + GameCore.viewY - 1, GameCore.viewWidth + 1, GameCore.viewHeight + 1);
                    } else {
                        graphics.setColor(GameCore.borderColor);
                        if ((GameCore.edgeFlags & 128) != 0) {
                            graphics.fillRect(GameCore.offsetX, GameCore.offsetY, GameCore.viewX, GameCore.screenHeight);
                        }
                        if ((GameCore.edgeFlags & 32) != 0) {
                            graphics.fillRect(GameCore.offsetX + GameCore.viewX + GameCore.viewWidth, GameCore.offsetY, GameCore.screenWidth - GameCore.viewWidth - GameCore.viewX, GameCore.screenHeight);
                        }
                        if ((GameCore.edgeFlags & 16) != 0) {
                            graphics.fillRect(GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.viewY);
                        }
                        if ((GameCore.edgeFlags & 64) != 0) {
                            graphics.fillRect(GameCore.offsetX, GameCore.offsetY + GameCore.viewHeight + GameCore.viewY, GameCore.screenWidth, GameCore.screenHeight - GameCore.viewHeight - GameCore.viewY);
                        }
                    }
                }
                if ((flags & 0x40000) != 0) {
                    flags &= 0xfffbffff;
                    graphics.setColor(flashColor);
                    graphics.fillRect(GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.screenHeight);
                }
                if ((flags & 0x100) == 0 && ((flags & 0x1000000) != 0 || levelIndex == 0x1C)) {
                    paintHighlights(graphics);
                }
                if ((flags & 0x1000800) == 0 && (gameState == 2 || gameState == 10)) {
                    ((Actor) actors[0]).paintHud(graphics);
                }
                drawSprites(graphics, 0, 12);
                for (int i = 1; i < 34; i++) {
                    Actor actor = ((Actor) actors[i]);
                    if ((actor.stateFlags & 8) != 0) {
                        actor.paint(graphics);
                    }
                }
                drawSprites(graphics, 12, 42);
                if (gameState == 10) {
                    drawMenuOptions(graphics, 12, 0, 5, 0, 0);
                }
                Actor actor = (Actor) actors[0];
                if ((actor.stateFlags & 8) != 0 && (actor.stateFlags & 512) == 0) {
                    actor.paint(graphics);
                }
                // Ints 4 and 5 of the level record set the overlay's alignment.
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
                        drawMenuOptions(graphics, 4, 0, -activeCount, 0, 0);
                    }
                } else if ((flags & 0x1000000) != 0) {
                    int menu;
                    // A counter below 8 shows menu 0, below 99 menu 1, and 99 menu 2.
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
                    drawMenuOptions(graphics, menu, 0, 0, j, k);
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
                if (activeCount >= 96) {
                    flags &= 0xbfffffff;
                }
                if (gameState == 1 && ammo != 0) {
                    // Boxes grow outward from ammo by one pixel each, blending from gradientStep
                    // toward gradientSeed.
                    int rings = 1 + ammo / 32;
                    for (int ring = 0; ring <= 1 + ammo / 32; ring++) {
                        int grow = ammo + ring;
                        GameCore.drawBox(graphics, GameCore.blendColor(gradientStep, gradientSeed, ring * (256 / rings)), cursorX - grow, cursorY - grow, boxWidth + 2 * grow, boxHeight + 2 * grow);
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
            GameCore.drawOverlay(graphics, GameCore.ticks, 0, 0);
            drawLetters(graphics);
            flags |= 0x100000;
            paintSelectedItems(graphics);
        } else if ((flags & 0x4) != 0) {
            if (GameCanvas.currentScene != 0x1E) {
                setViewport(popupWidth, popupHeight, false, layoutTable[GameCanvas.currentScene * 0x16 + 18], layoutTable[GameCanvas.currentScene * 0x16 + 19]);
            }
            renderLevel(graphics);
            GameCore.setView(savedWidth, savedHeight, false, 0, 0);
            paintSelectedItems(graphics);
            GameCore.setText(nameChars, mapData);
        }
        GameCore.shakeX = 0;
        GameCore.shakeY = 0;
        if ((flags & 0x100) != 0) {
            drawTransition(graphics);
        }
    }

    /**
     * Icons are 30x40 cells from x = 90 in the header image. Anchor 20 is TOP | LEFT. rightIcon
     * draws at the right edge and leftIcon at the left; -1 hides either one.
     */
    public static void paintSelectedItems(Graphics g) {
        int top = GameCore.offsetY + GameCore.screenHeight - 0x28;
        if (rightIcon != -1) {
            int i = GameCore.offsetX + GameCore.screenWidth - 30;
            g.drawRegion(headerImages[0].images[0], 90 + 30*rightIcon, 0, 30, 40, 0, i, top, Graphics.TOP | Graphics.LEFT);
        }
        if (leftIcon != -1) {
            // Icon 6 is a sprite that shows the view style instead of a header cell.
            if (leftIcon == 6) {
                int i = 0;
                int j = 0;
                if (saveData[47] == 1) {
                    i = 485;
                    // Only style 1 picks an animation frame, viewAngle / 64.
                    j = viewAngle >> 0x6;
                } else if (saveData[47] == 2) {
                    i = 499;
                } else {
                    i = 525;
                }
                GameCore.drawSprite(g, GameCore.offsetX, GameCore.offsetY + GameCore.screenHeight, i, j, -1, true, 0, GameCore.getResource(imageIds[0]));
            } else {
                int i = GameCore.offsetX;
                int j = GameCore.offsetY + GameCore.screenHeight - 0x28;
                g.drawRegion(headerImages[0].images[0], 90 + 30*leftIcon, 0, 30, 40, 0, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * on records the position of every '~' in nameChars, up to 186 of them. off writes '~' back at
     * those positions before drawMenuOptions formats values into the text.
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
     * Menu block menuIndex is 10 ints at itemIndexes[70 + 10 * menuIndex]: five pairs of text id
     * and value source, with -1 for an unused pair. Rows are 15 high, and the first row is a title
     * in a tile bar. align 1 puts the block at the top, 4 at the bottom above the 40-pixel
     * soft-key band, and anything else centres it. It returns 10.
     */
    public static int drawMenuOptions(Graphics g, int menuIndex, int xOff, int yOff, int align, int alignRef) {
        int base = 70 + 10*menuIndex;
        int height = 0;
        for (int n = 0; n < 10; n += 2) {
            // Each row in use adds 15, so three rows give a height of 45.
            if (itemIndexes[base + n] != -1) {
                height += 15;
            }
        }
        int y;
        if (align == 1) {
            y = 15 + yOff;
        } else if (align == 4) {
            // On a 320-high screen with height 45, this gives y = 235 + yOff.
            y = GameCore.screenHeight - height - 0x28 + yOff;
        } else {
            y = (GameCore.screenHeight - height - 0x28 >> 1) + yOff;
        }
        toggleMarkers(false);
        int slot;
        for (slot = 0; slot < 10; slot += 2) {
            if (itemIndexes[base + slot] != -1) {
                boolean first = slot == 0;
                // the title blinks while the game is in states 1 and 2
                boolean showFrame = first && (gameState != 1 && gameState != 2 || (GameCore.ticks / 0x02 & 0x02) != 0);
                int font = first ? 1 : 0;
                int centerX = (GameCore.screenWidth >> 1) + xOff;
                if (showFrame) {
                    int width = GameCore.stringWidth(font, itemIndexes[base + slot]) + 60;
                    int left = (GameCore.screenWidth - drawTileRow(null, 0, 0, width) >> 1) + xOff;
                    drawTileRow(g, GameCore.offsetX + left, GameCore.offsetY + y, width);
                }
                if (itemIndexes[base + slot + 1] != -1) {
                    int source = itemIndexes[base + slot + 1];
                    // Source 1 formats 65 + saveData[1] with the final flag set. Source -2 takes
                    // readSlotValue's result. Any other source reads saveData at that index.
                    if (source == 1) {
                        GameCore.formatNumber(itemIndexes[base + slot], 0, 65 + saveData[source], null, 0, 0, true);
                    } else {
                        int value;
                        if (source == -2) {
                            value = readSlotValue(saveData[43], saveData[1]);
                        } else {
                            value = saveData[source];
                        }
                        GameCore.formatNumber(itemIndexes[base + slot], 0, value, null, 0, 0, false);
                    }
                }
                if (showFrame || !first) {
                    GameCore.drawText(g, itemIndexes[base + slot], centerX, y + (first ? 2 : 0), 11, 0, 0, font);
                }
                if (first) {
                    // After the title, rows continue 40 below it when align equals alignRef;
                    // otherwise they restart at alignRef's position.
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
                            y = GameCore.screenHeight - rest - 0x1E;
                        } else {
                            y = (GameCore.screenHeight - rest >> 1) - 15;
                        }
                    }
                }
                y += 15;
            }
        }
        return slot;
    }

    /**
     * Outlines every object with mode 0x4000 in an animated double frame. Levels below levelIndex
     * get one colour pair and sprite 517, the rest another pair and sprite 509. This overwrites
     * colorFg and colorBg.
     */
    public static void paintHighlights(Graphics g) {
        int code = 0;
        for (int zone = 0; zone < GameCore.objectCount; zone++) {
            int index = 5*zone;
            code = GameCore.objectData[index] & 8191;
            if ((GameCore.objectData[index] & 57344) == 16384) {
                int sprite;
                if ((code & 511) - 92 < levelIndex) {
                    colorFg = 65535;
                    colorBg = 16777215;
                    sprite = 517;
                } else {
                    colorFg = 16711680;
                    colorBg = 16776960;
                    sprite = 509;
                }
                int left = GameCore.offsetX + GameCore.objectData[++index];
                int top = GameCore.offsetY + GameCore.objectData[++index];
                int right = GameCore.offsetX + GameCore.objectData[++index];
                int bottom = GameCore.offsetY + GameCore.objectData[++index];
                int width = right - left;
                g.setColor(colorFg);
                g.drawRect(left - GameCore.mapInfo[10] + GameCore.viewX, top - GameCore.mapInfo[11] + GameCore.viewY, right - left - 1, bottom - top - 1);
                for (int pass = 0; pass < 2; pass++) {
                    // The two insets sit half a width apart and cycle with ticks: width 40 at tick
                    // 50 gives insets 10 and 30.
                    int inset = (GameCore.ticks + width / 0x02*pass) % width;
                    g.setColor(GameCore.blendColor(colorFg, colorBg, 256 * inset / width));
                    g.drawRect(left + (inset >> 1) - GameCore.mapInfo[10] + GameCore.viewX, top + (inset >> 1) - GameCore.mapInfo[11] + GameCore.viewY, right - left - 1 - inset, bottom - top - 1 - inset);
                }
                GameCore.drawSprite(g, (left + right >> 0x1) + GameCore.viewX - GameCore.mapInfo[10], (top + bottom >> 0x1) + GameCore.viewY - GameCore.mapInfo[11], sprite, GameCore.ticks / 0x02 & 0x01, -1, true, 0, GameCore.getResource(imageIds[0]));
            }
        }
        drawMarkers(g, false);
    }

    /**
     * enable with index 0 does nothing. Otherwise animIndex is the number of frames runFrame waits
     * before clearing bit 0x80000.
     */
    public static void setPendingState(boolean enable, int index) { if (enable) { if (index == 0) return; animIndex = index; flags |= 0x80000; } else flags &= ~0x80000; }
    /**
     * Opens a menu scene over the level only when none is open. It saves the screen size so
     * paintScene can restore the view.
     */
    public static boolean tryEnterScene(boolean enter, int scene) { if ((flags & 4) == 0 && enter) { savedWidth = GameCore.screenWidth; savedHeight = GameCore.screenHeight; setPendingState(true, 1); enterScene( scene ); flags &= ~0x100000; return true; } return false; }

    /**
     * Scene 27 or -1 closes the menu and goes back to the level; any other scene loads its images
     * and runs setupLevel.
     */
    public static void enterScene(int scene)
    {
        GameCanvas.stateFlags &= ~6;
        GameCanvas.currentScene = scene;
        if (scene != 27 && scene != -1)
        {
            flags |= 4;
            loadSlotResources(scene);
            setupLevel();
        } else {
            flags &= ~0x100004;
            setPendingState(true, 1);
            reloadLevel();
            GameCore.resetInput();
        }
    }

    /**
     * Starts a transition. Mode 1 keeps the box its caller set up; other modes centre a 20-pixel
     * box on the player with the blend starting at 0xFF. It sets flags 0x100, so runFrame calls
     * updateEffect, and copies saveData[48] back into saveData[1].
     */
    public static void startEffect(int mode)
    {
        UnitSprite player = (UnitSprite) actors[0];
        ammo = 0;
        transitionSpeed = 0;
        activeCount = 0;
        actionTimer = 0;
        bufferedInput = 20;
        transitionMode = mode;
        if ( transitionMode != 1 ) {
            gradientSeed = 0xFF;
            gradientStep = 0;
            cursorX = GameCore.toScreenX(0, player.coords[0]) >> 8;
            cursorY = GameCore.toScreenY(0, player.coords[1]) >> 8;
            boxWidth = 20;
            boxHeight = 20;
            cursorX -= boxWidth >> 1;
            cursorY -= boxHeight >> 1;
        }
        flags |= 0x100;
        mainMode = 8;
        saveData[1] = saveData[48];
    }

    public static void updateEffect()
    {
        transitionSpeed += 1;
        if ( transitionSpeed > 20 ) transitionSpeed = 20;

        // transitionSpeed ramps the speed by 1 per frame up to 20, and ammo is the growing box inset. After
        // 20 frames ammo is 210, then it grows by 20 per frame. A 320 screen needs 340, reached on
        // frame 27.
        ammo += transitionSpeed;
        bufferedInput -= 1;
        if ( bufferedInput <= 1 ) bufferedInput = 1;
        activeCount += transitionSpeed;

        // The transition ends once the box has grown past the screen height. Levels up to 25 first
        // write scores[1] back to the score table.
        if (ammo >= (GameCore.screenHeight + 20))
        {
            cursorX = GameCore.screenWidth;
            flags &= ~0x100;
            if (levelIndex <= 25)
                GameCore.writeInt( doorSlots, 17 + (saveData[43] - 8) * 25 * 4 + levelIndex * 4, scores[1]);

            switch ( transitionMode )
            {
                // Mode 0 saves, leaves the level and sets canvas bits 0x1006. Mode 1 restarts
                // loading in place. Modes 2 and 4 save and go to scene 6, and mode 2 also sets
                // 0x4000000 for enterState. Mode 3 sets save bit 0x2 and goes to scene 22.
                case 0:
                    writeSlot();
                    exitLevel();
                    GameCanvas.stateFlags |= 0x1006;
                    break;
                case 1:
                    resetState();
                    mainMode = 0;
                    loadingStep = 0;
                    break;
                case 2:
                    writeSlot();
                    GameCanvas.nextScene = 6;
                    GameCanvas.stateFlags |= 0x4000006;
                    exitLevel();
                    break;
                case 3:
                    saveData[0] |= 2;
                    writeSlot();
                    GameCanvas.nextScene = 22;
                    GameCanvas.stateFlags |= 6;
                    exitLevel();
                    break;
                case 4:
                    writeSlot();
                    GameCanvas.nextScene = 6;
                    GameCanvas.stateFlags |= 6;
                    exitLevel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws totalBoxes + 1 nested frames around the cursor box, with totalBoxes = 1 + (ammo * 8) /
     * half-height. ammo 80 on a 320-high screen gives 5.
     */
    public static void drawTransition(Graphics g)
    {
        int halfHeight = GameCore.screenHeight >> 1;
        int totalBoxes = 1 + ((ammo<<3) / halfHeight);
        int i, j;
        for (i = 0; i <= totalBoxes; ++i)
        {
            int expand = ammo + i;
            GameCore.drawBox( g, GameCore.blendColor(gradientSeed, gradientStep, (i*256) / totalBoxes), cursorX - expand, cursorY - expand, boxWidth + (expand<<1), boxHeight + (expand<<1) );

            // solid box behind the outermost frame
            if (transitionMode != 1 && i == totalBoxes)
            {
                GameCore.fillBox( g, gradientStep, cursorX - expand, cursorY - expand, boxWidth + (expand<<1), boxHeight + (expand<<1) );
            }
        }

        // ring of orbiting dots
        if ((flags & 0x4000000) != 0)
        {
            // With flags bit 0x4000000, eight dots 32 steps apart orbit the box centre at radius
            // activeCount / 8.
            int step = 32;
            int radius = totalBoxes >> 1;
            for (j = 0; j < 8; ++j)
            {
                int angle = step * j + activeCount;

                GameCore.fillArcColor( g, GameCore.offsetX + cursorX + (boxWidth>>1) + FixedMath.cosScaled(activeCount>>3, angle), GameCore.offsetY + cursorY + (boxHeight>>1) + FixedMath.sinScaled(activeCount>>3, angle), 4+radius, 4+radius, 0, 360, 0xFFFF00);

                GameCore.fillArcColor( g, GameCore.offsetX + cursorX + (boxWidth>>1) + FixedMath.cosScaled(activeCount>>3, angle), GameCore.offsetY + cursorY + (boxHeight>>1) + FixedMath.sinScaled(activeCount>>3, angle), radius, radius, 0, 360, 0xFFFFFF);
            }
        }
    }

    /**
     * True once the text box has finished. The call that finds GameCore.state 31 loads the banner
     * letters and sets state 34.
     */
    public static boolean isReady()
    {
        if ( !GameCore.textBoxDone() )
        {
            if (GameCore.state == 31)
            {
                loadLetters();
                GameCore.state = 34;
            }
            return false;
        }
        return true;
    }

    public static void showMessage( int id ) {
        flags |= 0x10;
        GameCore.showText( id, -1, GameCore.screenWidth - 64, 0, 0, 16 );
    }
    /**
     * Frees the banner images, closes the message (0x10) and its overlay bit, and sets flags bit
     * 0x2.
     */
    public static void clearBanner()
    //--------------------------------------------------------------------------
    {
        releaseLetters();
        flags &= ~0x100010;
        flags |= 2;
    }

    public static void loadLetters()
    //--------------------------------------------------------------------------
    {
        GameCore.keyFlags &= ~0x40;

        // Banners start at the left edge, 4 pixels in.
        bannerOffset = 4;

        char[] cs = GameCore.textBuffer;

        bannerImages = new ResourceLoader[2];

        // every '@' is followed by a letter choosing the banner image
        for (int i = 0; i < cs.length; i++)
        {
            if (cs[i] == '@')
            {
                int idx = cs[i+1] | 0x20; //lowercase letter code
                idx -= 'a';//0 or 1
                if (idx < bannerImages.length && bannerImages[idx] == null)
                {
                    bannerImages[idx] = FixedMath.loadResource( 13 + idx, 0 );
                }
                ++i;
            }
        }

    }

    public static void releaseLetters()
    //--------------------------------------------------------------------------
    {
        if (bannerImages != null) {
            for (int i = 0; i < bannerImages.length; i++) {
                FixedMath.releaseResource(bannerImages[i]);
                bannerImages[i] = null;
            }
        }
        bannerImages = null;
    }

    /**
     * Draws the banner of the current page. keyFlags bit 0x40 moves it between the left side,
     * unmirrored, and the right side, mirrored.
     */
    public static void drawLetters( Graphics g )
    //--------------------------------------------------------------------------
    {
        if ( GameCore.bannerIndex < 0 )
            return;
        if ( bannerImages != null )
        {
            if (GameCore.bannerIndex < bannerImages.length)
            {
                int bannerHeight = bannerImages[GameCore.bannerIndex].images[0].getHeight();
                int bannerY =  ( GameCore.textAreaHeight - bannerHeight ) >> 1;
                int w = bannerImages[GameCore.bannerIndex].images[0].getWidth();
                if ((GameCore.keyFlags & 0x40) != 0)
                {
                    bannerOffset = (bannerOffset == 4) ? GameCore.screenWidth - ( w + 4 ) : 4;
                    GameCore.keyFlags &= ~0x40;
                }

                int transform = (bannerOffset == 4) ? 0 : 2;
                g.drawRegion( bannerImages[GameCore.bannerIndex].images[0], 0, 0, w, bannerHeight, transform, GameCore.offsetX+bannerOffset, GameCore.offsetY+bannerY, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    /**
     * Draws text 1 of the pause text and a bar filled (cur - min) / (max - min), clamped when
     * full; cur 2 in the range 0..4 fills half. The pause text stays current afterwards.
     */
    public static void drawProgressBar( Graphics g, int cur, int min, int max, boolean outline )
//-------------------------------------------------------------------------------------
{
    GameCore.setText( GameCanvas.pauseChars, GameCanvas.pauseOffsets );

    GameCore.drawText( g, 1, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 15, 0, 0, 0 );

    int x = GameCore.offsetX + 10;
    int y = GameCore.offsetY + GameCore.screenHeight - 3 - 10;
    final int w = GameCore.screenWidth - 20;

    g.setColor(0xFFFFFF);
    g.drawRect( x, y, w, 10 );
    g.setColor(0xFFBB00);
    int progress = cur - min;
    int range = max - min;
    g.fillRect( x + 1, y + 1, (w - 1) * Math.min(progress, range) / range, 9 );
}

    public static short[] scriptTable;

    /**
     * Reads one bit of doorData: bit (idx - 194) after a header of 6 + 4 * bitsPerRecord bytes.
     * idx 200 reads bit 6 past it.
     */
    public static boolean readFlag( int idx )
//--------------------------------------------------------------------------
{
    FixedMath.setBuffer( doorData );
    FixedMath.bitPos = (6 + bitsPerRecord * 4 << 3) + (idx - 194);
    return FixedMath.readBits(1) != 0;
}

    public static int mainMode;

    public static int bannerOffset;

    public static void releaseBuffers()
    // --------------------------------------------------------------------------
    {
        doorData = null;
        saveData = null;
        doorSlots = null;
    }

    /**
     * bonusFlags holds 19 decoded symbols; bonusSlots holds 20, an id followed by those 19.
     */
    public static void allocBuffers()
    // ---------------------------------------------
    {
        bonusData = GameCore.loadBytes(122);
        bonusFlags = new byte[19];
        bonusSlots = new byte[20];
        rowChars = new char[32];
        indexBuffer = new int[1];
        checkBuffer = new byte[1];
        menuFlags = new byte[4];
    }

    public static void freeBuffers()
    // --------------------------------------------------------------------------
    {
        menuFlags = null;
        checkBuffer = null;
        indexBuffer = null;
        rowChars = null;
        bonusFlags  = null;
        bonusData  = null;
    }

    /**
     * Decodes up to four fields into bonusFlags, with field 2 taking the checksum path. It then
     * writes id = ticks % 10 and the 19 symbols into bonusSlots. With isNurseryMode each symbol is
     * shifted by row id of bonusData and wrapped into 0..35, so 30 plus 10 gives 4.
     */
    public static void decodeStrings(byte[] f1, byte[] f2,
            byte[] f3, byte[] f4, boolean isNurseryMode)
//--------------------------------------------------------------------------
{
    if(f1!=null) decodeString(0, f1, false);
    if(f2!=null) decodeString(1, f2, false);
    if(f3!=null) decodeString(2, f3, true );
    if(f4!=null) decodeString(3, f4, false);

    byte id = (byte) (GameCore.ticks%10);

    bonusSlots[0] = id;

    byte b;
    for (int i=0; i<bonusFlags.length; i++)
    {
        b = bonusFlags[i];

        if (isNurseryMode)
        {
            b += bonusData[id*19 + i];
            if (b > 35)
                b -= 36;

            if (b < 0)
                b += 36;
        }
        bonusSlots[ i+1 ] = b;
    }
}

    /**
     * Field n starts at the sum of the lengths bonusData[190] to bonusData[190 + n - 1] and is
     * bonusData[190 + n] long. Letters map to 0..25, digit characters to 0..9, and raw values 0..9
     * to 26..35.
     */
    public static void decodeString(int n, byte[] inputString, boolean isNurseryMode)
//--------------------------------------------------------------------------
{
       int i, j=0, k, ks=0, d;
       for (i=0; i<n; i++)
           j+=bonusData[190+i];

       d = bonusData[190 + i];

       for (i=0; i<d && i<inputString.length && j<bonusFlags.length; i++, j++)
       {
            k = inputString[i];
            // ks alternately adds and subtracts the raw values: 1, 2, 3 gives 1, then -1, then 2.
            if (isNurseryMode)
            {
                if ( ks > 0 )
                    ks -= k;
                else ks += k;
            }

            if (k >= 65 && k <= 90)
            {
                k = k-65;

            } else

            if (k >= 48 && k <= 57)
            {
                k = k - 48;

            } else

            if (k >= 0 && k < 10)
            {
                k += 26;
            }
            bonusFlags[j] = (byte)k;
        }

        // ********************************** generate secret part number
        if (isNurseryMode && n != 4)
        {
            // The absolute sum is encoded as field 4 by a second call, which stops because n is 4.
            if (ks < 0) ks = -ks;
            checkBuffer[0] = (byte)ks;
            decodeString(4, checkBuffer, false);
        }
    }

/**
 * Fills menuFlags with the slot, letter code 65 + letter, and the tens and units of that letter's
 * level counter. preview uses slot 0 and letter 0. A counter of 37 gives 3 and 7.
 */
public static byte[] buildCode(boolean preview)
//------------------------------------------
{
    byte a, b;
    if (!preview)
    {
        a = iconData[0];
        b = iconData[1];
    }
    else
    {
        a = 0;
        b = 0;
    }
    byte d1 = saveData[b+2];

    menuFlags [0] = a;
    menuFlags [1] = (byte) (b+65);
    menuFlags [3] = (byte) ( d1%10 );
    menuFlags [2] = (byte) ( d1/10 );

    return menuFlags;
}

    public static int    spareTimer;
    public static int    spareCount;
    public static int flashFlags;

    /**
     * Loads background 118 and sets border bits as loadLevel does for the map. It then loads
     * sequence table 123 and makes four sprites on image slot 8, which must already be loaded.
     */
    public static void initSequences()
//--------------------------------------------------------------------------
{
    GameCore.loadBackground( 118, -1, -1, 0, 0 );
    GameCore.setupView( 0, 240, 320, true );

    GameCore.readMapSize( 0, pathLengths); //Backgrounds
    GameCore.backgroundWidth = pathLengths[0];
    GameCore.backgroundHeight = pathLengths[1];
    flashFlags = 0;
    GameCore.backgroundX = GameCore.screenWidth - GameCore.backgroundWidth >> 1;
    GameCore.backgroundY = GameCore.screenHeight - GameCore.backgroundHeight >> 1;

    GameCore.borderFlags &= ~0xF0;
    if ( GameCore.backgroundWidth < GameCore.screenWidth )
    {
        if ( GameCore.backgroundX > 0 ) GameCore.borderFlags |= 0x80;
        if ( GameCore.screenWidth - GameCore.backgroundWidth - GameCore.backgroundX > 0 ) GameCore.borderFlags |= 0x20;
    }

    if ( GameCore.backgroundHeight < GameCore.screenHeight )
    {
        if ( GameCore.backgroundY > 0 ) GameCore.borderFlags |= 0x10;
        if ( GameCore.screenHeight - GameCore.backgroundHeight -GameCore.backgroundY > 0 ) GameCore.borderFlags |= 0x40;
    }

    sequenceData = GameCore.loadInts( 123 );

    sequenceSprites = new Entity[4];
    spriteX = new int[ 4 ];
    spriteY = new int[ 4 ];

    sequencePhase = 0;

    for ( int i = 0; i < sequenceSprites.length; i++ ) { sequenceSprites[ i ] = new Entity(); }

    for ( int i = 0; i < sequenceSprites.length; i++ ) {
        sequenceSprites[i].imageData = GameCore.getResource( imageIds[8] );
        sequenceSprites[i].setMode(0);
    }
}

public static void releaseSequences()
//--------------------------------------------------------------------------
{
    if (sequenceSprites != null)
    {
        for (int i = 0; i < sequenceSprites.length; i++)
        {
            sequenceSprites[i].release();
            sequenceSprites[i] = null;
        }
    }
    sequenceSprites = null;
    sequenceData = null;
    GameCore.releaseBackground();
    spriteX = null;
    spriteY = null;
}

    public static boolean updateSequence()
//--------------------------------------------------------------------------
{
    boolean isFinal = false;
    // Each sequence record in sequenceData is 55 ints. There are 11 for the sequence itself, then four
    // sprite records of 11 ints at offset 11 + 11 * i. [3] is the duration, [4]/[5] the start
    // position (-2 means centred), [6]/[7] angle and speed, [8]/[9] the start frame and length of
    // the motion, and [10] the flags.
    int ti = 55 * sequenceIndex, dx = 0, dy = 0;
    int rangeFlags = sequenceData[ ti + 10 ];
    int moveStart = sequenceData[ ti + 8 ];
    int moveEnd = moveStart + sequenceData[ ti + 9 ];
    int speed  = sequenceData[ ti + 7 ];
    int angle  = sequenceData[ ti + 6 ];

    GameCore.shakeX = 0;
    GameCore.shakeY = 0;

    // Phase 0 sets start positions and animations and falls into phase 1. Phase 1 runs one tick.
    // Phase 2 moves to the next record or reports the last one.
    switch ( sequencePhase )
    {
        case 0:
            sequenceTick = 0;
            sequencePhase = 1;
            if ( ( rangeFlags & 0x20 ) == 0 )
            {
                dx = sequenceData[ ti + 4 ];
                if ( dx == -2 ) {
                    scrollX = (GameCore.backgroundWidth >> 1) << 8;
                } else {
                    scrollX = dx << 8;
                }
            }
            if ( ( rangeFlags & 0x40 ) == 0 )
            {
                dy = sequenceData[ ti + 5 ];
                if ( dy == -2 ) {
                    scrollY = (GameCore.backgroundHeight >> 1) << 8;
                } else {
                    scrollY = dy << 8;
                }
            }

            for ( int i = 0; i < sequenceSprites.length; i++ )
            {
                int tk = ti + 11 + 11 * i;
                int ki = sequenceData[ tk ];

                if ( ki != -1 )
                {
                    // Animation 5 is replaced by 4815 or 4788, depending on save bits 0x2 and 0x4.
                    if (ki == 5 && (saveData[0] & 2)!=0)
                    {
                        if ((saveData[0] & 4)!=0)
                            ki = 4815;
                        else
                            ki = 4788;
                    }
                    int spriteFlags = sequenceData[ tk + 10 ];
                    // Sprite flag bits: 0x80 keeps the animation, 0x20 and 0x40 keep x and y,
                    // 0x400 ends the sequence when finished, and 0x04, 0x08 and 0x10 flash, shake
                    // and vibrate on event frames. 0x100 ends the sequence after the move, 0x01
                    // follows the camera's move, and 0x200 stops the animation stepping. Field 1
                    // is the tick stepping starts at.
                    if ( ( spriteFlags & 0x80 ) == 0 ) {
                        sequenceSprites[i].setAnimation(ki);
                    }
                    if ( ( spriteFlags & 0x20 ) == 0 )
                    {
                        dx = sequenceData[ tk + 4 ];
                        if ( dx == -2 ) {
                            spriteX[ i ] = (GameCore.backgroundWidth >> 1) << 8;
                        } else {
                            spriteX[ i ] = dx << 8;
                        }
                    }
                    if ( ( spriteFlags & 0x40 ) == 0 )
                    {
                        dy = sequenceData[ tk + 5 ];
                        if ( dy == -2 ) {
                            spriteY[ i ] = (GameCore.backgroundHeight >> 1) << 8;
                        } else {
                            spriteY[ i ] = dy << 8;
                        }
                    }
                }
            }
            // dx and dy held start positions above; the move below starts from none.
            dx = 0;
            dy = 0;

        case 1:

            // During ticks moveStart to moveEnd - 1 the camera moves by speed along the angle; bit
            // 0x100 then ends the sequence.
            if ( sequenceTick >= moveStart && sequenceTick < moveEnd )
            {
                dx =  FixedMath.cosScaled( speed, angle );
                dy =  FixedMath.sinScaled( speed, angle );
            }
            else
            if ( sequenceTick >= moveEnd )
                if ( ( rangeFlags & 0x100 )!= 0 ) sequencePhase = 2;
            scrollX += dx ;
            scrollY += dy ;
            GameCore.centerCamera( 0, scrollX >> 8, scrollY >> 8, false, true );
            for ( int i = 0; i < sequenceSprites.length; i++ )
            {
                int tk = ti + 11 + 11 * i,
                        ki = sequenceData[ tk ];

                if ( ki != -1 )
                {
                    int outOfRange = sequenceData[ tk + 10 ];

                    if ( Entity.isFinished( sequenceSprites[ i ] ) && ( outOfRange & 0x400 ) != 0 )
                    {
                        sequencePhase = 2;
                        // This break only leaves the sprite loop. With sequencePhase at 2 the sequence
                        // ends on the next call unless the duration runs out first.
                        break;
                    }

                    if ( Entity.isEventFrame( sequenceSprites[ i ] ) )
                    {
                        //--- flash
                        if ( ( outOfRange & 0x04 ) != 0 ) flashFlags |= 0x01;
                        //--- shake
                        if ( ( outOfRange & 0x08 ) != 0 ) {
                            GameCore.shakeX = 2;
                            GameCore.shakeY = 2;
                        }
                        if ( ( outOfRange & 0x10 ) != 0 )
                        {
                            FixedMath.vibrate(GameCanvas.display, 10, 1 );
                        }
                    }

                    {
                        int spriteStart = sequenceData[ tk + 8 ];
                        int spriteEnd = spriteStart + sequenceData[ tk + 9 ];
                        int spriteAngle = sequenceData[ tk + 6 ];
                        int spriteSpeed  = sequenceData[ tk + 7 ];
                        if ( sequenceTick >= spriteStart && sequenceTick < spriteEnd )
                        {
                            spriteX[ i ] +=  FixedMath.cosScaled( spriteSpeed, spriteAngle );
                            spriteY[ i ] +=  FixedMath.sinScaled( spriteSpeed, spriteAngle );
                        }
                        else
                            if ( sequenceTick >= spriteEnd ) if ( ( outOfRange & 0x100 ) != 0 ) {
                                sequencePhase = 2;
                            }
                    }

                    if ( ( outOfRange & 0x01 ) != 0 ) {
                        spriteX[ i ] += dx;
                        spriteY[ i ] += dy;
                    }
                    if ( ( outOfRange & 0x200 ) == 0 && sequenceTick >= sequenceData[ tk + 1 ] )
                    {
                        sequenceSprites[ i ].advance();

                    }
                }
            }
            sequenceTick++;
            // A record lasts its duration plus one tick: a duration of 10 runs ticks 0 to 10, then
            // phase 2.
            if ( sequenceTick <= sequenceData[ ti + 3 ] )
                return isFinal;
            sequencePhase = 2;

        case 2:

            // Sequences play in order up to lastSequence. Resetting sequencePhase to 0 makes the next
            // call initialise the following record.
            if ( sequenceIndex == lastSequence )
            {
                isFinal = true;
            }
            else
            {
                sequencePhase = 0;
                sequenceIndex++;
            }
            break;

        default:
            break;
    }

    return isFinal;
}

    /**
     * Draws the current record: black margins, the background during ticks [2] to [2] + [3] - 1,
     * and each sprite inside its own [2]..[3] window, unless bit 0x2 hides it once finished. Then
     * comes a one-frame white flash, and black margins again over anything drawn outside the
     * background. Bit 0x800 also draws during phase 0.
     */
    public static void drawSequence(Graphics g)
//--------------------------------------------------------------------------
{
    int ti  = 55 * sequenceIndex;
    int a = sequenceData[ ti + 2 ];
    int b = a + sequenceData[ ti + 3 ];
    int rangeFlags = sequenceData[ ti + 10];
    int outOfRange;

    GameCore.setView( GameCore.screenWidth, GameCore.screenHeight, false, 0, 0 );

    g.setColor( 0 );
    if ( ( GameCore.borderFlags & 0x80 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.backgroundX, GameCore.screenHeight );
    if ( ( GameCore.borderFlags & 0x20 ) != 0 )   g.fillRect( GameCore.offsetX + GameCore.backgroundX + GameCore.backgroundWidth, GameCore.offsetY, GameCore.screenWidth - GameCore.backgroundWidth - GameCore.backgroundX, GameCore.screenHeight );
    if ( ( GameCore.borderFlags & 0x10 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.backgroundY );
    if ( ( GameCore.borderFlags & 0x40 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY + GameCore.backgroundHeight + GameCore.backgroundY, GameCore.screenWidth, GameCore.screenHeight - GameCore.backgroundHeight - GameCore.backgroundY );

    if ((sequencePhase != 0 || (rangeFlags & 0x800) != 0))
    {
        //--- draw background
        if ( sequenceTick >= a && sequenceTick < b )
        {
            GameCore.drawMap( 0, g, GameCore.shakeX, GameCore.shakeY, false );

        }

        for ( int i = 0; i < sequenceSprites.length; i++ )
        {
            int tk = ti + 11 + 11 * i,
                    ki = sequenceData[ tk ];

            if ( ki != -1 )
            {
                outOfRange = sequenceData[ tk + 10 ] ;
                if ( !Entity.isFinished( sequenceSprites[ i ] ) || ( outOfRange & 0x02 ) == 0 )
                {
                    a = sequenceData[ tk + 2 ];
                    b = sequenceData[ tk + 3 ];
                    if ( sequenceTick >= a && sequenceTick < b )
                    {
                        int tx = GameCore.toScreenX( 0, spriteX[ i ] ) >> 8;
                        int ty = GameCore.toScreenY( 0, spriteY[ i ] ) >> 8;
                        tx += GameCore.shakeX;
                        ty += GameCore.shakeY;
                        //--- draw sprite
                        sequenceSprites[ i ].draw( g, tx, ty, 1020 );
                    }
                }
            }
        }

        //--- white flash
        if ( ( flashFlags & 0x01 ) != 0 ) {
            g.setColor( 0xFFFFFF );
            g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.screenHeight );
        }
        flashFlags &= ~0x01;
        g.setColor( 0 );
        g.fillRect( GameCore.offsetX,
                GameCore.offsetY,
                GameCore.backgroundX + 1,
                GameCore.screenHeight );

        g.fillRect( GameCore.offsetX + GameCore.backgroundX + GameCore.backgroundWidth,
                GameCore.offsetY,
                GameCore.screenWidth - GameCore.backgroundWidth - GameCore.backgroundX,
                GameCore.screenHeight );

        g.fillRect( GameCore.offsetX,
                GameCore.offsetY,
                GameCore.screenWidth,
                GameCore.backgroundY + 1 );

        g.fillRect( GameCore.offsetX,
                GameCore.offsetY + GameCore.backgroundHeight + GameCore.backgroundY,
                GameCore.screenWidth,
                GameCore.screenHeight - GameCore.backgroundHeight - GameCore.backgroundY );

    }
}

    /**
     * Reads four sizes from resource 9 and derives saveData's layout from them. It allocates
     * doorSlots and saveData, loads the record, and falls back to defaults when the header check
     * fails. The layout is 62 fixed bytes, then bit ranges of bossDamage, bitsPerField, bossLimit
     * and bitsPerRecord bits.
     */
    public static boolean loadState()
    //---------------------------------------------
    {
        boolean result = true;

        DataResource resource = FixedMath.openResource(9);
        if (resource != null)
        {
            doorData = FixedMath.readBytes( resource, FixedMath.resourceSize(resource) );
            resource.data = null;
            FixedMath.setBuffer( doorData );
            bitsPerRecord = FixedMath.readBits(   8  );
            bitsPerField  = FixedMath.readBits(   8  );
            bossDamage    = FixedMath.readBits(  16  );
            bossLimit     = FixedMath.readBits(  16  );
        }

        // init save buffers
        bufferSize  =    62 +  (bossDamage + 7>>3);
        gateLimit  =    bufferSize;
        bufferSize  += bitsPerField  + 7>>3;
        bossPhase  = bufferSize;
        bufferSize  += bossLimit + 7>>3;
        bossHealth  = bufferSize;
        bufferSize  += bitsPerRecord  + 7>>3;
        dataEnd = bufferSize;
        // 626 bytes of header and scores come before the slots. Since dataEnd equals bufferSize,
        // the array has room for slot 0.
        doorSlots = new byte[dataEnd + 626];
        saveData = new byte[bufferSize];

        // load data
        FixedMath.loadRecord(doorSlots);

        // verify data
        if (!verifyHeader( true ))
        {
            result = false;
            // load new defaults if no data

            initDefaults(true);

            buttonFlags = 2;
            levelMode = 0;
        }

        // buttonFlags bit 0x1 mirrors whether the device has sound; without it, sound is switched
        // off.
        if (FixedMath.hasSound(GameCanvas.display))
            buttonFlags |= 1;
        else {
            buttonFlags &= ~1;
            FixedMath.soundOff = true;
        }
        return result;
    }

public static void readSlot()
//-------------------------------------------------
{
    FixedMath.loadRecord( doorSlots );
    transferSlot( gateState, 0 );
}

public static void writeSlot()
//-------------------------------------------------
{
    transferSlot( gateState, 1 );
    writeHeader();
}

/**
 * Copies saveData to or from slot id at byte 626 + id * bufferSize of doorSlots, one byte per 8
 * bits, through FixedMath's bit cursor.
 */
private static void transferSlot( int id, int mode )
//--------------------------------------------------
{
    // set pos
    int i;

    FixedMath.setBuffer( doorSlots );
    FixedMath.bitPos = (626 + (id * bufferSize)) << 3;

    switch ( mode )
    {
        // read slot
        case 0:

        {
            for ( i=0; i<bufferSize; i++ )   saveData[i] = (byte)FixedMath.readBits(   8 ) ;
        }

        break;

        // write slot
        case 1:

        {
            for ( i=0; i<bufferSize; i++ )   FixedMath.writeBits( saveData[i]&0xFF,  8 ) ;
        }

        break;
    }
}

/**
 * The header holds three marker bytes that must be 6, 16 and 1, then buttonFlags, levelMode, and a
 * 32-bit byte sum split into two 16-bit halves at bytes 5 to 8. load copies the stored
 * buttonFlags.
 */
public static boolean verifyHeader( boolean load )
//-------------------------------------------------
{
    FixedMath.setBuffer( doorSlots );
    FixedMath.bitPos = 0;
    byte v1 = (byte) FixedMath.readBits( 8 );
    byte v2 = (byte) FixedMath.readBits( 8 );
    byte v3 = (byte) FixedMath.readBits( 8 );
    byte v4 = (byte) FixedMath.readBits( 8 );
    if ( load ) buttonFlags = v4;
    levelMode = (byte) FixedMath.readBits( 8 );
    int dh = FixedMath.readBits( 16 );
    int dl = FixedMath.readBits( 16 );
    int storedSum = (dh<<16)+dl;
    if ( v1 == 6 && v2 == 16 && v3 == 1 )
        {
            // Sums dataEnd + 617 bytes from byte 9, which reaches the last byte of the array, so
            // the stored sum at bytes 5 to 8 lies outside it.
            int sum = checksum(9, dataEnd+617);
            if (sum == storedSum) {
                if ((buttonFlags & 2) != 0) FixedMath.soundOff = false;
            }
            return (sum == storedSum);
        }
    else
        return false;
}

/**
 * Writes the header that verifyHeader checks and saves the record. writeSlot calls this after
 * copying the slot, so the sum covers the new data.
 */
public static void writeHeader()
//--------------------------------------------------------------------------
{
    FixedMath.setBuffer( doorSlots );
    FixedMath.bitPos = 0;
    FixedMath.writeBits( 6, 8 );
    FixedMath.writeBits( 16, 8 );
    FixedMath.writeBits( 1, 8 );

    // buttonFlags bit 0x2 records whether sound is on.
    if (FixedMath.soundOff) buttonFlags &= ~2;
        else buttonFlags |= 2;

    FixedMath.writeBits( buttonFlags, 8 );

    FixedMath.writeBits(levelMode, 8);
    // checksum

    int sum = checksum(9,dataEnd+617);
    FixedMath.writeBits( sum >> 16, 16 );
    FixedMath.writeBits( sum & 0x0000FFFF, 16 );

    FixedMath.saveRecord( doorSlots );
}

/**
 * Fresh save: balance 500, slot 0 owned, level 28 selected and marked, kind 8, and a name of three
 * letters followed by two blanks.
 */
public static void initDefaults( boolean loadDefaults )
//--------------------------------------------------------------------------
{
    byte[] data = saveData;
    for ( int i = 0; i < data.length; i++ )
    {
        data[ i ] = 0;
    }

    GameCore.writeInt(data, 31, 500);

    data[ 0 ] = 0;
    int value = 161;
    data[ 56 ] = 1;

    // The unlock mask 161 sets bits 0, 5 and 7, which scene 25 reads.
    GameCore.writeInt( doorSlots, 9, value );

    GameCore.markRange( data, 0, 0, 1, bossHealth );

    data[ 1 ] = 28;
    GameCore.markRange( data, data[ 1 ] , 0, 1, bossHealth );

    data[ 43 ] = 8;

    data[ 0 ] = 0;

    data[ 36 ] = 76;
    data[ 37 ] = 69;
    data[ 38 ] = 65;
    data[ 39 ] = -1;
    data[ 40 ] = -1;
}

/**
 * Unsigned byte sum of doorSlots[start] to doorSlots[start + length - 1]; overflow wraps as int.
 */
public static int checksum(int start, int length)
{
    int t = 0;
    for (int i=0; i<length; i ++)
    {
        t += doorSlots[ start + i ] &0xFF;
    }
    return t;
}

    // Base of the random bound for an enemy's shot (UnitSprite.updateTarget); the bound also grows
    // with saveData[29] and shrinks with saveData[28]. Nothing in this game raises it from 0.
    public static int fireChance;
}
