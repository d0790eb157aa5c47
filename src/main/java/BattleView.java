import javax.microedition.lcdui.Graphics;

/**
 * One half of the duel scene that BattleScreen shows when an attack is fought with option 1 on:
 * the left view is the attacker, the right the defender. Both hits are applied before the views
 * are made, so troops and bars hold the unit's hp and healthBars() after them and the views only
 * replay the outcome. start() makes this view's figures strike the other half; update() runs the
 * strike for STRIKE_TICKS ticks and then sets finished.
 */
public class BattleView {

    static final int STRIKE_TICKS = 12;
    BattleScreen world;
    Unit unit;
    BattleView opponent;
    byte troops;
    byte bars;
    boolean started;
    boolean finished;
    // The attacker is made first, before it has an opponent, and stands in the left half.
    boolean leftHalf;
    int tick;

    public BattleView(BattleScreen world, Unit unit, BattleView opponent) {
        this.world = world;
        this.unit = unit;
        this.opponent = opponent;
        leftHalf = opponent == null;
    }

    /**
     * Figures stand in two columns, in this view's half; x and y are the figure's top-left corner.
     */
    int figureX(int i) {
        int x = 28 + (i % 2) * 30 + (i / 2 % 2) * 6;
        return leftHalf ? x : world.viewWidth - x;
    }

    int figureY(int i) {
        return 24 + (i / 2) * 26;
    }

    public void start() {
        started = true;
        tick = 0;
        // The hits land on the other half's figures and are clipped to that half.
        byte half = (byte) (leftHalf ? 1 : 0);
        for (int i = 0; i < Math.max(1, opponent.bars); i++) {
            AnimatedSprite hit = AnimatedSprite.createEffect(world.redSparkSprite, 0, 0, 0, 1, 100 + 50 * i, (byte) 0);
            hit.setPosition(opponent.figureX(i), opponent.figureY(i));
            hit.priority = half;
            world.addEffect(hit);
            AnimatedSprite smoke = AnimatedSprite.createEffect(world.smokeSprite, 0, -2, 0, 1, 200 + 50 * i, (byte) 0);
            smoke.setPosition(opponent.figureX(i), opponent.figureY(i) + 6);
            smoke.priority = half;
            world.addEffect(smoke);
        }
        world.startShake(300);
    }

    public void update() {
        if (started && !finished && ++tick >= STRIKE_TICKS) {
            finished = true;
        }
    }

    public void drawBackground(Graphics g, int x, int y) {
        g.setColor(0x6B8E3A);
        g.fillRect(x, y, world.halfScreenWidth, world.bottomY);
        g.setColor(0x8FA9D8);
        g.fillRect(x, y, world.halfScreenWidth, world.bottomY / 6);
    }

    /**
     * While striking, the figures lunge toward the other half and back.
     */
    public void drawUnits(Graphics g) {
        int lunge = 0;
        if (started && !finished) {
            lunge = 2 * Math.min(tick, STRIKE_TICKS - tick);
            if (!leftHalf) {
                lunge = -lunge;
            }
        }
        int frame = unit.frameId(unit.typeId, 0);
        for (int i = 0; i < bars; i++) {
            unit.drawRegions(g, figureX(i) + lunge, figureY(i), frame);
        }
    }

    public void drawHud(Graphics g) {
        GameCanvas.drawAlignedText(g, "" + troops * 10, world.halfScreenWidth / 2,
                ScreenBase.screenHeight - BattleScreen.bottomBarHeight / 2, 0, 3);
    }
}
