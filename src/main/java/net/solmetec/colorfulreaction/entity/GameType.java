/*
 * Alternates Endless and TimeTrial; Mixed also steps to Endless, so getNext never returns Mixed.
 */
package net.solmetec.colorfulreaction.entity;

public enum GameType
{
	Endless, TimeTrial, Mixed;


	public GameType getNext() {
		switch(this) {
			case Endless :
				return TimeTrial;
			case TimeTrial :
				return Endless;
			case Mixed:
				return Endless;
		}
		return null;
	}
}
