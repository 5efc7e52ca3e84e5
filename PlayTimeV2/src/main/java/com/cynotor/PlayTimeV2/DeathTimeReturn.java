/*
 * Bundles an int death time and a long last-death value so one call can return both.
 */
package com.cynotor.PlayTimeV2;

public class DeathTimeReturn {

	public int deathTime;
	public long lastDeath;
	
	public DeathTimeReturn(int deathTime, long lastDeath) {
		this.deathTime = deathTime;
		this.lastDeath = lastDeath;
	}
	
	public int getDeathTime() {
		return deathTime;
	}
	
	public long getLastDeath() {
		return lastDeath;
	}
}
