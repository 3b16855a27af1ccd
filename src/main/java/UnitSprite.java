/*
 * Runs one game unit: spawning at a home point, a per-tick update, movement on a 20-pixel tile
 * grid, firing, reactions to hits, expanding ring effects, and drawing, including the player's
 * HUD. The side field splits behaviour: side 0 is steered by keys through moveAlongPath and
 * moveBy, side 1 reacts to hits through access and updateState, and other sides aim at the level's
 * target through updateTarget and fire with pulse. Methods share state through the stateFlags bits
 * inherited from Actor, the fixed-point positions in coords, and an 11-value per-kind record in
 * EffectScene.frameOffsets located by tableOffset. init must run before spawn, and reset, which
 * spawn(true) and each kind change call, must run before update reads tableOffset. tryMove moves
 * units around a centre point, or along a chain, as EffectScene.formationStep directs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bits of stateFlags as used here: 0x1 lets paint draw, 0x4 pauses prepare, 0x100 marks movement
 * blocked, 0x200 is set by kill and stops update, 0x400 is the side 1 state entered after enough
 * hits, 0x800 marks a hit for one tick, 0x1000 toggles while stunned, 0x2000 requests a shot,
 * 0x100000 allows the next shot, 0x10000 means rings are live, 0x20000 means fatigue reached 255,
 * and 0x800000 is the flash period. In updateFacing, 0x40000 forces setFrame and 0x8000 skips
 * playAnim.
 */
public class UnitSprite extends Actor {

    /**
     * Selects the record at kind * 11. For side 2 units other than kind 7 it also counts down by
     * one on each hit, and the unit dies once it drops below 0.
     */
    public int kind;

    /**
     * Place in a chain of units under formationStep 0x80: 5 leads, and any other value follows the
     * actor at index group - 1.
     */
    public int group;

    /**
     * Start of this kind's 11-value record in EffectScene.frameOffsets, set by reset as kind * 11;
     * methods read fixed offsets from here, such as +2 for the stage count, +5 for the idle limit
     * base and +10 for abilityFlags.
     */
    public int tableOffset;

    /**
     * Copied from record entry 10 by reset; pulse tests bits 1, 2, 4, 8, 0x20 and 0x80, shoot
     * tests 0x40 and access tests 0x10.
     */
    public int abilityFlags;

    /**
     * Direction of travel on a 256-step circle (updateFacing wraps differences by 256); for side
     * 0, facing eases towards it in 32-step turns.
     */
    public int heading;

    // Turn bias added to the heading during path tests (-64 or +64).
    public int turnBias;

    /**
     * Direction the sprite is drawn in; facing >> 5 picks one of 8 frame columns, so it is
     * normalised before each lookup.
     */
    public int facing;

    // Base index of this kind's frames in the frame table.
    public int frameBase;

    /**
     * 0 while idle or charging, 1 while the firing animation plays, 2 for side 1 in the 0x400
     * state; together with stage it selects the frame row as stage * 2 + phase.
     */
    public int phase;

    public int animFrame;

    /**
     * Clamped to 0..255 by adjustFatigue; update adds 16 a tick, paint uses it as alpha, and a
     * side 2 unit is drawn as a single dot at 16 or less.
     */
    public int fatigue;

    /**
     * Ticks spent in phase 0 towards idleLimit; reaching the limit calls advanceStage, and
     * paintHud draws idleTicks * 28 / idleLimit as the charge bar.
     */
    public int idleTicks;

    public int idleLimit;

    /**
     * Counts down once per update, toggling 0x1000 each tick so paint bobs the sprite 2 pixels;
     * rings set it to 4.
     */
    public int stunTimer;

    public int flashTimer;

    /**
     * Charge level from 0 up to record entry 2, raised by advanceStage and dropped back to 0 after
     * a shot.
     */
    public int stage;

    public int mode;

    // Fixed-point positions (<< 8):
    // [0..1]   current position
    // [2..9]   four previous positions
    // [10..11] home position
    // [12..13] orbit centre / probe position
    public int[] coords;

    /**
     * Radius from the centre point coords[12..13] in fixed-point units; spawn sets it as the
     * distance from home to the level's centre.
     */
    public int distance;

    // Expanding ring effects: 4 records of 8 shorts each.
    // Record layout:
    //   0: x
    //   1: y
    //   2: radius
    //   3: radius delta
    //   4: alive
    public short[] effects;

    /**
     * Tile index under the unit, cached with tileCost and cellDirection by spawn and by each
     * moveAlongPath; moveBy compares it with the tile ahead to detect a boundary crossing.
     */
    public int sector;

    /**
     * Cost of the tile under the unit; moveAlongPath changes its blocked test at 5 and above, and
     * computeStep realigns the heading for 3 and 4.
     */
    public int tileCost;

    public int cellDirection;

    /**
     * Pull distance used by recoil, growing by 320 on even activeCount ticks and held below 5120
     * (20 pixels).
     */
    public int shakeOffset;

    public int[] history;

    /**
     * Reads the slot from p[0] and the side from p[3] and allocates the per-unit arrays; kind
     * starts at -1, so a kind must be assigned before reset computes tableOffset.
     */
    public void init(int[] p) {
        slot = p[0];
        side = p[3];
        stepLimit = 2;
        kind = -1;
        effects = new short[4 * 8];
        coords = new int[11 + 3];
        history = new int[8];
    }

    /**
     * Releases the arrays after Actor's own disposal; any later call that touches coords or
     * effects throws NullPointerException.
     */
    public void destroy() {
        super.dispose();
        history = null;
        effects = null;
        coords = null;
    }

    /**
     * Places the unit at its home coords[10..11] and sets up per-side state. With reset true the
     * per-kind record is reloaded and the sprite reassigned; otherwise 0x4000 is set and the old
     * record stays in use. It ends by caching the tile data for the new position, so moveBy's
     * first sector comparison starts from the right tile.
     */
    public void spawn(boolean reset) {
        int base;
        pendingCount = 0;
        offsetX = 0;
        offsetY = 0;
        hitCount = 1;
        flashTimer = 0;
        // Each level has a 6-value record at 209 + 6 * levelIndex: entries 0..1 are the point
        // units face or are pulled towards, entries 2..3 the centre point. Level 3, for example,
        // starts at 227.
        base = 209 + 6 * EffectScene.levelIndex;
        stateFlags |= 0x100;
        // Both points are in fixed point (<< 8), so distance is too.
        distance = distanceBetween(coords[10], coords[11], EffectScene.frameOffsets[base + 2] << 8, EffectScene.frameOffsets[base + 3] << 8);
        if (reset) {
            reset();
            EffectScene.assignSprite(slot, EffectScene.frameOffsets[tableOffset + 0]);
        } else {
            stateFlags |= 0x4000;
        }
        // Side 2 is placed on a circle: the heading from the centre to home and the radius above
        // rebuild a position at home, up to rounding in cosScaled and sinScaled.
        if (side == 2) {
            coords[12] = EffectScene.frameOffsets[base + 2] << 8;
            coords[13] = EffectScene.frameOffsets[base + 3] << 8;
            heading = FixedMath.angleOf(coords[10] - coords[12], coords[11] - coords[13]);
            coords[0] = coords[12] + FixedMath.cosScaled(distance, heading);
            coords[1] = coords[13] + FixedMath.sinScaled(distance, heading);
            facing = FixedMath.angleOf((EffectScene.frameOffsets[base + 0] << 8) - coords[0], (EffectScene.frameOffsets[base + 1] << 8) - coords[1]);
            // offsetX and offsetY hold, in pixels, how far the rebuilt position lies from home;
            // paint subtracts them.
            offsetX = -((coords[10] >> 8) - (coords[0] >> 8));
            offsetY = -((coords[11] >> 8) - (coords[1] >> 8));
            // Filling the four history slots with the start position gives followers in tryMove a
            // trail that starts here.
            coords[6] = coords[8] = coords[2] = coords[4] = coords[0];
            coords[7] = coords[9] = coords[3] = coords[5] = coords[1];
        } else {
            if (side == 1) {
                // One saved value per kind from kind 15 on, so kind 17 reads saveData[52]; a
                // positive value starts the unit in phase 2 with hitCount 3.
                int n = 50 + (kind - 15);
                if (EffectScene.saveData[n] > 0) {
                    stateFlags |= 0x400;
                    phase = 2;
                    hitCount = 3;
                }
            } else {
                // On levels other than 27 and 28 the player goes through transform(false), which
                // swaps kind 14 for the kind in saveData[43] and otherwise starts a flash.
                if (EffectScene.levelIndex != 27 && EffectScene.levelIndex != 28) {
                    transform(false);
                }
                // The cursor box is a 20-by-20-pixel square centred on home and shifted by the
                // view origin: home at pixel (100, 60) with view (0, 0) gives (90, 50).
                EffectScene.cursorX = coords[10] >> 8;
                EffectScene.cursorY = coords[11] >> 8;
                EffectScene.boxWidth = 20;
                EffectScene.boxHeight = 20;
                EffectScene.cursorX += GameCore.viewX - 10;
                EffectScene.cursorY += GameCore.viewY - 10;
            }
            mode = 0;
            heading = 192;
            facing = 192;
            // Sides 0 and 1 start exactly at home facing 192, with the first two history slots
            // matching.
            coords[2] = coords[4] = coords[0] = coords[10];
            coords[3] = coords[5] = coords[1] = coords[11];
        }
        // updateFacing picks the frame from frameBase, which only changes when reset has reloaded
        // the record.
        if (reset) {
            updateFacing();
        }
        tileCost = EffectScene.tileCostAt(coords[0], coords[1], 20);
        sector = EffectScene.tileIndexAt(coords[0], coords[1], 20);
        cellDirection = EffectScene.GetCellDirection(sector);
    }

    /**
     * Reloads the per-kind constants for the current kind and clears the charge and animation
     * state; kind must be 0 or more so tableOffset lands inside frameOffsets.
     */
    public void reset() {
        tableOffset = kind * 11;
        fatigue = 0;
        timer = 0;
        stage = 0;
        idleTicks = 0;
        abilityFlags = EffectScene.frameOffsets[tableOffset + 10];
        // Entry 1 names a block of 8-frame rows; updateFacing picks one row from it with (stage *
        // 2 + phase) * 8.
        frameBase = EffectScene.frameOffsets[tableOffset + 1] * 8;
        phase = 0;
        stage = 0;
        animFrame = 0;
        idleLimit = EffectScene.frameOffsets[tableOffset + 5];
        // 0x148009 sets bits 0x1, 0x8, 0x8000, 0x40000 and 0x100000: the unit is drawn, the next
        // updateFacing forces a frame change, and a first shot is allowed.
        stateFlags = 0x148009;
        stateFlags &= ~0x80000;
    }

    /**
     * For side 0, facing turns towards heading by 32 per call after one call of delay; then the
     * frame is picked from facing's column and the kind's rows. setFrame runs only when the frame
     * differs or 0x40000 forces it, and playAnim restarts from animFrame unless 0x8000 holds it or
     * the side is 1.
     */
    public void updateFacing() {
        short frame;
        if (side == 0) {
            if (facing != heading) {
                if ((stateFlags & 0x80000) != 0) {
                    stateFlags &= ~0x80000;
                    stateFlags |= 0x8000;
                }
                // 0x200000 delays turning by one call: the first mismatch only sets it, later
                // calls turn.
                if ((stateFlags & 0x200000) != 0) {
                    // Turn in 32-unit steps the shorter way round.
                    int kx = facing - heading;
                    int ky = heading - facing;
                    if (kx < 0) {
                        kx += 256;
                    }
                    if (ky < 0) {
                        ky += 256;
                    }
                    // kx measures the gap going down from facing and ky going up, both wrapped
                    // into 0..255. For facing 224 and heading 32, kx is 192 and ky 64, so facing
                    // grows by 32 and wraps to 0.
                    if (kx < ky) {
                        facing -= 32;
                    } else {
                        facing += 32;
                    }
                } else {
                    stateFlags |= 0x200000;
                }
            } else {
                stateFlags &= ~0x200000;
            }
        }
        facing = EffectScene.normalizeAngle(facing);
        // facing >> 5 maps 0..255 onto 8 directions, e.g. 200 gives column 6.
        orientation = EffectScene.frameTable[facing >> 5];
        refreshView(true);
        if ((stateFlags & 0x80000) != 0) {
            // While 0x80000 is set, one of two fixed rows replaces the kind's rows: 95 for
            // turnBias 64 and 96 otherwise.
            int row = turnBias == 64 ? 95 : 96;
            frame = EffectScene.frameTable[row * 8 + (facing >> 5)];
        } else {
            frame = EffectScene.frameTable[frameBase + (stage * 2 + phase) * 8 + (facing >> 5)];
        }
        if (anim != frame || (stateFlags & 0x40000) != 0) {
            setFrame(frame);
            if ((stateFlags & 0x8000) == 0 && side != 1) {
                playAnim(animFrame);
            }
            // Clearing 0x40000 and 0x8000 makes both the forced refresh and the held animation
            // last for one frame change.
            stateFlags &= ~0x48000;
        }
    }

    /**
     * Without force, kind 14 becomes the kind stored in saveData[43] and reloads its record. Any
     * other call starts a 160-tick flash with rings, which moveAlongPath counts down and during
     * which access ignores hits on the player.
     */
    public void transform(boolean force) {
        if (kind == 14 && !force) {
            kind = EffectScene.saveData[43];
            reset();
            stateFlags &= ~4;
        } else {
            flashTimer = 160;
            stateFlags |= 0x800000;
            initEffects();
        }
    }

    /**
     * Tests the point one pixel ahead along heading (256 in fixed point) with GameCore.hitTest. A
     * trigger hit sets EffectScene.pendingHint; a zone hit stores the zone in saveData[1] and,
     * when c is true, also in saveData[48], frames that object's box with the cursor and starts an
     * effect. With fatigue above 0 and c true, the zone counts only when 0x20000 is set and
     * subtracting 21 brings fatigue to 0, so from 21 or less.
     */
    public void attack(boolean c) {
        int ok;
        int fx, fy;
        ok = 1;
        fx = coords[0] + FixedMath.cosScaled(256L, heading);
        fy = coords[1] + FixedMath.sinScaled(256L, heading);
        if (GameCore.hitTest(fx, fy, fx, fy) != 0) {
            if (GameCore.hitTrigger != -1 && (EffectScene.flags & 0x10) == 0) {
                // Trigger ids keep their low 12 bits and are moved up by 194 to form the flag id
                // given to readFlag; the hint is cancelled when useSlot succeeds, and otherwise a
                // set flag marks the range.
                EffectScene.pendingHint = (GameCore.hitTrigger & 0xfff) + 194;
                if (GameCore.useSlot(EffectScene.saveData, EffectScene.pendingHint - 194, 0, 1, EffectScene.gateLimit)) {
                    EffectScene.pendingHint = -1;
                } else if (EffectScene.readFlag(EffectScene.pendingHint)) {
                    GameCore.markRange(EffectScene.saveData, EffectScene.pendingHint - 194, 0, 1, EffectScene.gateLimit);
                }
            }
            // Zone hits count only while saveData[29] is 0; kill lowers it by one for each side 2
            // unit.
            if (EffectScene.saveData[29] == 0) {
                short zone = (short) (GameCore.hitZone & 0xffff);
                if (zone != -1) {
                    if (fatigue > 0 && c) {
                        if ((stateFlags & 0x20000) != 0) {
                            if (!adjustFatigue(-21)) {
                                ok = 0;
                            }
                        } else {
                            ok = 0;
                        }
                    }
                    if (ok != 0) {
                        if (c) {
                            if (EffectScene.levelIndex == 28) {
                                EffectScene.flags |= 0x4000000;
                            }
                            // The stored value is the zone's low 9 bits minus 92, cast to a byte:
                            // zone 261 stores 169, which reads back as -87.
                            EffectScene.saveData[1] = EffectScene.saveData[48] = (byte) ((zone & 0x1ff) - 92);
                        } else {
                            EffectScene.saveData[1] = (byte) ((zone & 0x1ff) - 92);
                        }
                        if (c) {
                            // The high 16 bits of hitZone index a 5-int object record; entries 1
                            // to 4 give the left, top, right and bottom of the box the cursor
                            // frames. The colour test below uses the scaled index, so object 3
                            // compares 15 with levelIndex.
                            int index = (short) (GameCore.hitZone >> 16 & 0xffff) * 5;
                            if ((index & 0x1ff) < EffectScene.levelIndex) {
                                EffectScene.gradientSeed = 65535;
                                EffectScene.gradientStep = 16777215;
                            } else {
                                EffectScene.gradientSeed = 16711680;
                                EffectScene.gradientStep = 16776960;
                            }
                            index++;
                            EffectScene.cursorX = GameCore.objectData[index++];
                            EffectScene.cursorY = GameCore.objectData[index++];
                            EffectScene.boxWidth = GameCore.objectData[index++] - EffectScene.cursorX;
                            EffectScene.boxHeight = GameCore.objectData[index++] - EffectScene.cursorY;
                            // clampX and clampY take fixed-point input, hence the shifts on either
                            // side.
                            EffectScene.cursorX = GameCore.clampX(0, EffectScene.cursorX << 8) >> 8;
                            EffectScene.cursorY = GameCore.clampY(0, EffectScene.cursorY << 8) >> 8;
                            if (EffectScene.levelIndex == 25 && EffectScene.saveData[48] == 0) {
                                EffectScene.startEffect(3);
                            } else {
                                EffectScene.startEffect(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds m and clamps fatigue to 0..255, returning true only when the change lands on the limit
     * it moves towards. From 240, +16 gives 255 and true; from 10, -21 gives 0 and true; from 100,
     * +16 gives 116 and false. At 255 a further positive m returns true again.
     */
    public boolean adjustFatigue(int m) {
        boolean ok;
        ok = false;
        fatigue += m;
        if (fatigue >= 255) {
            fatigue = 255;
            if (m > 0) {
                ok = true;
            }
        } else if (fatigue <= 0) {
            fatigue = 0;
            if (m < 0) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * One game tick, returning 0 on every path. Dead units (0x200) stop at once. Otherwise fatigue
     * recovers, the side's controller runs, the firing cycle moves through phases 0 and 1, the
     * frame is refreshed, and on the animation's event frame projectiles are created.
     */
    public int update() {
        if ((stateFlags & 0x200) != 0) {
            return 0;
        }
        // prepare runs only while bits 0x2 and 0x4 are both clear; pulse sets 0x4 when too many
        // slots are live.
        if ((stateFlags & 6) == 0) {
            prepare();
            animFrame = step;
        }
        if (stunTimer > 0) {
            stunTimer--;
            stateFlags ^= 0x1000;
        }
        // Fatigue recovers 16 a tick except for side 1 units with live rings and for kind 7 once
        // full. Kind 14 stays frozen, only turning its frame, until the first fill: from 0 that
        // takes 16 ticks.
        if (((stateFlags & 0x10000) == 0 || side != 1) && (kind != 7 || (stateFlags & 0x20000) == 0)) {
            if (adjustFatigue(16)) {
                stateFlags |= 0x20000;
            } else if (kind == 14 && (stateFlags & 0x20000) == 0) {
                updateFacing();
                return 0;
            }
        }
        if (side != 1) {
            if (side == 0) {
                // In game state 1 ammo halves each tick and fatigue follows it: after halving,
                // ammo 50 with maxCharge 100 gives 255 - 127 = 128.
                if (EffectScene.gameState == 1) {
                    EffectScene.ammo >>= 1;
                    fatigue = 255 - 255 * EffectScene.ammo / GameCore.maxCharge;
                }
                moveAlongPath();
                // 0x20 records that none of the key bits in 0xbf are held.
                if ((GameCore.keysHeld & 0xbf) == 0) {
                    stateFlags |= 0x20;
                } else {
                    stateFlags &= ~0x20;
                }
                if (EffectScene.gameState != 1 && (stateFlags & 0x100) == 0) {
                    attack(true);
                }
            } else {
                updateTarget();
            }
            // A shot starts when the request (0x2000) and ready (0x100000) bits are both set and
            // either slot count 0 is below record entry 3 or a non-player unit has charged past
            // stage 0.
            if ((stateFlags & 0x102000) == 0x102000 && (EffectScene.slotCounts[0] < EffectScene.frameOffsets[tableOffset + 3] || side != 0 && stage > 0)) {
                idleTicks = 0;
                idleLimit = EffectScene.frameOffsets[tableOffset + 5];
                // A request made while already in phase 1 restarts the shot with stage 0 instead.
                if (phase == 1) {
                    stage = 0;
                } else {
                    phase = 1;
                }
                stateFlags |= 0x48000;
                stateFlags &= ~0x102000;
            } else if (phase == 1) {
                if (Actor.isFinished(this)) {
                    phase = 0;
                    stateFlags |= 0x8000;
                    stage = 0;
                    stateFlags |= 0x100000;
                }
            } else if (phase == 0) {
                // Idle ticks count only below the top stage and, for side 0, only from stage 1 on;
                // moveAlongPath lifts the player out of stage 0.
                if (stage < EffectScene.frameOffsets[tableOffset + 2] && (stage > 0 || side != 0)) {
                    idleTicks++;
                }
                if (idleTicks >= idleLimit) {
                    advanceStage();
                }
            }
        } else {
            updateState();
        }
        updateFacing();
        // Projectiles are created on the animation's event frame in phase 1: side 0 calls shoot,
        // other sides except 1 call pulse.
        if (phase == 1 && isEventFrame(this) && side != 1) {
            if (side == 0) {
                shoot();
            } else {
                pulse();
            }
        }
        // 0x800 marks a hit for one tick only; updateState reads it before this clears it.
        stateFlags &= ~0x800;
        return 0;
    }

    /**
     * Player movement for one tick: runs the flash and rings, checks whether the unit is blocked,
     * reads the turn keys, then recoils, moves by the kind's step or stands. The unit moves only
     * while a turn key is active and facing has caught up with heading, travelling at heading +
     * turnBias, a quarter turn either way.
     */
    public void moveAlongPath() {
        boolean turning = false;
        if ((stateFlags & 0x800000) != 0) {
            // The flash timer runs down only in game state 2 while scene bits 0x3000800 are clear;
            // 0x800000 ends only once both the timer and the rings are done.
            if (EffectScene.gameState == 2 && (EffectScene.flags & 0x3000800) == 0) {
                flashTimer--;
            }
            if ((stateFlags & 0x10000) != 0) {
                updateEffects();
            } else {
                initEffects();
            }
            if (flashTimer <= 0) {
                flashTimer = 0;
                if ((stateFlags & 0x10000) == 0) {
                    stateFlags &= ~0x800000;
                }
            }
        }
        if ((stateFlags & 0x100) == 0) {
            int probe;
            // Below tile cost 5 the current tile is checked. Otherwise the tile one pixel back on
            // each axis against heading is checked, an axis whose component is 0 not being
            // stepped, and a cost of 5 or more there blocks the unit.
            if (tileCost < 5) {
                probe = sector;
            } else {
                // Check the tile one step behind the current heading.
                int dx = FixedMath.cosScaled(256L, heading);
                int dy = FixedMath.sinScaled(256L, heading);
                int stepX;
                if (dx > 0) {
                    stepX = 256;
                } else if (dx < 0) {
                    stepX = -256;
                } else {
                    stepX = 0;
                }
                int stepY;
                if (dy > 0) {
                    stepY = 256;
                } else if (dy < 0) {
                    stepY = -256;
                } else {
                    stepY = 0;
                }
                probe = EffectScene.tileIndexAt(coords[0] - stepX, coords[1] - stepY, 20);
                if (EffectScene.tileCostAt(coords[0] - stepX, coords[1] - stepY, 20) >= 5) {
                    stateFlags |= 0x100;
                }
            }
            // An occupied tile at the probe also blocks; a negative probe is skipped before
            // occupancy is indexed.
            if (probe >= 0 && EffectScene.occupancy[probe] > 0) {
                stateFlags |= 0x100;
            }
        }
        int testHeading;
        // With saveData[47] equal to 2 the key masks are those for heading 192 whatever the unit's
        // heading.
        if (EffectScene.saveData[47] != 2) {
            testHeading = heading;
        } else {
            testHeading = 192;
        }
        // frameTable from 776 holds 8 masks that set turnBias -64, then 8 that set +64, one per
        // heading direction; heading 64 reads entries 778 and 786.
        int maskIndex = 776 + (testHeading >> 5);
        short leftMask = EffectScene.frameTable[maskIndex + 0];
        short rightMask = EffectScene.frameTable[maskIndex + 8];
        // The -64 mask wins when both are active, and a key held or pressed this tick both count.
        if ((GameCore.keysHeld & leftMask) == 0 && (GameCore.keysPressed & leftMask) == 0) {
            if ((GameCore.keysHeld & rightMask) != 0 || (GameCore.keysPressed & rightMask) != 0) {
                turnBias = 64;
                turning = true;
            }
        } else {
            turnBias = -64;
            turning = true;
        }
        // Blocked units recoil instead of moving and lose the 0x80000 turn frames.
        if ((stateFlags & 0x100) != 0) {
            recoil();
            stateFlags &= ~0x80000;
            stateFlags |= 0x8000;
        } else if (turning && facing == heading) {
            if (kind == 14) {
                if (phase == 0) {
                    stateFlags |= 0x88000;
                } else {
                    stateFlags &= ~0x80000;
                    stateFlags |= 0x8000;
                }
            }
            moveBy(EffectScene.frameOffsets[tableOffset + 7]);
        } else {
            stateFlags &= ~0x80000;
            if (kind == 14) {
                stateFlags |= 0x8000;
            }
        }
        // Each tick at stage 0 with slot count 0 below record entry 3 raises the stage to 1, so
        // idleTicks can start counting in update.
        if (stage == 0 && EffectScene.slotCounts[0] < EffectScene.frameOffsets[tableOffset + 3]) {
            advanceStage();
        }
        // Key bit 1 pressed requests a shot, except in game state 1 or while scene bits 0x1000800
        // are set.
        if (EffectScene.gameState != 1 && (EffectScene.flags & 0x1000800) == 0 && (GameCore.keysPressed & 1) != 0) {
            stateFlags |= 0x2000;
        }
        // Recaching after the move keeps moveBy and the blocked check on the tile the unit now
        // stands on.
        tileCost = EffectScene.tileCostAt(coords[0], coords[1], 20);
        sector = EffectScene.tileIndexAt(coords[0], coords[1], 20);
        cellDirection = EffectScene.GetCellDirection(sector);
    }

    /**
     * Turns a non-player unit to face the level's target point and, for kinds other than 7 while
     * formationStep bit 0x40000 is clear and not firing, may request a shot. The roll's range
     * grows with saveData[29] and shrinks with saveData[28]: fireChance 64 with both at 1 gives
     * randomRange(0, 128), and only a result of 0 requests a shot.
     */
    public void updateTarget() {
        int base = 209 + 6 * EffectScene.levelIndex;
        facing = FixedMath.angleOf((EffectScene.frameOffsets[base + 0] << 8) - coords[0], (EffectScene.frameOffsets[base + 1] << 8) - coords[1]);
        if (kind != 7 && (EffectScene.formationStep & 0x40000) == 0 && phase != 1) {
            if (phase == 0 && GameCore.randomRange(0, (EffectScene.fireChance + 192 * EffectScene.saveData[29]) / (1 + EffectScene.saveData[28])) == 0) {
                stateFlags |= 0x2000;
            }
            return;
        }
    }

    /**
     * Side 1 controller. Normally the unit is drawn and shows phase 1 for the tick after a hit,
     * phase 0 otherwise. With 0x400 set it stays in phase 2 and, once hitCount is down to 1,
     * blinks by toggling the draw bit each tick. Kind 18 also advances its rings here.
     */
    public void updateState() {
        if ((stateFlags & 0x400) == 0) {
            stateFlags |= 1;
            if ((stateFlags & 0x800) == 0) {
                phase = 0;
            } else {
                phase = 1;
            }
        } else {
            if (hitCount <= 1) {
                stateFlags ^= 1;
            }
            phase = 2;
        }
        if (kind == 18 && (stateFlags & 0x10000) != 0) {
            updateEffects();
        }
    }

    /**
     * type indexes actionTable (17 bytes per entry, byte 15 holds flags). -1 means no action and
     * type 17 is fatal.
     */
    public void access(int type, int hitAngle) {
        // fatal is passed on to kill, which then gives tryAllocSlot 8 instead of 7; for side 2
        // kinds other than 7 it also kills at once, whatever the kind.
        boolean fatal = type == 17;
        byte action;
        if (type != -1) {
            // Byte 15 of the entry is the action value that side 1 tests for bit 0x80 and for the
            // value 45.
            action = EffectScene.actionTable[type * 17 + 15];
        } else {
            action = 0;
        }
        if (side == 0) {
            // For the player, type 6 adds one to the 32-bit counter at saveData[31], advances
            // saveData[30] while scene bits 0x1000800 are clear, and scores 10 points with a
            // popup.
            if (type == 6) {
                int count = GameCore.readInt(EffectScene.saveData, 31);
                count++;
                GameCore.writeInt(EffectScene.saveData, 31, count);
                if ((EffectScene.flags & 0x1000800) == 0) {
                    EffectScene.saveData[30]++;
                    if (EffectScene.saveData[30] >= 32) {
                        EffectScene.saveData[30] = 0;
                        EffectScene.resetSprites(false);
                    }
                }
                // saveData[30] counts 0..31 and wraps to 0, calling resetSprites. paintHud draws
                // it as a bar up to 28 px.
                addProgress(true, 1, 10);
            } else if ((stateFlags & 0x800000) == 0) {
                // Any other hit outside the flash spawns a slot at the unit along hitAngle and
                // marks the hit. A unit not yet kind 14 becomes kind 14 and starts a flash, during
                // which further hits are ignored; a hit on kind 14 outside the flash kills it.
                EffectScene.tryAllocSlot(coords[0], coords[1], 0, hitAngle, 2560, 0, 9, 1);
                stateFlags |= 0x800;
                if ((EffectScene.buttonFlags & 2) != 0) {
                    FixedMath.playTone(GameCanvas.display, 30, 1);
                }
                if (kind != 14) {
                    EffectScene.setPendingState(true, 1);
                    EffectScene.flags |= 0x40000;
                    kind = 14;
                    reset();
                    transform(true);
                    stateFlags &= ~4;
                } else {
                    kill(false);
                }
            }
        } else if (side == 2) {
            // Side 2: the hit is marked for a tick, and the distance bonus below is measured to
            // the player in actors[0].
            stateFlags |= 0x800;
            UnitSprite player = (UnitSprite) EffectScene.actors[0];
            if (kind != 7) {
                EffectScene.tryAllocSlot(coords[0], coords[1], 0, hitAngle, 2560, 0, 9, 1);
                // Kind counts down by one per hit, reloading the lower kind's record; the unit
                // dies when kind drops below 0 or the hit is fatal.
                kind--;
                stateFlags &= ~4;
                if (kind >= 0 && !fatal) {
                    addProgress(false, 0, 10);
                    // Ability 0x10 scatters 8 shots 32 steps apart, a full circle, from coords
                    // plus offsets[12] and offsets[13]; their speed rises by 10 per step of
                    // saveData[28].
                    if ((abilityFlags & 0x10) != 0) {
                        for (int i = 0; i < 8; i++) {
                            EffectScene.tryAllocSlot(coords[0] + offsets[12], coords[1] + offsets[13], 0, i * 32, 160 + 10 * EffectScene.saveData[28], 0, 3, 1);
                        }
                    }
                    reset();
                } else {
                    kind = 0;
                    kill(fatal);
                    // The bonus is the pixel distance to the player times 5 over maxCharge, plus
                    // 1, scoring 100 per point: 60 pixels with maxCharge 100 gives 3, so bonus 4
                    // and 400 points.
                    int bonus = (distanceBetween(coords[0], coords[1], player.coords[0], player.coords[1]) >> 8) * 5 / GameCore.maxCharge;
                    bonus++;
                    addProgress(true, bonus, 100 * bonus);
                }
            } else {
                // Kind 7 scores the same distance bonus on every hit and dies only once hits of 16
                // each drain its fatigue to 0; the extra slot appears only on tiles of cost 5 or
                // more.
                int bonus = (distanceBetween(coords[0], coords[1], player.coords[0], player.coords[1]) >> 8) * 5 / GameCore.maxCharge;
                bonus++;
                int points = 100 * bonus;
                if (EffectScene.tileCostAt(coords[0], coords[1], 20) >= 5) {
                    EffectScene.tryAllocSlot(coords[0], coords[1], 0, GameCore.randomRange(128, 256), 1280, 0, 6, 1);
                }
                addProgress(true, bonus, points);
                if (adjustFatigue(-16)) {
                    kill(fatal);
                }
            }
        } else {
            // Side 1: actions with bit 0x80 raise hitCount, and reaching 3 enters the 0x400 state;
            // spawn starts hitCount at 1, so two such hits do it. In that state phase 2 reacts by
            // kind. Other actions only matter in the 0x400 state, where action 45 on kinds 15 and
            // 16 lowers hitCount and type -1 zeroes it for kind 15.
            if ((action & 0x80) != 0) {
                if ((stateFlags & 0x400) == 0) {
                    hitCount++;
                    stunTimer = 1;
                } else if (phase == 2) {
                    if (kind == 17) {
                        // Snaps to 32 and fans three shots around it. For example, hitAngle 70 becomes
                        // 64, giving 32, 64 and 96.
                        int angle = hitAngle >> 5 << 5;
                        angle -= 32;
                        for (int i = 0; i < 3; i++) {
                            int shotAngle = EffectScene.normalizeAngle(angle + i * 32);
                            int part = shotAngle / 32;
                            // packedOffset holds a pixel offset with x in the high 16 bits and y
                            // in the signed low 16 bits, each shifted to fixed point; each shot
                            // leaves from the offset for its direction, shotAngle / 32.
                            EffectScene.tryAllocSlot(coords[0] + (packedOffset(part) >> 16 << 8), coords[1] + ((short) packedOffset(part) << 8), 0, shotAngle, 1280, 0, 0, 1);
                        }
                        hitCount--;
                    } else if (kind == 18) {
                        if ((stateFlags & 0x10000) == 0) {
                            fatigue = 0;
                            stateFlags &= ~0x20000;
                            initEffects();
                            hitCount--;
                        }
                    } else {
                        stunTimer = 1;
                    }
                }
                // Kind 17 gets 10 hits to wear down instead of 3.
                if (hitCount >= 3 && (stateFlags & 0x400) == 0) {
                    stateFlags |= 0x400;
                    if (kind == 17) {
                        hitCount = 10;
                    }
                }
            } else if ((stateFlags & 0x400) != 0) {
                stunTimer = 1;
                if (action == 45 && (kind == 15 || kind == 16)) {
                    hitCount--;
                } else if (type == -1 && kind == 15) {
                    hitCount = 0;
                }
            }
            // hitCount at 0 or below ends the 0x400 state; otherwise the hit is marked, so
            // updateState shows phase 1 for a tick.
            if (hitCount <= 0) {
                stateFlags &= ~0x400;
                phase = 0;
            } else {
                stateFlags |= 0x800;
            }
        }
    }

    /**
     * Acts once per unit, since 0x200 returns at once on later calls. It flashes the scene white,
     * lowers saveData[29] for side 2 and starts the next round when it reaches 0, restarts the
     * level for side 0, and spawns the death slot, passing 8 when fatal and 7 otherwise.
     */
    public void kill(boolean fatal) {
        if ((stateFlags & 0x200) != 0) {
            return;
        }
        EffectScene.flashColor = 0xffffff;
        EffectScene.flags |= 0x40000;
        if (side == 2) {
            EffectScene.saveData[29]--;
            if (EffectScene.saveData[29] == 0) {
                EffectScene.prepareNextRound();
            }
        } else if (side == 0) {
            EffectScene.retryLevel();
            EffectScene.setPendingState(true, 1);
        }
        EffectScene.tryAllocSlot(coords[0], coords[1], 0, 0, 0, 0, fatal ? 8 : 7, 1);
        stateFlags |= 0x200;
    }

    /**
     * Raises stage by one up to record entry 2 and forces a frame refresh. Below the top, the next
     * idle wait grows linearly as entry 5 times (stage + 1): base 30 gives 60 ticks for stage 1
     * and 90 for stage 2. At the top stage idleTicks and idleLimit are left unchanged.
     */
    public void advanceStage() {
        if (stage < EffectScene.frameOffsets[tableOffset + 2]) {
            stateFlags |= 0x48000;
            stage++;
            if (stage < EffectScene.frameOffsets[tableOffset + 2]) {
                idleLimit = EffectScene.frameOffsets[tableOffset + 5] * (stage + 1);
                idleTicks = 0;
            }
        }
    }

    /**
     * Player shot: one projectile per point of pointCount, each starting at that point's packed
     * offset. With ability 0x40 they fan out 8 steps apart around facing; otherwise all travel
     * along facing.
     */
    public void shoot() {
        if ((EffectScene.buttonFlags & 2) != 0) {
            FixedMath.playTone(GameCanvas.display, 30, 1);
        }
        int count = pointCount;
        int spacing;
        // Start angle of the fan. With orientation 0, 4 points and facing 64 it is 56, giving 56,
        // 64, 72 and 80; with orientation non-zero it is 48 and the spread index runs back from
        // count, giving 80, 72, 64 and 56.
        if (orientation != 0) {
            spacing = facing - 4 * count;
        } else {
            spacing = facing - 4 * (count >> 1);
        }
        int speed = EffectScene.frameOffsets[tableOffset + 4];
        for (int i = 0; i < count; i++) {
            int dx = packedOffset(i) >> 16 << 8;
            int dy = (short) packedOffset(i) << 8;
            if ((abilityFlags & 0x40) != 0) {
                int spread;
                if (orientation != 0) {
                    spread = count - i;
                } else {
                    spread = i;
                }
                EffectScene.tryAllocSlot(coords[0] + dx, coords[1] + dy, 0, spacing + spread * 8, 1280, 0, speed, EffectScene.frameOffsets[tableOffset + 6]);
            } else {
                // Record entry 4 equal to 16 scales the shot by stage: stage 2 gives (6 << 8) / 2
                // * 20 / 16 = 960 as the fifth argument and stage << 1 = 4 as the last, where
                // other values use 1280 and record entry 6.
                EffectScene.tryAllocSlot(coords[0] + dx, coords[1] + dy, 0, facing, speed != 16 ? 1280 : (stage * 3 << 8) / 2 * 20 / 16, 0, speed,
                        speed != 16 ? EffectScene.frameOffsets[tableOffset + 6] : stage << 1);
            }
        }
    }

    /**
     * Non-player shot. If slot count 1 plus this unit's points would exceed 12, bit 0x4 is set and
     * nothing fires, which also pauses prepare in update. Otherwise each point on a tile of cost 5
     * or more fires one projectile aimed by the first matching ability bit, and ability 0x20 adds
     * a fan of four.
     */
    public void pulse() {
        UnitSprite player = (UnitSprite) EffectScene.actors[0];
        int speedBonus = EffectScene.saveData[28] * 10;
        int count = pointCount;
        if (EffectScene.slotCounts[1] + count > 12) {
            stateFlags |= 4;
        } else {
            stateFlags &= ~4;
            // The loop runs count down to 1 and reads packedOffset(count + 1), so points 2 to
            // count + 1 are used; with count 0 it still runs once, on point 1.
            do {
                int px = coords[0] + (packedOffset(count + 1) >> 16 << 8);
                int py = coords[1] + ((short) packedOffset(count + 1) << 8);
                if (EffectScene.tileCostAt(px, py, 20) >= 5) {
                    // Ability bits are tried in the order 1, 2, 4, 8, 0x80 and only the first one
                    // set fires; each adds speedBonus (10 per step of saveData[28]) to its base
                    // speed.
                    if ((abilityFlags & 1) != 0) {
                        int dx = player.coords[0] - coords[0];
                        int dy = player.coords[1] - coords[1];
                        int angle;
                        // Bit 1 aims along the axis on which the player is farther away: the
                        // player 30 pixels left and 10 up gives 128.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {
                                angle = 128;
                            } else {
                                angle = 0;
                            }
                        } else if (dy <= 0) {
                            angle = 192;
                        } else {
                            angle = 64;
                        }
                        EffectScene.tryAllocSlot(px, py, 0, angle, 160 + speedBonus, 0, 3, EffectScene.frameOffsets[tableOffset + 6]);
                    } else if ((abilityFlags & 2) != 0) {
                        // Bit 2 aims at the player rounded down to a multiple of 32, so 70 fires
                        // at 64; bit 4 aims exactly and bit 8 fires straight away from the player.
                        EffectScene.tryAllocSlot(px, py, 0, FixedMath.angleOf(player.coords[0] - coords[0], player.coords[1] - coords[1]) >> 5 << 5, 160 + speedBonus, 0, 3,
                                EffectScene.frameOffsets[tableOffset + 6]);
                    } else if ((abilityFlags & 4) != 0) {
                        EffectScene.tryAllocSlot(px, py, 0, FixedMath.angleOf(player.coords[0] - coords[0], player.coords[1] - coords[1]), 240 + speedBonus, 0, 3, EffectScene.frameOffsets[tableOffset + 6]);
                    } else if ((abilityFlags & 8) != 0) {
                        EffectScene.tryAllocSlot(px, py, 0, FixedMath.angleOf(coords[0] - player.coords[0], coords[1] - player.coords[1]), 240 + speedBonus, 0, 5, EffectScene.frameOffsets[tableOffset + 6]);
                    } else if ((abilityFlags & 0x80) != 0) {
                        EffectScene.tryAllocSlot(px, py, 0, facing, 320 + speedBonus, 0, 4, EffectScene.frameOffsets[tableOffset + 6]);
                    }
                }
            } while (--count > 0);
            // The 0x20 fan skips i = 2 and fires at facing + 64 plus 21, 42, 84 and 105; the tile
            // check uses the same point each time.
            if ((abilityFlags & 0x20) != 0) {
                for (int i = 0; i < 5; i++) {
                    if (i != 2 && EffectScene.tileCostAt(coords[0] + offsets[12], coords[1] + offsets[13], 20) >= 5) {
                        EffectScene.tryAllocSlot(coords[0] + offsets[12], coords[1] + offsets[13], 0, EffectScene.normalizeAngle(facing + 64 + (1 + i) * 21), 960 + speedBonus, 0, 4,
                                EffectScene.frameOffsets[tableOffset + 6]);
                    }
                }
            }
        }
    }

    /**
     * Adds points to scores[0], capped at 999999, and keeps scores[1] as the highest value seen.
     * When a call lifts scores[0] from below scores[1] to at least it, activeCount resets and
     * scene bit 0x40000000 is set. With popup, a slot carrying bonus << 8 appears at the unit,
     * angled by the player's facing rounded down to a multiple of 64.
     */
    public void addProgress(boolean popup, int bonus, int points) {
        UnitSprite player = (UnitSprite) EffectScene.actors[0];
        if (popup) {
            EffectScene.tryAllocSlot(coords[0], coords[1], 4, player.facing & ~0x3f, bonus << 8, 0, 13, 0);
        }
        int previous = EffectScene.scores[0];
        EffectScene.scores[0] += points;
        if (EffectScene.scores[0] >= 999999) {
            EffectScene.scores[0] = 999999;
        }
        if (previous < EffectScene.scores[1] && EffectScene.scores[0] >= EffectScene.scores[1]) {
            EffectScene.activeCount = 0;
            EffectScene.flags |= 0x40000000;
        }
        if (EffectScene.scores[0] >= EffectScene.scores[1]) {
            EffectScene.scores[1] = EffectScene.scores[0];
        }
    }

    /**
     * Starts four rings at the unit's pixel position and sets 0x10000 so updateEffects and paint
     * pick them up. Player rings start at radius 1 and others at 6, and the growth per tick falls
     * from ring to ring as 5, 4, 3 and 2, so they spread apart. Non-player rings also flash the
     * scene white.
     */
    public void initEffects() {
        int delta;
        if (side != 0) {
            EffectScene.flashColor = 0xffffff;
            EffectScene.flags |= 0x40000;
            delta = 5;
        } else {
            delta = 5;
        }
        stateFlags |= 0x10000;
        int centerX = coords[0] >> 8;
        int centerY = coords[1] >> 8;
        for (int i = 0; i < 32; i += 8) {
            effects[i + 0] = (short) centerX;
            effects[i + 1] = (short) centerY;
            if (side != 0) {
                effects[i + 2] = 6;
            } else {
                effects[i + 2] = 1;
            }
            effects[i + 4] = 1;
            effects[i + 3] = (short) delta;
            if (--delta <= 1) {
                delta = 1;
            }
        }
    }

    /**
     * Grows each live ring by its delta, ending it past radius 20 for the player or 200 for
     * others; player ring 0 grows 1, 6, 11, 16, 21 and ends on its fourth tick. A ring still in
     * range stuns each living actor in slots 5 to 33 that carries bit 0x8 and whose pixel centre
     * lies within it. Every ring live at the start of the tick, including one that just ended,
     * clears effect slots 12 to 23 inside its radius.
     */
    public void updateEffects() {
        int max;
        if (side == 0) {
            max = 20;
        } else {
            max = 200;
            EffectScene.flags |= 0x800000;
        }
        int active = 0;
        for (int i = 0; i < 32; i += 8) {
            if (effects[i + 4] != 0) {
                effects[i + 2] += effects[i + 3];
                if (effects[i + 2] > max) {
                    effects[i + 4] = 0;
                } else {
                    active++;
                    for (int j = 5; j < 34; j++) {
                        UnitSprite target = (UnitSprite) EffectScene.actors[j];
                        if ((target.stateFlags & 8) != 0 && (target.stateFlags & 0x200) == 0) {
                            int tx = target.coords[0] >> 8;
                            int ty = target.coords[1] >> 8;
                            int dx = effects[i + 0] - tx;
                            int dy = effects[i + 1] - ty;
                            // Squared pixel distances are compared, so no square root is needed.
                            if (dx * dx + dy * dy <= effects[i + 2] * effects[i + 2]) {
                                target.stunTimer = 4;
                            }
                        }
                    }
                }
                for (int j = 12; j < 24; j++) {
                    if (EffectScene.effectAttrs[j] != -1) {
                        int tx = EffectScene.effectPos[j * 2 + 0] >> 8;
                        int ty = EffectScene.effectPos[j * 2 + 1] >> 8;
                        int dx = effects[i + 0] - tx;
                        int dy = effects[i + 1] - ty;
                        if (dx * dx + dy * dy <= effects[i + 2] * effects[i + 2]) {
                            // Bits 19 to 23 of the slot's attributes index actionTable, whose byte
                            // 1 names the slotCounts entry to lower, keeping the count in step
                            // with the freed slot.
                            int actionIndex = EffectScene.effectAttrs[j] >> 19 & 0x1f;
                            byte slotType = EffectScene.actionTable[actionIndex * 17 + 1];
                            EffectScene.tryAllocSlot(tx << 8, ty << 8, 0, 0, 0, 0, 12, 1);
                            EffectScene.effectAttrs[j] = -1;
                            EffectScene.slotCounts[slotType]--;
                        }
                    }
                }
            }
        }
        // Rings stop when none are left, or for non-player units when scene bits 0x1000800 are
        // set; non-player units then drop scene bit 0x800000 and lift the stun of actors 5 to 33
        // that carry bit 0x8.
        if (active == 0 || (EffectScene.flags & 0x1000800) != 0 && side != 0) {
            stateFlags &= ~0x10000;
            if (side != 0) {
                EffectScene.flags &= ~0x800000;
                for (int i = 5; i < 34; i++) {
                    UnitSprite target = (UnitSprite) EffectScene.actors[i];
                    if ((target.stateFlags & 8) != 0) {
                        target.stunTimer = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws each live ring around the sprite's current screen position moved by record entry 9
     * along facing, not around the ring's stored centre. Ring 0 is drawn as 4 nested circles 1
     * pixel apart and ring 3 as one, each blended from white towards yellow by line << 8.
     */
    public void paintEffects(Graphics g) {
        int index = 0;
        int ring = 0;
        while (index < 32) {
            if (effects[index + 4] != 0) {
                int r = effects[index + 2];
                int x = GameCore.offsetX + FixedMath.cosScaled(EffectScene.frameOffsets[tableOffset + 9], facing) + GameCore.toScreenX(0, coords[0] >> 8);
                int y = GameCore.offsetY + FixedMath.sinScaled(EffectScene.frameOffsets[tableOffset + 9], facing) + GameCore.toScreenY(0, coords[1] >> 8);
                int line = 0;
                while (line < 4 - ring) {
                    g.setColor(GameCore.blendColor(16777215, 16776960, line << 8));
                    g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
                    line++;
                    r--;
                }
            }
            index += 8;
            ring++;
        }
    }

    /**
     * Formation step driven by EffectScene.formationStep. With testOnly true it only tests the target tile and
     * returns false when its cost is below 5. With testOnly false it commits the move. The return value
     * is false only while 0x400 is pulling the radius in and the radius is still above 0.
     */
    public boolean tryMove(int speed, boolean testOnly) {
        boolean canFire = true;
        int nextHeading = heading;
        // step converts speed by 20/16: speed 256 gives 320.
        int step = speed * 20 / 16;
        int nextDistance = distance;
        UnitSprite player = (UnitSprite) EffectScene.actors[0];
        int centerX = coords[12];
        int centerY = coords[13];
        if ((EffectScene.formationStep & 0x8000) != 0) {
            // Glide back to the home position.
            if (Math.abs(coords[0] - coords[10]) <= 320) {
                coords[0] = coords[10];
            } else {
                coords[0] -= coords[0] - coords[10] >> 3;
            }
            if (Math.abs(coords[1] - coords[11]) <= 320) {
                coords[1] = coords[11];
            } else {
                coords[1] -= coords[1] - coords[11] >> 3;
            }
            return true;
        }
        // Bits 1 and 2 slide the centre along x, 8 and 4 along y, and 0x100 and 0x200 grow or
        // shrink the radius, each by step.
        if ((EffectScene.formationStep & 1) != 0) {
            centerX += step;
        } else if ((EffectScene.formationStep & 2) != 0) {
            centerX -= step;
        }
        if ((EffectScene.formationStep & 8) != 0) {
            centerY -= step;
        } else if ((EffectScene.formationStep & 4) != 0) {
            centerY += step;
        }
        if ((EffectScene.formationStep & 0x200) != 0) {
            nextDistance = distance - step;
        } else if ((EffectScene.formationStep & 0x100) != 0) {
            nextDistance = distance + step;
        } else if ((EffectScene.formationStep & 0x400) != 0) {
            if (nextDistance > 0) {
                nextDistance -= step;
            }
            if (nextDistance <= 0) {
                nextDistance = 0;
            } else {
                canFire = false;
            }
        }
        // 0x10000 turns one way when the player's pixel x is greater than half of mapInfo[4] and
        // the other way when smaller; 0x10 and 0x20 turn steadily. The turn rate is speed >> 8
        // steps per call.
        if ((EffectScene.formationStep & 0x10000) != 0) {
            if (player.coords[0] >> 8 != GameCore.mapInfo[4] >> 1) {
                if (player.coords[0] >> 8 > GameCore.mapInfo[4] >> 1) {
                    nextHeading = EffectScene.normalizeAngle(heading + (speed >> 8));
                } else {
                    nextHeading = EffectScene.normalizeAngle(heading - (speed >> 8));
                }
            }
        } else if ((EffectScene.formationStep & 0x10) != 0) {
            nextHeading = EffectScene.normalizeAngle(heading + (speed >> 8));
        } else if ((EffectScene.formationStep & 0x20) != 0) {
            nextHeading = EffectScene.normalizeAngle(heading - (speed >> 8));
        }
        // The chain leader (group 5) walks step per call along its heading, since the commit below
        // keeps its centre on its own position with radius 0.
        if ((EffectScene.formationStep & 0x80) != 0 && group == 5) {
            nextDistance = step;
        }
        int nextX = centerX + FixedMath.cosScaled(nextDistance, nextHeading);
        int nextY = centerY + FixedMath.sinScaled(nextDistance, nextHeading);
        if (testOnly) {
            if ((EffectScene.formationStep & 0x80) != 0 && group == 5) {
                heading += GameCore.randomRange(64, -64);
                heading = EffectScene.normalizeAngle(heading);
            }
            // The tile test is skipped under 0x4000, and for dead units unless 0x2000 is set.
            if ((EffectScene.formationStep & 0x4000) != 0 || (stateFlags & 0x200) != 0 && (EffectScene.formationStep & 0x2000) == 0) {
                return true;
            }
            if (EffectScene.tileCostAt(nextX, nextY, 20) < 5) {
                return false;
            }
        } else {
            // Shifting the history makes coords[8..9] the position from four commits ago, which
            // followers copy.
            coords[8] = coords[6];
            coords[9] = coords[7];
            coords[6] = coords[4];
            coords[7] = coords[5];
            coords[4] = coords[2];
            coords[5] = coords[3];
            coords[2] = coords[0];
            coords[3] = coords[1];
            if ((EffectScene.formationStep & 0x80) != 0) {
                if (group == 5) {
                    distance = 0;
                    heading = nextHeading;
                    coords[0] = coords[12] = nextX;
                    coords[1] = coords[13] = nextY;
                    // On a tile of cost below 5 the leader is realigned to the grid; otherwise
                    // under 0x80000 its heading wanders by up to speed >> 8 either way.
                    if (EffectScene.tileCostAt(nextX, nextY, 20) < 5) {
                        int aligned = EffectScene.alignToTile(coords, 0, 1, coords[2], coords[3], nextHeading, true, false);
                        if (aligned != -1) {
                            heading = aligned;
                        }
                    } else if ((EffectScene.formationStep & 0x80000) != 0) {
                        heading += GameCore.randomRange(speed >> 8, -(speed >> 8));
                        heading = EffectScene.normalizeAngle(heading);
                    }
                } else {
                    // Follow the unit ahead in the chain.
                    int leaderX = ((UnitSprite) EffectScene.actors[5]).coords[0];
                    int leaderY = ((UnitSprite) EffectScene.actors[5]).coords[1];
                    // A follower takes the oldest history point of the actor at index group - 1,
                    // while the centre, radius and heading are recorded relative to the leader in
                    // actors[5].
                    int trailX = ((UnitSprite) EffectScene.actors[group - 1]).coords[8];
                    int trailY = ((UnitSprite) EffectScene.actors[group - 1]).coords[9];
                    coords[12] = leaderX;
                    coords[13] = leaderY;
                    distance = distanceBetween(coords[0], coords[1], leaderX, leaderY);
                    heading = FixedMath.angleOf(coords[0] - coords[12], coords[1] - coords[13]);
                    coords[0] = trailX;
                    coords[1] = trailY;
                }
            } else {
                // Without 0x80 the computed point is committed together with the centre, radius
                // and heading that produced it.
                distance = nextDistance;
                heading = nextHeading;
                coords[0] = nextX;
                coords[1] = nextY;
                coords[12] = centerX;
                coords[13] = centerY;
            }
        }
        return canFire;
    }

    /**
     * Moves step units along heading + turnBias. Within the current tile the move is direct. On
     * crossing into another tile it snaps to the tile edge with computeStep and makes up to three
     * alignToTile attempts at a neighbouring probe point; on success it takes the aligned heading,
     * moves to the probe and steps one more pixel per axis, and if all fail it marks the unit
     * blocked with 0x100.
     */
    public void moveBy(int step) {
        int turnHeading = EffectScene.normalizeAngle(heading + turnBias);
        int nextSector = EffectScene.tileIndexAt(coords[0] + FixedMath.cosScaled(step, heading + turnBias), coords[1] + FixedMath.sinScaled(step, heading + turnBias), 20);
        if (sector != nextSector) {
            // computeStep puts the unit on the tile edge first and returns what is left of step,
            // at least 256.
            int remaining = computeStep(step);
            int dx = FixedMath.cosScaled(256L, heading + turnBias);
            int dy = FixedMath.sinScaled(256L, heading + turnBias);
            if (dx > 0) {
                dx = 256;
            }
            if (dx < 0) {
                dx = -256;
            }
            if (dy > 0) {
                dy = 256;
            }
            if (dy < 0) {
                dy = -256;
            }
            // coords[12..13] serve as the probe point: one pixel from the unit on each axis in the
            // direction of travel.
            coords[12] = coords[0] + dx;
            coords[13] = coords[1] + dy;
            EffectScene.tileCostAt(coords[12], coords[13], 20);
            int forwardX = FixedMath.cosScaled(256L, heading);
            int forwardY = FixedMath.sinScaled(256L, heading);
            int backX;
            if (forwardX > 0) {
                backX = 256;
            } else if (forwardX < 0) {
                backX = -256;
            } else {
                backX = 0;
            }
            int backY;
            if (forwardY > 0) {
                backY = 256;
            } else if (forwardY < 0) {
                backY = -256;
            } else {
                backY = 0;
            }
            EffectScene.tileCostAt(coords[12] - backX, coords[13] - backY, 20);
            EffectScene.GetCellDirection(EffectScene.tileIndexAt(coords[12], coords[13], 20));
            // The first attempt aligns the probe towards turnHeading, starting from the unit's
            // current position.
            int firstTry = EffectScene.alignToTile(coords, 12, 13, coords[0], coords[1], turnHeading, false, false);
            int aligned;
            // On failure the probe moves back one pixel per axis against heading and is tried
            // again from its former spot.
            if (firstTry == -1) {
                int fromX = coords[12];
                int fromY = coords[13];
                coords[12] -= backX;
                coords[13] -= backY;
                aligned = EffectScene.alignToTile(coords, 12, 13, fromX, fromY, turnHeading, false, false);
            } else {
                int fallback = firstTry;
                int oldX = coords[0];
                int oldY = coords[1];
                coords[0] = coords[12];
                coords[1] = coords[13];
                // On success a diagonal halfway between heading and heading + turnBias is tried
                // too, e.g. heading 0 and turnBias 64 give 32. The unit sits on the first probe
                // meanwhile, and if the diagonal fails the first probe and result are restored.
                int midHeading = heading + heading + turnBias >> 1;
                backX = FixedMath.cosScaled(256L, midHeading);
                backY = FixedMath.sinScaled(256L, midHeading);
                if (backX > 0) {
                    backX = 256;
                }
                if (backX < 0) {
                    backX = -256;
                }
                if (backY > 0) {
                    backY = 256;
                }
                if (backY < 0) {
                    backY = -256;
                }
                coords[12] = oldX + backX;
                coords[13] = oldY + backY;
                aligned = EffectScene.alignToTile(coords, 12, 13, oldX, oldY, turnHeading, false, false);
                if (aligned == -1) {
                    coords[12] = coords[0];
                    coords[13] = coords[1];
                    aligned = fallback;
                }
            }
            // A last attempt starts one pixel behind the unit against heading.
            if (aligned == -1) {
                int fromX = coords[12];
                int fromY = coords[13];
                coords[12] = coords[0] - backX;
                coords[13] = coords[1] - backY;
                aligned = EffectScene.alignToTile(coords, 12, 13, fromX, fromY, turnHeading, false, false);
            }
            if (aligned != -1) {
                heading = aligned;
                coords[0] = coords[12];
                coords[1] = coords[13];
                // Only the signs of the leftover move are used, so after the turn the unit
                // advances at most one pixel per axis however much remains.
                int moveX = FixedMath.cosScaled(remaining, heading + turnBias);
                int moveY = FixedMath.sinScaled(remaining, heading + turnBias);
                if (moveX > 0) {
                    moveX = 256;
                }
                if (moveX < 0) {
                    moveX = -256;
                }
                if (moveY > 0) {
                    moveY = 256;
                }
                if (moveY < 0) {
                    moveY = -256;
                }
                coords[0] += moveX;
                coords[1] += moveY;
            } else {
                stateFlags |= 0x100;
            }
            return;
        }
        coords[0] += FixedMath.cosScaled(step, heading + turnBias);
        coords[1] += FixedMath.sinScaled(step, heading + turnBias);
    }

    /**
     * Puts the unit on the edge of its current 20-pixel tile on the axis it is turning onto and
     * returns how much of n is left, never less than 256. The upper edge is the tile's last pixel
     * (tile * 20 + 19) and the lower edge its first (tile * 20). On tiles of cost 3 or 4,
     * snapToTile may also replace the heading.
     */
    public int computeStep(int n) {
        int oldX = coords[0];
        int oldY = coords[1];
        // Snap to the edge of the current 20-pixel tile on the side being turned towards.
        if (heading > 128 && heading <= 255 && turnBias > 0 || heading < 128 && heading > 0 && turnBias < 0) {
            // Pixel 47 lies in tile 2, so the upper edge is 3 * 20 - 1 = 59 and the result 59 << 8
            // = 15104.
            coords[0] = (coords[0] >> 8) / 20;
            coords[0]++;
            coords[0] *= 20;
            coords[0]--;
            coords[0] <<= 8;
        } else if (heading > 128 && heading <= 255 && turnBias < 0 || heading < 128 && heading > 0 && turnBias > 0) {
            coords[0] = (coords[0] >> 8) / 20;
            coords[0] *= 20;
            coords[0] <<= 8;
        } else if (heading == 0 && turnBias < 0 || heading == 128 && turnBias > 0) {
            coords[1] = (coords[1] >> 8) / 20;
            coords[1] *= 20;
            coords[1] <<= 8;
        } else if (heading == 128 && turnBias < 0 || heading == 0 && turnBias > 0) {
            coords[1] = (coords[1] >> 8) / 20;
            coords[1]++;
            coords[1] *= 20;
            coords[1]--;
            coords[1] <<= 8;
        }
        if (tileCost >= 3 && tileCost < 5) {
            int aligned = EffectScene.snapToTile(coords, 0, 1, true, 0);
            if (aligned != -1) {
                heading = aligned;
            }
        }
        // The leftover is n minus the distance actually moved: n 768 after a snap of 600 leaves
        // 168, raised to 256.
        int remaining = n - distanceBetween(oldX, oldY, coords[0], coords[1]);
        if (remaining < 256) {
            remaining = 256;
        }
        return remaining;
    }

    /**
     * Pulls a blocked unit towards the level's target point by shakeOffset, which grows by 320 on
     * every even activeCount up to 5119, then tries to realign it to the grid. Success clears the
     * blocked bit and takes the aligned heading; failure leaves it blocked with heading set from
     * awayAngle.
     */
    public void recoil() {
        if (EffectScene.activeCount % 2 == 0) {
            shakeOffset += 320;
            if (shakeOffset >= 5120) {
                shakeOffset = 5119;
            }
        }
        int base = 209 + 6 * EffectScene.levelIndex;
        int awayAngle = FixedMath.angleOf(coords[0] - (EffectScene.frameOffsets[base + 0] << 8), coords[1] - (EffectScene.frameOffsets[base + 1] << 8));
        int oldX = coords[0];
        int oldY = coords[1];
        coords[0] -= FixedMath.cosScaled(shakeOffset, awayAngle);
        coords[1] -= FixedMath.sinScaled(shakeOffset, awayAngle);
        int aligned = EffectScene.alignToTile(coords, 0, 1, oldX, oldY, awayAngle, true, false);
        if (aligned != -1) {
            stateFlags &= ~0x100;
            heading = aligned;
        } else {
            heading = EffectScene.normalizeAngle(awayAngle);
        }
    }

    /**
     * Euclidean distance through FixedMath.isqrt; the squares are taken as long because a
     * fixed-point difference above 46340, about 181 pixels, overflows int when squared. A gap of 3
     * by 4 pixels (768, 1024) gives 1280, five pixels.
     */
    public int distanceBetween(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return FixedMath.isqrt((long) dx * dx + (long) dy * dy);
    }

    /**
     * Draws nothing unless bit 0x1 is set. The sprite sits at its clamped pixel position minus
     * offsetX and offsetY, nudged one pixel by orientation bits and bobbing 2 pixels while
     * stunned. Side 2 units that are dead or at fatigue 16 or less become a single dot; others are
     * drawn with fatigue as alpha, then their rings and, for a charged idle player, a stage label.
     */
    public void paint(Graphics g) {
        if ((stateFlags & 1) == 0) {
            return;
        }
        screenX = GameCore.clampX(0, coords[0]) >> 8;
        screenY = GameCore.clampY(0, coords[1]) >> 8;
        if (stunTimer > 0) {
            int dy = (stateFlags & 0x1000) != 0 ? 2 : -2;
            screenY += dy;
        }
        int drawX = screenX - offsetX;
        int drawY = screenY - offsetY;
        if ((orientation & 2) != 0) {
            drawX++;
        }
        if ((orientation & 1) == 0) {
            drawY++;
        }
        if (side == 2 && ((stateFlags & 0x200) != 0 || fatigue <= 16)) {
            if ((EffectScene.flags & 0x1000000) != 0) {
                // Under scene bit 0x1000000 the dot's colour cycles between blue and white with
                // the unit's radius and activeCount.
                g.setColor(GameCore.blendColor(255, 16777215, ((distance >> 8) + EffectScene.activeCount * 32 / 2) % 256));
            } else {
                g.setColor(GameCore.defaultColor);
            }
            g.drawLine(GameCore.offsetX + drawX, GameCore.offsetY + drawY, GameCore.offsetX + drawX, GameCore.offsetY + drawY);
            return;
        }
        // Alpha is floored at 16 and packed as (alpha << 2) | 3 for drawSprites: fatigue 255 gives
        // 1023.
        int alpha = fatigue;
        if (alpha <= 16) {
            alpha = 16;
        }
        drawSprites(g, drawX, drawY, (alpha & 0xff) << 2 | 3);
        if ((stateFlags & 0x10000) != 0) {
            paintEffects(g);
        }
        // The label sits 20 pixels from the sprite at facing + 32 and uses frame pointCount plus
        // 10 per quarter of viewAngle.
        if (side == 0 && stage > 0 && phase == 0 && Actor.isFinished(this)) {
            int labelX = drawX + FixedMath.cosScaled(20L, facing + 32);
            int labelY = drawY + FixedMath.sinScaled(20L, facing + 32);
            int count = pointCount;
            GameCore.drawSprite(g, GameCore.offsetX + labelX, GameCore.offsetY + labelY, 274, count + (EffectScene.viewAngle >> 6) * 10, -1, true, 0, GameCore.getResource(EffectScene.imageIds[0]));
        }
    }

    /**
     * Draws both score rows, a red line under row 1, and two bars in a layout chosen by viewAngle:
     * each quarter turn of 64 steps has 24 positions in spriteFrames, so viewAngle 130 uses the
     * block at 48. The bars run along barAngle, one quarter turn past the layout's quarter, with
     * length from the value and a thickness of 2.
     */
    public void paintHud(Graphics g) {
        int rowBase = EffectScene.viewAngle / 64 * 24;
        int digitSet = EffectScene.viewAngle >> 6;
        int barAngle = (EffectScene.viewAngle & ~0x3f) + 64;
        for (int row = 0; row < 2; row++) {
            // formatNumber's return value serves as the digit count; digits are drawn from the
            // last index of GameCore.digitChars down, 6 pixels apart along the direction in
            // spriteFrames[rowBase + 0..1], each char minus '0' plus 10 per digit set.
            int digitCount = GameCore.formatNumber(null, EffectScene.scores[row], 0, 0, 6, false, -2, 0);
            int offset = 0;
            while (--digitCount >= 0) {
                GameCore.drawSprite(g, EffectScene.spriteFrames[rowBase + 2 + row * 2] + EffectScene.spriteFrames[rowBase + 0] * offset, EffectScene.spriteFrames[rowBase + 3 + row * 2] + EffectScene.spriteFrames[rowBase + 1] * offset,
                        0, GameCore.digitChars[digitCount] - 48 + digitSet * 10, -1, true, 0, GameCore.getResource(EffectScene.imageIds[4]));
                offset += 6;
            }
            if (row == 1) {
                g.setColor(0xff0000);
                g.drawLine(EffectScene.spriteFrames[rowBase + 6], EffectScene.spriteFrames[rowBase + 7], EffectScene.spriteFrames[rowBase + 8], EffectScene.spriteFrames[rowBase + 9]);
            }
        }
        GameCore.fillRect(g, 0xffffff, 0, EffectScene.spriteFrames[rowBase + 10], EffectScene.spriteFrames[rowBase + 11], EffectScene.spriteFrames[rowBase + 12], EffectScene.spriteFrames[rowBase + 13], 1);
        // saveData[30] runs 0..31, so fill reaches at most 31 * 28 / 32 = 27 pixels; 16 gives 14.
        int fill = EffectScene.saveData[30] * 28 / 32;
        int barWidth = FixedMath.cosScaled(fill, barAngle) + FixedMath.sinScaled(2L, barAngle);
        int barHeight = FixedMath.sinScaled(fill, barAngle) + FixedMath.cosScaled(2L, barAngle);
        // A dimension that rounds to 0 is widened to 1 whenever the value is non-zero, so a small
        // value still shows.
        if (barWidth == 0 && fill != 0) {
            barWidth = 1;
        }
        if (barHeight == 0 && fill != 0) {
            barHeight = 1;
        }
        GameCore.fillBox(g, 0xffff00, EffectScene.spriteFrames[rowBase + 14], EffectScene.spriteFrames[rowBase + 15], barWidth, barHeight);
        GameCore.fillRect(g, 0xffffff, 0, EffectScene.spriteFrames[rowBase + 16], EffectScene.spriteFrames[rowBase + 17], EffectScene.spriteFrames[rowBase + 18], EffectScene.spriteFrames[rowBase + 19], 1);
        // idleTicks over idleLimit scaled to 28 pixels, e.g. 15 of 60 gives 7; idleLimit must be
        // non-zero here.
        int charge = idleTicks * 28 / idleLimit;
        int chargeWidth = FixedMath.cosScaled(charge, barAngle) + FixedMath.sinScaled(2L, barAngle);
        int chargeHeight = FixedMath.sinScaled(charge, barAngle) + FixedMath.cosScaled(2L, barAngle);
        if (chargeWidth == 0 && charge != 0) {
            chargeWidth = 1;
        }
        if (chargeHeight == 0 && charge != 0) {
            chargeHeight = 1;
        }
        GameCore.fillBox(g, 0xff0000, EffectScene.spriteFrames[rowBase + 20], EffectScene.spriteFrames[rowBase + 21], chargeWidth, chargeHeight);
    }
}
