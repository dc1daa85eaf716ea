/*
 * Cycles the speed setting Slow, Normal, Fast and back to Slow.
 */
package net.solmetec.colorfulreaction.entity;

public enum GameSpeed
{
	Slow, Normal, Fast;

	public GameSpeed getNext() {
		switch(this) {
			case Slow:
				return Normal;
			case Normal:
				return Fast;
			case Fast:
				return Slow;
		}
		return null;
	}
}
