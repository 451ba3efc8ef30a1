// Product catalogue the stand-in API server (ApiServer) hands out: a small product tree for the
// app's tid with one heater category and its two models, packed on request into <tid>.zip holding
// <tid>.json (the data[0].children tree ProductCatalog parses) and a placeholder icon per model;
// and the panel resources of the model whose resources the app does not ship (BLE_HEATER_MODEL,
// version 1: an HTML page), packed on request into <type>_<resVer>.zip holding its folder.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServerCatalog {

    /** The tid of the app (AppConfig.appChannel). */
    public static final String TID = "zhinengnuanju";
    /** Wi-Fi heater: added by smart config, addType 300, product code 300SCT007P01. */
    public static final String HEATER_MODEL = "sct007p01";
    /** BLE heater: added over BLE, addType 700. */
    public static final String BLE_HEATER_MODEL = "yhsqgg";

    private static String model(String modelId, String addType, String model, String name, String icon, int id) {
        return "{\"modelId\":\"" + modelId + "\",\"addType\":\"" + addType + "\",\"firm\":\"SCT\","
                + "\"product\":\"007\",\"model\":\"" + model + "\",\"name\":\"" + name + "\","
                + "\"desc\":\"" + name + "\",\"icon\":\"" + icon + "\",\"id\":\"" + id + "\",\"publishFlag\":1}";
    }

    /** The catalogue file <tid>.json. */
    public static String catalogJson(String tid) {
        return "{\"data\":[{\"name\":\"" + tid + "\",\"id\":\"0\",\"publishFlag\":1,\"children\":["
                + "{\"name\":\"Heaters\",\"addType\":\"\",\"icon\":\"heater.png\",\"id\":\"1\",\"publishFlag\":1,"
                + "\"children\":["
                + model(HEATER_MODEL, "300", "P01", "Wi-Fi heater", "heater.png", 11) + ","
                + model(BLE_HEATER_MODEL, "700", "P04", "BLE heater", "heater_ble.png", 12)
                + "]}]}]}";
    }

    /** <tid>.zip: the catalogue file and images/ with the icons; null for another tid. */
    public static byte[] zip(String tid) throws IOException {
        if (!TID.equals(tid)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(tid + ".json"));
            zip.write(catalogJson(tid).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("images/heater.png"));
            zip.write(png(0xE0, 0x60, 0x20));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("images/heater_ble.png"));
            zip.write(png(0x20, 0x70, 0xE0));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The BLE heater's HTML panel: name, power and target temperature, a power switch. */
    static final String BLE_HEATER_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Heater</title></head><body>\n"
            + "<h1 id=\"name\"></h1>\n<p id=\"state\"></p>\n"
            + "<button onclick=\"cloud.send(JSON.stringify({'101': attrs['101'] == 1 ? 0 : 1}))\">Power</button>\n"
            + "<button onclick=\"cloud.menu(2035)\">Rename</button>\n<button onclick=\"cloud.close()\">Close</button>\n"
            + "<script>\nvar attrs = {};\n"
            + "function merge(as) {\n  for (var k in as) { attrs[k] = as[k]; }\n"
            + "  document.getElementById('state').textContent = 'Power: ' + (attrs['101'] == 1 ? 'On' : 'Off')"
            + " + ', target ' + attrs['102'] + ' \u00b0C';\n}\n"
            + "function init() {\n  var device = JSON.parse(cloud.getDevice());\n"
            + "  document.getElementById('name').textContent = device.name;\n  merge(device.as || {});\n}\n"
            + "function post(status) { merge(JSON.parse(status).as || {}); }\n"
            + "function updateDeviceName(name) { document.getElementById('name').textContent = name; }\n"
            + "function offline() { document.getElementById('state').textContent = 'Offline'; }\n"
            + "</script>\n</body></html>\n";

    /** <type>_<resVer>.zip: the folder <type>/ of the model's panel resources; null when not held. */
    public static byte[] resources(String type, String resVer) throws IOException {
        if (!BLE_HEATER_MODEL.equals(type) || !"1".equals(resVer)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(type + "/index.html"));
            zip.write(BLE_HEATER_PAGE.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** A 48x48 PNG of one colour. */
    static byte[] png(int r, int g, int b) throws IOException {
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) r;
                raw[p++] = (byte) g;
                raw[p++] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
