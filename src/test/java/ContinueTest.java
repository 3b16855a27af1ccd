import org.junit.*;
import static org.junit.Assert.*;

public class ContinueTest {
    /** Continue with the training level done loads the world map, the player on level A's marker. */
    @Test public void continueLoadsTheWorldMap() throws Exception {
        Emulator.start();
        Emulator.press(-7);
        Emulator.scene(6);
        Emulator.frames(3);
        // What the save holds once the training level's door led to level A, and a name is set.
        EffectScene.saveData[42] = 1;
        EffectScene.saveData[1] = 0;
        GameCore.markRange(EffectScene.saveData, 0, 0, 1, EffectScene.bossHealth);
        assertEquals(4, EffectScene.choiceList[EffectScene.keyState[20]] >> 8);
        Emulator.press(-7);
        Emulator.scene(4);
        Emulator.press(-7);
        Emulator.waitFor("the world map", new Emulator.Condition() {
            public boolean met() { return EffectScene.gameState == 7 || !GameCanvas.running; }
        }, 20000);
        Emulator.frames(5);
        assertTrue(GameCanvas.running);
        assertEquals(27, EffectScene.levelIndex);
        assertEquals(15, ((UnitSprite) EffectScene.actors[0]).coords[0] >> 8);
        assertEquals(15, ((UnitSprite) EffectScene.actors[0]).coords[1] >> 8);
    }
}
