package ca.solreno.scan.obd.commands;

/**
 * Implemented by results that can also be given in imperial units.
 */
public interface SystemOfUnits {
    /**
     * @return a float.
     */
    float getImperialUnit();
}
