/*
 * Stand-in for the camp server at AppContext.URL_SYSTEM, which can't be had here. It serves the
 * app's three calls under http://127.0.0.1:<port>/jsi/ from its data file dtbb.json (beside this
 * folder) and a folder it is given:
 *   mobile/dtbb.populate   form prj_id, password         -> the blood banks of dtbb.json, else Error1
 *   mobile/vbdCamp.regInfo form usr_name, usr_mob, dt_code, bb_code (+ imei, reg_id)
 *                                                        -> one line in registrations.txt, success
 *   mobile/mobile.VbdCamp  multipart part "uploadedfile" -> the file saved under its name, success;
 *                                                           exist if it has it, Error1 if empty
 */
package campserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampServer {

    private static final Pattern FILE_PART = Pattern.compile("name=\"uploadedfile\";\\s*filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final String bloodBanks;
    private final Set<String> bloodBankCodes = new HashSet<>();

    public CampServer(int port, File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        bloodBanks = new String(Files.readAllBytes(new File("stubs/campserver/dtbb.json").toPath()), StandardCharsets.UTF_8);
        JSONArray rows = new JSONArray(bloodBanks);
        for (int i = 0; i < rows.length(); i++) {
            bloodBankCodes.add(rows.getJSONObject(i).getString("bb_code"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jsi/mobile/dtbb.populate", exchange -> {
            Map<String, String> form = form(exchange);
            reply(exchange, filled(form, "prj_id", "password") ? bloodBanks : "Error1");
        });
        server.createContext("/jsi/mobile/vbdCamp.regInfo", this::register);
        server.createContext("/jsi/mobile/mobile.VbdCamp", this::upload);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/jsi/";
    }

    public File folder() {
        return folder;
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (!filled(form, "usr_name", "usr_mob", "dt_code", "bb_code") || !bloodBankCodes.contains(form.get("bb_code"))) {
            reply(exchange, "Error1");
            return;
        }
        String line = String.join("\t", form.get("usr_name"), form.get("usr_mob"), form.get("dt_code"),
                form.get("bb_code"), String.valueOf(form.get("imei")), String.valueOf(form.get("reg_id"))) + "\n";
        Files.write(new File(folder, "registrations.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, "success");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int at = type.indexOf("boundary=");
        String answer = "Error1";
        if (at >= 0) {
            byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            int headersEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            Matcher part = FILE_PART.matcher(headersEnd < 0 ? "" : new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (end >= 0 && part.find()) {
                String name = part.group(1).substring(part.group(1).lastIndexOf('/') + 1);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
                File target = new File(folder, name);
                if (name.isEmpty() || content.length == 0) {
                    answer = "Error1";
                } else if (target.exists()) {
                    answer = "exist";
                } else {
                    Files.write(target.toPath(), content);
                    answer = "success";
                }
            }
        }
        reply(exchange, answer);
    }

    private static boolean filled(Map<String, String> form, String... keys) {
        for (String key : keys) {
            if (form.get(key) == null || form.get(key).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
