/**
 * Sizes of the four sprite-image ring caches that SpriteSheet.initCacheSlot sets up at start-up
 * and before each level.
 */
final class Config {
	static final int[] cacheSlotParams = {16, 16, 16, 16};
}
