package stubs.obdlink;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an OBDLink Bluetooth OBD adapter (STN chip, ELM327 command set) with a car
 * ({@link Vehicle}) plugged in. The app writes ASCII commands ended by "\r" into
 * {@link #getOutputStream()} and reads each reply, ended by the '>' prompt, from
 * {@link #getInputStream()}. Reads block until a reply is there; {@link #close()} is a lost
 * connection: reads end (-1) and writes fail.
 * <p>
 * AT/ST commands change the adapter's settings (echo, linefeeds, spaces, headers, DLC display,
 * CAN auto-formatting, protocol, header, CAN receive filter); other known settings answer OK and
 * unknown ones "?". Any other line is a request: it goes to the modules listed on the current
 * protocol whose request header matches the current header (OBD functional headers reach every
 * module with OBD data), each answers what its description lists for the request bytes, else its
 * OBD data, and the replies are printed as an ELM327 prints them for the current settings. No
 * answer gives NO DATA, or the bus error when the car has nothing on that bus. A fault listed for
 * the request in the module's description ({@link Vehicle.Module#faults}) is printed instead, once.
 */
public class ObdLinkAdapter implements Closeable {

    public static final String ELM_VERSION = "ELM327 v1.4b";
    public static final String STN_VERSION = "STN1110 v4.2.0";
    public static final String DEVICE = "OBDLink MX";
    public static final String SERIAL = "115510203040";

    private final Vehicle vehicle;
    private final StringBuilder command = new StringBuilder();
    private final StringBuilder replies = new StringBuilder();
    private volatile boolean closed;

    private boolean echo, linefeeds, spaces, headers, dlc, autoFormat;
    /** Current protocol (0: search on the next request), the one ATZ/ATD restore, and ATSP 0/Ax. */
    private int protocol, stored;
    private boolean auto, storedAuto = true;
    private String header, priority, filter, last = "";
    private byte[] lastMessage = new byte[0];

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            synchronized (replies) {
                while (!closed && replies.length() == 0) {
                    try {
                        replies.wait();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                if (closed) return -1;
                char c = replies.charAt(0);
                replies.deleteCharAt(0);
                return c;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            int first = read();
            if (first < 0) return -1;
            b[off] = (byte) first;
            synchronized (replies) {
                int n = Math.min(len - 1, replies.length());
                for (int i = 0; i < n; i++) b[off + 1 + i] = (byte) replies.charAt(i);
                replies.delete(0, n);
                return n + 1;
            }
        }

        @Override
        public int available() {
            synchronized (replies) {
                return replies.length();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            if (closed) throw new IOException("Broken pipe");
            if (b == '\r') {
                String line = command.toString();
                command.setLength(0);
                String eol = linefeeds ? "\r\n" : "\r";
                String reply = (echo ? line + eol : "") + answer(line).replace("\r", eol) + eol + eol + ">";
                synchronized (replies) {
                    replies.append(reply);
                    replies.notifyAll();
                }
            } else if (b != '\n') {
                command.append((char) b);
            }
        }
    };

    public ObdLinkAdapter(Vehicle vehicle) {
        this.vehicle = vehicle;
        defaults();
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() {
        synchronized (replies) {
            closed = true;
            replies.notifyAll();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void defaults() {
        echo = true;
        linefeeds = false;
        spaces = true;
        headers = false;
        dlc = false;
        autoFormat = true;
        header = null;
        priority = null;
        filter = null;
        protocol = stored;
        auto = storedAuto;
    }

    private String answer(String line) {
        String c = line.replace(" ", "").toUpperCase();
        // An empty line repeats the last command
        if (c.isEmpty()) c = last;
        last = c;
        if (c.startsWith("AT")) return at(c.substring(2));
        if (c.startsWith("ST")) return st(c.substring(2));
        if (!c.matches("([0-9A-F]{2})+")) return "?";
        return request(bytes(c));
    }

    private String at(String a) {
        if (a.equals("Z") || a.equals("WS")) {
            defaults();
            return ELM_VERSION;
        }
        if (a.equals("D")) {
            defaults();
            return "OK";
        }
        if (a.equals("I")) return ELM_VERSION;
        if (a.equals("@1")) return DEVICE;
        if (a.equals("@2")) return SERIAL;
        if (a.equals("RV")) return vehicle.battery + "V";
        if (a.equals("DP")) return protocol == 0 ? "AUTO" : (auto ? "AUTO, " : "") + name(protocol);
        if (a.equals("DPN")) return (auto && protocol != 0 ? "A" : "") + Integer.toHexString(protocol).toUpperCase();
        if (a.equals("BD")) {
            byte[] dump = new byte[13];
            dump[0] = (byte) Math.min(lastMessage.length, 12);
            System.arraycopy(lastMessage, 0, dump, 1, dump[0]);
            return hex(dump);
        }
        if (a.matches("[ELSHD][01]|CAF[01]")) {
            boolean on = a.endsWith("1");
            switch (a.charAt(0)) {
                case 'E': echo = on; break;
                case 'L': linefeeds = on; break;
                case 'S': spaces = on; break;
                case 'H': headers = on; break;
                case 'D': dlc = on; break;
                default: autoFormat = on;
            }
            return "OK";
        }
        if (a.matches("(SP|TP)A?[0-9A-C]")) {
            protocol = Character.digit(a.charAt(a.length() - 1), 16);
            auto = protocol == 0 || a.charAt(2) == 'A';
            if (a.startsWith("SP")) {
                stored = protocol;
                storedAuto = auto;
            }
            return "OK";
        }
        if (a.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
            header = a.substring(2);
            return "OK";
        }
        if (a.matches("CP[0-9A-F]{1,2}")) {
            priority = a.substring(2);
            return "OK";
        }
        if (a.matches("CRA[0-9A-FX]*")) {
            filter = a.length() > 3 ? a.substring(3) : null;
            return "OK";
        }
        // These answer OK and change nothing, whatever text follows. After ATR0, replies are still
        // printed here, where a real ELM327 prints none. ATAT9 answers OK here, where a real
        // ELM327 answers ?.
        if (a.matches("(PP|FCS[MHD]|CEA|CFC|AT|AL|NL|KW|FI|SI|BI|IB|IIA|WM|SW|ST|V|M[01]|R[01]|AR|CSM).*")) return "OK";
        return "?";
    }

    private String st(String s) {
        if (s.equals("I")) return STN_VERSION;
        if (s.equals("DI")) return DEVICE + " r1.0";
        if (s.equals("SN")) return SERIAL;
        if (s.matches("P\\d+")) {
            protocol = Integer.parseInt(s.substring(1));
            auto = false;
            return "OK";
        }
        if (s.matches("(PTO|PBR|FPA|FBA|FFCA|FAC|CFCPA|IAT|PCB|PPMA|PPMC|PPMD|PPME|CSEGT|CSWM|CAFCP).*")) return "OK";
        return "?";
    }

    /** Sends a request to the car and prints the answers as the current settings ask. */
    private String request(byte[] request) {
        // Only protocol 0 searches; it takes the car's protocol at once and prints nothing extra.
        // A real ELM327 prints SEARCHING... first. After ATSP A6, a real ELM327 searches when
        // protocol 6 gets no answer, while this stub keeps protocol 6 and answers NO DATA or a bus
        // error.
        if (protocol == 0) {
            // The automatic search finds the car's OBD protocol
            if (vehicle.protocol == 0 || !hasBus(vehicle.protocol)) return "UNABLE TO CONNECT";
            protocol = vehicle.protocol;
        }
        boolean can = isCan(protocol);
        // Without CAN auto-formatting the app writes the PCI (length) byte itself
        if (can && !autoFormat) request = Arrays.copyOfRange(request, 1, 1 + (request[0] & 0x0F));
        String hexRequest = hex(request).replace(" ", "");
        List<String> lines = new ArrayList<>();
        for (Vehicle.Module module : vehicle.modules) {
            if (!module.protocols.contains(protocol) || !addressed(module, can)) continue;
            if (can && filter != null && !module.response.toUpperCase().matches(filter.replace('X', '.'))) continue;
            for (Map.Entry<String, List<String>> fault : module.faults.entrySet())
                if (fault.getKey().replace(" ", "").equalsIgnoreCase(hexRequest) && !fault.getValue().isEmpty()) return fault.getValue().remove(0);
            for (byte[] message : answer(module, hexRequest, can)) {
                lines.addAll(can ? canLines(module, message) : lines(module, message));
                lastMessage = message;
            }
        }
        if (!lines.isEmpty()) return String.join("\r", lines);
        if (hasBus(protocol)) return "NO DATA";
        return bus(protocol).equals("K") ? "BUS INIT: ...ERROR" : can ? "CAN ERROR" : "NO DATA";
    }

    /** Whether the current header reaches the module; OBD functional headers reach all with OBD data. */
    private boolean addressed(Vehicle.Module module, boolean can) {
        if (can) {
            String id = canHeader();
            if (id.equals("7DF") || id.equals("18DB33F1")) return module.obd != null;
            return id.equals(module.request.toUpperCase());
        }
        int target = Integer.parseInt(lineHeader().substring(2, 4), 16);
        if (target == 0x6A || target == 0x33) return module.obd != null;
        return target == Integer.parseInt(module.request, 16);
    }

    private String canHeader() {
        if (!is29(protocol)) return header == null ? "7DF" : header.substring(header.length() - 3);
        if (header == null) return "18DB33F1";
        if (header.length() == 8) return header;
        String low = ("000000" + header).substring(header.length());
        return (priority == null ? "18" : priority.length() == 1 ? "0" + priority : priority) + low;
    }

    private String lineHeader() {
        if (header == null) return protocol == 1 ? "616AF1" : protocol < 4 ? "686AF1" : "C133F1";
        String padded = "000000" + header;
        return padded.substring(padded.length() - 6);
    }

    /** The module's replies to the request: as listed in its description, else from its OBD data. */
    private List<byte[]> answer(Vehicle.Module module, String request, boolean can) {
        List<byte[]> messages = new ArrayList<>();
        for (Map.Entry<String, Object> entry : module.requests.entrySet()) {
            if (!entry.getKey().replace(" ", "").toUpperCase().equals(request)) continue;
            Object value = entry.getValue();
            for (Object reply : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
                messages.add(bytes(reply.toString().replace(" ", "").toUpperCase()));
            }
            return messages;
        }
        byte[] data = module.obd == null ? null : obd(module.obd, bytes(request), can);
        if (data != null) messages.add(data);
        return messages;
    }

    private byte[] obd(Vehicle.Obd obd, byte[] r, boolean can) {
        int mode = r[0] & 0xFF;
        int pid = r.length > 1 ? r[1] & 0xFF : 0;
        String data = null;
        if (mode == 0x01 && r.length == 2) {
            data = pid % 0x20 == 0 ? support(obd.mode01.keySet(), pid) : obd.mode01.get(String.format("%02X", pid));
        } else if (mode == 0x02 && r.length == 3 && r[2] == 0) {
            data = pid % 0x20 == 0 ? support(obd.freezeFrame.keySet(), pid) : obd.freezeFrame.get(String.format("%02X", pid));
            if (data != null) data = "00" + data;
        } else if ((mode == 0x03 || mode == 0x07) && r.length == 1) {
            return dtcs(mode + 0x40, mode == 0x03 ? obd.dtcs : obd.pending, can);
        } else if (mode == 0x09 && r.length == 2 && vehicle.vin != null) {
            if (pid == 0x00) data = support(Collections.singleton("02"), 0);
            if (pid == 0x02) {
                StringBuilder vin = new StringBuilder("01");
                for (char c : vehicle.vin.toCharArray()) vin.append(String.format("%02X", (int) c));
                data = vin.toString();
            }
        }
        if (data == null) return null;
        return bytes(String.format("%02X%02X", mode + 0x40, pid) + data.replace(" ", "").toUpperCase());
    }

    /** The support bitmap of the PIDs base+1..base+0x20; the last bit tells that higher PIDs follow. */
    private static String support(Collection<String> pids, int base) {
        long bits = 0;
        boolean higher = false;
        for (String key : pids) {
            int pid = Integer.parseInt(key, 16);
            if (pid > base && pid <= base + 0x20) bits |= 1L << (base + 0x20 - pid);
            if (pid > base + 0x20) higher = true;
        }
        if (base > 0 && bits == 0 && !higher) return null;
        if (higher) bits |= 1;
        return String.format("%08X", bits);
    }

    /** Mode 03/07 reply: on CAN the count comes first; K-line and J1850 fill 3 codes per message. */
    private static byte[] dtcs(int sid, List<String> codes, boolean can) {
        // For more than three codes on K-line or J1850, this builds one message with a single 43
        // or 47 byte and 6 bytes per three codes. A real car sends one seven-byte message per
        // three codes, each starting with the service byte.
        int size = can ? 2 + 2 * codes.size() : 1 + 6 * Math.max(1, (codes.size() + 2) / 3);
        byte[] reply = new byte[size];
        reply[0] = (byte) sid;
        if (can) reply[1] = (byte) codes.size();
        int i = can ? 2 : 1;
        for (String code : codes) {
            int type = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
            int value = Integer.parseInt(code.substring(1), 16);
            reply[i++] = (byte) (type << 6 | value >> 8);
            reply[i++] = (byte) value;
        }
        return reply;
    }

    /** One message as printed on CAN: data only, ISO-TP lines, or frames with id and DLC. */
    private List<String> canLines(Vehicle.Module module, byte[] message) {
        List<String> lines = new ArrayList<>();
        String sp = spaces ? " " : "";
        if (autoFormat && !headers) {
            if (message.length <= 7) return Collections.singletonList(hex(message));
            lines.add(String.format("%03X", message.length));
            for (int i = 0, n = 0; i < message.length; n++) {
                int end = Math.min(message.length, i == 0 ? 6 : i + 7);
                lines.add(Integer.toHexString(n % 16).toUpperCase() + ":" + sp + hex(Arrays.copyOfRange(message, i, end)));
                i = end;
            }
            return lines;
        }
        String id = module.response.toUpperCase();
        if (id.length() == 8 && spaces) id = id.replaceAll("(..)(?!$)", "$1 ");
        for (byte[] frame : frames(message)) {
            if (!autoFormat) frame = Arrays.copyOf(frame, 8);
            lines.add((headers ? id + sp : "") + (dlc ? frame.length + sp : "") + hex(frame));
        }
        return lines;
    }

    /** ISO-TP frames of a message, each starting with its PCI bytes. */
    private static List<byte[]> frames(byte[] message) {
        List<byte[]> frames = new ArrayList<>();
        if (message.length <= 7) {
            byte[] frame = new byte[message.length + 1];
            frame[0] = (byte) message.length;
            System.arraycopy(message, 0, frame, 1, message.length);
            frames.add(frame);
            return frames;
        }
        byte[] first = new byte[8];
        first[0] = (byte) (0x10 | message.length >> 8);
        first[1] = (byte) message.length;
        System.arraycopy(message, 0, first, 2, 6);
        frames.add(first);
        for (int i = 6, n = 1; i < message.length; i += 7, n++) {
            int end = Math.min(message.length, i + 7);
            byte[] frame = new byte[end - i + 1];
            frame[0] = (byte) (0x20 | n % 16);
            System.arraycopy(message, i, frame, 1, end - i);
            frames.add(frame);
        }
        return frames;
    }

    /** One message as printed on K-line or J1850: data only, or header + data + checksum. */
    private List<String> lines(Vehicle.Module module, byte[] message) {
        if (!headers) return Collections.singletonList(hex(message));
        byte[] request = bytes(lineHeader());
        int source = Integer.parseInt(module.request, 16);
        boolean functional = request[1] == 0x6A || request[1] == 0x33;
        byte[] framed = new byte[message.length + 4];
        if (protocol >= 4) {
            framed[0] = (byte) (0x80 | message.length);
            framed[1] = request[2];
        } else {
            framed[0] = functional ? (byte) (protocol == 1 ? 0x41 : 0x48) : request[0];
            framed[1] = functional ? 0x6B : request[2];
        }
        framed[2] = (byte) source;
        System.arraycopy(message, 0, framed, 3, message.length);
        int sum = 0;
        for (int i = 0; i < framed.length - 1; i++) sum += framed[i] & 0xFF;
        framed[framed.length - 1] = (byte) sum;
        return Collections.singletonList(hex(framed));
    }

    private boolean hasBus(int p) {
        for (Vehicle.Module module : vehicle.modules)
            for (int q : module.protocols) if (bus(q).equals(bus(p))) return true;
        return false;
    }

    /** The wires a protocol runs on: the same bus answers NO DATA, another one a bus error. */
    private static String bus(int p) {
        if (p >= 3 && p <= 5 || p >= 21 && p <= 25) return "K";
        if (p == 6 || p == 7 || p == 31 || p == 32) return "HS-CAN";
        if (p >= 51 && p <= 54) return "MS-CAN";
        if (p >= 61 && p <= 64) return "SW-CAN";
        return "P" + p;
    }

    private static boolean isCan(int p) {
        return p >= 6 && !(p >= 21 && p <= 25);
    }

    private static boolean is29(int p) {
        return p == 7 || p == 9 || p > 30 && p % 2 == 0;
    }

    private static String name(int p) {
        switch (p) {
            case 1: return "SAE J1850 PWM";
            case 2: return "SAE J1850 VPW";
            case 3: return "ISO 9141-2";
            case 4: return "ISO 14230-4 (KWP 5BAUD)";
            case 5: return "ISO 14230-4 (KWP FAST)";
            case 6: return "ISO 15765-4 (CAN 11/500)";
            case 7: return "ISO 15765-4 (CAN 29/500)";
            case 8: return "ISO 15765-4 (CAN 11/250)";
            case 9: return "ISO 15765-4 (CAN 29/250)";
            default: return (isCan(p) ? "ISO 15765 " + (is29(p) ? "29" : "11") + "-bit" : "ISO 14230") + " (STP " + p + ")";
        }
    }

    private String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(text.length() > 0 && spaces ? " " : "").append(String.format("%02X", b & 0xFF));
        return text.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
