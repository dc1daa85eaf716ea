/*
 * Cycles three color settings, Two, Four, Six and back to Two, and maps each to or from the
 * integers 2, 4 and 6.
 */
package net.solmetec.colorfulreaction.entity;

public enum GameColor
{
	Two, Four, Six;

	public GameColor getNext() {

		switch(this) {
			case Two:
				return Four;
			case Four:
				return Six;
			case Six:
				return Two;
		}

		return null;
	}

	public int toInt() {

		switch(this) {
			case Two:
				return 2;
			case Four:
				return 4;
			case Six:
				return 6;
		}

		return -1;
	}

	public static GameColor fromInt(int value) {

		switch(value) {
			case 2:
				return Two;
			case 4:
				return Four;
			case 6:
				return Six;
		}

		// Other values, such as 3, give null.
		return null;
	}
}
