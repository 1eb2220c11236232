package ca.solreno.obd.commands;

/**
 * System of units.
 */
public interface SystemOfUnits {

	/**
	 * Implementations return their value expressed in imperial units.
	 */
	float getImperialUnit();

}
