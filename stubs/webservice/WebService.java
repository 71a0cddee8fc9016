// Stand-in for the vendor web service, for running and testing the program on this machine.
// A small HTTPS server built only from JDK classes that answers the API calls the client makes.
// Run from the repository root:   java stubs/webservice/WebService.java [dataDir]
// dataDir defaults to stubs/webservice/data. Accounts are read from stubs/webservice/accounts.properties
// on every request. The client JVM must trust <dataDir>/truststore.p12 (password changeit, PKCS12).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService {

    static final long CHUNK = 262144, MAX_CHUNK = 8388608;
    static final String PASS = "changeit";
    static final Path ACCOUNTS = Path.of("stubs/webservice/accounts.properties");
    static final String[] PLATFORMS = { "Linux", "Mac", "Windows" };
    static final Map<String, String> authcodes = new HashMap<>(); // authcode -> account email
    static final SecureRandom random = new SecureRandom();
    static Path data;

    /** A non-zero answer: status_code, error text, the result to send along and the HTTP status. */
    static class ApiError extends Exception {
        final int code, http;
        final Object result;

        ApiError(int code, String message, Object result, int http) {
            super(message);
            this.code = code;
            this.result = result;
            this.http = http;
        }

        ApiError(int code, String message) { this(code, message, null, 200); }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args.length > 0 ? args[0] : "stubs/webservice/data").toAbsolutePath().normalize();
        if (!Files.isRegularFile(ACCOUNTS)) {
            System.err.println("missing " + ACCOUNTS.toAbsolutePath() + " (start from the repository root)");
            System.exit(1);
        }
        Files.createDirectories(data);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", WebService::handle);
        server.start();
        System.out.println("web service stand-in listening on https://localhost:443, data " + data);
    }

    /** Makes the self-signed key, cert.pem and truststore.p12 on first start, then loads the key. */
    static SSLContext tls() throws Exception {
        Path ks = data.resolve("server.p12"), pem = data.resolve("cert.pem"), trust = data.resolve("truststore.p12");
        if (!Files.exists(ks)) {
            Files.deleteIfExists(pem);
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "localhost", "-file", pem.toString(),
                    "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS);
            keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", pem.toString(),
                    "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/-/api2/") || path.equals("/-/api2")) api(ex);
            else if (path.equals("/")) reply(ex, 200, "text/plain", new byte[0]);
            else if (path.equals("/logo.png")) reply(ex, 200, "image/png", logo());
            else serveFile(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, "text/plain", ("internal error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) ex.getResponseBody().write(body);
    }

    /** GET /<path> serves <data>/files/<path>; this is where download links point. */
    static void serveFile(HttpExchange ex, String path) throws IOException {
        Path base = data.resolve("files"), f = base.resolve(path.substring(1)).normalize();
        if (path.contains("..") || !f.startsWith(base) || !Files.isRegularFile(f)) {
            reply(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = Files.size(f);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        boolean none = size == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, none ? -1 : size);
        if (!none) Files.copy(f, ex.getResponseBody());
    }

    static byte[] logo() throws IOException {
        BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API

    static void api(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        Map<String, String> q = new HashMap<>();
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (!part.isEmpty()) q.putIfAbsent(i < 0 ? part : part.substring(0, i), i < 0 ? "" : dec(part.substring(i + 1)));
        }
        String method = q.getOrDefault("method", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(ACCOUNTS, StandardCharsets.UTF_8)) { p.load(r); }
        Map<String, Object> answer = new LinkedHashMap<>();
        int http = 200;
        try {
            Object result = method.equals("user.authenticate.x") ? authenticate(p, q) : call(method, q, verify(ex, raw, p), p, ex, body);
            answer.put("status_code", 0);
            answer.put("result", result);
        } catch (ApiError e) {
            http = e.http;
            answer.put("status_code", e.code);
            answer.put("error", e.getMessage());
            answer.put("result", e.result);
        }
        String line = Instant.now() + " " + ex.getRequestMethod() + " " + method + " "
                + raw.replaceAll("(^|&)(password=)[^&]*", "$1$2***") + " -> " + answer.get("status_code") + "\n";
        Files.writeString(data.resolve("requests.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(ex, http, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** Checks X_PFTP_API_TOKEN (E:A:T:S) and answers the account key, e.g. "account.1". */
    static String verify(HttpExchange ex, String raw, Properties p) throws Exception {
        String token = ex.getRequestHeaders().getFirst("X_PFTP_API_TOKEN");
        String[] t = token == null ? new String[0] : token.split(":", -1);
        if (t.length != 4) throw deny("missing or malformed X_PFTP_API_TOKEN");
        String acct = findAccount(p, dec(dec(t[0])));
        if (acct == null) throw deny("unknown account");
        String p2 = enc(enc(p.getProperty(acct + ".password", "")));
        if (!md5hex(t[0] + ":" + md5hex(p2) + ":" + raw + ":" + t[2]).equals(t[3])) throw deny("bad signature");
        long ts;
        try {
            ts = Long.parseLong(t[2]);
        } catch (NumberFormatException e) {
            throw deny("bad time");
        }
        if (Math.abs(ts - Instant.now().getEpochSecond()) > 300) throw deny("time off by more than 300 s");
        if (!t[1].equals("null") && !p.getProperty(acct + ".email").equalsIgnoreCase(authcodes.getOrDefault(t[1], "")))
            throw deny("unknown authcode");
        return acct;
    }

    static ApiError deny(String why) { return new ApiError(401, "request signature refused: " + why, null, 403); }

    static Object call(String m, Map<String, String> q, String acct, Properties p, HttpExchange ex, byte[] body) throws Exception {
        String email = p.getProperty(acct + ".email");
        if ((m.equals("upload.http.sendblob") || m.equals("system.log.client")) && !ex.getRequestMethod().equals("POST"))
            throw new ApiError(3, m + " needs POST");
        switch (m) {
            case "system.uploadpoints":
                return List.of(obj("protocol", "http_api", "endpoint", "https://localhost"));
            case "user.getlogos":
                return List.of("https://localhost/logo.png");
            case "upload.http.begin":
                return layout(create(email, q.get("filename"), num(q, "filesize"), q.getOrDefault("md5hash", ""), CHUNK, 0, null));
            case "upload.http.check.recalc": {
                long chunk = speedChunk(num(q, "speed")), filesize = num(q, "filesize");
                return chunk > CHUNK && filesize > 2 * chunk ? "recalculate" : "keep";
            }
            case "upload.http.recalculate": {
                Transfer orig = load(q.get("origTID"), email);
                return layout(create(email, q.get("filename"), num(q, "filesize"), q.getOrDefault("md5hash", ""),
                        speedChunk(num(q, "speed")), 1, orig.tid));
            }
            case "upload.http.sendblob": {
                Transfer t = load(q.get("tid"), email);
                long seq = num(q, "sequence_id"), size = t.sizeOf(seq);
                if (size < 0) throw new ApiError(2, "unknown sequence id " + seq);
                if (body.length != size) throw new ApiError(4, "chunk size mismatch: got " + body.length + ", expected " + size);
                Path tmp = t.dir.resolve(seq + ".tmp");
                Files.write(tmp, body);
                Files.move(tmp, t.piece(seq), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            }
            case "upload.http.file.exists":
                return load(q.get("tid"), email).flags();
            case "upload.http.file.exists.dyna":
                return dyna(q, email).flags();
            case "upload.http.complete": {
                Transfer t = load(q.get("tid"), email);
                boolean[] flags = t.flags();
                assemble(t.pieces(), t.n("filesize"), t.get("md5hash"), flags,
                        data.resolve("uploads").resolve(t.tid).resolve(t.get("filename")));
                return flags;
            }
            case "upload.http.complete.dyna": {
                Transfer t = dyna(q, email), orig = load(t.get("origtid"), email);
                List<Path> pieces = new ArrayList<>(List.of(orig.piece(0)));
                pieces.addAll(t.pieces());
                boolean[] flags = t.flags();
                assemble(pieces, orig.n("filesize"), orig.get("md5hash"), flags,
                        data.resolve("uploads").resolve(orig.tid).resolve(orig.get("filename")));
                return flags;
            }
            case "upload.http.segment.complete":
                return completeSegment(load(q.get("tid"), email), num(q, "segment_number"), email);
            case "upload.http.segment.complete.multiv2":
                return joinSegments(q, email);
            case "cloudvideo.ping":
                return ping(ex, q, acct, p);
            case "system.log.client":
                Files.write(next(data.resolve("logs"), ".log"), body);
                return true;
            default:
                throw new ApiError(3, "unknown method: " + m, null, 400);
        }
    }

    static Object authenticate(Properties p, Map<String, String> q) throws ApiError {
        String acct = findAccount(p, dec(q.getOrDefault("email", "")));
        if (acct == null || !dec(q.getOrDefault("password", "")).equals(p.getProperty(acct + ".password")))
            throw new ApiError(1, "wrong email or password");
        String code = hex(16);
        authcodes.put(code, p.getProperty(acct + ".email"));
        List<Object> companies = new ArrayList<>();
        for (String id : companyIds(p, acct)) {
            String c = "company." + id + ".";
            companies.add(obj("company_id", number(id), "company_desc", p.getProperty(c + "desc", ""),
                    "credit", number(p.getProperty(c + "credit", "0")), "company_name", p.getProperty(c + "name", ""),
                    "maintain_interlacing", number(p.getProperty(c + "interlacing", "0"))));
        }
        List<Object> fields = new ArrayList<>();
        for (int i : indices(p, "customfield", "name")) {
            String c = "customfield." + i + ".", value = p.getProperty(c + "value", "");
            fields.add(obj("name", p.getProperty(c + "name"), "title", p.getProperty(c + "title", p.getProperty(c + "name")),
                    "type", p.getProperty(c + "type", "text"),
                    "value", value.isEmpty() ? List.of() : List.of(value.split("\\s*,\\s*"))));
        }
        List<Object> bitrates = new ArrayList<>();
        for (int i : indices(p, "bitrate", "value")) {
            bitrates.add(obj("bitrate", number(p.getProperty("bitrate." + i + ".value")),
                    "label", p.getProperty("bitrate." + i + ".label", ""), "enabled", false));
        }
        List<Object> versions = new ArrayList<>();
        for (String platform : PLATFORMS) {
            versions.add(obj("Platform", platform, "Version",
                    p.getProperty(acct + ".encoder." + platform, p.getProperty("encoder." + platform, ""))));
        }
        Map<String, Object> answer = obj("server_time", Instant.now().getEpochSecond(), "authcode", code, "available_companies", companies,
                "defaultNetwork", number(p.getProperty(acct + ".default", "0")), "customfields", fields,
                "bitrates_details", bitrates, "encoder_versions", versions);
        // the account's own interlacing (0/1), sent as a number and only where the account sets one
        if (p.getProperty(acct + ".interlacing") != null) answer.put("maintain_interlacing", number(p.getProperty(acct + ".interlacing")));
        return answer;
    }

    /** Records a finished video with the client's X_ELLAVEX_ headers. */
    static Object ping(HttpExchange ex, Map<String, String> q, String acct, Properties p) throws Exception {
        String selected = ex.getRequestHeaders().getFirst("X_ELLAVEX_COMPANY");
        if (selected != null) {
            for (String id : selected.split(",")) {
                if (!companyIds(p, acct).contains(id.trim())) throw new ApiError(7, "company " + id.trim() + " is not available to this account");
            }
        }
        String email = p.getProperty(acct + ".email"), name = safeName(q.get("filename"));
        if (!uploaded(email, name)) throw new ApiError(8, "no completed upload or joined video named " + name);
        Properties rec = new Properties();
        rec.setProperty("filename", q.getOrDefault("filename", ""));
        rec.setProperty("length", q.getOrDefault("length", ""));
        rec.setProperty("email", email);
        // HttpServer normalizes header case; the client sends these names in upper case.
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toUpperCase().startsWith("X_ELLAVEX_")) rec.setProperty(k.toUpperCase(), String.join(",", v));
        });
        try (Writer w = Files.newBufferedWriter(next(data.resolve("pings"), ".properties"), StandardCharsets.UTF_8)) {
            rec.store(w, "video ping");
        }
        return obj("video", q.getOrDefault("filename", ""));
    }

    /** Whether the account has a completed upload (uploads/<tid>/<name>) or a joined video (videos/<name>) of that name. */
    static boolean uploaded(String email, String name) throws Exception {
        Properties joined = new Properties();
        Path rec = data.resolve("videos").resolve(name + ".properties");
        if (Files.isRegularFile(rec)) {
            try (Reader r = Files.newBufferedReader(rec, StandardCharsets.UTF_8)) { joined.load(r); }
            if (email.equalsIgnoreCase(joined.getProperty("account"))) return true;
        }
        Path uploads = data.resolve("uploads");
        if (!Files.isDirectory(uploads)) return false;
        try (Stream<Path> s = Files.list(uploads)) {
            for (Path d : s.collect(Collectors.toList())) {
                try {
                    if (Files.isRegularFile(d.resolve(name))) {
                        load(d.getFileName().toString(), email); // refuses another account's transfer
                        return true;
                    }
                } catch (ApiError e) {
                    // another account's upload
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- transfers

    /** One transfer, kept as <data>/transfers/<tid>/meta.properties plus one <sequence id>.part per piece. */
    static class Transfer {
        final Properties m = new Properties();
        String tid;
        Path dir;

        String get(String k) { return m.getProperty(k, ""); }
        long n(String k) { return Long.parseLong(m.getProperty(k, "0")); }

        /** Layout size for a sequence id, or -1; sequence id k + shift is layout chunk k. */
        long sizeOf(long seq) {
            long k = seq - n("shift"), count = n("chunk_count");
            if (k < 0 || k >= count) return -1;
            return k == count - 1 ? n("last_chunk_size") : n("chunk_size");
        }

        Path piece(long seq) { return dir.resolve(seq + ".part"); }

        List<Path> pieces() {
            List<Path> list = new ArrayList<>();
            for (long k = 0; k < n("chunk_count"); k++) list.add(piece(k + n("shift")));
            return list;
        }

        boolean[] flags() {
            List<Path> pieces = pieces();
            boolean[] flags = new boolean[pieces.size()];
            for (int k = 0; k < flags.length; k++) flags[k] = Files.exists(pieces.get(k));
            return flags;
        }

        void save() throws IOException {
            try (Writer w = Files.newBufferedWriter(dir.resolve("meta.properties"), StandardCharsets.UTF_8)) {
                m.store(w, "transfer " + tid);
            }
        }
    }

    static Transfer create(String email, String filename, long filesize, String md5hash, long chunk, int shift, String origTid)
            throws Exception {
        if (filesize < 0) throw new ApiError(2, "bad filesize");
        Transfer t = new Transfer();
        t.tid = hex(16);
        t.dir = data.resolve("transfers").resolve(t.tid);
        long count = Math.max(1, (filesize + chunk - 1) / chunk);
        t.m.setProperty("account", email);
        t.m.setProperty("filename", safeName(filename));
        t.m.setProperty("filesize", "" + filesize);
        t.m.setProperty("md5hash", md5hash);
        t.m.setProperty("chunk_size", "" + chunk);
        t.m.setProperty("chunk_count", "" + count);
        t.m.setProperty("last_chunk_size", "" + (filesize - (count - 1) * chunk));
        t.m.setProperty("shift", "" + shift);
        if (origTid != null) t.m.setProperty("origtid", origTid);
        Files.createDirectories(t.dir);
        t.save();
        return t;
    }

    static Transfer load(String tid, String email) throws Exception {
        Path dir = tid != null && tid.matches("[0-9a-f]{32}") ? data.resolve("transfers").resolve(tid) : null;
        if (dir == null || !Files.isRegularFile(dir.resolve("meta.properties"))) throw new ApiError(2, "unknown tid " + tid);
        Transfer t = new Transfer();
        t.tid = tid;
        t.dir = dir;
        try (Reader r = Files.newBufferedReader(dir.resolve("meta.properties"), StandardCharsets.UTF_8)) { t.m.load(r); }
        if (!t.get("account").equalsIgnoreCase(email)) throw new ApiError(2, "unknown tid " + tid);
        return t;
    }

    /** The recalculated transfer named by tid, checked against origtid. */
    static Transfer dyna(Map<String, String> q, String email) throws Exception {
        Transfer t = load(q.get("tid"), email);
        if (!t.get("origtid").equals(q.get("origtid"))) throw new ApiError(2, "tid " + t.tid + " does not continue origtid " + q.get("origtid"));
        return t;
    }

    static Object layout(Transfer t) {
        return obj("tid", t.tid, "chunk_count", t.n("chunk_count"), "chunk_size", t.n("chunk_size"), "last_chunk_size", t.n("last_chunk_size"));
    }

    static long speedChunk(long speedKbit) { return Math.max(CHUNK, Math.min(MAX_CHUNK, speedKbit * 1024 / 8 * 4)); }

    /** Joins the pieces into out after checking that all are there, the size and the checksum. */
    static void assemble(List<Path> pieces, long size, String md5hash, boolean[] flags, Path out) throws Exception {
        for (Path piece : pieces) {
            if (!Files.exists(piece)) throw new ApiError(5, "file missing: piece " + piece.getFileName() + " not received", flags, 200);
        }
        Files.createDirectories(out.getParent());
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        MessageDigest md = MessageDigest.getInstance("MD5");
        long total = 0;
        try (OutputStream o = new DigestOutputStream(Files.newOutputStream(tmp), md)) {
            for (Path piece : pieces) total += Files.copy(piece, o);
        }
        String error = null;
        if (total != size) error = "size mismatch: received " + total + " bytes, expected " + size;
        else if (!md5hex(Base64.getEncoder().encodeToString(md.digest())).equalsIgnoreCase(md5hash)) error = "checksum mismatch: the received bytes do not match md5hash";
        if (error != null) {
            Files.delete(tmp);
            throw new ApiError(6, error, flags, 200);
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- segments

    static Object completeSegment(Transfer t, long number, String email) throws Exception {
        boolean[] flags = t.flags();
        assemble(t.pieces(), t.n("filesize"), t.get("md5hash"), flags, t.dir.resolve("segment.bin"));
        for (Transfer other : segments(email)) {
            // an upload sends its segments in order from its lowest number: a segment replaces the kept ones from its number up
            if (other.n("segment") >= number && !other.tid.equals(t.tid)) deleteTree(other.dir);
        }
        t.m.setProperty("segment", "" + number);
        t.save();
        return flags;
    }

    static List<Transfer> segments(String email) throws Exception {
        List<Transfer> list = new ArrayList<>();
        Path dir = data.resolve("transfers");
        if (!Files.isDirectory(dir)) return list;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path d : s.collect(Collectors.toList())) {
                try {
                    Transfer t = load(d.getFileName().toString(), email);
                    if (!t.get("segment").isEmpty()) list.add(t);
                } catch (ApiError e) {
                    // another account's transfer
                }
            }
        }
        list.sort(Comparator.comparingLong(t -> t.n("segment")));
        return list;
    }

    /**
     * Joins this upload's video segments, numbered 1 up to the one whose tid's MD5 is given, into
     * <data>/videos/<filename>; segments numbered above it are another upload's.
     */
    static Object joinSegments(Map<String, String> q, String email) throws Exception {
        List<Transfer> kept = segments(email);
        String tid = q.getOrDefault("tid", ""), audioTid = q.getOrDefault("tidaudio", "");
        Transfer last = kept.stream().filter(t -> md5hex(t.tid).equalsIgnoreCase(tid)).findFirst()
                .orElseThrow(() -> new ApiError(2, "unknown tid " + tid));
        List<Transfer> video = kept.stream().filter(t -> t.n("segment") >= 1 && t.n("segment") <= last.n("segment")).collect(Collectors.toList());
        Transfer audio = kept.stream().filter(t -> t.tid.equals(audioTid)).findFirst().orElse(null);
        if (!audioTid.isEmpty() && audio == null) throw new ApiError(2, "unknown tidaudio " + audioTid);
        String name = safeName(q.get("filename"));
        Path out = data.resolve("videos").resolve(name);
        Files.createDirectories(out.getParent());
        try (OutputStream o = Files.newOutputStream(out)) {
            for (Transfer t : video) Files.copy(t.dir.resolve("segment.bin"), o);
        }
        if (audio != null) Files.copy(audio.dir.resolve("segment.bin"), out.resolveSibling(name + ".audio"), StandardCopyOption.REPLACE_EXISTING);
        Properties rec = new Properties();
        rec.setProperty("account", email);
        rec.setProperty("numtracks", q.getOrDefault("numtracks", ""));
        rec.setProperty("timecodeslot", q.getOrDefault("timecodeslot", ""));
        rec.setProperty("segments", video.stream().map(t -> t.tid).collect(Collectors.joining(",")));
        rec.setProperty("audio", audioTid);
        try (Writer w = Files.newBufferedWriter(out.resolveSibling(name + ".properties"), StandardCharsets.UTF_8)) {
            rec.store(w, "joined segments");
        }
        for (Transfer t : video) deleteTree(t.dir);
        if (audio != null) deleteTree(audio.dir);
        return obj("video", name, "segments", video.size());
    }

    // ---------------------------------------------------------------- helpers

    static String findAccount(Properties p, String email) {
        for (String k : p.stringPropertyNames()) {
            if (k.matches("account\\.\\d+\\.email") && p.getProperty(k).trim().equalsIgnoreCase(email)) return k.substring(0, k.length() - 6);
        }
        return null;
    }

    static List<String> companyIds(Properties p, String acct) {
        return Stream.of(p.getProperty(acct + ".companies", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** The numbers i of keys "<prefix>.<i>.<suffix>", in order. */
    static List<Integer> indices(Properties p, String prefix, String suffix) {
        Pattern pat = Pattern.compile(Pattern.quote(prefix) + "\\.(\\d+)\\." + Pattern.quote(suffix));
        return p.stringPropertyNames().stream().map(pat::matcher).filter(Matcher::matches)
                .map(x -> Integer.parseInt(x.group(1))).sorted().collect(Collectors.toList());
    }

    static long num(Map<String, String> q, String key) throws ApiError {
        try {
            return Long.parseLong(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(2, "bad or missing parameter " + key);
        }
    }

    static Object number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e2) {
                return s;
            }
        }
    }

    static String safeName(String name) {
        String s = name == null ? "" : name.replaceAll("[/\\\\\\x00]", "_").trim();
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "upload" : s;
    }

    /** The next free <n><suffix> in dir, n counting up from 1. */
    static Path next(Path dir, String suffix) throws IOException {
        Files.createDirectories(dir);
        long max = 0;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.collect(Collectors.toList())) {
                String n = f.getFileName().toString();
                if (n.endsWith(suffix) && n.substring(0, n.length() - suffix.length()).matches("\\d+"))
                    max = Math.max(max, Long.parseLong(n.substring(0, n.length() - suffix.length())));
            }
        }
        return dir.resolve((max + 1) + suffix);
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String md5hex(String s) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof boolean[]) {
            List<Object> l = new ArrayList<>();
            for (boolean b : (boolean[]) o) l.add(b);
            return json(l);
        }
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey().toString()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(WebService::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
