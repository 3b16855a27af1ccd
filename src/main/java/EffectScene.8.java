import javax.microedition.lcdui.Graphics;

public class EffectScene {

    /**
     * Index 0 is ignored, leaving both animIndex and the flag unchanged.
     */
    public static void setPendingState(boolean enable, int index) { if (enable) { if (index == 0) return; animIndex = index; flags |= 0x80000; } else flags &= ~0x80000; }
    public static boolean tryEnterScene(boolean enter, int rc) { if ((flags & 4) == 0 && enter) { savedWidth = GameCore.screenWidth; savedHeight = GameCore.screenHeight; setPendingState(true, 1); handleKey( rc ); flags &= ~0x100000; return true; } return false; }

    public static void handleKey(int rc)
    {
        GameCanvas.stateFlags &= ~6;
        GameCanvas.requestCode = rc;
        // Codes 27 and -1 cancel: the scene flags are cleared and the game resumes.
        if (rc != 27 && rc != -1)
        {
            // Bit 4 marks the scene active, so tryEnterScene refuses to re-enter.
            flags |= 4;
            setupLevel();
        } else {
            flags &= ~0x100004;
            setPendingState(true, 1);
            reloadLevel();
            GameCore.resume();
        }
    }

    public static void startEffect(int p1)
    {
        UnitSprite player = (UnitSprite) actors[0];
        ammo = 0;
        health = 0;
        activeCount = 0;
        actionTimer = 0;
        bufferedInput = 20;
        hudX = p1;
        // Mode 1 keeps the previous box position and colours.
        if ( hudX != 1 ) {
            gradientSeed = 0xFF;
            gradientStep = 0;
            cursorX2 = GameCore.toScreenX(0, player.coords[0]) >> 8;
            cursorY = GameCore.toScreenY(0, player.coords[1]) >> 8;
            boxWidth = 20;
            boxHeight = 20;
            cursorX2 -= boxWidth >> 1;
            cursorY -= boxHeight >> 1;
        }
        flags |= 0x100;
        mainMode = 8;
        saveData[1] = saveData[48];
    }

    public static void updateEffect()
    {
        health += 1;
        if ( health > 20 ) health = 20;

        // health ramps the speed by 1 per frame up to 20, and ammo is the growing box inset. After
        // 20 frames ammo is 210, then it grows by 20 per frame. A 320 screen needs 340, reached on
        // frame 27.
        ammo += health;
        bufferedInput -= 1;
        if ( bufferedInput <= 1 ) bufferedInput = 1;
        activeCount += health;

        if (ammo >= (GameCore.screenHeight + 20))
        {
            cursorX2 = GameCore.screenWidth;
            flags &= ~0x100;
            if (levelIndex <= 25)
                GameCore.storeValue( doorSlots, 17 + (saveData[43] - 8) * 25 * 4 + levelIndex * 4, savedPos[1]);

            switch ( hudX )
            {
                case 0:
                    writeSlot();
                    exitLevel();
                    GameCanvas.stateFlags |= 0x1006;
                    break;
                // Mode 1 writes no slot and returns to mode 0.
                case 1:
                    resetState();
                    mainMode = 0;
                    fadeLevel = 0;
                    break;
                case 2:
                    writeSlot();
                    GameCanvas.savedState = 6;
                    GameCanvas.stateFlags |= 0x4000006;
                    exitLevel();
                    break;
                case 3:
                    saveData[0] |= 2;
                    writeSlot();
                    GameCanvas.savedState = 22;
                    GameCanvas.stateFlags |= 6;
                    exitLevel();
                    break;
                case 4:
                    writeSlot();
                    GameCanvas.savedState = 6;
                    GameCanvas.stateFlags |= 6;
                    exitLevel();
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawEffect2(Graphics g)
    {
        int halfHeight = GameCore.screenHeight >> 1;
        // Boxes are drawn from 0 to totalBoxes inclusive. With screenHeight 320 and ammo 100,
        // totalBoxes is 1 + 800/160 = 6, giving 7 frames with blend weights 0 up to 256.
        int totalBoxes = 1 + ((ammo<<3) / halfHeight);
        int t1, t2, t3, i, j;
        for (i = 0; i <= totalBoxes; ++i)
        {
            int expand = ammo + i;
            t1 = gradientSeed;
            t2 = gradientStep ;
            t3 = (i*256) / totalBoxes;
            GameCore.drawBox( g, GameCore.blendColor(t1, t2, t3), cursorX2 - expand, cursorY - expand, boxWidth + (expand<<1), boxHeight + (expand<<1) );

            // solid box behind the outermost frame
            if (hudX != 1 && i == totalBoxes)
            {
                GameCore.fillBox( g, gradientStep, cursorX2 - expand, cursorY - expand, boxWidth + (expand<<1), boxHeight + (expand<<1) );
            }
        }

        // ring of orbiting dots
        if ((flags & 0x4000000) != 0)
        {
            int step = 32;
            int radius = totalBoxes >> 1;
            for (j = 0; j < 8; ++j)
            {
                // Both discs share one centre, and the white disc is drawn over the larger yellow
                // one. The orbit radius grows with activeCount >> 3.
                int angle = step * j + activeCount;

                GameCore.fillArcColor( g, GameCore.offsetX + cursorX2 + (boxWidth>>1) + FixedMath.polarX((long) (activeCount>>3), angle), GameCore.offsetY + cursorY + (boxHeight>>1) + FixedMath.polarY((long) (activeCount>>3), angle), 4+radius, 4+radius, 0, 360, 0xFFFF00);

                GameCore.fillArcColor( g, GameCore.offsetX + cursorX2 + (boxWidth>>1) + FixedMath.polarX((long) (activeCount>>3), angle), GameCore.offsetY + cursorY + (boxHeight>>1) + FixedMath.polarY((long) (activeCount>>3), angle), radius, radius, 0, 360, 0xFFFFFF);
            }
        }
    }

    public static boolean isReady()
    {
        if ( !GameCore.updateLoading() )
        {
            if (GameCore.state == 31)
            {
                loadLetters();
                // Moving to state 34 makes the letters load only once.
                GameCore.state = 34;
            }
            return false;
        }
        return true;
    }

    public static void showHint(int id) { if (true) showMessage(id); }
    public static void showMessage( int id ) {
        flags |= 0x10;
        GameCore.showText( id, -1, GameCore.screenWidth - 64, 0, 0, 16 );
    }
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

        bannerOffset = 4;

        char[] cs = GameCore.textBuffer;

        exitImages = new ResourceLoader[2];

        // every '@' is followed by a letter choosing the banner image
        for (int i = 0; i < cs.length; i++)
        {
            if (cs[i] == '@')
            {
                // OR with 0x20 lowercases an ASCII letter, so 'A' or 'a' gives 0 and 'B' gives 1,
                // loading sprites 13 and 14 once each.
                int idx = ((int)(cs[i+1])) | 0x20; //lowercase letter code
                idx -= 'a';//0 or 1
                if (idx < exitImages.length && exitImages[idx] == null)
                {
                    exitImages[idx] = FixedMath.loadSprite( 13 + idx, 0 );
                }
                // Skips the selector letter so it is not scanned as text.
                ++i;
            }
        }

    }

    public static void releaseLetters()
    //--------------------------------------------------------------------------
    {
        if (exitImages != null) {
            for (int i = 0; i < exitImages.length; i++) {
                FixedMath.releaseSprite(exitImages[i]);
                exitImages[i] = null;
            }
        }
        exitImages = null;
    }

    public static void drawLetters( Graphics g )
    //--------------------------------------------------------------------------
    {
        if ( GameCore.bannerIndex < 0 )
            return;
        int bannerHeight = exitImages[GameCore.bannerIndex].images[0].getHeight();
        int bannerY =  ( GameCore.textAreaHeight - bannerHeight ) >> 1;
        if ( exitImages != null )
        {
            if (GameCore.bannerIndex < exitImages.length)
            {
                int w = exitImages[GameCore.bannerIndex].images[0].getWidth();
                if ((GameCore.keyFlags & 0x40) != 0)
                {
                    // Key flag 0x40 toggles the banner between the left edge and the right edge.
                    bannerOffset = (bannerOffset == 4) ? GameCore.screenWidth - ( w + 4 ) : 4;
                    GameCore.keyFlags &= ~0x40;
                }

                // Transform 2 mirrors the image when it sits on the right.
                int transform = (bannerOffset == 4) ? 0 : 2;
                g.drawRegion( exitImages[GameCore.bannerIndex].images[0], 0, 0, w, bannerHeight, transform, GameCore.offsetX+bannerOffset, GameCore.offsetY+bannerY, Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    public static void drawProgressBar( Graphics g, int cur, int min, int max, boolean outline )
//-------------------------------------------------------------------------------------
{
    GameCore.applyStyle( GameCanvas.charData, GameCanvas.intData );

    GameCore.drawText( g, 1, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 15, 0, 0, 0 );

    int x = GameCore.offsetX + 10;
    int y = GameCore.offsetY + GameCore.screenHeight - 3 - 10;
    final int w = GameCore.screenWidth - 20;

    g.setColor(0xFFFFFF);
    g.drawRect( x, y, w, 10 );
    g.setColor(0xFFBB00);
    int progress = cur - min;
    int range = max - min;
    // The fill is clamped to the full width once cur passes max. With w 220, cur 50 and range 100
    // it is 219 * 50 / 100 = 109 pixels.
    g.fillRect( x + 1, y + 1, (w - 1) * Math.min(progress, range) / range, 9 );
}

    // data
    public static byte[] doorData;
    public static byte[] saveData;
    public static byte[] doorSlots;

    public static int   bufferSize;  // bytes per slot
    public static int   dataEnd;

    public static int   gateState;  // current slot being accessed
    public static int   gateLimit;
    public static int   levelMode;
    public static int     buttonFlags;

    public static int    bossPhase;
    public static int    bossHealth;
    public static int    bitsPerRecord;
    public static int    bitsPerField;
    public static int   bossDamage;
    public static int   bossLimit;

    // data
    public static int    animTimer,  fadeStep,     fadeLevel;
    public static int     levelIndex,        eventMask;
    public static int       animIndex;
    public static int[]    savedPos;
    public static int       savedWidth,      savedHeight;
    public static int[]   imageIds;

    // data
    public static short[] frameTable;
    public static byte[]       iconData;
    public static byte[] layoutData;
    public static byte[] layoutTable;

    // data
    public static Entity[] actors;
    public static ResourceLoader[]    headerImages;
    public static ResourceLoader[]    exitImages;
    public static short[] scriptTable;
    public static int[]          pathLengths;
    public static int[]        hudOffsets;
    public static int[]          drawOrder;

    // entities
    public static int   currentMode = -1, focusId = -1;

    public static boolean readFlag( int idx )
//--------------------------------------------------------------------------
{
    FixedMath.setBuffer( doorData );
    // Operator precedence makes this (6 + 4 * bitsPerRecord) bytes in bits, then one bit per flag,
    // starting from idx 194. With bitsPerRecord 10, idx 194 is bit 368.
    FixedMath.bitPos = (6 + bitsPerRecord * 4 << 3) + (idx - 194);
    return FixedMath.readBits(1) != 0;
}

    public static int mainMode, flags, bufferedInput;
    public static int hudX, cursorY, boxWidth, boxHeight;

    public static int  ammo, health, gradientSeed, gradientStep;
    public static int activeCount, actionTimer;
    public static int cursorX2;
    public static int bannerOffset;

    public static void releaseBuffers()
    // --------------------------------------------------------------------------
    {
        doorData = null;
        saveData = null;
        doorSlots = null;
    }

    // data
    public static byte[]     bonusData;
    public static char[] charBuffer3;
    public static byte[]  bonusFlags;
    public static byte[]  bonusSlots;
    public static int[] indexBuffer;
    public static byte[] checkBuffer;

    public static byte[]    menuFlags;

    public static void allocBuffers()
    // ---------------------------------------------
    {
        bonusData = GameCore.loadBytes(122);
        bonusFlags = new byte[19];
        bonusSlots = new byte[20];
        charBuffer3 = new char[32];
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
        charBuffer3 = null;
        bonusFlags  = null;
        bonusData  = null;
    }

    public static void decodeStrings(byte[] f1, byte[] f2,
            byte[] f3, byte[] f4, boolean isNurseryMode)
//--------------------------------------------------------------------------
{
    if(f1!=null) decodeString(0, f1, false);
    if(f2!=null) decodeString(1, f2, false);
    if(f3!=null) decodeString(2, f3, true );
    if(f4!=null) decodeString(3, f4, false);

    // id picks one of 10 rows of 19 offsets in bonusData and is stored in bonusSlots[0] ahead of
    // the 19 values.
    byte id = (byte) (GameCore.frameCount%10);

    bonusSlots[0] = id;

    byte b;
    for (int i=0; i<bonusFlags.length; i++)
    {
        b = bonusFlags[i];

        if (isNurseryMode)
        {
            b += bonusData[id*19 + i];
            // Values live in 0..35. One wrap in each direction is correct only while the sum stays
            // within -36..71.
            if (b > 35)
                b -= 36;

            if (b < 0)
                b += 36;
        }
        bonusSlots[ i+1 ] = b;
    }
}

    public static void decodeString(int n, byte[] inputString, boolean isNurseryMode)
//--------------------------------------------------------------------------
{
       int i, j=0, k, ks=0, d;
       for (i=0; i<n; i++)
           j+=bonusData[190+i];

       // bonusData[190 + n] is the length of field n, and j starts after the lengths of all
       // earlier fields.
       d = bonusData[190 + i];

       // Copying stops at the field length, the input length or the 19 entries of bonusFlags,
       // whichever comes first.
       for (i=0; i<d && i<inputString.length && j<bonusFlags.length; i++, j++)
       {
            k = inputString[i];
            if (isNurseryMode)
            {
                if ( ks > 0 )
                    ks -= k;
                else ks += k;
            }

            // 'A'..'Z' become 0..25, '0'..'9' become 0..9, and raw 0..9 become 26..35. Anything
            // else is stored unchanged.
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
            // The alternating running value is stored as field 4. The recursive call passes false
            // and n 4, so it cannot recurse again.
            if (ks < 0) ks = -ks;
            checkBuffer[0] = (byte)ks;
            decodeString(4, checkBuffer, false);
        }
    }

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
    // The second entry is 'A' plus b.
    menuFlags [1] = (byte) (b+65);
    // The value is split into two decimal digits: 47 gives 4 and 7. Callers share the same array,
    // which the next call overwrites.
    menuFlags [3] = (byte) ( d1%10 );
    menuFlags [2] = (byte) ( d1/10 );

    return menuFlags;
}

    public static int     countdown;
    public static int    closeCount;
    public static int    doorTimer;
    public static int    spareTimer;
    public static int    spareCount;
    public static int menuOffsetsBase;

    // data
    public static Entity[]  menuImages;
    public static int[]     menuSizes, menuOffsets;

    // layout vars
    public static int   menuX, menuY, menuWidth, menuFrame, menuCount, menuSelection;

    // data
    public static int[]    menuKeys;

    public static void initSequences()
//--------------------------------------------------------------------------
{
    GameCore.loadBackground( 118, -1, -1, 0, 0 );
    GameCore.initBackground( 0, 240, 320, true );


    // pathLengths is reused as the output here and needs at least two entries.
    GameCore.getBackgroundSize( 0, pathLengths); //Backgrounds
    GameCore.backgroundWidth = pathLengths[0];
    GameCore.backgroundHeight = pathLengths[1];
    menuOffsetsBase = 0;
    // Shift binds looser than minus, so this centres the background: a 240 screen and 200
    // background give x 20.
    GameCore.backgroundX = GameCore.screenWidth - GameCore.backgroundWidth >> 1;
    GameCore.backgroundY = GameCore.screenHeight - GameCore.backgroundHeight >> 1;

    // 0x80, 0x20, 0x10 and 0x40 mark left, right, top and bottom bars, which drawSequence fills
    // with black.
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

    menuKeys = GameCore.loadInts( 123 );

    menuImages = new Entity[4];
    menuOffsets = new int[ 4 ];
    menuSizes = new int[ 4 ];

    menuX = 0;

    for ( int i = 0; i < menuImages.length; i++ ) { menuImages[ i ] = new Entity(); }

    for ( int i = 0; i < menuImages.length; i++ ) {
        // Each entity loads its own copy of the imageIds[8] resource.
        menuImages[i].data = (byte[])GameCore.loadResource( imageIds[8] );
        menuImages[i].setMode(0);
    }
}

public static void releaseSequences()
//--------------------------------------------------------------------------
{
    if (menuImages != null)
    {
        for (int i = 0; i < menuImages.length; i++)
        {
            menuImages[i].release();
            menuImages[i] = null;
        }
    }
    menuImages = null;
    menuKeys = null;
    GameCore.releaseBackground();
    menuOffsets = null;
    menuSizes = null;
}

    public static boolean updateSequence()
//--------------------------------------------------------------------------
{
    boolean isFinal = false;
    // Each sequence record in menuKeys is 55 ints. There are 11 for the sequence itself, then four
    // sprite records of 11 ints at offset 11 + 11 * i. [3] is the duration, [4]/[5] the start
    // position (-2 means centred), [6]/[7] angle and speed, [8]/[9] the start frame and length of
    // the motion, and [10] the flags.
    int ti = 55 * menuCount, dx = 0, dy = 0;
    int rangeFlags = menuKeys[ ti + 10 ];
    int a = menuKeys[ ti + 8 ];
    int b = a + menuKeys[ ti + 9 ];
    int n  = menuKeys[ ti + 7 ];
    int ang  = menuKeys[ ti + 6 ];

    // Shake is cleared every call, so a shake event lasts one frame.
    GameCore.shakeX = 0;
    GameCore.shakeY = 0;

    switch ( menuX )
    {
        case 0:
            menuY = 0;
            menuX = 1;
            // Flag 0x20 (and 0x40 for y) keeps the position left by the previous sequence instead
            // of resetting it.
            if ( ( rangeFlags & 0x20 ) == 0 )
            {
                dx = menuKeys[ ti + 4 ];
                if ( dx == -2 ) {
                    // Positions are fixed point with 8 fraction bits and are shifted back with >>
                    // 8 when used.
                    menuWidth = (GameCore.backgroundWidth >> 1) << 8;
                } else {
                    menuWidth = dx << 8;
                }
            }
            if ( ( rangeFlags & 0x40 ) == 0 )
            {
                dy = menuKeys[ ti + 5 ];
                if ( dy == -2 ) {
                    menuFrame = (GameCore.backgroundHeight >> 1) << 8;
                } else {
                    menuFrame = dy << 8;
                }
            }

            for ( int i = 0; i < menuImages.length; i++ )
            {
                int tk = ti + 11 + 11 * i;
                int ki = menuKeys[ tk + 0 ];

                if ( ki != -1 )
                {
                    // Animation 5 is swapped when saveData[0] bit 2 is set, which exit mode 3 of
                    // updateEffect sets. Bit 4 picks between the two replacements.
                    if (ki == 5 && (saveData[0] & 2)!=0)
                    {
                        if ((saveData[0] & 4)!=0)
                            ki = 4815;
                        else
                            ki = 4788;
                    }
                    int spriteFlags = menuKeys[ tk + 10 ];
                    if ( ( spriteFlags & 0x80 ) == 0 ) {
                        menuImages[i].setAnimation(ki);
                    }
                    if ( ( spriteFlags & 0x20 ) == 0 )
                    {
                        dx = menuKeys[ tk + 4 ];
                        if ( dx == -2 ) {
                            menuOffsets[ i ] = (GameCore.backgroundWidth >> 1) << 8;
                        } else {
                            menuOffsets[ i ] = dx << 8;
                        }
                    }
                    if ( ( spriteFlags & 0x40 ) == 0 )
                    {
                        dy = menuKeys[ tk + 5 ];
                        if ( dy == -2 ) {
                            menuSizes[ i ] = (GameCore.backgroundHeight >> 1) << 8;
                        } else {
                            menuSizes[ i ] = dy << 8;
                        }
                    }
                }
            }

        // Case 0 falls through on purpose, so the first frame of a sequence already moves and
        // advances.
        case 1:

            if ( menuY >= a && menuY < b )
            {
                dx =  FixedMath.polarX( (long) n, ang );
                dy =  FixedMath.polarY( (long) n, ang );
            }
            else
            if ( menuY >= b )
                if ( ( rangeFlags & 0x100 )!= 0 ) menuX = 2;
            menuWidth += dx ;
            menuFrame += dy ;
            GameCore.moveBackground( 0, menuWidth >> 8, menuFrame >> 8, false, true );
            for ( int i = 0; i < menuImages.length; i++ )
            {
                int ts = ti + 11 + 11 * i,
                        tk = ts,
                        ki = menuKeys[ tk + 0 ];

                if ( ki != -1 )
                {
                    int outOfRange = menuKeys[ tk + 10 ];

                    if ( Entity.isFinished( menuImages[ i ] ) && ( outOfRange & 0x400 ) != 0 )
                    {
                        menuX = 2;
                        // This break only leaves the sprite loop. With menuX at 2 the sequence
                        // ends on the next call unless the duration runs out first.
                        break;
                    }

                    if ( Entity.isEventFrame( menuImages[ i ] ) )
                    {
                        //--- flash
                        if ( ( outOfRange & 0x04 ) != 0 ) menuOffsetsBase |= 0x01;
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
                        int a_ = menuKeys[ tk + 8 ];
                        int b_ = a_ + menuKeys[ tk + 9 ];
                        int ang_ = menuKeys[ tk + 6 ];
                        int n_  = menuKeys[ tk + 7 ];
                        if ( menuY >= a_ && menuY < b_ )
                        {
                            menuOffsets[ i ] +=  FixedMath.polarX( (long) n_, ang_ );
                            menuSizes[ i ] +=  FixedMath.polarY( (long) n_, ang_ );
                        }
                        else
                            if ( menuY >= b_ ) if ( ( outOfRange & 0x100 ) != 0 ) {
                                menuX = 2;
                            }
                    }

                    // Flag 0x01 makes the sprite move with the background by the same dx and dy.
                    if ( ( outOfRange & 0x01 ) != 0 ) {
                        menuOffsets[ i ] += dx;
                        menuSizes[ i ] += dy;
                    }
                    if ( ( outOfRange & 0x200 ) == 0 && menuY >= menuKeys[ ts + 1 ] )
                    {
                        menuImages[ i ].advance();

                    }
                }
            }
            menuY++;
            if ( menuY <= menuKeys[ ti + 3 ] )
                return isFinal;
            // Past the duration this falls through into case 2 in the same call.
            menuX = 2;

        case 2:

            // Sequences play in order up to menuSelection. Resetting menuX to 0 makes the next
            // call initialise the following record.
            if ( menuCount == menuSelection )
            {
                isFinal = true;
            }
            else
            {
                menuX = 0;
                menuCount++;
            }
            break;

        default:
            break;
    }

    return isFinal;
}

    public static void drawSequence(Graphics g)
//--------------------------------------------------------------------------
{
    int ti  = 55 * menuCount;
    int a = menuKeys[ ti + 2 ];
    int b = a + menuKeys[ ti + 3 ];
    int rangeFlags = menuKeys[ ti + 10];
    int outOfRange;

    GameCore.resetClip( GameCore.screenWidth, GameCore.screenHeight, false, 0, 0 );

    g.setColor( 0 );
    if ( ( GameCore.borderFlags & 0x80 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.backgroundX, GameCore.screenHeight );
    if ( ( GameCore.borderFlags & 0x20 ) != 0 )   g.fillRect( GameCore.offsetX + GameCore.backgroundX + GameCore.backgroundWidth, GameCore.offsetY, GameCore.screenWidth - GameCore.backgroundWidth - GameCore.backgroundX, GameCore.screenHeight );
    if ( ( GameCore.borderFlags & 0x10 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.backgroundY );
    if ( ( GameCore.borderFlags & 0x40 ) != 0 )   g.fillRect( GameCore.offsetX, GameCore.offsetY + GameCore.backgroundHeight + GameCore.backgroundY, GameCore.screenWidth, GameCore.screenHeight - GameCore.backgroundHeight - GameCore.backgroundY );


    // Nothing is drawn on a record's setup frame unless flag 0x800 is set.
    if ((menuX != 0 || (rangeFlags & 0x800) != 0))
    {
        //--- draw background
        if ( menuY >= a && menuY < b )
        {
            GameCore.drawBackground( 0, g, GameCore.shakeX, GameCore.shakeY, false );

        }

        for ( int i = 0; i < menuImages.length; i++ )
        {
            int tk = ti + 11 + 11 * i,
                    ki = menuKeys[ tk + 0 ];

            if ( ki != -1 )
            {
                outOfRange = menuKeys[ tk + 10 ] ;
                if ( !Entity.isFinished( menuImages[ i ] ) || ( outOfRange & 0x02 ) == 0 )
                {
                    a = menuKeys[ tk + 2 ];
                    b = menuKeys[ tk + 3 ];
                    if ( menuY >= a && menuY < b )
                    {
                        int tx = GameCore.toScreenX( 0, menuOffsets[ i ] ) >> 8;
                        int ty = GameCore.toScreenY( 0, menuSizes[ i ] ) >> 8;
                        tx += GameCore.shakeX;
                        ty += GameCore.shakeY;
                        //--- draw sprite
                        menuImages[ i ].draw( g, tx, ty, 1020 );
                    }
                }
            }
        }

        //--- white flash
        if ( ( menuOffsetsBase & 0x01 ) != 0 ) {
            g.setColor( 0xFFFFFF );
            g.fillRect( GameCore.offsetX, GameCore.offsetY, GameCore.screenWidth, GameCore.screenHeight );
        }
        // The flash bit is cleared after one drawn frame.
        menuOffsetsBase &= ~0x01;
        // The borders are painted again after the sprites to cover anything drawn outside the
        // background. The extra pixel on the left and top bars covers the edge row.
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

    public static boolean loadState()
    //---------------------------------------------
    {
        boolean result = true;

        // The four sizes read below set the whole save layout. If resource 9 is missing they keep
        // their previous values, zero on first run, so each slot is then 62 bytes.
        DataResource resource = FixedMath.openResource(9);
        if (resource != null)
        {
            doorData = FixedMath.readBytes( resource, FixedMath.resourceSize(resource) );
            resource.data = null;
            FixedMath.setBuffer( doorData );
            // These four fields take 8+8+16+16 bits, the 6 bytes that readFlag skips before its
            // own data.
            bitsPerRecord = FixedMath.readBits(   8  );
            bitsPerField  = FixedMath.readBits(   8  );
            bossDamage    = FixedMath.readBits(  16  );
            bossLimit     = FixedMath.readBits(  16  );
        }

        // init save buffers
        bufferSize  =    62 +  (1*  bossDamage + 7>>3);
        // Each section adds its bit count rounded up to whole bytes. + binds tighter than >>, so
        // this is (bits + 7) >> 3; 20 bits gives 3 bytes. gateLimit, bossPhase and bossHealth keep
        // the byte offset where each later section begins.
        gateLimit  =    bufferSize;
        bufferSize  += 1*  bitsPerField  + 7>>3;
        bossPhase  = bufferSize;
        bufferSize  += 1*  bossLimit + 7>>3;
        bossHealth  = bufferSize;
        bufferSize  += 1*  bitsPerRecord  + 7>>3;
        dataEnd = 1 * bufferSize;
        // Bytes 0..625 hold the header and other shared data, followed by one slot of bufferSize
        // bytes.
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

            // Defaults turn sound on via bit 2. Bit 1 is then set below only if the device reports
            // sound.
            buttonFlags = 2;
            levelMode = 0;
        }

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
    // The slot must be copied into doorSlots before writeHeader, because the checksum is taken
    // over the copied bytes.
    transferSlot( gateState, 1 );
    writeHeader();
}

private static void transferSlot( int id, int mode )
//--------------------------------------------------
{
    // set pos
    int i;

    FixedMath.setBuffer( doorSlots );
    // bitPos counts bits, so the byte offset of slot id is shifted left by 3.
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
            // Masking with 0xFF keeps negative bytes from being sign-extended into the 8-bit
            // write.
            for ( i=0; i<bufferSize; i++ )   FixedMath.writeBits( saveData[i]&0xFF,  8 ) ;
        }

        break;
    }
}

public static boolean verifyHeader( boolean load )
//-------------------------------------------------
{
    FixedMath.setBuffer( doorSlots );
    FixedMath.bitPos = 0;
    byte v1 = (byte) FixedMath.readBits( 8 );
    byte v2 = (byte) FixedMath.readBits( 8 );
    byte v3 = (byte) FixedMath.readBits( 8 );
    byte v4 = (byte) FixedMath.readBits( 8 );
    // The stored button flags are taken only on a real load, but levelMode below is overwritten
    // even when verification then fails.
    if ( load ) buttonFlags = v4;
    levelMode = (byte) FixedMath.readBits( 8 );
    int dh = FixedMath.readBits( 16 );
    int dl = FixedMath.readBits( 16 );
    int civ = (dh<<16)+dl;
    if ( v1 == 6 && v2 == 16 && v3 == 1 )
        {
            // The checksum covers everything after the 9-byte header up to the end of doorSlots: 9
            // + dataEnd + 617 = dataEnd + 626 bytes. With dataEnd 65 that is bytes 9..690.
            int vi = checksum(9, dataEnd+617);
            if (vi == civ) {
                // Sound comes back on only if the data is intact and the saved flags had bit 2
                // set.
                if ((buttonFlags & 2) != 0) FixedMath.soundOff = false;
            }
            // A wrong magic triple or checksum both report failure, which makes loadState fall
            // back to defaults.
            return (vi == civ);
        }
    else
        return false;
}

public static void writeHeader()
//--------------------------------------------------------------------------
{
    FixedMath.setBuffer( doorSlots );
    FixedMath.bitPos = 0;
    FixedMath.writeBits( 6, 8 );
    FixedMath.writeBits( 16, 8 );
    FixedMath.writeBits( 1, 8 );

    // Bit 2 of buttonFlags records sound state so verifyHeader can restore it.
    if (FixedMath.soundOff) buttonFlags &= ~2;
        else buttonFlags |= 2;

    FixedMath.writeBits( buttonFlags, 8 );

    FixedMath.writeBits(levelMode, 8);
    // checksum

    int ti = checksum(9,dataEnd+617);
    // The 32-bit sum is stored as two 16-bit fields, matching how verifyHeader rebuilds it with
    // (dh << 16) + dl.
    FixedMath.writeBits( ti >> 16, 16 );
    FixedMath.writeBits( ti & 0x0000FFFF, 16 );

    FixedMath.saveRecord( doorSlots );
}

public static void initDefaults( boolean loadDefaults )
//--------------------------------------------------------------------------
{
    byte[] data = saveData;
    for ( int i = 0; i < data.length; i++ )
    {
        data[ i ] = 0;
    }

    GameCore.storeValue(data, 31, 500);

    data[ 0 ] = 0;
    int value = 161;
    data[ 56 ] = 1;

    // Offset 9 is the first byte covered by the header checksum.
    GameCore.storeValue( doorSlots, 9, value );

    GameCore.markRange( data, 0, 0, 1, bossHealth );

    data[ 1 ] = 28;
    GameCore.markRange( data, data[ 1 ] , 0, 1, bossHealth );

    data[ 43 ] = 8;

    data[ 0 ] = 0;

    data[ 36 ] = 76;
    data[ 37 ] = 69;
    data[ 38 ] = 65;
    data[ 39 ] = 32;
    data[ 40 ] = 32;
}

public static int checksum(int start, int length)
{
    int t = 0;
    for (int i=0; i<length; i ++)
    {
        // Bytes are summed as unsigned 0..255, so the total cannot overflow an int at these sizes.
        t += (int)( (int) (doorSlots[ start + i ]) &0xFF);
    }
    return t;
}

}
