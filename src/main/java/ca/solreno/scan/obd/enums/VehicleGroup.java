package ca.solreno.scan.obd.enums;

/**
 * Vehicle groups named by the crash_scan_support reply, declared in the order of
 * makeVehicleGroupMap.
 */
public enum VehicleGroup {
    BMW,
    BYD,
    FCA,
    FORD,
    GM,
    HONDA,
    HYUNDAI,
    INEOS,
    JLR,
    MAZDA,
    MERCEDES_BENZ,
    MITSUBISHI,
    MULLEN,
    NISSAN,
    RENAULT,
    PSA,
    SUBARU,
    TESLA,
    TOYOTA,
    UDR,
    VOLKSWAGEN,
    VOLVO,
    OTHERS
}
