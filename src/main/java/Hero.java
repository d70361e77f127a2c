/*
 * Controls a computer-driven fighter that idles, wanders, chases and attacks the fighter in
 * MainCanvas.hero, and grants that fighter experience when it dies. stats[3] holds the current
 * state; update itself handles the chase state 9 and the blocked state 10, while the other
 * on-methods hold the rest of the per-state behavior. stats[42] picks the temperament: 0 never
 * chases, any other value chases a target in range, and 3 also chains up to three attacks.
 * attributes holds derived values: the bar value in 0 and its cap in 1, the level in 12 and the
 * unit id in 13.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Fighter {
    /** Wave spawn lock; MainCanvas clears it when loading starts and when a wave scene starts. */
    public static boolean spawnLocked;

    /**
     * Seeds attributes[13] from stats[33] and attributes[12] from stats[34], then copies
     * buildStats' result from index 0, so any of those indexes inside the returned length are
     * replaced.
     */
    public final void onInit() {
        this.attributes = new short[20];
        this.attributes[13] = this.stats[33];
        this.attributes[12] = this.stats[34];
        short[] data = Fighter.buildStats(this.attributes[12], this.attributes[13]);
        System.arraycopy(data, 0, this.attributes, 0, data.length);
        // A cap of Short.MAX_VALUE bumps stats[43], the right shift adjustHp applies to damage, so
        // such a fighter takes about half damage.
        if (this.attributes[1] == Short.MAX_VALUE) {
            this.stats[43]++;
        }
        // Starts at full value: the bar value equals its cap.
        this.attributes[0] = this.attributes[1];
        this.onReset();
        short[] links = GameData.unitLinks[this.attributes[13]];
        // Each link id sets one bit in mode; link 3 sets the bit with value 8.
        for (byte i = 0; i < links.length; i++) {
            this.mode |= 1 << links[i];
        }
    }

    /**
     * Caches in attributes[14] the step size for the first frame of row 1; onInit calls it only
     * after attributes exists.
     */
    public final void onReset() {
        this.attributes[14] = Animation.animations[this.stats[6]].getStepSize(FrameTables.defaultFrameTable[1][0]);
    }

    /**
     * The frame is taken from defaultFrameTable[stats[3]], entry row * 4 + stats[15]. For example,
     * comboStep 2 with stats[15] 1 gives entry 9. A row that is too short leaves the current frame
     * in place.
     */
    public final void onStateChanged() {
        byte row = 0;
        // States other than 5 and 6 use row 0, so only stats[15] picks the frame.
        switch (this.stats[3]) {
            case 5: {
                row = this.comboStep;
                break;
            }
            case 6: {
                row = this.hurtRow;
                break;
            }
            default: {
                break;
            }
        }
        if (FrameTables.defaultFrameTable[this.stats[3]].length > this.stats[15] + (row << 2)) {
            this.setFrame(FrameTables.defaultFrameTable[this.stats[3]][(row << 2) + this.stats[15]]);
        }
    }

    public final void setState(short newState) {
        super.setState(newState);
    }

    public final boolean update() {
        // With gameMode bit 2 set the fighter does nothing and reports the frame as handled.
        if ((MainCanvas.gameMode & 2) != 0) {
            return true;
        }
        if (super.update()) {
            return true;
        }
        switch (this.stats[3]) {
            default: {
                return false;
            }
            case 9: {
                // The chase acts only while actionTimer is nonzero and the animation runs;
                // otherwise the fighter only turns to face the target.
                if (this.actionTimer != 0 && !this.isAnimFinished()) {
                    byte step = 0;
                    // stats[26] and stats[25] give the attack area, tested from the facing angle;
                    // isTargetInRange tests the area from stats[19] and stats[20].
                    if (Util.inArea(Fighter.directionToAngle(this.stats[15]), this.stats[8], this.stats[9], this.stats[26], this.stats[25], MainCanvas.hero.stats[8], MainCanvas.hero.stats[9])) {
                        this.setDirection(this.directionToFighter(MainCanvas.hero));
                        // stats[27] to stats[30] must rise in order. rnd in [27,28) picks 1,
                        // [28,29) picks 2 and [29,30) picks 3; anything else gives 0. In state 5,
                        // onStateChanged uses comboStep as the frame direction.
                        byte rnd = Util.random();
                        if (rnd >= this.stats[27]) {
                            if (rnd < this.stats[28]) {
                                step = 1;
                            } else if (rnd < this.stats[29]) {
                                step = 2;
                            } else if (rnd < this.stats[30]) {
                                step = 3;
                            }
                        }
                        this.comboStep = step;
                        this.setState((short) 5);
                        return true;
                    }
                    // A blocked step switches to state 10, which tries to get round; losing the
                    // target drops back to idle state 0.
                    if (!this.tryMove(this.stats[15])) {
                        this.setState((short) 10);
                        return true;
                    }
                    if (!this.isTargetInRange(MainCanvas.hero)) {
                        this.setState((short) 0);
                        return true;
                    }
                    return true;
                }
                this.setDirection(this.directionToFighter(MainCanvas.hero));
                return true;
            }
            case 10: {
                if (this.isTargetInRange(MainCanvas.hero)) {
                    // Beside the target the fighter turns round; otherwise it keeps stepping and
                    // goes idle if still blocked.
                    if (this.isBeside(MainCanvas.hero, this.stats[15])) {
                        this.setDirection(Fighter.reverseDirection(this.stats[15]));
                    } else if (!this.tryMove(this.stats[15])) {
                        this.setState((short) 0);
                    }
                } else {
                    // Out of range it turns left on an even actionTimer and right on an odd one,
                    // then walks in state 1.
                    short direction = (this.actionTimer & 1) == 0 ? this.getLeftDirection() : this.getRightDirection();
                    this.setDirection(direction);
                    this.setState((short) 1);
                }
                return true;
            }
        }
    }

    public final void onIdle() {
        if (this.hasStateFlag(16) || this.hasStateFlag(32) || this.hasStateFlag(64)) return;
        if (this.actionTimer < 10) {
            return;
        }
        byte rnd = Util.random();
        // With stats[42] 0 the fighter never chases; it only walks back toward its spawn point
        // when rnd exceeds 80.
        switch (this.stats[42]) {
            case 0: {
                if (rnd > 80) {
                    this.setDirection(this.directionToPoint(this.spawnX, this.spawnY));
                    this.setState((short) 1);
                }
                break;
            }
            default: {
                if (this.isTargetInRange(MainCanvas.hero)) {
                    this.setState((short) 9);
                    break;
                }
                if (rnd > 60) {
                    short dir = this.directionToPoint(this.spawnX, this.spawnY);
                    // The hero heads home only if more than two steps are free that way. Otherwise
                    // it turns to the side with more room, and a tie picks right. With under two
                    // free steps on both sides it turns round and stays.
                    if (this.findStepCount(dir) > 2) {
                        this.setDirection(dir);
                        this.setState((short) 1);
                        break;
                    }
                    this.setDirection(dir);
                    short left = this.getLeftDirection();
                    short right = this.getRightDirection();
                    byte leftSteps = this.findStepCount(left);
                    byte rightSteps = this.findStepCount(right);
                    if (leftSteps < 2 && rightSteps < 2) {
                        this.setDirection(this.getBackDirection());
                        break;
                    }
                    // Turn to whichever side leaves more free steps
                    if (leftSteps > rightSteps) {
                        this.setDirection(left);
                        this.setState((short) 1);
                        break;
                    }
                    this.setDirection(right);
                    this.setState((short) 1);
                } else {
                    // Halving drops the timer below 10 (14 becomes 7), so onIdle returns early
                    // until actionTimer reaches 10 again.
                    this.actionTimer >>= 1;
                }
                break;
            }
        }
    }

    public final void onWalk() {
        // A blocked step sets state 0 but the method goes on, so the range check below can still
        // switch to chasing.
        if (!this.tryMove(this.stats[15])) {
            this.setState((short) 0);
        }
        // The default case falls through into case 0's break, so only a stats[42] other than 0
        // checks for the target.
        switch (this.stats[42]) {
            default: {
                if (this.isTargetInRange(MainCanvas.hero)) {
                    this.setState((short) 9);
                }
            }
            case 0: {
                break;
            }
        }
        // At the end of the animation rnd above 35 stops the walk; otherwise the parity of rnd
        // picks a left or right turn and walking goes on.
        if (this.isAnimFinished()) {
            byte rnd = Util.random();
            if (rnd > 35) {
                this.setState((short) 0);
                return;
            }
            short direction = (rnd & 1) == 0 ? this.getLeftDirection() : this.getRightDirection();
            this.setDirection(direction);
        }
    }

    public final void onAttack() {
        // Hit handling runs only on frames where canStep allows it, after state flags 4 and 2 are
        // cleared.
        if (this.canStep()) {
            this.clearStateFlag(4);
            this.clearStateFlag(2);
            this.stepForward();
            // comboWindow 10 marks a hit or threat level 2. 0 marks a miss, which also advances the
            // animation. The chain check below needs comboWindow above 0.
            switch (this.getThreatLevel()) {
                case 1: {
                    boolean attacked;
                    if (Util.intersects(this.getHitBox(), MainCanvas.hero.getBounds())) {
                        this.tryHit(MainCanvas.hero);
                        attacked = true;
                    } else {
                        attacked = false;
                    }
                    if (!attacked) {
                        this.advanceAnim();
                        this.comboWindow = 0;
                        break;
                    }
                    this.comboWindow = 10;
                    break;
                }
                case 2: {
                    this.comboWindow = 10;
                    break;
                }
            }
        }
        // Runs on every call, with hasStateFlag(2) read after the clear and step above.
        Fighter.startHitEffect((byte)this.getFrameCost(), this.hasStateFlag(2));
        if (this.isAnimFinished()) {
            this.setDirection(this.directionToFighter(MainCanvas.hero));
            // Once the animation ends the fighter faces the target, and only stats[42] 3 may chain
            // another attack.
            if (this.stats[42] == 3 && this.isTargetInRange(MainCanvas.hero)) {
                // Chain up to three consecutive attacks while the target stays in range
                if (this.comboWindow > 0 && this.comboStep < 3) {
                    ++this.comboStep;
                    // onStateChanged picks the frame for the new comboStep as row without calling
                    // setState.
                    this.onStateChanged();
                    return;
                }
                // After the third chained attack, or a miss that left comboWindow at 0, the
                // fighter goes back to chasing.
                this.setState((short) 9);
                return;
            }
            this.setState((short) 0);
        }
    }

    public final void onHurt() {
        // Values 4 to 6 fold to 1 to 3 (5 becomes 2), since state 6 uses hurtRow as the
        // frame direction.
        if (this.hurtRow > 3) {
            this.hurtRow = (byte)(this.hurtRow - 3);
        }
        // stepBack(false) runs on every call; once actionTimer is positive and the animation ends,
        // flags 16, 32 or 64 send the fighter to idle, any other case to chase.
        this.stepBack(false);
        if (this.actionTimer > 0 && this.isAnimFinished()) {
            if (this.hasStateFlag(16) || this.hasStateFlag(32) || this.hasStateFlag(64)) {
                this.setState((short) 0);
            } else {
                this.setState((short) 9);
            }
        }
    }

    /**
     * The same area test as the attack check in update, but with the area from stats[19] and
     * stats[20].
     */
    private boolean isTargetInRange(Fighter target) {
        return Util.inArea(Fighter.directionToAngle(this.stats[15]), this.stats[8], this.stats[9], this.stats[19], this.stats[20], target.stats[8], target.stats[9]);
    }

    public final void onDeath() {
        if (this.actionTimer > 0 && this.isAnimFinished()) {
            // Reward shrinks with the level gap, but never below half
            if (this.attributes[12] > MainCanvas.hero.attributes[12]) {
                // Example: level 12 against hero level 10 with a base of 100 cuts (2 << 1) * 100 /
                // 100 = 4, giving 96, above the floor of 50.
                short baseExp = this.attributes[11];
                this.attributes[11] = (short)(baseExp - ((this.attributes[12]
                        - MainCanvas.hero.attributes[12] << 1)
                        * this.attributes[11] / 100));
                if (this.attributes[11] < baseExp >> 1) {
                    this.attributes[11] = (short)(baseExp >> 1);
                }
            }
            // Then levelDiff / 8 of the reward is taken off: hero 10 against 12 with 96 gives 96 -
            // (-192 >> 3) = 120, and hero 15 against 12 with 100 gives 100 - 37 = 63.
            short levelDiff = (short)(MainCanvas.hero.attributes[12] - this.attributes[12]);
            short exp = (short)(this.attributes[11] - (levelDiff * this.attributes[11] >> 3));
            // Doubled under gameMode bit 2; a result of zero or less, as for a hero eight or more
            // levels above, grants nothing.
            if ((MainCanvas.gameMode & 2) != 0) {
                exp <<= 1;
            }
            if (exp > 0) {
                MainCanvas.hero.addExperience(exp);
            }
            this.onRemove();
        }
    }

    /**
     * Removal takes two calls when stats[5] is not negative: the first only swaps flag 16 for 64,
     * and the next, with 64 set, finishes. With stats[5] negative it finishes at once.
     */
    public final void onRemove() {
        if (this.stats[5] >= 0 & !this.hasFlag(64)) {
            this.clearFlag(16);
            this.setFlag(64);
            return;
        }
        if (this.stats[18] > 0) {
            // The respawn delay is eight times stats[18]; a value of 5 gives 40.
            this.respawnTimer = (short)(this.stats[18] << 3);
        }
        // Script.counters[1] counts each finished removal.
        Script.counters[1]++;
        this.clearFlag(16);
        this.clearFlag(64);
        this.clearFlag(8);
        this.setFlag(128);
    }

    /**
     * Draws a 20 by 3 green outline 44 pixels above y and fills it in yellow in proportion to
     * attributes[0] over attributes[1]: 50 of 100 gives 950 / 100 = 9 of 19 pixels. attributes[1]
     * must not be 0.
     */
    public final void paint(Graphics graphics, int x, int y) {
        graphics.setColor(65280);
        graphics.drawRect(x - 10, y - 44, 20, 3);
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x - 9, y - 44 + 1, this.attributes[0] * 19 / this.attributes[1], 2);
        super.paint(graphics, x, y);
    }

    /**
     * Negative amounts are damage: one extra point is taken, then the total is shifted right by
     * stats[43], so with stats[43] 1, -10 becomes -11 >> 1 = -6. Damage also clears state flag 64,
     * while 0 or more heals up to attributes[1].
     */
    public final void adjustHp(short amount) {
        if (amount < 0) {
            amount = (short)(amount - 1);
            this.attributes[0] = (short)(this.attributes[0] + (amount >> this.stats[43]));
            if (this.attributes[0] < 0) {
                this.attributes[0] = 0;
            }
            if (this.hasStateFlag(64)) {
                this.clearStateFlag(64);
            }
        } else {
            this.attributes[0] = (short)(this.attributes[0] + amount);
            if (this.attributes[0] > this.attributes[1]) {
                this.attributes[0] = this.attributes[1];
            }
        }
    }
}
