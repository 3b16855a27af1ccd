/**
 * Entry i is stored across parallel arrays: drawOrder[i] holds the packed fields, hudOffsets[2i]
 * and [2i+1] its position (fixed point, shifted right 8 for whole units), and scriptChars[2i] its
 * speed. A drawOrder value of -1 marks a free entry, and every free must also decrement the
 * matching slotCounts group.
 */
public class EffectScene {
    public static int activeIndex = -1;
    public static int pendingIndex = -1;
    public static int targetIndex = -1;
    public static char[] textBuffer;
    public static int currentState;
    public static int nextState;
    public static byte[] actionTable;
    public static short[] frameTable;
    public static int[] animationData;
    public static Actor[] actors;
    public static int[] imageIds;
    public static int[] hudOffsets;
    public static short[] scriptChars;
    public static int[] drawOrder;
    public static byte[] slotCounts;
    public static int[] spriteOffsets;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int activeCount;
    public static byte[] occupancy;

    // Entry layout: life (8 bits), image (3), angle (8), type (5), strength (8)
    public static void updateEntries()
    {
        // Life, speed decay and spawning only run when activeCount is even, so they advance at
        // half the tick rate.
        boolean z = (activeCount & 1) == 0;
        for(int i = 0; i < drawOrder.length; i++)
        {
            int e = drawOrder[i];
            int lo = i * 2 + 0;
            int hi = i * 2 + 1;
            if(e == -1)
                continue;
            int agent = e >> 8 & 7;
            int life = e >> 0 & 255;
            int angle = e >> 11 & 255;
            int shape = e >> 19 & 31;
            int y = e >> 24 & 255;
            // actionTable has 17 bytes per type: byte 1 is the slotCounts group, 3 the sample
            // step, 13 the lifetime mode, 14 the sample count, 15 the facet flags and 16 a count
            // bonus.
            int facet = actionTable[shape * 17 + 15];
            int circle = actionTable[shape * 17 + 13];
            int x = actionTable[shape * 17 + 1];
            int script = i * 2 + 0;
            UnitSprite U = (UnitSprite)actors[0];
            // Each type has eight frame rows, one per direction. For example, angle 200 >> 5 = 6
            // selects row 6 of type shape + 0x25.
            short b0 = frameTable[8 * (0x25 + shape) + (angle >> 5)];
            if(z)
                life++;
            // The position before this tick's move is kept so steerPath can test the segment
            // travelled.
            int a = hudOffsets[lo];
            int b = hudOffsets[hi];
            // Speeds of 0x1400 (5120) or more drop back to 4800, not to 5119.
            if(scriptChars[script] >= 0x1400)
                scriptChars[script] = 4800;
            if(shape != 12)
            {
                hudOffsets[lo] += FixedMath.cosScaled(scriptChars[script], angle);
                hudOffsets[hi] += FixedMath.sinScaled(scriptChars[script], angle);
            }
            switch(shape)
            {
            // Speed falls by 160 on even ticks. A value just above zero can go negative for one
            // tick before it is clamped to 0.
            case 4:
            case 6:
                moveUnit(i, shape != 6 ? 480 : 960);
                if(!z)
                    break ;
                if(scriptChars[script] > 0)
                    scriptChars[script] -= 160;
                else
                    scriptChars[script] = 0;
                break;

            case 5:
                // activeCount / 2 has bit 1 set for counts 4..7 mod 8, so re-aiming at actors[0]
                // happens in runs of four ticks.
                if(((activeCount / 2) & 2) != 0)
                    angle = FixedMath.vectorAngle(U.coords[0] - hudOffsets[lo], U.coords[1] - hudOffsets[hi]);
                break;

            case 9:
            case 10:
                // Falls through so types 9 and 10 also share type 11's speed decay.
                angle = approachAngle(angle, 64, 3);
            case 11:
                if(!z)
                    break ;
                // The speed floor is 160, not 0. For example, 400 becomes 240, then 160, because
                // 240 - 160 = 80 is not above 160.
                if(scriptChars[script] - 160 > 160)
                    scriptChars[script] -= 160;
                else
                    scriptChars[script] = 160;
                break;

            case 14:
                // A strength of 0 frees the entry before any movement checks.
                if(y == 0)
                {
                    drawOrder[i] = -1;
                    slotCounts[x]--;
                    continue;
                }
                break;
            }
            // Facet bit 0x40 reflects off obstacles; bit 0x20 without 0x40 destroys the entry on
            // contact and leaves a type 12 entry at the hit point.
            if(shape != 13 && (facet & 0x60) != 0)
            {
                int aX = withinRange(hudOffsets[lo], hudOffsets[hi], 20);
                if(aX < 5)
                {
                    if((aX == 2 || aX == 4) && shape == 17)
                        occupancy[tileIndexAt(hudOffsets[lo], hudOffsets[hi], 20)] = 2;
                    int newAngle = steerPath(hudOffsets, lo, hi, a, b, angle, true, true);
                    if(newAngle != -1)
                        if((facet & 0x40) == 0)
                        {
                            drawOrder[i] = -1;
                            slotCounts[x]--;
                            allocSlot(hudOffsets[lo], hudOffsets[hi], 0, 0, 0, 0, 12, 1);
                            continue;
                        } else
                        {
                            angle = reflectAngle(angle, newAngle);
                            // The precedence is -((v + 77) >> 1). For example, 100 becomes -88,
                            // which flips the value and roughly halves it.
                            scriptChars[i * 2 + 1] = (short)-(scriptChars[i * 2 + 1] + 77 >> 1);
                            // Type 14 loses one strength per bounce. The check in the next switch
                            // frees it once strength reaches 0.
                            if(shape == 14)
                            {
                                allocSlot(hudOffsets[lo], hudOffsets[hi], 0, 0, 0, 0, 12, 1);
                                y--;
                            }
                        }
                }
            }
            switch(shape)
            {
            case 7:
            case 8:
                if(life < 5 && z && withinRange(hudOffsets[lo], hudOffsets[hi], 20) >= 5)
                {
                    for(int r = 0; r < 2; r++)
                        allocSlot(hudOffsets[lo], hudOffsets[hi], 0, GameCore.randomRange(128, 256), 1280, 0, shape != 7 ? 6 : 10, 1);

                }
                break;

            case 9:
                if(z)
                    allocSlot(hudOffsets[lo], hudOffsets[hi], 0, 0, 0, 0, 10, 1);
                break;

            case 14:
                if(y == 0)
                {
                    drawOrder[i] = -1;
                    slotCounts[x]--;
                    continue;
                }
                break;

            default:
                if((shape == 15 || shape == 17) && scriptChars[script] != 0 && (activeCount & 1) == 0 && z)
                    allocSlot(hudOffsets[lo], hudOffsets[hi], 0, normalizeAngle(angle + 128 + GameCore.randomRange(-16, 16)), 1600, 0, 11, 1);
                break;
            }
            // When a type's frame limit is reached, types 7 and up expire and lower types loop
            // their animation from 0. Lifetime mode 2 never expires.
            if(circle != 2 && life >= GameCore.lookupLimit(b0, (byte[])GameCore.getBytes(imageIds[agent])))
            {
                if(shape >= 7)
                {
                    drawOrder[i] = -1;
                    slotCounts[x]--;
                    continue;
                }
                life = 0;
            }
            // Masking keeps every field in range. Life wraps from 255 to 0 instead of spilling
            // into the image bits.
            drawOrder[i] = (life & 255) << 0 | (agent & 7) << 8 | (angle & 255) << 11 | (shape & 31) << 19 | (y & 255) << 24;
        }

    }

    /**
     * Reflects direction a about the surface direction b using a - 2(a·b)/(b·b)·b. Components are
     * cut to 8 bits of fraction first so the products fit in an int.
     */
    public static int reflectAngle(int a, int b)
    {
        int ax = FixedMath.cos(a) >> 8;
        int ay = FixedMath.sin(a) >> 8;
        int bx = FixedMath.cos(b) >> 8;
        int by = FixedMath.sin(b) >> 8;
        int denom = bx * bx + by * by;
        // This guards the divide when both components round to zero.
        if(denom == 0)
            denom = 1;
        int proj = (2 * (ax * bx + ay * by) << 8) / denom;
        return normalizeAngle(FixedMath.vectorAngle(-((proj * bx >> 8) - ax), -((proj * by >> 8) - ay)));
    }

    public static void resolveActorOverlaps()
    {
        // Actor slots are fixed at 34. Pairs are visited once, with second always after first.
        for(int first = 0; first < 34; first++)
        {
            UnitSprite actor = (UnitSprite)actors[first];
            if((actor.flags & 8) == 0 || (actor.flags & 0x200) != 0 || (actor.flags & 0x20000) == 0 || actor.kind == 7 || (actor.flags & 0x800000) != 0)
                continue;
            for(int second = first + 1; second + 1 < 34; second++)
            {
                UnitSprite other = (UnitSprite)actors[second];
                if((other.flags & 8) == 0 || (other.flags & 0x200) != 0 || other.kind == 7 || (other.flags & 0x800000) != 0)
                    continue;
                // The layers value is a bitmask of the two layers. Mask 1 (both layer 0) passes
                // the box test but is never acted on below; only masks 5 and 6 react.
                int layers = 1 << other.layer | 1 << actor.layer;
                // Only mixed layer pairs whose bounding boxes overlap
                if(layers != 3 && layers != 2 && layers != 4 && other.coords[0] + other.bounds[2] >= actor.coords[0] + actor.bounds[0]
                        && other.coords[1] + other.bounds[3] >= actor.coords[1] + actor.bounds[1]
                        && other.coords[0] + other.bounds[0] <= actor.coords[0] + actor.bounds[2]
                        && other.coords[1] + other.bounds[1] <= actor.coords[1] + actor.bounds[3])
                {
                    boolean outerPair = layers == 5;
                    UnitSprite target;
                    if(other.layer != 0 && (other.layer == 1 || outerPair))
                        target = other;
                    else
                        target = actor;
                    if(outerPair || target.kind == 15 && (target.flags & 0x400) != 0 && layers == 6)
                    {
                        // A kind 14 actor does not prompt its partner, but it still receives the
                        // prompt itself.
                        if(actor.kind != 14)
                            other.handleInput(-1, -1);
                        if(other.kind != 14)
                            actor.handleInput(-1, -1);
                    }
                }
            }
        }
    }

    public static void resolveAttacks()
    {
        boolean isHost = false;
        UnitSprite U = (UnitSprite)actors[0];
        for(int i = 0; i < drawOrder.length; i++)
        {
            if(drawOrder[i] == -1)
                continue;
            // Fields are unpacked with the same layout as updateEntries.
            int kind = drawOrder[i] >> 19 & 31;
            if(kind == 17 && scriptChars[i * 2 + 0] <= 0)
                continue;
            int flags = actionTable[kind * 17 + 15];
            if(flags == 0)
                continue;
            boolean goAway = false;
            int ml = i * 2;
            int agent = drawOrder[i] >> 11 & 255;
            // The entry is tested as a trail of points. Sample r lies r·g units behind the head
            // along its angle, where g = step + 2·strength.
            for(int r = 0; r < actionTable[kind * 17 + 14]; r++)
            {
                int step = actionTable[kind * 17 + 3];
                for(int zi = 0; zi < 34; zi++)
                {
                    UnitSprite Z = (UnitSprite)actors[zi];
                    if((Z.flags & 8) == 0 || kind == 2 && ((Z).layer == 1))
                        continue;
                    if(((Z.flags & 0x200) != 0) || (Z.flags & 0x20000) == 0 || (Z.layer == 1 && (Z.flags & 0x400) == 0) && ((flags & 2) == 0))
                        continue;
                    if(((Z.layer != 0) || (flags & 8) != 0) && ((Z.layer != 2) || (flags & 0x10) != 0) && ((Z.kind != 16) || (Z.flags & 0x400) == 0 || (flags & 1) != 0) && (kind != 6 || Z.layer == 0))
                    {
                        int dir = drawOrder[i] >> 8 & 7;
                        int time = drawOrder[i] >> 0 & 255;
                        int state = drawOrder[i] >> 24 & 255;
                        int g = step + 2 * state;
                        int zX = hudOffsets[ml + 0] >> 8;
                        zX -= FixedMath.cosScaled((long)(r * g), agent);
                        int zY = hudOffsets[ml + 1] >> 8;
                        zY -= FixedMath.sinScaled((long)(r * g), agent);
                        // The actor's hit centre is pushed forward along its heading by
                        // spriteOffsets[tableOffset + 9].
                        int gA = spriteOffsets[Z.tableOffset + 9];
                        int gB = (Z.bounds[2] - Z.bounds[0] >> 8) + spriteOffsets[Z.tableOffset + 8];
                        int eX = Z.coords[0] >> 8;
                        eX += FixedMath.cosScaled(gA, Z.heading);
                        int eY = Z.coords[1] >> 8;
                        eY += FixedMath.sinScaled(gA, Z.heading);
                        int dx = zX - eX;
                        dx *= dx;
                        int dy = zY - eY;
                        dy *= dy;
                        // The precedence is (g + gB) >> 1. For example, g = 6 and gB = 10 give a
                        // radius of 8, compared squared (64) against the squared distance.
                        int gX = g + gB >> 1;
                        gX *= gX;
                        if(gX >= dx + dy)
                        {
                            if((Z.kind == 16) && Z.phase == 2)
                            {
                                // Turns the entry into type 2 (0x100000 is 2 << 19), reversed and
                                // with life and image cleared. Type 2 then skips layer 1 actors,
                                // so it cannot hit the same side again.
                                drawOrder[i] = 0x100000 | (normalizeAngle(agent + 128) & 255) << 11 | ((state & 255) << 24);
                                if(scriptChars[i * 2 + 0] <= 240)
                                    scriptChars[i * 2 + 0] = 240;
                                allocSlot(hudOffsets[i * 2 + 0], hudOffsets[i * 2 + 1], 0, 0, 0, 0, 12, 1);
                            } else
                            if(kind != 14 && kind != 17 && kind != 16)
                                goAway = true;
                            // Types 14 and 17 survive a hit and lose strength instead; type 17
                            // loses 2 per hit. Type 16 survives with strength unchanged.
                            if((kind == 14) || ((kind == 17) && ((Z.layer == 2) || ((Z.kind == 15) && (Z.flags & 0x400) != 0))))
                            {
                                if(kind == 14)
                                    agent = normalizeAngle(agent + GameCore.randomRange(32, -32));
                                if(state > 0)
                                    if(kind == 17)
                                        state -= 2;
                                    else
                                        state--;
                                if(state <= 0)
                                    goAway = true;
                                else
                                    drawOrder[i] = (time & 255) << 0 | (dir & 7) << 8 | (agent & 255) << 11 | (kind & 31) << 19 | (state & 255) << 24;
                            }
                            allocSlot(hudOffsets[ml + 0], hudOffsets[ml + 1], 0, 0, 0, 0, 12, 1);
                            Z.handleInput(kind, agent);
                            if(goAway)
                                break;
                        }
                    }
                }

                // The slot group comes from the original type, even if the packed entry was
                // rewritten as type 2 above.
                if(goAway)
                {
                    slotCounts[actionTable[kind * 17 + 1]]--;
                    drawOrder[i] = -1;
                    break;
                }
            }
        }

    }

    public static void resolveContacts()
    {
        UnitSprite U = (UnitSprite)actors[0];
        for(int e0 = 0; e0 < drawOrder.length; e0++)
        {
            boolean goAway = false;
            if(drawOrder[e0] == -1)
                continue;
            int kind0 = drawOrder[e0] >> 19 & 31;
            int facet0 = actionTable[kind0 * 17 + 15];
            if((facet0 & 4) == 0)
                continue;
            int step0 = actionTable[kind0 * 17 + 3];
            // The precedence is (step + 2·strength) >> 1, so each trail point has a radius of half
            // the spacing.
            int g0 = step0 + 2 * (drawOrder[e0] >> 24 & 255) >> 1;
            int ml0 = e0 * 2;
            int agent0 = drawOrder[e0] >> 11 & 255;
            for(int r0 = 0; r0 < actionTable[kind0 * 17 + 14]; r0++)
            {
                int zX = hudOffsets[ml0 + 0] >> 8;
                zX -= FixedMath.cosScaled((long)(r0 * g0), agent0);
                int zY = hudOffsets[ml0 + 1] >> 8;
                zY -= FixedMath.sinScaled((long)(r0 * g0), agent0);
                // Only later entries are checked, so each pair is tested once.
                for(int e1 = e0 + 1; e1 < drawOrder.length; e1++)
                {
                    if(drawOrder[e1] == -1)
                        continue;
                    int kind1 = drawOrder[e1] >> 19 & 0x1f;
                    int facet1 = actionTable[kind1 * 17 + 15];
                    if((facet1 & 4) == 0)
                        continue;
                    int ml1 = e1 * 2;
                    int agent1 = drawOrder[e1] >> 11 & 255;
                    // Entries on the same side (both facet 1 or both facet 2) pass through each
                    // other, except when both are type 14. Pairs involving type 17 are always
                    // tested.
                    if(kind1 != 17 && kind0 != 17 && ((facet1 & 2) != 0 && (facet0 & 2) != 0 || (facet1 & 1) != 0 && (facet0 & 1) != 0) && (kind1 != kind0 || kind0 != 14))
                        continue;
                    int step1 = actionTable[kind1 * 17 + 3];
                    int g1 = step1 + 2 * (drawOrder[e1] >> 24 & 255) >> 1;
                    boolean mark = false;
                    int r1 = 0;
                    do
                    {
                        if(r1 >= actionTable[kind1 * 17 + 14])
                            break;
                        int vX = hudOffsets[ml1 + 0] >> 8;
                        vX -= FixedMath.cosScaled((long)(r1 * g1), agent1);
                        int vY = hudOffsets[ml1 + 1] >> 8;
                        vY -= FixedMath.sinScaled((long)(r1 * g1), agent1);
                        int dX = zX - vX;
                        dX *= dX;
                        int dY = zY - vY;
                        dY *= dY;
                        int gG = g1 + g0;
                        gG *= gG;
                        if(gG >= dX + dY)
                        {
                            mark = true;
                            break;
                        }
                        r1++;
                    } while(true);
                    if(mark)
                    {
                        // The second entry's outcome ends the e1 loop either way. The first
                        // entry's removal stops its sampling through goAway.
                        if((kind0 == kind1) && (kind1 == 14))
                        {
                            // Two of the same bouncing kind deflect each other and wear down
                            agent0 = normalizeAngle(agent0 + GameCore.randomRange(32, -32));
                            int dir = drawOrder[e0] >> 8 & 7;
                            int time = drawOrder[e0] >> 0 & 255;
                            int state = drawOrder[e0] >> 24 & 255;
                            if(state > 0)
                                state--;
                            if(state == 0)
                            {
                                drawOrder[e0] = -1;
                                // Both type 14 removals in this branch decrement slotCounts group
                                // 0.
                                slotCounts[0]--;
                                goAway = true;
                            } else
                            {
                                drawOrder[e0] = (time & 255) << 0 | (dir & 7) << 8 | (agent0 & 255) << 11 | (kind0 & 31) << 19 | (state & 255) << 24;
                            }
                            int newAgent1 = normalizeAngle(agent1 + GameCore.randomRange(32, -32));
                            dir = drawOrder[e1] >> 8 & 7;
                            time = drawOrder[e1] >> 0 & 255;
                            state = drawOrder[e1] >> 24 & 255;
                            if(state > 0)
                                state--;
                            if(state == 0)
                            {
                                drawOrder[e1] = -1;
                                slotCounts[0]--;
                                break;
                            }
                            drawOrder[e1] = (time & 255) << 0 | (dir & 7) << 8 | (newAgent1 & 255) << 11 | (kind1 & 31) << 19 | (state & 255) << 24;
                            break;
                        }
                        goAway = true;
                        int A;
                        int B;
                        int argA;
                        int stun;
                        int count;
                        int argB;
                        // Without type 17, the entry with facet bit 0x10 is removed and the other
                        // is respawned as a type 17 with count 1.
                        if(kind1 != 17 && kind0 != 17)
                        {
                            argA = 0;
                            stun = 0;
                            count = 1;
                            if((facet0 & 0x10) != 0)
                            {
                                B = e0;
                                argB = kind0;
                                A = e1;
                            } else
                            {
                                A = e0;
                                B = e1;
                                argB = kind1;
                            }
                        } else
                        {
                            // When e1 is not type 17, e0 is the type 17 entry and survives;
                            // otherwise e1 survives.
                            if((kind1 != 17) && ((kind1 != 17) || (kind1 != kind0)))
                            {
                                A = e0;
                                B = e1;
                                argB = kind1;
                            } else
                            {
                                A = e1;
                                B = e0;
                                argB = kind0;
                            }
                            // The merged count is both strengths plus the absorbed type's bonus.
                            // For example, 3 + 2 + 4 = 9.
                            count = (drawOrder[A] >> 24 & 255) + (drawOrder[B] >> 24 & 255) + actionTable[argB * 17 + 16];
                            if(argB == 17)
                                argA = drawOrder[A] >> 11 & 255;
                            else
                                argA = drawOrder[B] >> 11 & 255;
                            // The surviving entry gains 80 speed per absorption.
                            stun = scriptChars[A * 2 + 0] + 80;
                        }
                        setSlot(hudOffsets[A * 2 + 0], hudOffsets[A * 2 + 1], 0, argA, stun, 0, 17, count, A);
                        allocSlot(hudOffsets[B * 2 + 0], hudOffsets[B * 2 + 1], 0, 0, 0, 0, 12, 1);
                        slotCounts[actionTable[argB * 17 + 1]]--;
                        drawOrder[B] = -1;
                        break;
                    }
                }

                // goAway is also set when e0 survived as the merged entry. It only stops further
                // sampling of e0 this pass.
                if(goAway)
                    break;
            }
        }

    }

}
