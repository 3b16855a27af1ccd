/**
 * The name UnitSprite reaches the game's state by: the game is EffectScene, and its static members
 * are read through this subclass.
 */
public class Game extends EffectScene {
}
