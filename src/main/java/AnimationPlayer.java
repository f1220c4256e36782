/*
 * Plays one animation sequence from a SpriteSheet at a fixed position. setSprites and a changed
 * setSequence reset frame and tick to zero. Each advance call counts ticks against the current
 * frame's duration and wraps to frame 0 after the last frame. isSequenceDone reports when the last
 * frame has used its full duration.
 */
import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {
	int   posX;
	int   posY;
	public SpriteSheet sprites;
	int   sequence;
	int   frame;
	int   tick;
    int[] slots = new int[4];

	AnimationPlayer() {
	}
	
	AnimationPlayer(SpriteSheet sprites, int x, int y) {
		this.posX = x;
		this.posY = y;
		this.sprites = sprites;
	}

	final void setSprites(SpriteSheet sprites) {
		this.sprites = sprites;
		this.sequence = 0;
		this.frame = 0;
		this.tick = 0;
	}

	final void setSequence(int id) {
		if (id != this.sequence) {
			this.sequence = id;
			this.frame = 0;
			this.tick = 0;
		}
	}
	
	/**
	 * Done only on the last frame, and only once tick reaches duration-1 or the frame has duration
	 * 0; with duration 3 that is at tick 2.
	 */
	final boolean isSequenceDone() {
		if (frame != sprites.getSequenceLength(sequence) - 1)
			return false;
		int duration = sprites.getFrameDuration(sequence, frame);
		if (duration != 0 && tick < duration - 1)
			return false;
		return true;
	}
	
	final void paint(Graphics g) {
		if (sprites == null) {
			return;
		}
		// A negative tick switches the drawing mode: a non-negative sequence is drawn as a single
		// cell, otherwise a non-negative frame is drawn as a group.
		if (tick >= 0) {
			sprites.drawFrame(g, sequence, frame, posX, posY, 0, 0, 0);
		} else if (sequence >= 0) {
			sprites.drawCell(g, sequence, posX, posY, 0);
		} else if (frame >= 0) {
			sprites.drawGroup(g, frame, posX, posY, 0, 0, 0);
		}
	}

	final void advance() {
		// Animation is frozen while GameEngine.soundOn is true, and also while tick is negative or
		// the frame's duration is 0.
		if (sprites == null || GameEngine.soundOn) {
			return;
		}
		if (tick < 0) {
			return;
		}
		int duration = sprites.getFrameDuration(sequence, frame);
		if (duration == 0)
			return;
		// Advance logic
		tick++;
		// With duration 3, calls that make tick 1 and 2 return here and the third call moves on,
		// so each frame lasts duration calls.
		if (duration > tick) {
			return;
		}
		tick = 0;
		frame++;
		if (frame >= sprites.getSequenceLength(sequence))
			frame = 0;
	}
	
}
