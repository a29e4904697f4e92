/*
 * Pairs the model and texture resource ids for one boss; both fields stay public and can be
 * reassigned.
 */
package com.zalretra.antigen;

public class EnemyBossConfiguration {

	public int modelResourceId;
	public int textureResourceId;
	
	public EnemyBossConfiguration(int modelResourceId, int textureResourceId) {
		this.modelResourceId = modelResourceId;
		this.textureResourceId = textureResourceId;
	}
}
