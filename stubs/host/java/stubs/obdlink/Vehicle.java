package stubs.obdlink;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the car behind the OBDLink adapter stand-in ({@link ObdLinkAdapter}): one vehicle of
 * the description file {@code stubs/obdlink/vehicles.json} (class path). It holds data only; the
 * adapter derives every reply from it by rules.
 */
public class Vehicle {

    public static final String RESOURCE = "/stubs/obdlink/vehicles.json";

    public String id;
    /** Answered to 09 02 by the modules with OBD data; null: the VIN cannot be read (NO DATA). */
    public String vin;
    /** Protocol the automatic search (ATSP 0) finds: ELM numbers 1-9, or STN numbers (53, 63, ...). */
    public int protocol;
    /** Battery voltage for ATRV, e.g. "12.6". */
    public String battery = "12.6";
    public List<Module> modules = new ArrayList<>();

    /** A control module, reached through the protocols it is listed on and its request header. */
    public static class Module {
        public String name;
        public List<Integer> protocols = new ArrayList<>();
        /** CAN request id (3 or 8 hex digits); on K-line and J1850 the module's address byte. */
        public String request;
        /** CAN response id; unused on K-line and J1850, where the reply comes from {@link #request}. */
        public String response;
        /** Legislated OBD data (modes 01, 02, 03, 07, 09); null: the module ignores OBD requests. */
        public Obd obd;
        /** Request bytes (hex, spaces allowed) to one reply, or to a list of replies sent in turn. */
        public Map<String, Object> requests = new LinkedHashMap<>();
        /**
         * Request bytes to what the adapter prints instead of this module's answer on the next sends
         * of that request, one entry a send, e.g. a busy reply (7F 22 21), a reply cut short after
         * its first frame, or BUFFER FULL; then the module answers as usual.
         */
        public Map<String, List<String>> faults = new LinkedHashMap<>();
    }

    /** OBD data of a module; support bitmaps (PIDs 00, 20, ...) are made from the keys. */
    public static class Obd {
        /** Mode 01 PID (2 hex digits) to data bytes after 41 pid. */
        public Map<String, String> mode01 = new HashMap<>();
        /** Mode 02 PID to data bytes of freeze frame 00 (PID 02 is the DTC that stored it). */
        public Map<String, String> freezeFrame = new HashMap<>();
        /** Stored trouble codes (mode 03), e.g. "P0171". */
        public List<String> dtcs = new ArrayList<>();
        /** Pending trouble codes (mode 07). */
        public List<String> pending = new ArrayList<>();
    }

    /** Reads all vehicles of the description file, by id. Each call gives fresh objects. */
    public static Map<String, Vehicle> loadAll() {
        try (Reader reader = new InputStreamReader(Vehicle.class.getResourceAsStream(RESOURCE), StandardCharsets.UTF_8)) {
            Map<String, List<Vehicle>> file = new Gson().fromJson(reader, new TypeToken<Map<String, List<Vehicle>>>() {}.getType());
            Map<String, Vehicle> vehicles = new LinkedHashMap<>();
            for (Vehicle vehicle : file.get("vehicles")) vehicles.put(vehicle.id, vehicle);
            return vehicles;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Vehicle load(String id) {
        return loadAll().get(id);
    }
}
