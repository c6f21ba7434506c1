/*
 * Callback letting an item ask its host to analyze a position.
 */
package com.brimeno.zzfv;

public interface VideoAnalizeSupport {
	void analyze(int position);
}
