/*
 * Stand-in for the app's REST backend, written for this project (the real backend cannot be
 * reached from here). A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver and
 * Gson, no framework) that answers the 35 calls of com.jalravia.security.api.interfaces at their
 * exact paths, in the shapes the app parses (the Confirmation/Message/Exception envelope, the five
 * bare-array combos, the token login object). It keeps its state in memory, seeded from
 * stubs/server/seed.json (or the file named by -Dbackend.seed), and computes every reply from the
 * request and that state. It also serves the documents' PDFs and the uploaded photos under /files/.
 *
 * Start it with main (port from args[0], else from api_base_url in src/main/res/values), or from
 * tests with start(port) / startShared(port) and reset().
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The record kinds kept in memory; records(kind) returns copies of each list. */
    public static final String[] KINDS = {
            "devices", "logins", "attendances", "locations", "events", "controls", "roundAnswers",
            "checklistAnswers", "visits", "bankMarks", "communicates", "comments", "novelties"
    };

    private static final Map<Integer, BackendServer> SHARED = new HashMap<>();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HOUR_MIN = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern TEMPLATE = Pattern.compile("\\{(now|today|datetime)([+-]\\d+)?\\}");

    private final HttpServer http;
    private final int boundPort;
    private final ExecutorService pool;
    /** Registered in the system properties under its port, so that a stand-in started by another
     *  class loader of this JVM (e.g. another Robolectric sandbox) can be stopped before rebinding. */
    private final Runnable stopper = this::stop;
    private final Map<String, Route> routes = new HashMap<>();

    // State, guarded by "this".
    private JsonObject seed;
    private JsonObject company;
    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private interface Handler {
        Reply handle(Request r) throws Exception;
    }

    /** One endpoint: its body encoding (GET, JSON, MULTIPART, FORM) and whether it needs a token. */
    private static final class Route {
        final String encoding;
        final boolean auth;
        final Handler handler;

        Route(String encoding, boolean auth, Handler handler) {
            this.encoding = encoding;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Request {
        Map<String, String> query = new HashMap<>();
        JsonObject json;
        Multipart multipart;
        Map<String, String> form;
        JsonObject person;
        String token;

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v.trim();
        }

        String part(String name) {
            String v = multipart == null ? null : multipart.text(name);
            return v == null ? "" : v;
        }

        String field(String name) {
            return str(json, name);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement element) {
            return new Reply(status, "application/json; charset=utf-8", element.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle

    private BackendServer(int port) throws IOException {
        registerRoutes();
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        boundPort = http.getAddress().getPort();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    /**
     * Binds 127.0.0.1:port (0 = any free port), loads the seed and starts answering. A stand-in
     * this JVM already runs on that port (from any class loader) is stopped first.
     */
    public static BackendServer start(int port) {
        try {
            if (port > 0) {
                Object running = System.getProperties().get(registryKey(port));
                if (running instanceof Runnable) {
                    ((Runnable) running).run();
                }
            }
            BackendServer server = new BackendServer(port);
            server.http.start();
            System.getProperties().put(registryKey(server.port()), server.stopper);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /**
     * Starts the server on this port once per JVM and returns the same running instance on later
     * calls (tests call reset() for fresh state).
     */
    public static synchronized BackendServer startShared(int port) {
        BackendServer server = SHARED.get(port);
        if (server != null && System.getProperties().get(registryKey(server.port())) != server.stopper) {
            // Replaced by a stand-in of another class loader, which stopped this one.
            final BackendServer replaced = server;
            SHARED.values().removeIf(s -> s == replaced);
            server = null;
        }
        if (server == null) {
            server = start(port);
            SHARED.put(port, server);
            if (port == 0) {
                SHARED.put(server.port(), server);
            }
        }
        return server;
    }

    public void stop() {
        synchronized (BackendServer.class) {
            SHARED.values().removeIf(s -> s == this);
        }
        System.getProperties().remove(registryKey(boundPort), stopper);
        http.stop(0);
        pool.shutdownNow();
    }

    private static String registryKey(int port) {
        return "backend.stand-in.running." + port;
    }

    /** Drops everything received and reloads the seed (times are computed again from now). */
    public synchronized void reset() {
        JsonObject loaded = fill(JsonParser.parseString(readSeed()), LocalDateTime.now()).getAsJsonObject();
        seed = loaded;
        company = loaded.getAsJsonObject("Company");
        records.clear();
        for (String kind : KINDS) {
            records.put(kind, new ArrayList<>());
        }
        tokens.clear();
        files.clear();
        for (JsonElement e : loaded.getAsJsonArray("Devices")) {
            records.get("devices").add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : loaded.getAsJsonArray("Events")) {
            records.get("events").add(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : loaded.getAsJsonArray("Communicates")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            JsonArray comments = c.has("Comments") ? c.remove("Comments").getAsJsonArray() : new JsonArray();
            records.get("communicates").add(c);
            for (JsonElement ce : comments) {
                JsonObject comment = ce.getAsJsonObject();
                comment.addProperty("CommentId", UUID.randomUUID().toString());
                comment.addProperty("CommunicateId", str(c, "CommunicateId"));
                records.get("comments").add(comment);
            }
        }
        for (JsonElement e : loaded.getAsJsonArray("Documents")) {
            JsonObject d = e.getAsJsonObject();
            files.put("doc/" + str(d, "DocumentationId") + ".pdf", pdf(str(d, "Name"), str(company, "Name")));
        }
    }

    public int port() {
        return boundPort;
    }

    /** http://127.0.0.1:<port>/ — the base the app's api_base_url must name. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ------------------------------------------------------------------------------------------
    // State accessors for tests

    /** Copies of the records of one kind (see KINDS), in the order they were stored. */
    public synchronized List<JsonObject> records(String kind) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> list = records.get(kind);
        if (list != null) {
            for (JsonObject o : list) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    /** A copy of the loaded seed, with its time templates already computed. */
    public synchronized JsonObject seed() {
        return seed.deepCopy();
    }

    /** The seeded person with this role ("Guard" or "Supervisor"), the first one found. */
    public synchronized JsonObject person(String role) {
        for (JsonElement e : seed.getAsJsonArray("Persons")) {
            if (str(e.getAsJsonObject(), "Role").equalsIgnoreCase(role)) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Routing

    private void registerRoutes() {
        // Registration and login (no token).
        route("GET", "api/Company/GetForQR", "GET", false, this::companyForQr);
        route("POST", "api/device/create", "JSON", false, this::deviceCreate);
        route("POST", "token", "FORM", false, this::token);
        // Attendance.
        route("POST", "api/Assistance/create", "MULTIPART", true, this::assistanceCreate);
        route("POST", "api/Assistance/OnlyCreate", "JSON", true, this::assistanceOnlyCreate);
        route("POST", "api/Assistance/ImgCreate", "MULTIPART", true, this::assistanceImage);
        route("POST", "api/Assistance/Finish", "JSON", false, this::assistanceFinish);
        // Rounds.
        route("GET", "api/Round/ListForSite", "GET", true, this::roundList);
        route("GET", "api/CheckPoint/List", "GET", true, this::checkPointList);
        route("POST", "api/CheckPoint/CreateActivityResponse", "MULTIPART", true, this::activityResponse);
        // Checklist.
        route("GET", "api/Combo/SiteForPerson", "GET", true, this::sitesForPerson);
        route("GET", "api/combo/SiteForParent", "GET", true, this::sitesForParent);
        route("GET", "api/Checklist/ListForSite", "GET", true, this::checklistList);
        route("POST", "api/Checklist/CreateQuestionResponse", "MULTIPART", true, this::questionResponse);
        // Communicates, contacts, documents.
        route("GET", "api/Communicate/List", "GET", true, this::communicateList);
        route("GET", "api/Communicate/ListComment", "GET", true, this::commentList);
        route("POST", "api/Communicate/CreateComment", "JSON", true, this::commentCreate);
        route("GET", "api/Contact/List", "GET", true, this::contactList);
        route("GET", "api/Documentation/List", "GET", true, this::documentList);
        // Novelties.
        route("GET", "api/Novelty/combo", "GET", true, this::noveltyTypes);
        route("GET", "api/Combo/AreaForSite", "GET", true, this::areas);
        route("POST", "api/Novelty/Create", "MULTIPART", true, this::noveltyCreate);
        // Visits.
        route("GET", "api/Combo/VisitType", "GET", true, this::visitTypes);
        route("POST", "api/Visit/Create", "JSON", true, this::visitCreate);
        route("POST", "api/visit/CreateVisitComment", "MULTIPART", true, this::visitComment);
        route("POST", "api/visit/Finish", "JSON", true, this::visitFinish);
        // Marks.
        route("POST", "api/Banking/Update", "JSON", true, this::bankUpdate);
        route("POST", "api/Control/Create", "JSON", true, this::controlCreate);
        route("POST", "api/Control/CreateForList", "JSON", true, this::controlList);
        // Events and tracking.
        route("POST", "api/Event/CreatePanic", "JSON", true, this::panic);
        route("POST", "api/Event/CreateGeofence", "JSON", true, this::geofence);
        route("POST", "api/Event/CreateSIM", "JSON", true, this::sim);
        route("POST", "api/device/LowBattery", "JSON", true, this::lowBattery);
        route("GET", "api/event/listSupervisor", "GET", true, this::eventList);
        route("POST", "api/Location/create", "JSON", false, this::location);
    }

    private void route(String method, String path, String encoding, boolean auth, Handler handler) {
        routes.put(method + " " + path, new Route(encoding, auth, handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = dispatch(ex, body);
        } catch (Exception e) {
            reply = Reply.json(500, failure("Error interno del servidor", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply dispatch(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        path = path.startsWith("/") ? path.substring(1) : path;

        if (path.startsWith("files/") && ("GET".equals(method) || "HEAD".equals(method))) {
            return serveFile(path.substring("files/".length()));
        }
        Route route = routes.get(method + " " + path);
        if (route == null) {
            for (String key : routes.keySet()) {
                if (key.substring(key.indexOf(' ') + 1).equals(path)) {
                    return Reply.json(405, failure("Método no permitido", method + " " + path));
                }
            }
            return Reply.json(404, failure("No se encontró el recurso " + path, ""));
        }

        Request r = new Request();
        r.query = Multipart.query(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        switch (route.encoding) {
            case "JSON":
                r.json = parseJsonBody(body);
                if (r.json == null) {
                    return Reply.json(415, failure("Se esperaba un cuerpo JSON", "Content-Type " + contentType));
                }
                break;
            case "MULTIPART":
                String boundary = Multipart.boundary(contentType);
                if (boundary == null) {
                    return Reply.json(415, failure("Se esperaba multipart/form-data", "Content-Type " + contentType));
                }
                r.multipart = Multipart.parse(body, boundary);
                break;
            case "FORM":
                if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", "unsupported_content_type");
                    err.addProperty("error_description", "Se esperaba application/x-www-form-urlencoded");
                    return Reply.json(400, err);
                }
                r.form = Multipart.form(body);
                break;
            default:
                break;
        }

        synchronized (this) {
            String authorization = ex.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                r.token = authorization.substring(7).trim();
                r.person = personById(tokens.get(r.token));
            }
            if (route.auth && r.person == null) {
                JsonObject denied = new JsonObject();
                denied.addProperty("Message", "Authorization has been denied for this request.");
                return Reply.json(401, denied);
            }
            return route.handler.handle(r);
        }
    }

    /** A JSON object body; a JSON string holding an object (LocationService's @Body String) is unwrapped. */
    private static JsonObject parseJsonBody(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                e = JsonParser.parseString(e.getAsString());
            }
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private synchronized Reply serveFile(String name) {
        byte[] data = files.get(name);
        if (data == null) {
            return Reply.json(404, failure("Archivo no encontrado", name));
        }
        String type = name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : "image/jpeg";
        return new Reply(200, type, data);
    }

    // ------------------------------------------------------------------------------------------
    // Registration and login

    private Reply companyForQr(Request r) {
        String ruc = r.q("Ruc");
        String id = r.q("CompanyId");
        boolean found;
        String notFound;
        if (!ruc.isEmpty()) {
            found = ruc.equals(str(company, "Ruc"));
            notFound = "No se encontró una empresa con el RUC " + ruc;
        } else if (!id.isEmpty()) {
            found = id.equalsIgnoreCase(str(company, "CompanyId"));
            notFound = "El código QR no corresponde a ninguna empresa registrada";
        } else {
            return ok(failure("Ingrese el RUC o escanee el código QR de la empresa", "Sin Ruc ni CompanyId"));
        }
        if (!found) {
            return ok(failure(notFound, ""));
        }
        JsonObject o = success("Empresa encontrada");
        o.addProperty("CompanyId", str(company, "CompanyId"));
        o.addProperty("Name", str(company, "Name"));
        o.addProperty("Ruc", str(company, "Ruc"));
        o.addProperty("ExistParentCompany", company.get("ExistParentCompany").getAsBoolean());
        o.addProperty("RucParent", str(company, "RucParent"));
        return ok(o);
    }

    private Reply deviceCreate(Request r) {
        String number = r.field("Number").trim();
        String mac = r.field("Mac");
        String imei = r.field("Imei");
        if (!r.field("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(failure("La empresa no está registrada", "CompanyId " + r.field("CompanyId")));
        }
        if (number.length() < 9 || !number.matches("\\+?\\d+")) {
            return ok(failure("El número de teléfono no es válido", "Number " + number));
        }
        JsonObject device = null;
        for (JsonObject d : records.get("devices")) {
            if ((!mac.isEmpty() && mac.equals(str(d, "Mac"))) || (!imei.isEmpty() && imei.equals(str(d, "Imei")))) {
                device = d;
                break;
            }
        }
        String message = "Dispositivo actualizado";
        if (device == null) {
            device = new JsonObject();
            device.addProperty("Id", UUID.randomUUID().toString());
            device.addProperty("CompanyId", str(company, "CompanyId"));
            device.addProperty("Created", now());
            records.get("devices").add(device);
            message = "Dispositivo registrado";
        }
        device.addProperty("Number", number);
        device.addProperty("Mac", mac);
        device.addProperty("Imei", imei);
        JsonObject o = success(message);
        o.addProperty("Id", str(device, "Id"));
        return ok(o);
    }

    private Reply token(Request r) {
        String grant = r.form.getOrDefault("grant_type", "");
        String username = r.form.getOrDefault("username", "");
        String password = r.form.getOrDefault("password", "");
        if (!grant.equals("password")) {
            return oauthError("unsupported_grant_type", "El tipo de concesión no es compatible.");
        }
        int at = username.lastIndexOf('@');
        if (at <= 0 || !username.equals(password)) {
            return oauthError("invalid_grant", "La credencial es incorrecta.");
        }
        String credential = username.substring(0, at);
        String ruc = username.substring(at + 1);
        String companyRuc = company.get("ExistParentCompany").getAsBoolean() ? str(company, "RucParent") : str(company, "Ruc");
        JsonObject person = null;
        if (ruc.equals(companyRuc)) {
            for (JsonElement e : seed.getAsJsonArray("Persons")) {
                if (str(e.getAsJsonObject(), "Credential").equals(credential)) {
                    person = e.getAsJsonObject();
                }
            }
        }
        if (person == null) {
            return oauthError("invalid_grant", "La credencial es incorrecta.");
        }
        JsonObject o = new JsonObject();
        if (!person.get("IsAprovated").getAsBoolean()) {
            o.addProperty("IsAprovated", false);
            o.addProperty("Confirmation", false);
            o.addProperty("Message", "El usuario aún no ha sido aprobado");
            o.addProperty("Exception", "");
            return ok(o);
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(person, "ApplicationUserId"));
        JsonObject login = new JsonObject();
        login.addProperty("ApplicationUserId", str(person, "ApplicationUserId"));
        login.addProperty("CompleteName", str(person, "CompleteName"));
        login.addProperty("Role", str(person, "Role"));
        login.addProperty("access_token", token);
        login.addProperty("Time", now());
        records.get("logins").add(login);

        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 86399);
        o.addProperty("userName", username);
        o.addProperty("ApplicationUserId", str(person, "ApplicationUserId"));
        o.addProperty("CompleteName", str(person, "CompleteName"));
        o.addProperty("Role", str(person, "Role"));
        o.addProperty("IsAprovated", true);
        o.addProperty("Confirmation", true);
        o.addProperty("Message", "");
        o.addProperty("Exception", "");
        return ok(o);
    }

    // ------------------------------------------------------------------------------------------
    // Attendance

    private Reply assistanceOnlyCreate(Request r) {
        return openAttendance(r.person, r.field("DeviceId"), r.field("TimeDevice"), r.field("Latitude"), r.field("Longitude"), null);
    }

    private Reply assistanceCreate(Request r) {
        List<Multipart.Part> photos = r.multipart.files("file");
        if (photos.isEmpty() || photos.get(0).data.length == 0) {
            return ok(failure("No se recibió la fotografía", "Falta la parte file"));
        }
        return openAttendance(r.person, r.part("DeviceId"), r.part("TimeDevice"), r.part("Latitude"), r.part("Longitude"), photos.get(0));
    }

    private Reply openAttendance(JsonObject person, String deviceId, String timeDevice, String lat, String lon, Multipart.Part photo) {
        JsonObject device = device(deviceId);
        if (device == null) {
            return ok(failure("No se encuentra el dispositivo", "El dispositivo " + deviceId + " no está registrado"));
        }
        if (!isNumber(lat) || !isNumber(lon)) {
            return ok(failure("No se recibió una ubicación válida", "Latitude " + lat + ", Longitude " + lon));
        }
        JsonObject site = site(str(person, "SiteId"));
        if (site == null) {
            return ok(failure("El usuario no tiene una sede asignada", "ApplicationUserId " + str(person, "ApplicationUserId")));
        }
        boolean otherPersonOnDevice = false;
        for (JsonObject a : records.get("attendances")) {
            if (!isOpen(a)) {
                continue;
            }
            if (str(a, "ApplicationUserId").equals(str(person, "ApplicationUserId"))) {
                // A new attendance of the same person closes the one left open.
                a.addProperty("TimeFinishServer", now());
                a.addProperty("FinishedBy", "Nueva asistencia");
            } else if (str(a, "DeviceId").equals(deviceId)) {
                otherPersonOnDevice = true;
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("Id", UUID.randomUUID().toString());
        a.addProperty("ApplicationUserId", str(person, "ApplicationUserId"));
        a.addProperty("CompleteName", str(person, "CompleteName"));
        a.addProperty("Role", str(person, "Role"));
        a.addProperty("DeviceId", deviceId);
        a.addProperty("SiteId", str(site, "SiteId"));
        a.addProperty("Sede", str(site, "Name"));
        a.addProperty("TimeDevice", timeDevice);
        a.addProperty("Latitude", lat);
        a.addProperty("Longitude", lon);
        a.addProperty("TimeStartServer", now());
        a.addProperty("Image", "");
        records.get("attendances").add(a);
        if (photo != null) {
            storeAttendancePhoto(a, photo);
        }
        if (otherPersonOnDevice) {
            addEvent("Multiattendance", "Asistencia de " + str(person, "CompleteName"), person, device, lat, lon, null);
        }
        JsonObject o = success("Asistencia registrada");
        o.addProperty("Id", str(a, "Id"));
        o.addProperty("SiteId", str(site, "SiteId"));
        o.addProperty("Sede", str(site, "Name"));
        o.add("Latitude", site.get("Latitude"));
        o.add("Longitude", site.get("Longitude"));
        o.add("Radius", site.get("Radius"));
        o.add("Parameters", parameters());
        if (photo != null) {
            o.addProperty("Image", str(a, "Image"));
        }
        return ok(o);
    }

    private JsonArray parameters() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Parameters")) {
            JsonObject p = new JsonObject();
            p.add("Code", e.getAsJsonObject().get("Code"));
            p.add("Value", e.getAsJsonObject().get("Value"));
            out.add(p);
        }
        return out;
    }

    private Reply assistanceImage(Request r) {
        String id = r.part("AssistanceId");
        JsonObject a = find("attendances", "Id", id);
        List<Multipart.Part> photos = r.multipart.files("file");
        String problem = null;
        if (a == null) {
            problem = "No se encontró la asistencia " + id;
        } else if (!str(a, "ApplicationUserId").equals(str(r.person, "ApplicationUserId"))) {
            problem = "La asistencia no pertenece al usuario";
        } else if (photos.isEmpty() || photos.get(0).data.length == 0) {
            problem = "No se recibió la fotografía";
        }
        if (problem != null) {
            JsonObject f = failure(problem, problem);
            f.addProperty("Image", "");
            return ok(f);
        }
        storeAttendancePhoto(a, photos.get(0));
        JsonObject o = success("Fotografía registrada");
        o.addProperty("Image", str(a, "Image"));
        return ok(o);
    }

    private void storeAttendancePhoto(JsonObject attendance, Multipart.Part photo) {
        String name = str(attendance, "Id") + extension(photo.filename, ".jpg");
        files.put("photo/" + name, photo.data);
        attendance.addProperty("Image", name);
        attendance.addProperty("ImageBytes", photo.data.length);
    }

    private Reply assistanceFinish(Request r) {
        String id = r.field("AssistanceId");
        JsonObject a = find("attendances", "Id", id);
        if (a == null) {
            return ok(failure("No se encontró la asistencia", "AssistanceId " + id));
        }
        if (!isOpen(a)) {
            return ok(success("La asistencia ya estaba cerrada"));
        }
        a.addProperty("TimeFinish", r.field("TimeFinish"));
        a.addProperty("TimeFinishServer", now());
        return ok(success("Salida registrada"));
    }

    private static boolean isOpen(JsonObject attendance) {
        return !attendance.has("TimeFinishServer");
    }

    // ------------------------------------------------------------------------------------------
    // Rounds

    private Reply roundList(Request r) {
        String siteId = r.q("SiteId");
        JsonArray rounds = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Rounds")) {
            JsonObject round = e.getAsJsonObject();
            if (!str(round, "SiteId").equals(siteId)) {
                continue;
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"RoundId", "Name", "Description", "DateStart", "DateEnd", "HourStart", "HourEnd",
                    "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
                o.add(k, round.get(k));
            }
            rounds.add(o);
        }
        JsonObject o = success(rounds.size() == 0 ? "No hay rondas para esta sede" : "");
        o.add("Rounds", rounds);
        return ok(o);
    }

    private Reply checkPointList(Request r) {
        if (device(r.q("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.q("DeviceId")));
        }
        JsonObject round = null;
        for (JsonElement e : seed.getAsJsonArray("Rounds")) {
            JsonObject candidate = e.getAsJsonObject();
            if (str(candidate, "RoundId").equals(r.q("RoundId")) && str(candidate, "SiteId").equals(r.q("SiteId"))) {
                round = candidate;
            }
        }
        if (round == null) {
            return ok(failure("No se encontró la ronda en esta sede", "RoundId " + r.q("RoundId")));
        }
        String today = LocalDate.now().format(DATE);
        JsonArray data = new JsonArray();
        for (JsonElement e : round.getAsJsonArray("CheckPoints")) {
            JsonObject cp = e.getAsJsonObject();
            JsonArray activities = new JsonArray();
            for (JsonElement ae : cp.getAsJsonArray("Activities")) {
                JsonObject act = ae.getAsJsonObject();
                // Activities this person already answered today are no longer pending.
                boolean answered = false;
                for (JsonObject ans : records.get("roundAnswers")) {
                    answered |= str(ans, "CheckPointActivityId").equals(str(act, "CheckPointActivityId"))
                            && str(ans, "ApplicationUserId").equals(str(r.person, "ApplicationUserId"))
                            && str(ans, "Day").equals(today);
                }
                if (answered) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("CheckPointActivityId", str(act, "CheckPointActivityId"));
                a.addProperty("CheckPointId", str(cp, "CheckPointId"));
                a.addProperty("RoundCheckPointDetailId", str(cp, "RoundCheckPointDetailId"));
                a.addProperty("Name", str(act, "Name"));
                a.addProperty("CheckPointName", str(cp, "Name"));
                a.addProperty("CheckPointDescription", str(cp, "Description"));
                activities.add(a);
            }
            if (activities.size() == 0) {
                continue;
            }
            JsonObject p = new JsonObject();
            p.addProperty("CheckPointId", str(cp, "CheckPointId"));
            p.addProperty("RoundCheckPointDetailId", str(cp, "RoundCheckPointDetailId"));
            p.addProperty("RoundId", str(round, "RoundId"));
            p.addProperty("Name", str(cp, "Name"));
            p.addProperty("Description", str(cp, "Description"));
            p.addProperty("DescriptionTotal", str(cp, "DescriptionTotal"));
            p.addProperty("HourStart", str(cp, "HourStart"));
            p.addProperty("HourEnd", str(cp, "HourEnd"));
            p.addProperty("Start", str(cp, "HourStart"));
            p.addProperty("End", str(cp, "HourEnd"));
            JsonObject wrapper = new JsonObject();
            wrapper.add("Data", activities);
            p.add("Activities", wrapper);
            data.add(p);
        }
        JsonObject o = success("");
        o.add("Data", data);
        return ok(o);
    }

    private Reply activityResponse(Request r) {
        String activityId = r.part("CheckPointActivityId");
        String detailId = r.part("RoundCheckPointDetailId");
        JsonObject found = null;
        JsonObject foundPoint = null;
        String roundId = "";
        for (JsonElement re : seed.getAsJsonArray("Rounds")) {
            for (JsonElement ce : re.getAsJsonObject().getAsJsonArray("CheckPoints")) {
                for (JsonElement ae : ce.getAsJsonObject().getAsJsonArray("Activities")) {
                    if (str(ae.getAsJsonObject(), "CheckPointActivityId").equals(activityId)) {
                        found = ae.getAsJsonObject();
                        foundPoint = ce.getAsJsonObject();
                        roundId = str(re.getAsJsonObject(), "RoundId");
                    }
                }
            }
        }
        if (found == null || !str(foundPoint, "RoundCheckPointDetailId").equals(detailId)) {
            return ok(failure("No se encontró la actividad del punto de control", "CheckPointActivityId " + activityId));
        }
        String isConfirmed = r.part("IsConfirmed");
        if (!isConfirmed.equalsIgnoreCase("true") && !isConfirmed.equalsIgnoreCase("false")) {
            return ok(failure("La respuesta debe ser SI o NO", "IsConfirmed " + isConfirmed));
        }
        String today = LocalDate.now().format(DATE);
        JsonObject answer = null;
        for (JsonObject ans : records.get("roundAnswers")) {
            if (str(ans, "CheckPointActivityId").equals(activityId) && str(ans, "Day").equals(today)
                    && str(ans, "ApplicationUserId").equals(str(r.person, "ApplicationUserId"))) {
                answer = ans;
            }
        }
        String message = "Respuesta actualizada";
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("Id", UUID.randomUUID().toString());
            records.get("roundAnswers").add(answer);
            message = "Respuesta registrada";
        }
        answer.addProperty("CheckPointActivityId", activityId);
        answer.addProperty("RoundCheckPointDetailId", detailId);
        answer.addProperty("CheckPointId", str(foundPoint, "CheckPointId"));
        answer.addProperty("RoundId", roundId);
        answer.addProperty("ActivityName", str(found, "Name"));
        answer.addProperty("IsConfirmed", Boolean.parseBoolean(isConfirmed.toLowerCase(Locale.ROOT)));
        answer.addProperty("Description", r.part("Description"));
        answer.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        answer.addProperty("CompleteName", str(r.person, "CompleteName"));
        answer.addProperty("Day", today);
        answer.addProperty("Received", now());
        answer.addProperty("Photos", r.multipart.files("file").size());
        JsonObject o = success(message);
        o.addProperty("Id", str(answer, "Id"));
        return ok(o);
    }

    // ------------------------------------------------------------------------------------------
    // Checklist

    private Reply sitesForPerson(Request r) {
        return ok(sites(intOr(r.q("code"), 3), null, r.q("query")));
    }

    private Reply sitesForParent(Request r) {
        if (r.q("ParentSiteId").isEmpty()) {
            return ok(new JsonArray());
        }
        return ok(sites(intOr(r.q("code"), 4), r.q("ParentSiteId"), r.q("query")));
    }

    private JsonArray sites(int code, String parentId, String query) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Sites")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("Code").getAsInt() != code) {
                continue;
            }
            if (parentId != null && !str(s, "ParentSiteId").equals(parentId)) {
                continue;
            }
            if (!contains(str(s, "Name"), query)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("Id", str(s, "SiteId"));
            o.addProperty("Name", str(s, "Name"));
            out.add(o);
        }
        return out;
    }

    private Reply checklistList(Request r) {
        String siteId = r.q("SiteId");
        String today = LocalDate.now().format(DATE);
        List<JsonElement> all = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("Checklists")) {
            JsonObject ck = e.getAsJsonObject();
            if (!str(ck, "SiteId").equals(siteId)) {
                continue;
            }
            JsonArray questions = new JsonArray();
            int answered = 0;
            for (JsonElement qe : ck.getAsJsonArray("CheckListQuestions")) {
                JsonObject q = qe.getAsJsonObject();
                JsonObject qo = new JsonObject();
                qo.addProperty("CheckListQuestionId", str(q, "CheckListQuestionId"));
                qo.addProperty("Name", str(q, "Name"));
                qo.addProperty("CheckListQuestionCategoryName", str(q, "CheckListQuestionCategoryName"));
                questions.add(qo);
                for (JsonObject ans : records.get("checklistAnswers")) {
                    if (str(ans, "CheckListQuestionId").equals(str(q, "CheckListQuestionId"))
                            && str(ans, "ApplicationUserId").equals(str(r.person, "ApplicationUserId"))
                            && str(ans, "Day").equals(today)) {
                        answered++;
                        break;
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("CheckListId", str(ck, "CheckListId"));
            o.addProperty("Name", str(ck, "Name"));
            o.addProperty("Estado", answered == 0 ? "Pendiente" : answered < questions.size() ? "En proceso" : "Completado");
            o.add("CheckListQuestions", questions);
            all.add(o);
        }
        JsonObject o = success(all.isEmpty() ? "No hay checklists para este puesto" : "");
        o.add("Data", page(all, r));
        o.addProperty("Total", all.size());
        return ok(o);
    }

    private Reply questionResponse(Request r) {
        if (device(r.part("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.part("DeviceId")));
        }
        JsonObject checklist = null;
        for (JsonElement e : seed.getAsJsonArray("Checklists")) {
            if (str(e.getAsJsonObject(), "CheckListId").equals(r.part("CheckListId"))) {
                checklist = e.getAsJsonObject();
            }
        }
        if (checklist == null) {
            return ok(failure("No se encontró el checklist", "CheckListId " + r.part("CheckListId")));
        }
        if (!str(checklist, "SiteId").equals(r.part("SiteId"))) {
            return ok(failure("El checklist no pertenece a este puesto", "SiteId " + r.part("SiteId")));
        }
        JsonObject question = null;
        for (JsonElement e : checklist.getAsJsonArray("CheckListQuestions")) {
            if (str(e.getAsJsonObject(), "CheckListQuestionId").equals(r.part("CheckListQuestionId"))) {
                question = e.getAsJsonObject();
            }
        }
        if (question == null) {
            return ok(failure("La pregunta no pertenece al checklist", "CheckListQuestionId " + r.part("CheckListQuestionId")));
        }
        String runId = r.part("CheckListResponseId").trim();
        if (runId.isEmpty()) {
            return ok(failure("Falta el identificador de la respuesta", "CheckListResponseId vacío"));
        }
        int score;
        try {
            score = Integer.parseInt(r.part("Score").trim());
        } catch (NumberFormatException e) {
            return ok(failure("La puntuación no es válida", "Score " + r.part("Score")));
        }
        String isCorrect = r.part("IsCorrect");
        if (!isCorrect.equalsIgnoreCase("true") && !isCorrect.equalsIgnoreCase("false")) {
            return ok(failure("La respuesta debe ser SI o NO", "IsCorrect " + isCorrect));
        }
        JsonObject answer = null;
        for (JsonObject ans : records.get("checklistAnswers")) {
            if (str(ans, "CheckListResponseId").equals(runId) && str(ans, "CheckListQuestionId").equals(str(question, "CheckListQuestionId"))) {
                answer = ans;
            }
        }
        String message = "Respuesta actualizada";
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("Id", UUID.randomUUID().toString());
            records.get("checklistAnswers").add(answer);
            message = "Respuesta registrada";
        }
        answer.addProperty("CheckListResponseId", runId);
        answer.addProperty("CheckListId", str(checklist, "CheckListId"));
        answer.addProperty("CheckListQuestionId", str(question, "CheckListQuestionId"));
        answer.addProperty("Question", str(question, "Name"));
        answer.addProperty("Score", score);
        answer.addProperty("IsCorrect", Boolean.parseBoolean(isCorrect.toLowerCase(Locale.ROOT)));
        answer.addProperty("Comment", r.part("Comment"));
        answer.addProperty("SiteId", r.part("SiteId"));
        answer.addProperty("DeviceSiteId", r.part("DeviceSiteId"));
        answer.addProperty("DeviceId", r.part("DeviceId"));
        answer.addProperty("TimeDevice", r.part("TimeDevice"));
        answer.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        answer.addProperty("Day", LocalDate.now().format(DATE));
        answer.addProperty("Received", now());
        JsonObject o = success(message);
        o.addProperty("Id", str(answer, "Id"));
        return ok(o);
    }

    // ------------------------------------------------------------------------------------------
    // Communicates, contacts, documents

    private Reply communicateList(Request r) {
        if (!r.q("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(failure("La empresa no está registrada", "CompanyId " + r.q("CompanyId")));
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : records.get("communicates")) {
            if (forSite(c, r.q("SiteId"))) {
                list.add(c);
            }
        }
        list.sort((a, b) -> str(b, "Modified").compareTo(str(a, "Modified")));
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject c : list) {
            JsonObject o = new JsonObject();
            o.addProperty("CommunicateId", str(c, "CommunicateId"));
            o.addProperty("Name", str(c, "Name"));
            o.addProperty("Modified", str(c, "Modified"));
            items.add(o);
        }
        JsonObject o = success("");
        o.add("Data", page(items, r));
        return ok(o);
    }

    private Reply commentList(Request r) {
        String id = r.q("CommunicateId");
        if (find("communicates", "CommunicateId", id) == null) {
            return ok(failure("No se encontró el comunicado", "CommunicateId " + id));
        }
        List<JsonObject> thread = new ArrayList<>();
        for (JsonObject c : records.get("comments")) {
            if (str(c, "CommunicateId").equals(id)) {
                thread.add(c);
            }
        }
        thread.sort((a, b) -> str(a, "Created").compareTo(str(b, "Created")));
        // The newest Take comments (after skipping Skip from the newest), oldest first.
        int take = intOr(r.q("Take"), thread.size());
        int skip = intOr(r.q("Skip"), 0);
        int end = Math.max(0, thread.size() - skip);
        int start = Math.max(0, end - take);
        JsonArray data = new JsonArray();
        for (JsonObject c : thread.subList(start, end)) {
            JsonObject o = new JsonObject();
            o.addProperty("CommentId", str(c, "CommentId"));
            o.addProperty("UserName", str(c, "UserName"));
            o.addProperty("Description", str(c, "Description"));
            o.addProperty("UserImg", str(c, "UserImg"));
            o.addProperty("Created", str(c, "Created"));
            data.add(o);
        }
        JsonObject o = success("");
        o.add("Data", data);
        return ok(o);
    }

    private Reply commentCreate(Request r) {
        String id = r.field("CommunicateId");
        JsonObject communicate = find("communicates", "CommunicateId", id);
        if (communicate == null) {
            return ok(failure("No se encontró el comunicado", "CommunicateId " + id));
        }
        if (device(r.field("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.field("DeviceId")));
        }
        String text = r.field("Description").trim();
        if (text.isEmpty()) {
            return ok(failure("Escriba un mensaje", "Description vacío"));
        }
        JsonObject c = new JsonObject();
        c.addProperty("CommentId", UUID.randomUUID().toString());
        c.addProperty("CommunicateId", id);
        c.addProperty("UserName", str(r.person, "CompleteName"));
        c.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        c.addProperty("Description", text);
        c.addProperty("UserImg", photoUrl(r.person));
        c.addProperty("Created", now());
        c.addProperty("SiteId", r.field("SiteId"));
        c.addProperty("DeviceId", r.field("DeviceId"));
        c.addProperty("Code", r.field("Code"));
        records.get("comments").add(c);
        communicate.addProperty("Modified", str(c, "Created"));
        JsonObject o = success("Comentario enviado");
        o.addProperty("Id", str(c, "CommentId"));
        return ok(o);
    }

    /** The URL of the person's latest attendance photo, or "" when none was received. */
    private String photoUrl(JsonObject person) {
        String image = "";
        for (JsonObject a : records.get("attendances")) {
            if (str(a, "ApplicationUserId").equals(str(person, "ApplicationUserId")) && !str(a, "Image").isEmpty()) {
                image = str(a, "Image");
            }
        }
        return image.isEmpty() ? "" : baseUrl() + "files/photo/" + image;
    }

    private Reply contactList(Request r) {
        if (!r.q("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(failure("La empresa no está registrada", "CompanyId " + r.q("CompanyId")));
        }
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("Contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (!forSite(c, r.q("SiteId"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            for (String k : new String[]{"ContactId", "Name", "LastName", "Phone"}) {
                o.addProperty(k, str(c, k));
            }
            items.add(o);
        }
        if (items.isEmpty()) {
            return ok(failure("No se encontraron contactos", ""));
        }
        JsonObject o = success("");
        o.add("Data", page(items, r));
        return ok(o);
    }

    private Reply documentList(Request r) {
        if (!r.q("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(failure("La empresa no está registrada", "CompanyId " + r.q("CompanyId")));
        }
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("Documents")) {
            JsonObject d = e.getAsJsonObject();
            if (!forSite(d, r.q("SiteId"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("DocumentationId", str(d, "DocumentationId"));
            o.addProperty("Name", str(d, "Name"));
            o.addProperty("Company", str(company, "Name"));
            o.addProperty("Url", baseUrl() + "files/doc/" + str(d, "DocumentationId") + ".pdf");
            items.add(o);
        }
        JsonObject o = success("");
        o.add("Data", page(items, r));
        return ok(o);
    }

    // ------------------------------------------------------------------------------------------
    // Novelties

    private Reply noveltyTypes(Request r) {
        JsonArray out = new JsonArray();
        if (device(r.q("DeviceId")) == null) {
            return ok(out);
        }
        for (JsonElement e : seed.getAsJsonArray("NoveltyTypes")) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", str(e.getAsJsonObject(), "Id"));
            o.addProperty("Name", str(e.getAsJsonObject(), "Name"));
            out.add(o);
        }
        return ok(out);
    }

    private Reply areas(Request r) {
        JsonArray out = new JsonArray();
        if (!r.q("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(out);
        }
        for (JsonElement e : seed.getAsJsonArray("Areas")) {
            JsonObject a = e.getAsJsonObject();
            if (forSite(a, r.q("SiteId"))) {
                JsonObject o = new JsonObject();
                o.addProperty("Id", str(a, "Id"));
                o.addProperty("Name", str(a, "Name"));
                out.add(o);
            }
        }
        return ok(out);
    }

    private Reply noveltyCreate(Request r) {
        JsonObject device = device(r.part("DeviceId"));
        if (device == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.part("DeviceId")));
        }
        JsonObject type = null;
        for (JsonElement e : seed.getAsJsonArray("NoveltyTypes")) {
            if (str(e.getAsJsonObject(), "Id").equals(r.part("NoveltyTypeId"))) {
                type = e.getAsJsonObject();
            }
        }
        if (type == null) {
            return ok(failure("Seleccione un tipo de novedad válido", "NoveltyTypeId " + r.part("NoveltyTypeId")));
        }
        JsonObject area = null;
        if (!r.part("AreaId").isEmpty()) {
            for (JsonElement e : seed.getAsJsonArray("Areas")) {
                if (str(e.getAsJsonObject(), "Id").equals(r.part("AreaId"))) {
                    area = e.getAsJsonObject();
                }
            }
            if (area == null) {
                return ok(failure("Seleccione un área válida", "AreaId " + r.part("AreaId")));
            }
        }
        for (JsonObject n : records.get("novelties")) {
            if (str(n, "DeviceId").equals(r.part("DeviceId")) && str(n, "TimeDevice").equals(r.part("TimeDevice"))
                    && str(n, "NoveltyTypeId").equals(r.part("NoveltyTypeId")) && str(n, "Comment").equals(r.part("Comment"))) {
                JsonObject o = success("La novedad ya estaba registrada");
                o.addProperty("Id", str(n, "Id"));
                return ok(o);
            }
        }
        JsonObject n = new JsonObject();
        String id = UUID.randomUUID().toString();
        n.addProperty("Id", id);
        n.addProperty("DeviceId", r.part("DeviceId"));
        n.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        n.addProperty("CompleteName", str(r.person, "CompleteName"));
        n.addProperty("TimeDevice", r.part("TimeDevice"));
        n.addProperty("TimeDeviceIsUtc", r.part("TimeDeviceIsUtc"));
        n.addProperty("Latitude", r.part("Latitude"));
        n.addProperty("Longitude", r.part("Longitude"));
        n.addProperty("NoveltyTypeId", str(type, "Id"));
        n.addProperty("NoveltyType", str(type, "Name"));
        n.addProperty("AreaId", area == null ? "" : str(area, "Id"));
        n.addProperty("Area", area == null ? "" : str(area, "Name"));
        n.addProperty("Comment", r.part("Comment"));
        JsonArray photos = new JsonArray();
        int i = 0;
        for (Multipart.Part p : r.multipart.files("file")) {
            String name = id + "-" + (++i) + extension(p.filename, ".jpg");
            files.put("novelty/" + name, p.data);
            photos.add(name);
        }
        n.add("Photos", photos);
        n.addProperty("Received", now());
        records.get("novelties").add(n);
        addEvent("Novedad", str(type, "Name"), r.person, device, r.part("Latitude"), r.part("Longitude"), n);
        JsonObject o = success("Novedad registrada");
        o.addProperty("Id", id);
        return ok(o);
    }

    // ------------------------------------------------------------------------------------------
    // Visits

    private Reply visitTypes(Request r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("VisitTypes")) {
            JsonObject t = e.getAsJsonObject();
            if (!forSite(t, r.q("SiteId")) || !contains(str(t, "Name"), r.q("query"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("Id", str(t, "Id"));
            o.addProperty("Name", str(t, "Name"));
            o.add("SubTypeVisit", t.getAsJsonArray("SubTypeVisit").deepCopy());
            out.add(o);
        }
        return ok(out);
    }

    private Reply visitCreate(Request r) {
        if (device(r.field("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.field("DeviceId")));
        }
        String typeName = null;
        for (JsonElement e : seed.getAsJsonArray("VisitTypes")) {
            for (JsonElement se : e.getAsJsonObject().getAsJsonArray("SubTypeVisit")) {
                if (str(se.getAsJsonObject(), "Id").equals(r.field("VisitTypeId"))) {
                    typeName = str(e.getAsJsonObject(), "Name") + " - " + str(se.getAsJsonObject(), "Name");
                }
            }
        }
        if (typeName == null) {
            return ok(failure("Seleccione un tipo de visita válido", "VisitTypeId " + r.field("VisitTypeId")));
        }
        String qrSiteId = r.field("QrSiteId");
        JsonObject visited = qrSiteId.length() == 36 ? site(qrSiteId) : null;
        if (visited == null) {
            return ok(failure("El QR no corresponde a una sede de la empresa", "QrSiteId " + qrSiteId));
        }
        JsonObject v = new JsonObject();
        v.addProperty("Id", UUID.randomUUID().toString());
        v.addProperty("VisitTypeId", r.field("VisitTypeId"));
        v.addProperty("VisitType", typeName);
        v.addProperty("SiteId", r.field("SiteId"));
        v.addProperty("QrSiteId", qrSiteId);
        v.addProperty("Site", str(visited, "Name"));
        v.addProperty("IsDynamic", r.json.has("IsDynamic") && r.json.get("IsDynamic").getAsBoolean());
        v.addProperty("QrTimeDevice", r.field("QrTimeDevice"));
        v.addProperty("DeviceId", r.field("DeviceId"));
        v.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        v.addProperty("CompleteName", str(r.person, "CompleteName"));
        v.addProperty("TimeDevice", r.field("TimeDevice"));
        v.addProperty("LatitudeStart", r.field("LatitudeStart"));
        v.addProperty("LongitudeStart", r.field("LongitudeStart"));
        v.addProperty("Started", now());
        v.addProperty("Open", true);
        v.add("Comments", new JsonArray());
        records.get("visits").add(v);
        JsonObject o = success("Visita iniciada");
        o.addProperty("Id", str(v, "Id"));
        o.addProperty("Site", str(visited, "Name"));
        o.addProperty("SiteId", qrSiteId);
        return ok(o);
    }

    private Reply visitComment(Request r) {
        JsonObject v = find("visits", "Id", r.part("VisitId"));
        if (v == null) {
            return ok(failure("No se encontró la visita", "No se encontró la visita " + r.part("VisitId")));
        }
        if (!v.get("Open").getAsBoolean()) {
            return ok(failure("La visita ya fue finalizada", "La visita ya fue finalizada"));
        }
        List<Multipart.Part> photos = r.multipart.files("file");
        String text = r.part("Description").trim();
        if (text.isEmpty() && photos.isEmpty()) {
            return ok(failure("Escriba una observación", "Escriba una observación"));
        }
        JsonObject c = new JsonObject();
        c.addProperty("Description", text);
        if (!photos.isEmpty()) {
            String name = str(v, "Id") + "-" + (v.getAsJsonArray("Comments").size() + 1) + extension(photos.get(0).filename, ".jpg");
            files.put("visit/" + name, photos.get(0).data);
            c.addProperty("Photo", name);
        } else {
            c.addProperty("Photo", "");
        }
        c.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        c.addProperty("Received", now());
        v.getAsJsonArray("Comments").add(c);
        return ok(success("Observación registrada"));
    }

    private Reply visitFinish(Request r) {
        JsonObject v = find("visits", "Id", r.field("VisitId"));
        if (v == null) {
            return ok(failure("No se encontró la visita", "VisitId " + r.field("VisitId")));
        }
        if (!v.get("Open").getAsBoolean()) {
            return ok(success("La visita ya estaba finalizada"));
        }
        v.addProperty("Open", false);
        v.addProperty("TimeFinish", r.field("TimeFinish"));
        v.addProperty("LatitudeEnd", r.field("LatitudeEnd"));
        v.addProperty("LongitudeEnd", r.field("LongitudeEnd"));
        v.addProperty("Finished", now());
        return ok(success("Visita finalizada"));
    }

    // ------------------------------------------------------------------------------------------
    // Bank escort and time control

    private Reply bankUpdate(Request r) {
        if (device(r.field("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.field("DeviceId")));
        }
        if (site(r.field("SiteId")) == null) {
            return ok(failure("No se encontró la sede", "SiteId " + r.field("SiteId")));
        }
        if (!r.json.has("IsStart")) {
            return ok(failure("Falta indicar si es inicio o ingreso", "IsStart"));
        }
        boolean isStart = r.json.get("IsStart").getAsBoolean();
        LocalDateTime when = parseTime(r.field("Date"), !"false".equalsIgnoreCase(r.field("TimeDeviceIsUtc")));
        String day = (when == null ? LocalDate.now() : when.toLocalDate()).format(DATE);
        boolean started = false;
        for (JsonObject m : records.get("bankMarks")) {
            if (str(m, "DeviceId").equals(r.field("DeviceId")) && str(m, "SiteId").equals(r.field("SiteId")) && str(m, "Day").equals(day)) {
                if (m.get("IsStart").getAsBoolean() == isStart) {
                    return ok(success(isStart ? "El inicio ya estaba registrado" : "El ingreso ya estaba registrado"));
                }
                started |= m.get("IsStart").getAsBoolean();
            }
        }
        if (!isStart && !started) {
            return ok(failure("Primero registre el inicio de la custodia", "Sin inicio el " + day));
        }
        JsonObject m = new JsonObject();
        m.addProperty("Id", UUID.randomUUID().toString());
        m.addProperty("DeviceId", r.field("DeviceId"));
        m.addProperty("SiteId", r.field("SiteId"));
        m.addProperty("IsStart", isStart);
        m.addProperty("Date", r.field("Date"));
        m.addProperty("Day", day);
        m.addProperty("ApplicationUserId", str(r.person, "ApplicationUserId"));
        m.addProperty("Received", now());
        records.get("bankMarks").add(m);
        return ok(success(isStart ? "Inicio registrado" : "Ingreso registrado"));
    }

    private Reply controlCreate(Request r) {
        return ok(storeControl(r.json, r.person));
    }

    private Reply controlList(Request r) {
        if (!r.json.has("Data") || !r.json.get("Data").isJsonArray()) {
            return ok(failure("No se recibió la lista de controles", "Data"));
        }
        int stored = 0;
        int repeated = 0;
        JsonArray rejected = new JsonArray();
        for (JsonElement e : r.json.getAsJsonArray("Data")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject item = e.getAsJsonObject();
            // Each queued mark carries the token of whoever recorded it.
            JsonObject person = personById(tokens.get(str(item, "KeyOff")));
            JsonObject res = storeControl(item, person == null ? r.person : person);
            if (!res.get("Confirmation").getAsBoolean()) {
                rejected.add(str(res, "Message") + " (" + str(item, "TimeControl") + ")");
            } else if (res.has("Repeated")) {
                repeated++;
            } else {
                stored++;
            }
        }
        JsonObject o = success(stored + " controles registrados");
        o.addProperty("Registered", stored);
        o.addProperty("Repeated", repeated);
        o.add("Rejected", rejected);
        return ok(o);
    }

    private JsonObject storeControl(JsonObject body, JsonObject person) {
        JsonObject device = device(str(body, "DeviceId"));
        if (device == null) {
            return failure("No se encuentra el dispositivo", "DeviceId " + str(body, "DeviceId"));
        }
        String timeControl = str(body, "TimeControl");
        if (timeControl.isEmpty()) {
            return failure("Falta la hora del control", "TimeControl");
        }
        String isValid = str(body, "IsValid");
        if (!isValid.equals("0") && !isValid.equals("1")) {
            return failure("El estado del control no es válido", "IsValid " + isValid);
        }
        for (JsonObject c : records.get("controls")) {
            if (str(c, "DeviceId").equals(str(body, "DeviceId")) && str(c, "TimeControl").equals(timeControl)) {
                JsonObject o = success("El control ya estaba registrado");
                o.addProperty("Repeated", true);
                return o;
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("Id", UUID.randomUUID().toString());
        c.addProperty("DeviceId", str(body, "DeviceId"));
        c.addProperty("ApplicationUserId", str(person, "ApplicationUserId"));
        c.addProperty("CompleteName", str(person, "CompleteName"));
        c.addProperty("TimeControl", timeControl);
        c.addProperty("TimeControlNext", str(body, "TimeControlNext"));
        c.addProperty("TimeControlDevice", str(body, "TimeControlDevice"));
        c.addProperty("IsValid", isValid);
        c.addProperty("Latitude", str(body, "Latitude"));
        c.addProperty("Longitude", str(body, "Longitude"));
        c.addProperty("Received", now());
        records.get("controls").add(c);
        if (isValid.equals("0")) {
            addEvent("Control", "Control no marcado", person, device, str(body, "Latitude"), str(body, "Longitude"), c);
        }
        JsonObject o = success("Control registrado");
        o.addProperty("Id", str(c, "Id"));
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Events and tracking

    private Reply panic(Request r) {
        return event(r, "Pánico", "Alerta de pánico", "Alerta enviada");
    }

    private Reply geofence(Request r) {
        boolean out = !"false".equalsIgnoreCase(r.field("IsOut"));
        return event(r, "Zona", out ? "Salida de la zona" : "Ingreso a la zona", "Evento de zona registrado");
    }

    private Reply sim(Request r) {
        return event(r, "SIM", "Cambio de SIM", "Cambio de SIM registrado");
    }

    private Reply lowBattery(Request r) {
        String level = r.field("BatteryLevel");
        Reply reply = event(r, "Batería", "Batería " + level + "%", "Batería baja registrada");
        JsonObject device = device(r.field("DeviceId"));
        if (device != null) {
            device.addProperty("BatteryLevel", level);
        }
        return reply;
    }

    private Reply event(Request r, String type, String category, String message) {
        JsonObject device = device(r.field("DeviceId"));
        if (device == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.field("DeviceId")));
        }
        JsonObject e = addEvent(type, category, r.person, device, r.field("Latitude"), r.field("Longitude"), r.json);
        JsonObject o = success(message);
        o.addProperty("Id", str(e, "EventId"));
        return ok(o);
    }

    private JsonObject addEvent(String type, String category, JsonObject person, JsonObject device, String lat, String lon, JsonObject payload) {
        JsonObject e = new JsonObject();
        e.addProperty("EventId", UUID.randomUUID().toString());
        e.addProperty("Type", type);
        e.addProperty("Category", category);
        e.addProperty("DeviceId", str(device, "Id"));
        e.addProperty("ApplicationUserId", str(person, "ApplicationUserId"));
        e.addProperty("SiteId", currentSiteId(person));
        e.addProperty("Latitude", lat);
        e.addProperty("Longitude", lon);
        e.addProperty("Time", now());
        if (payload != null) {
            e.add("Payload", payload.deepCopy());
        }
        records.get("events").add(e);
        return e;
    }

    /** The site of the person's open attendance, else the person's assigned site. */
    private String currentSiteId(JsonObject person) {
        String siteId = str(person, "SiteId");
        for (JsonObject a : records.get("attendances")) {
            if (isOpen(a) && str(a, "ApplicationUserId").equals(str(person, "ApplicationUserId"))) {
                siteId = str(a, "SiteId");
            }
        }
        return siteId;
    }

    private Reply eventList(Request r) {
        if (!r.q("CompanyId").equalsIgnoreCase(str(company, "CompanyId"))) {
            return ok(failure("La empresa no está registrada", "CompanyId " + r.q("CompanyId")));
        }
        if (device(r.q("DeviceId")) == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.q("DeviceId")));
        }
        if (!str(r.person, "Role").equalsIgnoreCase("Supervisor")) {
            return ok(failure("Solo un supervisor puede ver los eventos", "Role " + str(r.person, "Role")));
        }
        // Newest first; among events of the same second, the later received first.
        List<JsonObject> list = new ArrayList<>(records.get("events"));
        Collections.reverse(list);
        list.sort((a, b) -> str(b, "Time").compareTo(str(a, "Time")));
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject e : list) {
            JsonObject person = personById(str(e, "ApplicationUserId"));
            JsonObject device = device(str(e, "DeviceId"));
            JsonObject site = site(str(e, "SiteId"));
            String time = str(e, "Time");
            JsonObject o = new JsonObject();
            o.addProperty("EventId", str(e, "EventId"));
            o.addProperty("Type", str(e, "Type"));
            o.addProperty("Category", str(e, "Category"));
            o.addProperty("Client", site == null ? str(company, "Name") : str(site, "Name"));
            o.addProperty("Person", person == null ? "" : str(person, "CompleteName"));
            o.addProperty("Device", device == null ? "" : str(device, "Number"));
            o.addProperty("Date", time.length() >= 10 ? time.substring(0, 10) : time);
            o.addProperty("Hour", time.length() > 11 ? time.substring(11) : "");
            o.addProperty("Latitude", str(e, "Latitude"));
            o.addProperty("Longitude", str(e, "Longitude"));
            items.add(o);
        }
        JsonObject o = success("");
        o.add("Data", page(items, r));
        return ok(o);
    }

    private Reply location(Request r) {
        JsonObject device = device(r.field("DeviceId"));
        if (device == null) {
            return ok(failure("No se encuentra el dispositivo", "DeviceId " + r.field("DeviceId")));
        }
        JsonObject l = r.json.deepCopy();
        l.addProperty("Received", now());
        records.get("locations").add(l);
        device.addProperty("LastLatitude", r.field("Latitude"));
        device.addProperty("LastLongitude", r.field("Longitude"));
        device.addProperty("LastTimeGPS", r.field("TimeGPS"));
        device.addProperty("BatteryLevel", r.field("BatteryLevel"));
        device.addProperty("LastSeen", str(l, "Received"));
        return ok(success("Ubicación registrada"));
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private static Reply ok(JsonElement element) {
        return Reply.json(200, element);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Reply.json(400, o);
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Confirmation", true);
        o.addProperty("Message", message);
        o.addProperty("Exception", "");
        return o;
    }

    private static JsonObject failure(String message, String exception) {
        JsonObject o = new JsonObject();
        o.addProperty("Confirmation", false);
        o.addProperty("Message", message);
        o.addProperty("Exception", exception == null ? "" : exception);
        return o;
    }

    /** Take/Skip paging of a list. */
    private static JsonArray page(List<JsonElement> items, Request r) {
        int skip = Math.max(0, intOr(r.q("Skip"), 0));
        int take = Math.max(0, intOr(r.q("Take"), items.size()));
        JsonArray out = new JsonArray();
        for (int i = skip; i < items.size() && i < skip + take; i++) {
            out.add(items.get(i));
        }
        return out;
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean contains(String name, String query) {
        return query == null || query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** Items without a SiteId belong to every site of the company. */
    private static boolean forSite(JsonObject item, String siteId) {
        String own = str(item, "SiteId");
        return own.isEmpty() || own.equals(siteId);
    }

    /** A member as a string: "" when absent or null. */
    private static String str(JsonObject o, String name) {
        if (o == null) {
            return "";
        }
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String extension(String filename, String fallback) {
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0 && filename.length() - dot <= 5) {
                return filename.substring(dot).toLowerCase(Locale.ROOT);
            }
        }
        return fallback;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    private JsonObject find(String kind, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonObject o : records.get(kind)) {
            if (value.equals(str(o, field))) {
                return o;
            }
        }
        return null;
    }

    private JsonObject device(String id) {
        return find("devices", "Id", id);
    }

    private JsonObject site(String id) {
        for (JsonElement e : seed.getAsJsonArray("Sites")) {
            if (str(e.getAsJsonObject(), "SiteId").equalsIgnoreCase(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject personById(String id) {
        if (id == null) {
            return null;
        }
        for (JsonElement e : seed.getAsJsonArray("Persons")) {
            if (str(e.getAsJsonObject(), "ApplicationUserId").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A device time as local date-time. Accepts ISO-8601 with or without offset, "T" or space,
     * fractions, and dd/MM/yyyy HH:mm:ss; a time without offset is read as UTC when isUtc.
     */
    static LocalDateTime parseTime(String s, boolean isUtc) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String t = s.trim();
        try {
            return LocalDateTime.ofInstant(Instant.parse(t), ZoneId.systemDefault());
        } catch (RuntimeException ignored) {
            // not an instant
        }
        try {
            return OffsetDateTime.parse(t).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        } catch (RuntimeException ignored) {
            // no offset
        }
        LocalDateTime local = null;
        try {
            local = LocalDateTime.parse(t.replace(' ', 'T'));
        } catch (RuntimeException ignored) {
            try {
                local = LocalDateTime.parse(t, DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
            } catch (RuntimeException ignoredToo) {
                return null;
            }
        }
        return isUtc ? local.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() : local;
    }

    // ------------------------------------------------------------------------------------------
    // Seed

    private static String readSeed() {
        String path = System.getProperty("backend.seed", "stubs/server/seed.json");
        File file = new File(path);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the backend seed " + file.getAbsolutePath()
                    + " (run from the project root or set -Dbackend.seed)", e);
        }
    }

    /** Replaces {now+-N}, {today+-N} and {datetime+-N} in every string of the seed. */
    private static JsonElement fill(JsonElement e, LocalDateTime now) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                out.add(m.getKey(), fill(m.getValue(), now));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(fill(item, now));
            }
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = TEMPLATE.matcher(e.getAsString());
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
                String value;
                switch (m.group(1)) {
                    case "now": {
                        // Kept within today, so a window never wraps past midnight.
                        LocalDateTime t = now.plusMinutes(n);
                        LocalTime time = t.toLocalDate().isBefore(now.toLocalDate()) ? LocalTime.MIDNIGHT
                                : t.toLocalDate().isAfter(now.toLocalDate()) ? LocalTime.of(23, 59) : t.toLocalTime();
                        value = time.format(HOUR_MIN);
                        break;
                    }
                    case "today":
                        value = now.toLocalDate().plusDays(n).format(DATE);
                        break;
                    default:
                        value = now.plusMinutes(n).format(STAMP);
                        break;
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            m.appendTail(sb);
            return new JsonPrimitive(sb.toString());
        }
        return e.deepCopy();
    }

    /** A one-page PDF showing a title and a subtitle, as served for each document. */
    static byte[] pdf(String title, String subtitle) {
        String text = "BT /F1 18 Tf 72 720 Td (" + pdfText(title) + ") Tj ET\n"
                + "BT /F1 12 Tf 72 690 Td (" + pdfText(subtitle) + ") Tj ET\n";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "endstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objects.length];
        pdfWrite(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            pdfWrite(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdfWrite(out, sb.toString());
        return out.toByteArray();
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static void pdfWrite(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ------------------------------------------------------------------------------------------
    // Command line

    /** The port of api_base_url in the app's res/values (src/main/res/values/*.xml). */
    public static int configuredPort() {
        File dir = new File(System.getProperty("backend.values", "src/main/res/values"));
        File[] xmls = dir.listFiles((d, n) -> n.endsWith(".xml"));
        Pattern p = Pattern.compile("<string\\s+name=\"api_base_url\"[^>]*>\\s*([^<\\s]+)\\s*</string>");
        if (xmls != null) {
            for (File f : xmls) {
                try {
                    Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    if (m.find()) {
                        URI uri = URI.create(m.group(1));
                        return uri.getPort() > 0 ? uri.getPort() : 80;
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                    // try the next file
                }
            }
        }
        throw new IllegalStateException("api_base_url not found in " + dir.getAbsolutePath());
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configuredPort();
        BackendServer server = start(port);
        JsonObject guard = server.person("Guard");
        JsonObject supervisor = server.person("Supervisor");
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        System.out.println("  company RUC " + str(server.company, "Ruc") + ", QR (CompanyId) " + str(server.company, "CompanyId"));
        System.out.println("  Guard credential " + str(guard, "Credential") + ", Supervisor credential " + str(supervisor, "Credential"));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
