/*
 * Player-controlled fighter: update turns the keys of each frame into a requested action and
 * direction, and the per-state handlers onIdle, onWalk, onAttack and onHurt turn that request into
 * state changes, movement and hits. Combat reads the attributes array (0 current HP, 1 maximum HP,
 * 2 current MP, 3 maximum MP, 4 attack, 5 defence, 8 critical chance, 11 experience needed, 12
 * level, 14 step size) and fixed-point multipliers where 128 means 1.0. Experience flows through
 * addExperience, levelUp and recalcStats, which rebuilds the attributes while keeping HP and MP.
 * Money, the bag and other hero fields are written and read back in one fixed order by save and
 * restore.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero2 extends Fighter {
    // action requested by the keys this frame, -1 for none
    private short pendingAction;
    /**
     * Direction the keys ask the hero to face, -1 for none: 0 moves towards smaller x, 1 larger x,
     * 2 smaller y, 3 larger y, matching the cases in tryMove.
     */
    private short targetDir;
    /**
     * Fixed-point factors where 128 is 1.0 and results are shifted right by 7. Only index 1
     * (damage taken, in adjustHp) and index 3 (critical damage, in tryHit) are read here; 256 at
     * index 3 doubles a critical hit.
     */
    private short[] statMultipliers = null;
    /**
     * Only grows, through addTicks.
     */
    public int ticks = 1;
    public int phase = 0;
    private byte savedState = 0;
    private byte comboStage = 0;
    public boolean enabled = true;
    /**
     * Restarts at 0 on every setState and wraps at 600 while idling, so it counts frames spent in
     * the current state.
     */
    private short frameCounter = 0;
    /**
     * Counts update frames while GameMain.unlocked[0] is false; on the 21st frame it adds a bonus
     * and starts again from 0.
     */
    private int idleCounter = 0;
    /**
     * Set by onAttack just before stepForward so the next tryMove that reaches a walkable tile
     * checks each position it passes through, not only the end point; that tryMove clears it
     * again.
     */
    private boolean checkPath = false;
    /**
     * Static, so one count is shared by every Hero2; retire takes one from it.
     */
    public static byte stockCount;
    /** Adds the "back to town" row to the death menu. */
    public boolean hasTown;
    public int money;
    /** Experience gathered towards the next level; attributes[11] is the amount needed. */
    public int experience;
    public boolean riding;
    /** Set when the hero was read back by restore. */
    public boolean fromSave;
    /** 0..3; picks the colour of the hero's name on the save slot screen. */
    public byte profession;
    /** The pet that follows the hero between levels, or null. */
    public Companion companion;
    /** The bag: InventoryItem stacks. */
    public final Vector inventory = new Vector();

    static {
        new Hashtable();
        stockCount = 0;
    }

    /**
     * The level must be 1 before recalcStats, because buildStats derives the stats from
     * attributes[12].
     */
    public final void onInit() {
        this.initMultipliers();
        this.attributes = new short[25];
        this.bonusData = new short[25];
        this.stats[15] = this.stats[15];
        this.attributes[11] = 0;
        this.attributes[23] = 0;
        this.attributes[24] = 1000;
        this.attributes[12] = 1;
        // recalcStats keeps the current HP and MP, which are still 0 on a fresh array, so the two
        // lines after onReset fill them up to their maxima.
        this.recalcStats();
        this.onReset();
        this.attributes[0] = this.attributes[1];
        this.attributes[2] = this.attributes[3];
    }

    public final void onReset() {
        // Step size for movement comes from the hero's animation (stats[6]) at the first frame of
        // state 1, row 0; tryMove moves this many pixels per call.
        this.attributes[14] = Animation.animations[this.stats[6]].getStepSize(FrameTables.frameTable[1][0]);
    }

    /**
     * The array is allocated only once and later calls just put the defaults back; indices 2 and 4
     * are never written, so they keep whatever they held, 0 after allocation.
     */
    public final void initMultipliers() {
        if (this.statMultipliers == null) {
            this.statMultipliers = new short[8];
        }
        this.statMultipliers[0] = 128;
        this.statMultipliers[1] = 128;
        this.statMultipliers[3] = 256;
        this.statMultipliers[5] = 128;
        this.statMultipliers[6] = 128;
        this.statMultipliers[7] = 128;
    }

    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
    }

    public final void setState(short state) {
        // Reset before the base class switches state, so frameCounter always counts from the start
        // of the new state.
        this.frameCounter = 0;
        super.setState(state);
    }

    public final void onStateChanged() {
        int row = 0;
        // Only attack (5) and hurt (6) pick a row: the combo step or the row chosen by the
        // attacker in tryHit. Every other state shows row 0.
        switch (this.stats[3]) {
            case 5:
                row = this.comboStep;
                break;
            case 6:
                row = this.hurtRow;
                break;
            case 10:
                row = 0;
                break;
            case 11:
                row = 0;
                break;
            default:
                break;
        }

        // Each row holds four directions. Example: state 5 with comboStep 2 and direction 1 uses
        // entry (2 << 2) + 1 = 9.
        super.setFrame(FrameTables.frameTable[this.stats[3]][(row << 2) + this.stats[15]]);
    }

    public final boolean update() {
        boolean handled = false;
        // A dead hero (state 8) reads no keys, so pendingAction and targetDir keep their last
        // values and no combo or bonus counters advance.
        if (this.stats[3] != 8) {
            this.pendingAction = -1;
            this.targetDir = -1;
            // While any of state flags 16, 32 or 64 is set, the keys are ignored and the request
            // stays at -1.
            if (!this.hasStateFlag(16) && !this.hasStateFlag(32) && !this.hasStateFlag(64)) {
                switch (this.stats[3]) {
                    case 0:
                    case 1:
                        // Fire (16384) wins over direction keys: a new press asks for an attack
                        // (3), a hold asks for action 5. A repeated direction key is tested before
                        // a held one, so it yields action 2, which onIdle uses only to turn; a
                        // plain hold yields action 1, walking.
                        if (KeyState.isPressed(16384)) {
                            this.pendingAction = 3;
                            this.targetDir = this.stats[15];
                        } else if (KeyState.isHeld(16384)) {
                            this.pendingAction = 5;
                            this.targetDir = this.stats[15];
                        } else if (KeyState.isRepeated(1)) {
                            this.pendingAction = 2;
                            this.targetDir = 2;
                        } else if (KeyState.isRepeated(2)) {
                            this.pendingAction = 2;
                            this.targetDir = 3;
                        } else if (KeyState.isRepeated(4)) {
                            this.pendingAction = 2;
                            this.targetDir = 0;
                        } else if (KeyState.isRepeated(8)) {
                            this.pendingAction = 2;
                            this.targetDir = 1;
                        } else if (KeyState.isHeld(1)) {
                            this.pendingAction = 1;
                            this.targetDir = 2;
                        } else if (KeyState.isHeld(2)) {
                            this.pendingAction = 1;
                            this.targetDir = 3;
                        } else if (KeyState.isHeld(4)) {
                            this.pendingAction = 1;
                            this.targetDir = 0;
                        } else if (KeyState.isHeld(8)) {
                            this.pendingAction = 1;
                            this.targetDir = 1;
                        }
                        break;
                    case 5:
                    case 6:
                        // During an attack or hurt only a held fire key is noted; a fresh press
                        // does not queue another swing here.
                        if (KeyState.isHeld(16384)) {
                            this.pendingAction = 5;
                            this.targetDir = this.stats[15];
                        }
                        break;
                    case 9:
                        if (KeyState.isPressed(16384)) {
                            this.pendingAction = 3;
                            this.targetDir = this.stats[15];
                        }
                        break;
                    case 11:
                        if (KeyState.isHeld(16384)) {
                            this.pendingAction = 5;
                            this.targetDir = this.stats[15];
                        }
                        break;
                    default:
                        break;
                }
            }

            // The combo window only runs down between swings, so it stays open for the whole of an
            // attack and closes 10 frames after the last hit.
            if (this.comboWindow > 0 && this.stats[3] != 5) {
                --this.comboWindow;
            }

            if (!GameMain.unlocked[0] && ++this.idleCounter > 20) {
                this.addBonus((short) 50);
                this.idleCounter = 0;
            }
        }

        // When the base class has handled the frame it returns true; otherwise states 9 and 10 are
        // driven here and the result tells whether this class took the frame.
        if (super.update()) {
            return true;
        } else {
            switch (this.stats[3]) {
                case 9:
                    switch (this.pendingAction) {
                        case 3:
                            // From state 9 a fire press chains straight into the fourth attack row
                            // (comboStep 3), skipping the normal 0 -> 1 -> 2 order of
                            // nextComboStep.
                            this.comboStep = 3;
                            this.setState((short) 5);
                            break;
                        case 4:
                            this.setState((short) 10);
                            break;
                        default:
                            // Without a request the hero keeps stepping forward until the
                            // animation ends, then goes back to idle.
                            if (this.isAnimFinished()) {
                                this.setState((short) 0);
                            } else {
                                this.stepForward();
                            }
                    }

                    handled = true;
                    break;
                case 10:
                    handled = true;
                    if (this.isAnimFinished()) {
                        this.setState((short) 0);
                    }
            }

            return handled;
        }
    }

    public final void onIdle() {
        // Modulo 600 keeps the counter within 0..599.
        this.frameCounter = (short) ((this.frameCounter + 1) % 600);
        if (!this.hasStateFlag(16) && !this.hasStateFlag(32) && !this.hasStateFlag(64)) {
            // Turning happens before the request is acted on, so a walk or attack starts in the
            // new direction. Actions 2 and 5 do nothing beyond this turn.
            if (this.targetDir != -1 && this.stats[15] != this.targetDir) {
                this.setDirection(this.targetDir);
            }

            switch (this.pendingAction) {
                case 1:
                    this.setState((short) 1);
                    return;
                case 2:
                default:
                    return;
                case 3:
                    this.comboStep = this.nextComboStep();
                    this.setState((short) 5);
                    return;
                case 4:
                    this.setState((short) 10);
                    return;
            }
        }
    }

    public final void onWalk() {
        // With no key request the hero stops; an attack or action 4 leaves state 1. Actions 1, 2
        // and 5 keep the hero walking, so the block below only runs while still in state 1.
        switch (this.pendingAction) {
            case -1:
                this.setState((short) 0);
                break;
            case 3:
                this.comboStep = this.nextComboStep();
                this.setState((short) 5);
                break;
            case 4:
                this.setState((short) 10);
        }

        if (this.stats[3] == 1) {
            if (this.targetDir != -1 && this.stats[15] != this.targetDir) {
                this.setDirection(this.targetDir);
            }

            if (!this.tryMove(this.stats[15])) {
                // blocked: sidestep towards the side with the nearer opening
                short leftDir = this.getLeftDirection();
                short rightDir = this.getRightDirection();
                short leftCost = this.findSideOpening(this.stats[15], leftDir);
                short rightCost = this.findSideOpening(this.stats[15], rightDir);
                // findSideOpening returns 127 for a side with no opening; with both at 127 the
                // hero does not move. Ties go right. Example: left cost 3 and right cost 5 give a
                // step to the left.
                if (leftCost != 127 || rightCost != 127) {
                    if (leftCost < rightCost) {
                        this.tryMove(leftDir);
                    } else {
                        this.tryMove(rightDir);
                    }

                }
            }
        }
    }

    public final void onAttack() {
        // The hit scan, the combo window and the hit effect run only while canStep allows; the
        // animation end check below runs every frame.
        if (this.canStep()) {
            // Flags 4 (critical) and 2 (hit landed) are cleared so that the sound and combo logic
            // reflect only this swing. tryHit sets them again.
            this.clearStateFlag(4);
            this.clearStateFlag(2);
            this.checkPath = true;
            this.stepForward();
            // Threat level 1 scans for targets and opens the combo window only when a hit lands;
            // level 2 opens it without any scan; other levels do neither.
            switch (this.getThreatLevel()) {
                case 1: {
                    short[] hitBox = this.getHitBox();
                    // The two findInsertIndex calls bound the slice of the draw list that is
                    // scanned, using the vertical edges of the hit box widened by two tile heights
                    // so actors just outside it are still checked.
                    int first = MainCanvas.findInsertIndex((short) (hitBox[3] + (TileMap.instance.tileHeight << 1)), MainCanvas.drawList, MainCanvas.drawCount);
                    int last = MainCanvas.findInsertIndex((short) (hitBox[1] - (TileMap.instance.tileHeight << 1)), MainCanvas.drawList, MainCanvas.drawCount);

                    for (int idx = first; idx < last; ++idx) {
                        Fighter actor = MainCanvas.actors[MainCanvas.drawList[idx]];
                        // The conditions short-circuit, so tryHit, which deals damage and sets
                        // flag 2, runs only for an actor that is flagged 8, has class flag 1, has
                        // neither flag 64 nor 128, overlaps the hit box, and only when bit 2 of
                        // the game mode is clear.
                        if (actor != null && !actor.hasFlag(64) && !actor.hasFlag(128) && actor.hasFlag(8) && actor.hasClassFlag(1) && (MainCanvas.gameMode & 2) == 0 && Util.boxesOverlap(hitBox, actor.getBounds()) && this.tryHit(actor)) {
                            // When several actors are hit, the status bar shows the last one.
                            Fighter.lastHitSlot = actor.stats[1];
                        }
                    }

                    // A swing that hit nothing advances the animation further and shuts the combo
                    // window, so the next attack starts again at row 0.
                    if (!this.hasStateFlag(2)) {
                        this.advanceAnim();
                        this.comboWindow = 0;
                        break;
                    }
                }
                // falls through when a hit landed
                case 2:
                    // Ten frames for nextComboStep to chain the next swing; update counts this
                    // down.
                    this.comboWindow = 10;
                    break;
                default:
                    break;
            }

            // The effect gets the frame cost and whether this swing landed.
            Fighter.startHitEffect((byte) this.getFrameCost(), this.hasStateFlag(2));
        }

        if (this.isAnimFinished()) {
            this.setState((short) 0);
        }

    }

    public final void onHurt() {
        // Each hurt frame raises the cooldown and knocks the hero back; tryHit only puts a target
        // into the hurt state while its cooldown is 0.
        this.raiseCooldown((short) 3);
        this.stepBack(false);
        if (this.isAnimFinished()) {
            this.setState((short) 0);
            // Leaving the hurt state also drops any combo in progress, so the next attack starts
            // at row 0.
            this.comboStep = this.hurtRow = 0;
            this.comboStage = 0;
        }

    }

    /**
     * Steps comboStep 0 -> 1 -> 2 while the combo window is open. At step 2, or once the window has
     * closed, it restarts at 0.
     */
    private byte nextComboStep() {
        if (this.comboWindow > 0 && this.comboStep < 2) {
            ++this.comboStep;
            return this.comboStep;
        } else {
            return 0;
        }
    }

    public final boolean isIdleState() {
        // States 0, 1, 3, 4 and 9 count as idle; every other state, including attack (5), hurt (6)
        // and death (8), does not.
        switch (this.stats[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 9:
                return true;
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return false;
        }
    }

    public final boolean tryHit(Fighter target) {
        // A target already in the death state is not hit again and the call returns false; every
        // other target takes damage and the call returns true.
        if (target.stats[3] == 8) {
            return false;
        } else {
            short damage = 0;
            // Floor on the final damage: one eighth of attack, so a target whose defence exceeds
            // the attack still loses HP. Example: attack 40 gives at least 5.
            short minDamage = (short) (this.attributes[4] >> 3);
            switch (this.stats[3]) {
                case 5:
                case 11:
                    // Later combo steps add comboStep * level / 2. Example: 40 + (2 * 10 >> 1) -
                    // 15 = 35.
                    damage = (short) (this.attributes[4] + (this.comboStep * this.attributes[12] >> 1) - target.attributes[5]);
                    break;
                case 10:
                    // State 10 uses plain attack minus defence; states other than 5, 11 and 10
                    // leave damage at 0, so they deal only the floor.
                    damage = (short) (this.attributes[4] - target.attributes[5]);
                    break;
                default:
                    break;
            }

            this.setStateFlag(2);
            // Critical chance is capped at 60 before it is compared with Util.nextRandom().
            short critChance = this.attributes[8] > 60 ? 60 : this.attributes[8];
            // Adds randomInt(5) percent of the damage. Example: damage 35 and a roll of 3 give 35
            // + 105 / 100 = 36; a critical then makes it 36 * 256 >> 7 = 72.
            short total = (short) (damage + Util.randomInt(5) * damage / 100);
            if (Util.nextRandom() < critChance) {
                this.setStateFlag(4);
                total = (short) (total * this.statMultipliers[3] >> 7);
                Fighter.playHitSound(true);
            } else {
                Fighter.playHitSound(false);
            }

            // The floor is applied after the critical, so it also catches negative totals from
            // high defence.
            if (total < minDamage) {
                total = minDamage;
            }

            target.adjustHp((short) (-total));
            // HP at or below 0 kills the target; otherwise it is put into the hurt state facing
            // the attacker, unless its cooldown is running or its stats[42] is 3.
            if (target.attributes[0] <= 0) {
                target.setState((short) 8);
            } else if (target.cooldown == 0 && target.stats[42] != 3) {
                // The attacker's frame type picks the row of the target's hurt animation.
                target.hurtRow = (byte) this.getFrameType();
                target.setDirection(target.directionToFighter(this));
                target.setState((short) 6);
            }

            return true;
        }
    }

    public final void addExperience(short amount) {
        // No experience is gained while dead or at level 99 or above, although levelUp itself
        // allows up to 200.
        if (this.stats[3] != 8 && this.attributes[12] < 99) {
            this.experience += amount;
            // levelUp runs recalcStats, which may change attributes[11]. Each level-up is then
            // compared against the new threshold.
            while (this.attributes[11] > 0 && this.experience >= this.attributes[11]) {
                this.experience -= this.attributes[11];
                this.levelUp((short) 1);
            }
        }
    }

    public final void levelUp(short levels) {
        short oldLevel = this.attributes[12];
        // The level is capped at 200 and levels is cut to the levels actually gained. Example:
        // level 198 plus 5 becomes 200 with levels 2, so attributes[22] grows by 6.
        if (this.attributes[12] + levels > 200) {
            levels = (short) (200 - oldLevel);
            this.attributes[12] = 200;
        } else {
            this.attributes[12] += levels;
        }

        // Three points of attributes[22] per level gained.
        this.attributes[22] += levels * 3;
        this.recalcStats();
        // Any level-up refills HP and MP to the new maxima.
        this.attributes[0] = this.attributes[1];
        this.attributes[2] = this.attributes[3];
    }

    public final void recalcStats() {
        // HP and MP are saved first because the copy below overwrites the start of the array,
        // including indices 0 and 2.
        short hp = this.attributes[0];
        short mp = this.attributes[2];
        short[] base = Fighter.buildStats(this.attributes[12], this.attributes[13]);
        System.arraycopy(base, 0, this.attributes, 0, base.length);
        // The copy also overwrites the step size, so onReset recomputes it.
        this.onReset();
        this.initMultipliers();
        this.attributes[0] = hp;
        this.attributes[2] = mp;
        this.clampStats();
    }

    public final boolean tryMove(short dir) {
        // step moves tempX and tempY; the real position changes only through setPosition.
        this.tempX = this.stats[8];
        this.tempY = this.stats[9];
        short startX = this.tempX;
        short startY = this.tempY;
        this.step(dir, this.attributes[14]);
        // stats[4] equal to 100 skips the tile test; otherwise only tile type 0 can be entered.
        if (this.stats[4] == 100 || TileMap.getTileType(this.tempX, this.tempY) == 0) {
            if (this.checkPath) {
                // check every position passed through for another actor
                short offsetX = 0;
                short offsetY = 0;
                // Each loop walks one pixel at a time from the start towards the target, leaving
                // out both ends, and refuses the move if another actor is found on the way.
                switch (dir) {
                    case 0:
                        while (startX + --offsetX > this.tempX) {
                            if (MainCanvas.findCollision(this, (short) (startX + offsetX), this.tempY) != null) {
                                return false;
                            }
                        }
                        break;
                    case 1:
                        while (startX + ++offsetX < this.tempX) {
                            if (MainCanvas.findCollision(this, (short) (startX + offsetX), this.tempY) != null) {
                                return false;
                            }
                        }
                        break;
                    case 2:
                        while (startY + --offsetY > this.tempY) {
                            if (MainCanvas.findCollision(this, this.tempX, (short) (startY + offsetY)) != null) {
                                return false;
                            }
                        }
                        break;
                    case 3:
                        while (startY + ++offsetY < this.tempY) {
                            if (MainCanvas.findCollision(this, this.tempX, (short) (startY + offsetY)) != null) {
                                return false;
                            }
                        }
                        break;
                    default:
                        break;
                }

                this.checkPath = false;
            }

            // An actor at the end point stops the hero, but the call still returns true because
            // the tile was passable, so onWalk does not try to sidestep.
            if (MainCanvas.findCollision(this, this.tempX, this.tempY) == null) {
                this.setPosition(this.tempX, this.tempY);
            }

            return true;
        }

        // blocked tile: move up to the edge of the current tile instead
        switch (dir) {
            case 0:
                this.tempX = (short) (this.stats[8] >> 4 << 4);
                break;
            case 1:
                this.tempX = (short) (this.tempX >> 4 << 4);
                --this.tempX;
                break;
            case 2:
                this.tempY = (short) (this.stats[9] >> 4 << 4);
                break;
            case 3:
                this.tempY = (short) (this.tempY >> 4 << 4);
                --this.tempY;
                break;
            default:
                break;
        }

        // Returns true only when the snap really moved the hero and the step size is positive.
        if ((this.tempX != this.stats[8] || this.tempY != this.stats[9]) && this.attributes[14] > 0) {
            this.setPosition(this.tempX, this.tempY);
            return true;
        }

        return false;
    }

    public final void addTicks(int amount) {
        this.ticks += amount;
    }

    public final void adjustHp(short delta) {
        // Healing is capped at maximum HP and ignores the multiplier.
        if (delta > 0) {
            this.attributes[0] += delta;
            if (this.attributes[0] > this.attributes[1]) {
                this.attributes[0] = this.attributes[1];
            }

        } else {
            // Any damage clears state flag 64.
            if (this.hasStateFlag(64)) {
                this.clearStateFlag(64);
            }

            // Damage is scaled by statMultipliers[1] / 128 and HP stops at 0. Example: delta -20
            // with multiplier 128 gives -20 * 128 >> 7 = -20.
            this.attributes[0] += delta * this.statMultipliers[1] >> 7;
            if (this.attributes[0] < 0) {
                this.attributes[0] = 0;
            }

        }
    }

    public final void onDeath() {
        // While actionTimer is 0 the hero is only flagged 64; once the timer is positive and the
        // death animation has finished, the flags are dropped and MainCanvas goes to state 4.
        if (this.actionTimer == 0) {
            this.setFlag(64);
        } else if (this.actionTimer > 0 && this.isAnimFinished()) {
            this.clearFlag(16);
            this.clearFlag(64);
            this.clearFlag(8);
            MainCanvas.setState((byte) 4);
        }

    }

    public final void retire() {
        // Coming back costs one stock and returns the hero with full HP and MP, idle, and with a
        // cooldown of 110, which also keeps tryHit from putting the hero into the hurt state
        // during that time.
        this.setFlag(16);
        this.setFlag(8);
        this.setFlag(4);
        this.attributes[0] = this.attributes[1];
        this.attributes[2] = this.attributes[3];
        --stockCount;
        this.setState((short) 0);
        this.raiseCooldown((short) 110);
    }

    /**
     * Defaults that only a new game sets; onInit has already given level 1 and full HP and MP.
     */
    public final void initNewGame() {
        this.experience = this.money = 0;
        // Nothing else grants the town, so every new hero has it (level 15) in the death menu.
        this.hasTown = true;
        this.riding = false;
        this.companion = null;
        this.inventory.removeAllElements();
    }

    /** Rebuilds the level stats; HP and MP are kept and capped. */
    public final void resetStats() {
        this.recalcStats();
    }

    /** Forgets the keys, the combo and the hit timers when a level starts. */
    public final void resetActions() {
        this.pendingAction = this.targetDir = -1;
        this.comboStep = this.hurtRow = this.comboStage = 0;
        this.comboWindow = this.frameCounter = 0;
        this.idleCounter = 0;
        this.checkPath = false;
    }

    /** Rebuilds the level stats and adds the equipment bonuses kept in bonusData. */
    public final void refreshEquipment() {
        this.recalcStats();
        // HP (0) and MP (2) are current values, not bonuses.
        for (int i = 1; i < 12; i++) {
            if (i != 2) this.attributes[i] += this.bonusData[i];
        }
        this.clampStats();
    }

    /** No skill changes a multiplier yet, so this puts the defaults back. */
    public final void refreshSkills() {
        this.initMultipliers();
    }

    /** Returns the stack of item id of the given kind, or null when the hero has none. */
    public final InventoryItem findItem(int id, byte kind) {
        for (int i = this.inventory.size() - 1; i >= 0; i--) {
            InventoryItem item = (InventoryItem) this.inventory.elementAt(i);
            if (item.id == id && item.kind == kind) return item;
        }
        return null;
    }

    public final void addItem(int id, byte kind, int count) {
        InventoryItem item = this.findItem(id, kind);
        if (item == null) this.inventory.addElement(new InventoryItem(id, kind, count));
        else item.count += count;
    }

    /** Takes count from the stack; an emptied stack leaves the bag. */
    public final void removeItem(InventoryItem item, int count) {
        // The stack leaves the bag as soon as its count falls to 0 or below.
        if ((item.count -= count) <= 0) this.inventory.removeElement(item);
    }

    /**
     * The hero's own fields follow the two arrays. Must write in the same order that restore
     * reads.
     */
    public final void save(DataOutputStream dc) throws IOException {
        super.save(dc);
        dc.writeInt(this.experience);
        dc.writeInt(this.money);
        dc.writeBoolean(this.hasTown);
        dc.writeBoolean(this.riding);
        dc.writeByte(this.profession);
        // The stack count comes first so restore knows how many entries follow; each entry is a
        // short id, a byte kind and an int count.
        dc.writeShort(this.inventory.size());
        for (int i = 0; i < this.inventory.size(); i++) {
            InventoryItem item = (InventoryItem) this.inventory.elementAt(i);
            dc.writeShort(item.id);
            dc.writeByte(item.kind);
            dc.writeInt(item.count);
        }
    }

    /**
     * A hero read from a save never ran onInit, so the multipliers and bonusData are set up here.
     */
    public final void restore(DataInputStream dc) throws IOException {
        super.restore(dc);
        this.experience = dc.readInt();
        this.money = dc.readInt();
        this.hasTown = dc.readBoolean();
        this.riding = dc.readBoolean();
        this.profession = dc.readByte();
        this.inventory.removeAllElements();
        // Java evaluates the constructor arguments left to right, so id, kind and count are read
        // in the order save wrote them.
        for (int n = dc.readShort(); n > 0; n--) {
            this.inventory.addElement(new InventoryItem(dc.readShort(), dc.readByte(), dc.readInt()));
        }
        // An existing bonusData array is kept; only a missing one is created.
        if (this.bonusData == null) this.bonusData = new short[25];
        this.initMultipliers();
        this.fromSave = true;
    }
}
