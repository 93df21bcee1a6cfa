
/*
 * Steps a sprite sheet's frame number over time. play, or its wrappers playFrames, playRange and
 * moveTo, sets up either an explicit list of frame numbers or a numeric frame range. tick, called
 * repeatedly, advances frame once at least delay units of Device.tick have passed since the last
 * step. paintAt copies frame into the shared Sprite and draws it centred on a point, and stop ends
 * playback leaving frame on the last shown value.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

	public Sprite sheet;
	public int width;
	public int height;
	public boolean running;
	private long lastTick;
	/**
	 * When non-null, playback walks this list and frameIndex is the position of the next entry to
	 * show; when null, frame itself is stepped.
	 */
	public byte frames[];
	private byte frameCount;
	public byte frameIndex;
	public byte frame;
	private boolean loop;
	private boolean reverse;
	private byte startFrame;
	private byte minFrame;
	private byte maxFrame;
	public short delay;
	public byte repeats;//循环次数

	public Animation(Sprite sprite1) {
		// -1 means loop without limit, since tick only counts repeats down while it is 0 or more.
		repeats = -1;
		sheet = sprite1;
		width = sheet.frameWidth;
		height = sheet.frameHeight;
	}

	/*
	** 开始播放一个序列游戏动画实例。
	 */
	public final void play(byte bytes[], byte startFrame, byte minFrame, byte maxFrame,
			byte count, boolean loop, boolean reverse, byte tickDelay) {
		// A call while running is ignored, so callers must stop first, or clear running as moveTo
		// does.
		if (!running) {
			this.loop = loop;
			this.reverse = reverse;
			delay = tickDelay;//帧延迟又称为休息时间
			if (bytes != null) {
				frames = bytes;
				if (!this.reverse) {
					frameIndex = 0;
				} else {
					frameIndex = (byte) (frames.length - 1);
				}
				frameCount = (byte) bytes.length;
				frame = frames[frameIndex];
			} else {

				frames = null;
				this.startFrame = startFrame;
				this.minFrame = minFrame;
				this.maxFrame = maxFrame;
				frameCount = count;
				frame = this.startFrame;
				frameIndex = 0;
			}

			lastTick = Device.tick;//记录开始播放的时间。
			running = true;
		}
	}

	public final void playFrames(byte[] frameIndices, boolean loop, boolean reverse,
			byte delay) {
		play(frameIndices, (byte)0, (byte)0, (byte)0, (byte)0, loop, reverse, delay);
	}



	public final void playRange(boolean loop, boolean reverse, byte delay) {
		play(null, reverse ? (byte) (sheet.frameCount - 1) : (byte) 0, (byte)-1, (byte)-1, (byte) sheet.frameCount,
				loop, reverse, delay);
	}

	/*
	* 将播放头移动到一个标有帧号的位置点
	 */
	public final void moveTo(byte targetFrame, byte delay) {
		if (targetFrame == frame) {
			return;
		}
		running = false;
		// Example: from frame 2 to target 5 it plays forward with frameCount 6, reaches 6, steps
		// back to 5 and stops; from 5 to 2 it plays backward with minFrame 2, reaches 1, steps up
		// to 2 and stops.
		boolean flag = targetFrame - frame < 0;
		int frameCount = !flag ? targetFrame + 1 : sheet.frameCount;
		play(null, frame, flag ? targetFrame : (byte) -1, (byte) -1, (byte) frameCount, false,
				flag, delay);

	}

	public final void stop() {
		running = false;
		frames = null;
		repeats = -1;
	}

	public final void paintAt(Graphics graphics, int x, int y) {
		sheet.frameIndex = frame;
		sheet.setDrawPosition(x - width / 2, y - height / 2);
		sheet.draw(graphics);
	}

	public final void tick() {
		if (delay == -1) {
			return;
		}
		//如果中断用时间超过帧延迟，即延迟帧，就会跳转到下一帧。
		if (!running || Device.tick - lastTick < delay) {
			return;
		}
		lastTick = Device.tick;
		if (frames != null) {
			if (frameIndex >= frames.length || frameIndex < 0) {
				// With repeats 2 the list plays twice: the first wrap leaves 1 and continues, the
				// second leaves 0 and stops; 0 and 1 both give one pass.
				if (loop && repeats >= 0) {
					repeats--;
					if (repeats == 0 || repeats == -1) {
						loop = false;
					}
				}
				if (!loop) {
					stop();
					return;
				}
				if (frameIndex < 0) {
					frameIndex = (byte) (frames.length - 1);
				} else {
					frameIndex = 0;
				}
			}
			frame = frames[frameIndex];
			if (reverse) {
				frameIndex--;
			} else {
				frameIndex++;
			}
			return;
		}
		if (reverse) {
			frame--;
		} else {
			frame++;
		}
		// A set maxFrame wraps frame inside minFrame..maxFrame and ends a pass after frameCount
		// steps; playRange and moveTo pass -1, which selects the branches below.
		if (maxFrame != -1) {
			if (frame > maxFrame) {
				frame = minFrame;
			} else if (frame < minFrame) {
				frame = maxFrame;
			}
			frameIndex++;
			if (frameIndex >= frameCount) {
				if (loop && repeats >= 0) {
					repeats--;
					if (repeats == 0 || repeats == -1) {
						loop = false;
					}
				}
				if (loop) {
					frame = startFrame;
					frameIndex = 0;
				} else {
					frameIndex = 0;
					stop();
				}
			}
			return;
		}
		if (frame >= frameCount) {
			if (loop && repeats >= 0) {
				repeats--;
				if (repeats == 0 || repeats == -1) {
					loop = false;
				}
			}
			if (loop) {
				if (minFrame != -1) {
					frame = minFrame;
				} else {
					frame = startFrame;
				}
			} else {
				// Stepping back keeps frame a valid sheet index after overrunning the end.
				frame--;
				stop();
			}
			return;
		}
		if (frame < (minFrame != -1 ? minFrame : 0)) {
			if (loop && repeats >= 0) {
				repeats--;
				if (repeats == 0 || repeats == -1) {
					loop = false;
				}
			}
			if (loop) {
				frame = (byte) (frameCount - 1);
			} else {
				frame++;
				stop();
			}
		}
	}

}
