/*
 * Plain record of one unit: kind, team, level, owner and target points, a state byte and timer,
 * and a done flag that only finish sets. Team 1 counts as A and team 2 as B.
 */
package unnamed;

public final class Unit {

	public byte kind, team, level, state = 0;
	public Point owner, target;
	public boolean done;
	public int timer = 0;
	
	public Unit(byte kind, byte team, byte level, Point owner) {
		this.team  = team;
		this.kind  = kind;
		this.level = level;
		this.owner = owner;
		this.done  = false;
	}
	
	public final void finish() {
		this.done = true;
	}
	
	public final boolean isDone() {
		if (done)
			return true;
								
		return false;
	}
	
	public final boolean isTeamB() {
		if (team == 2)
			return true;
		
		return false;
	}
	
	public final boolean isTeamA() {
		if (team == 1)
			return true;
		
		return false;
	}	
}
