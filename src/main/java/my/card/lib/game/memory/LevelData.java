package my.card.lib.game.memory;

/**
 * One level of the memory game.
 */
public class LevelData {
    /**
     * The number of cards in the level. It is not range-checked here.
     */
    public int TotalCards;
}
