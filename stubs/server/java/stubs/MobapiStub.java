/*
 * Stand-in for the mobapi server, not the real one. It was written only from the app's own calls
 * (api/ApiClient and its callers, the Kodiak WebView activities) so that the app and its tests
 * have a server to talk to. It uses only the JDK (com.sun.net.httpserver).
 *
 * State: users come from <root>/users.txt (plus those registered through /register/), and the
 * publications from <root>/catalogue/<code>/. Everything that changes (tokens, activation codes
 * entered, tracking data, sessions) is kept in memory per instance, so a new instance starts
 * clean.
 *
 * Run: javac -d target/stubs $(find stubs/server -name '*.java') && java -cp target/stubs stubs.MobapiStub 8080
 * The app's endpoint setting is then http://127.0.0.1:8080/mobapi/ (see mobapiUrl()).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static stubs.Json.obj;

public final class MobapiStub {

  static final class User {
    String email, password;
    final Set<String> codes = new HashSet<>(); // publications unlocked with an activation code
    String badgeKey;
  }

  static final class Pub {
    String code, activationCode;
    Properties props = new Properties();
    File content, cover;
    int version;
    final List<String> tasks = new ArrayList<>();
    String mainQuiz;
    byte[] zip;
  }

  /** One stored record of one kind of tracking data, with the counter value of its last change. */
  static final class Rec {
    Map<String, Object> out;
    long seq;
    Long ts;
  }

  static final class Kind {
    long num;
    final Map<String, Rec> recs = new LinkedHashMap<>();

    Rec put(String key, Map<String, Object> out, Long ts) {
      Rec r = new Rec();
      r.out = out;
      r.ts = ts;
      r.seq = ++num;
      recs.put(key, r);
      return r;
    }

    /** Records changed after the client's counter, except those just stored exactly as sent. */
    List<Object> since(long clientNum, Set<String> same, String prefix) {
      List<Object> l = new ArrayList<>();
      recs.forEach((k, r) -> {
        if (r.seq > clientNum && !same.contains(prefix + k)) l.add(r.out);
      });
      return l;
    }
  }

  static final class Track {
    final Kind progress = new Kind(), selfEval = new Kind(), perf = new Kind(), texts = new Kind(),
        notes = new Kind();
    final Map<String, Long> attempts = new HashMap<>();
    Boolean favourite;
    long lastActive, completedAt;
    int resetCount;

    boolean any() {
      return !(progress.recs.isEmpty() && selfEval.recs.isEmpty() && perf.recs.isEmpty()
          && texts.recs.isEmpty() && notes.recs.isEmpty());
    }
  }

  private final File root;
  private final Map<String, User> users = new HashMap<>(); // by lower-case e-mail
  private final Map<String, User> tokens = new HashMap<>();
  private final Map<String, Pub> catalogue = new TreeMap<>();
  private final Map<String, Track> tracks = new HashMap<>();
  private final Map<String, String> downloads = new HashMap<>(); // key -> e-mail \n code
  private final Map<String, Object[]> sessions = new HashMap<>(); // sid -> {User, Long start}
  private final List<String> feedback = new ArrayList<>();
  private final Properties library = new Properties();
  private final SecureRandom random = new SecureRandom();
  private long noteIds = 1000;
  /** Set by a test: get-download-url answers 200 with an empty body, as a server in trouble can. */
  public volatile boolean emptyDownloadUrl;
  private HttpServer server;
  private ExecutorService pool;

  private MobapiStub(File root) {
    this.root = root;
  }

  /** Starts a server on host:port (port 0: any free port) with the data under root (stubs/). */
  public static MobapiStub start(File root, String host, int port) {
    MobapiStub s = new MobapiStub(root);
    try {
      s.load();
      s.server = HttpServer.create(new InetSocketAddress(host, port), 0);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    s.pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "mobapi-stub");
      t.setDaemon(true);
      return t;
    });
    s.server.setExecutor(s.pool);
    s.server.createContext("/", s::handle);
    s.server.start();
    return s;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String mobapiUrl() {
    return "http://" + server.getAddress().getHostString() + ":" + port() + "/mobapi/";
  }

  /** The attempts at a quiz that the server has counted for a user's publication. */
  public synchronized long attempts(String email, String code, String quizId) {
    Track t = tracks.get(email.toLowerCase() + "\n" + code);
    return t == null ? 0 : t.attempts.getOrDefault(quizId, 0L);
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    MobapiStub s = start(new File(System.getProperty("stubs.root", "stubs")), "127.0.0.1", port);
    System.out.println("mobapi stand-in at " + s.mobapiUrl() + " (" + s.catalogue.size()
        + " publications, " + s.users.size() + " users)");
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    try {
      Thread.currentThread().join();
    } catch (InterruptedException e) {
      s.stop();
    }
  }

  // ---------------------------------------------------------------- data on disk

  private void load() throws IOException {
    for (String line : Files.readAllLines(new File(root, "users.txt").toPath())) {
      String[] w = line.trim().split("\\s+");
      if (w.length < 2 || w[0].startsWith("#")) continue;
      User u = addUser(w[0], w[1]);
      if (w.length > 2) for (String c : w[2].split(",")) u.codes.add(c);
    }
    File cat = new File(root, "catalogue");
    try (InputStream in = new FileInputStream(new File(cat, "library.properties"))) {
      library.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
    }
    File[] dirs = cat.listFiles(File::isDirectory);
    for (File d : dirs == null ? new File[0] : dirs) {
      Pub p = new Pub();
      p.code = d.getName();
      try (InputStream in = new FileInputStream(new File(d, "publication.properties"))) {
        p.props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
      }
      p.activationCode = p.props.getProperty("activation_code");
      p.content = new File(d, "content");
      p.cover = new File(d, "cover.png");
      try {
        org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(p.content, "manifest.xml"));
        p.version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
        NodeList tasks = doc.getElementsByTagName("task");
        for (int i = 0; i < tasks.getLength(); i++) {
          p.tasks.add(((Element) tasks.item(i)).getAttribute("task-id"));
        }
        NodeList quizzes = doc.getElementsByTagName("quiz");
        for (int i = 0; i < quizzes.getLength(); i++) {
          Element q = (Element) quizzes.item(i);
          if ("true".equals(q.getAttribute("is-main"))) p.mainQuiz = q.getAttribute("id");
        }
      } catch (Exception e) {
        throw new IOException("bad manifest in " + d, e);
      }
      catalogue.put(p.code, p);
    }
  }

  private User addUser(String email, String password) {
    User u = new User();
    u.email = email;
    u.password = password;
    users.put(email.toLowerCase(), u);
    return u;
  }

  private synchronized byte[] zip(Pub p) throws IOException {
    if (p.zip == null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Path base = p.content.toPath();
      try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(base)) {
        for (Path f : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
          z.putNextEntry(new ZipEntry(base.relativize(f).toString().replace(File.separatorChar, '/')));
          Files.copy(f, z);
          z.closeEntry();
        }
      }
      p.zip = bytes.toByteArray();
    }
    return p.zip;
  }

  private boolean hasAccess(User u, Pub p) {
    return p.activationCode == null || u.codes.contains(p.code);
  }

  private Track track(User u, Pub p) {
    return tracks.computeIfAbsent(u.email.toLowerCase() + "\n" + p.code, k -> new Track());
  }

  private int tasksDone(Track t, Pub p) {
    int n = 0;
    for (String task : p.tasks) {
      Rec r = t.progress.recs.get(task);
      if (r != null && Boolean.TRUE.equals(r.out.get("is_completed"))) n++;
    }
    return n;
  }

  private String token() {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  // ---------------------------------------------------------------- HTTP plumbing

  private static final class Req {
    HttpExchange ex;
    String path, base;
    Map<String, String> query, form;
    final List<String[]> headers = new ArrayList<>();

    String cookie(String name) {
      String c = ex.getRequestHeaders().getFirst("Cookie");
      if (c != null) {
        for (String part : c.split(";")) {
          String[] kv = part.trim().split("=", 2);
          if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
      }
      return null;
    }
  }

  /** Status, content type and body of one reply. */
  private static final class Res {
    final int status;
    final String type;
    final byte[] body;

    Res(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private static Map<String, String> parseForm(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    if (s == null || s.isEmpty()) return m;
    for (String part : s.split("&")) {
      String[] kv = part.split("=", 2);
      m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
    }
    return m;
  }

  private static String dec(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static Res text(int status, String s) {
    return new Res(status, "text/plain; charset=utf-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** The app parses a reply only if its content type is exactly "application/json". */
  private static Res json(Object o) {
    return new Res(200, "application/json", Json.write(o).getBytes(StandardCharsets.UTF_8));
  }

  private void handle(HttpExchange ex) throws IOException {
    Res res;
    Req r = new Req();
    try {
      r.ex = ex;
      r.path = ex.getRequestURI().getPath();
      String host = ex.getRequestHeaders().getFirst("Host");
      r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
      r.query = parseForm(ex.getRequestURI().getRawQuery());
      r.form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      synchronized (this) {
        res = route(r);
      }
    } catch (Exception e) {
      res = text(500, "ERROR:SERVER " + e);
    }
    for (String[] h : r.headers) ex.getResponseHeaders().add(h[0], h[1]);
    ex.getResponseHeaders().set("Content-Type", res.type);
    boolean head = "HEAD".equals(ex.getRequestMethod());
    ex.sendResponseHeaders(res.status, head ? -1 : res.body.length);
    try (OutputStream out = ex.getResponseBody()) {
      if (!head) out.write(res.body);
    }
  }

  private Res route(Req r) throws IOException {
    String p = r.path;
    boolean post = "POST".equals(r.ex.getRequestMethod());
    if (p.startsWith("/mobapi/download-publication-icon/")) return icon(p.split("/")[3]);
    if (p.startsWith("/mobapi/")) {
      if (!post) return text(405, "ERROR:METHOD use POST");
      String name = p.substring(8).replace("/", "");
      if (name.equals("register-device")) return registerDevice(r.form);
      User u = tokens.get(r.form.get("token"));
      if (name.equals("get-badge-url")) return badgeUrl(r, u);
      if (u == null) return text(200, "ERROR:BADAUTH unknown or missing token");
      switch (name) {
        case "list-publications": return listPublications(r, u);
        case "get-download-url": return downloadUrl(r, u);
        case "submit-tracking-data-2": return submitTracking(r, u);
        default: return text(404, "ERROR:NOTFOUND no endpoint " + name);
      }
    }
    if (p.startsWith("/download/")) return download(r, p.split("/"));
    if (p.startsWith("/files/")) return file(p.substring(7));
    if (p.startsWith("/badge/")) return badgePage(p.split("/")[2]);
    if (p.equals("/register/")) return register(r, post);
    if (p.equals("/forgot-password/")) return forgotPassword(r, post);
    if (p.equals("/login-mob/")) return loginMob(r);
    if (p.startsWith("/account-details/change-password/")) return changePassword(r, post);
    if (p.startsWith("/account-details/")) return accountDetails(r, post);
    if (p.startsWith("/use-activation-code/")) return activationCode(r, post);
    if (p.equals("/feedback/")) return feedbackPage(r, post);
    return text(404, "ERROR:NOTFOUND " + p);
  }

  // ---------------------------------------------------------------- mobapi endpoints

  private Res registerDevice(Map<String, String> f) {
    String email = "", password = "";
    try {
      Map<?, ?> c = (Map<?, ?>) Json.parse(f.getOrDefault("credentials", "{}"));
      email = String.valueOf(c.get("email"));
      password = String.valueOf(c.get("password"));
    } catch (RuntimeException e) {
      return json(obj("accepted", false, "error_msg", "Credentials could not be read."));
    }
    if (!"xp".equals(f.get("scheme"))) {
      return json(obj("accepted", false, "error_msg", "Unsupported sign-in scheme."));
    }
    User u = users.get(email.trim().toLowerCase());
    if (u == null || !u.password.equals(password)) {
      return json(obj("accepted", false, "error_msg", "Incorrect e-mail address or password."));
    }
    String t = token();
    tokens.put(t, u);
    return json(obj("accepted", true, "token", t, "user_identifier", u.email));
  }

  private Res listPublications(Req r, User u) throws IOException {
    List<Object> pubs = new ArrayList<>();
    for (Pub p : catalogue.values()) {
      Properties pp = p.props;
      Map<String, Object> m = obj("publication_code", p.code,
          "title", pp.getProperty("title", p.code),
          "subtitle", pp.getProperty("subtitle"),
          "sort_title", pp.getProperty("sort_title", pp.getProperty("title", p.code).toLowerCase()),
          "description", pp.getProperty("description"),
          "long_description", pp.getProperty("long_description"),
          "server_version", p.version,
          "access_status", hasAccess(u, p) ? "assigned" : "unassigned",
          "purchasable", false,
          "compatible", num(r.form.get("app_version"), 0) >= num(pp.getProperty("min_app_version"), 0),
          "download_size", zip(p).length);
      Track t = tracks.get(u.email.toLowerCase() + "\n" + p.code);
      m.put("completeness", t == null ? "no-data"
          : t.completedAt > 0 ? "complete" : t.any() ? "incomplete" : "no-data");
      if (t != null) {
        if (!p.tasks.isEmpty()) m.put("progress", Math.round(100.0 * tasksDone(t, p) / p.tasks.size()));
        Rec main = p.mainQuiz == null ? null : t.perf.recs.get(p.mainQuiz);
        if (main != null) {
          m.put("main_test_score", Math.round(100.0 * Long.parseLong((String) main.out.get("score"))
              / Long.parseLong((String) main.out.get("max_score"))));
        }
        if (t.favourite != null) m.put("is_favourite", t.favourite);
        if (t.lastActive > 0) m.put("last_active", t.lastActive);
        if (t.completedAt > 0) m.put("completed_timestamp", t.completedAt);
      }
      m.put("tags", list(pp.getProperty("tags")));
      if (pp.getProperty("cpd_points") != null) {
        m.put("cpd_points", Integer.parseInt(pp.getProperty("cpd_points")));
      }
      pubs.add(m);
    }
    List<Object> tagList = new ArrayList<>();
    for (String code : list(library.getProperty("tags"))) {
      tagList.add(List.of(code, library.getProperty("tag." + code, code)));
    }
    Map<String, Object> out = obj("publications", pubs, "tag_list", tagList);
    if (library.getProperty("welcome_video") != null) {
      out.put("welcome_video", obj("url", r.base + "/files/" + library.getProperty("welcome_video"),
          "title", library.getProperty("welcome_video_title", "")));
    }
    if (library.getProperty("feedback") != null) {
      out.put("feedback_url", r.base + library.getProperty("feedback"));
    }
    List<Object> links = new ArrayList<>();
    for (String link : list(library.getProperty("links"))) { // label|path|embedded
      String[] w = link.split("\\|");
      links.add(obj("label", w[0], "url", r.base + w[1], "embedded_tab", Boolean.valueOf(w[2])));
    }
    out.put("custom_library_menu_links", links);
    return json(out);
  }

  private static List<String> list(String commaSeparated) {
    List<String> l = new ArrayList<>();
    if (commaSeparated != null) {
      for (String s : commaSeparated.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
    }
    return l;
  }

  private Res downloadUrl(Req r, User u) {
    if (emptyDownloadUrl) return new Res(200, "text/plain; charset=utf-8", new byte[0]);
    Pub p = catalogue.get(r.form.get("publication_code"));
    if (p == null) return text(200, "ERROR:NOTFOUND unknown publication");
    if (!hasAccess(u, p)) return text(200, "ERROR:FORBIDDEN publication not assigned to this user");
    String v = r.form.get("publication_version");
    if (v != null && !v.equals(String.valueOf(p.version))) {
      return text(200, "ERROR:NOVERSION version " + v + " of " + p.code + " is not available (current: "
          + p.version + ")");
    }
    String key = token();
    downloads.put(key, u.email.toLowerCase() + "\n" + p.code);
    return text(200, "PLAIN:" + r.base + "/download/" + key + "/" + p.code + ".zip");
  }

  /** GET /download/<key>/<code>.zip: the zip made from the publication's folder. */
  private Res download(Req r, String[] parts) throws IOException {
    String who = parts.length == 4 ? downloads.get(parts[2]) : null;
    Pub p = who == null ? null : catalogue.get(who.split("\n")[1]);
    if (p == null || !parts[3].equals(p.code + ".zip")) return text(404, "ERROR:NOTFOUND no such download");
    if (!hasAccess(users.get(who.split("\n")[0]), p)) return text(403, "ERROR:FORBIDDEN access withdrawn");
    byte[] z = zip(p);
    String range = r.ex.getRequestHeaders().getFirst("Range");
    // Only the open-ended form bytes=N- is honoured. Any other range, or a start past the end,
    // gets the whole zip with 200, which HTTP allows because a server may ignore Range.
    if (range != null && range.matches("bytes=\\d+-")) { // a resumed download
      int from = Integer.parseInt(range.substring(6, range.length() - 1));
      if (from < z.length) {
        r.headers.add(new String[] {"Content-Range",
            "bytes " + from + "-" + (z.length - 1) + "/" + z.length});
        return new Res(206, "application/zip", java.util.Arrays.copyOfRange(z, from, z.length));
      }
    }
    r.headers.add(new String[] {"Accept-Ranges", "bytes"});
    return new Res(200, "application/zip", z);
  }

  /** GET /files/<code>/<path>: one file of a publication (the welcome video, linked pages). */
  private Res file(String rel) throws IOException {
    String[] w = rel.split("/", 2);
    Pub p = catalogue.get(w[0]);
    if (p == null || w.length < 2) return text(404, "ERROR:NOTFOUND");
    File f = new File(p.content, w[1]).getCanonicalFile();
    if (!f.getPath().startsWith(p.content.getCanonicalPath() + File.separator) || !f.isFile()) {
      return text(404, "ERROR:NOTFOUND " + rel);
    }
    return new Res(200, mimeType(f.getName()), Files.readAllBytes(f.toPath()));
  }

  private static String mimeType(String name) {
    String ext = name.substring(name.lastIndexOf('.') + 1);
    switch (ext) {
      case "html": return "text/html; charset=utf-8";
      case "png": return "image/png";
      case "mp3": return "audio/mpeg";
      case "mp4": return "video/mp4";
      case "xml": return "application/xml";
      default: return "text/plain; charset=utf-8";
    }
  }

  /** The cover; 404 with first line "ERROR:NOTFOUND" when the publication has none. */
  private Res icon(String code) throws IOException {
    Pub p = catalogue.get(code);
    if (p == null || !p.cover.isFile()) {
      return text(404, "ERROR:NOTFOUND\nno cover image for " + code);
    }
    return new Res(200, "image/png", Files.readAllBytes(p.cover.toPath()));
  }

  private Res badgeUrl(Req r, User u) {
    if (u == null) return json(obj("success", false, "error_message", "You are not signed in."));
    if (completed(u).isEmpty()) {
      return json(obj("success", false,
          "error_message", "You have no badge yet: complete a publication to earn one."));
    }
    if (u.badgeKey == null) u.badgeKey = token();
    return json(obj("success", true, "url", r.base + "/badge/" + u.badgeKey + "/"));
  }

  private List<Pub> completed(User u) {
    List<Pub> l = new ArrayList<>();
    for (Pub p : catalogue.values()) {
      Track t = tracks.get(u.email.toLowerCase() + "\n" + p.code);
      if (t != null && t.completedAt > 0) l.add(p);
    }
    return l;
  }

  private Res badgePage(String key) {
    for (User u : users.values()) {
      if (key.equals(u.badgeKey)) {
        StringBuilder b = new StringBuilder("<p>Awarded to " + esc(u.email) + " for completing:</p><ul>");
        for (Pub p : completed(u)) b.append("<li>").append(esc(p.props.getProperty("title"))).append("</li>");
        return html(page("badge", "Badge", b + "</ul>"));
      }
    }
    return text(404, "ERROR:NOTFOUND no such badge");
  }

  // ---------------------------------------------------------------- tracking data

  private Res submitTracking(Req r, User u) {
    Map<String, String> f = r.form;
    Pub p = catalogue.get(f.get("publication_code"));
    if (p == null) return text(200, "ERROR:NOTFOUND unknown publication");
    if (!hasAccess(u, p)) return text(200, "ERROR:FORBIDDEN publication not assigned to this user");
    Track t = track(u, p);
    long time = num(f.get("current_time"), now());
    boolean reset = num(f.get("reset_count"), 0) < t.resetCount; // the server's data was reset
    Set<String> same = new HashSet<>(); // records just stored exactly as the client sent them
    List<Object> mapped = new ArrayList<>(); // note_ids
    boolean data = false;
    if (!reset) {
      for (Map<String, Object> o : array(f.get("progress"))) {
        String id = str(o.get("task_id"));
        boolean done = bool(o.get("is_completed"));
        Rec old = t.progress.recs.get(id);
        boolean val = done || old != null && Boolean.TRUE.equals(old.out.get("is_completed"));
        if (old == null || !old.out.get("is_completed").equals(val)) {
          t.progress.put(id, obj("task_id", id, "is_completed", val), null);
        }
        if (val == done) same.add("p" + id);
        data = true;
      }
      for (Map<String, Object> o : array(f.get("self_evaluation"))) {
        String ch = str(o.get("chapter_id")), n = str(o.get("statement_number"));
        Long ts = lng(o.get("timestamp"));
        Rec old = t.selfEval.recs.get(ch + "#" + n);
        if (newer(ts, old)) {
          t.selfEval.put(ch + "#" + n, obj("chapter_id", ch, "statement_number", n,
              "rating", str(o.get("rating"))), ts);
          same.add("s" + ch + "#" + n);
        } else {
          old.seq = ++t.selfEval.num; // the server's answer is newer: send it back
        }
        data = true;
      }
      for (Map<String, Object> o : array(f.get("performance"))) {
        String q = str(o.get("quiz_id"));
        t.attempts.merge(q, num(str(o.get("attempts")), 0), Long::sum);
        if (o.get("score") != null) { // the best score is kept
          long sc = num(str(o.get("score")), 0), max = num(str(o.get("max_score")), 1);
          Rec old = t.perf.recs.get(q);
          long cmp = old == null ? 1 : sc * Long.parseLong((String) old.out.get("max_score"))
              - Long.parseLong((String) old.out.get("score")) * max;
          if (cmp > 0) {
            t.perf.put(q, obj("quiz_id", q, "score", String.valueOf(sc), "max_score", String.valueOf(max)),
                lng(o.get("timestamp")));
          }
          if (cmp >= 0) same.add("f" + q);
          else old.seq = ++t.perf.num;
        }
        data = true;
      }
      for (Map<String, Object> o : array(f.get("synced_texts"))) {
        String key = str(o.get("key"));
        Long ts = lng(o.get("timestamp"));
        Rec old = t.texts.recs.get(key);
        if (newer(ts, old)) {
          t.texts.put(key, obj("key", key, "value", o.get("value") == null ? null : str(o.get("value")),
              "old", false), ts);
          same.add("t" + key);
        } else {
          old.seq = ++t.texts.num;
        }
        data = true;
      }
      for (Map<String, Object> o : array(f.get("notes"))) {
        Long sid = lng(o.get("server_id")), ts = lng(o.get("timestamp"));
        Rec old = sid == null ? null : t.notes.recs.get(String.valueOf(sid));
        if (old == null) sid = ++noteIds; // a new note gets its server id
        if (old == null || newer(ts, old)) {
          t.notes.put(String.valueOf(sid), obj("server_id", sid, "page_id", str(o.get("page_id")),
              "content", o.get("content") == null ? null : str(o.get("content"))), ts);
          same.add("n" + sid);
        } else {
          old.seq = ++t.notes.num;
        }
        mapped.add(obj("client_id", o.get("client_id"), "server_id", sid));
        data = true;
      }
      String fs = f.get("favourite_sync");
      if (fs != null && f.get("is_favourite") != null) {
        if (!fs.equals("synced") || t.favourite == null) t.favourite = "true".equals(f.get("is_favourite"));
        if (!fs.equals("synced")) data = true;
      }
      if (data) t.lastActive = time;
    }
    String completeness;
    if (!p.tasks.isEmpty() && tasksDone(t, p) == p.tasks.size()) {
      completeness = t.completedAt > 0 ? "already-complete" : "newly-complete";
      if (t.completedAt == 0) t.completedAt = time;
    } else {
      completeness = t.any() ? "incomplete" : "no-data";
    }
    Map<String, Object> out = obj("do_reset", reset);
    Object[][] kinds = {{"progress", "progress", t.progress, "p"},
        {"self_evaluation", "self_evaluation", t.selfEval, "s"},
        {"performance", "performance", t.perf, "f"}, {"text", "synced_texts", t.texts, "t"},
        {"note", "notes", t.notes, "n"}};
    for (Object[] k : kinds) {
      Kind kind = (Kind) k[2];
      long clientNum = reset ? Long.MIN_VALUE : num(f.get(k[0] + "_sync_num"), -1);
      out.put(k[0] + "_sync_num", kind.num);
      out.put((String) k[1], kind.since(clientNum, same, (String) k[3]));
    }
    out.put("note_ids", mapped);
    out.put("completeness", completeness);
    out.put("completed_timestamp", t.completedAt);
    out.put("last_active", t.lastActive);
    if (t.favourite != null) out.put("is_favourite", t.favourite);
    out.put("reset_count", t.resetCount);
    return json(out);
  }

  private static boolean newer(Long ts, Rec old) {
    return old == null || ts == null || old.ts == null || ts >= old.ts;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> array(String s) {
    if (s == null || s.isEmpty()) return List.of();
    return (List<Map<String, Object>>) Json.parse(s);
  }

  private static String str(Object o) {
    return o == null ? null : o instanceof Double && (Double) o == Math.rint((Double) o)
        ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
  }

  private static Long lng(Object o) {
    return o == null ? null : num(str(o), 0);
  }

  private static long num(String s, long dflt) {
    try {
      return s == null ? dflt : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  private static boolean bool(Object o) {
    return Boolean.TRUE.equals(o) || "true".equals(o) || "1".equals(str(o));
  }

  // ---------------------------------------------------------------- Kodiak web pages

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  private static Res html(String s) {
    return new Res(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
  }

  /** A page; formId is what it reports through window.mobileFormId to the app. */
  private static String page(String formId, String title, String body) {
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>"
        + "<script>window.mobileFormId = '" + formId + "';</script></head><body><h1>" + esc(title)
        + "</h1>" + body + "</body></html>";
  }

  /** A result page that sends the WebView on to a kodiak: URL for the app to handle. */
  private static Res go(String formId, String title, String kodiakUrl, String message) {
    return html(page(formId, title, "<p>" + esc(message) + "</p><p><a id=\"next\" href=\""
        + esc(kodiakUrl) + "\">Continue</a></p>"
        + "<script>location.href = document.getElementById('next').href;</script>"));
  }

  /** kodiak: URLs are opaque ("kodiak:done?..."); each query value is URL-encoded once. */
  private static String kodiak(String what, String message) {
    return "kodiak:" + what + (message == null ? "" : "?message=" + enc(message));
  }

  private static String form(String error, String fields, String submit, String cancelUrl) {
    return (error == null ? "" : "<p class=\"error\" style=\"color:#b00\">" + esc(error) + "</p>")
        + "<form method=\"post\">" + fields + "<p><button type=\"submit\">" + esc(submit)
        + "</button></p></form><p><a href=\"" + cancelUrl + "\">Cancel</a></p>";
  }

  private static String field(String label, String name, String type, String value) {
    return "<p><label>" + esc(label) + "<br><input name=\"" + name + "\" type=\"" + type
        + "\" value=\"" + esc(value) + "\"></label></p>";
  }

  private Res register(Req r, boolean post) {
    String email = r.form.getOrDefault("email", "").trim(), error = null;
    if (post) {
      String pw = r.form.getOrDefault("password", "");
      if (!email.matches("[^\\s@]+@[^\\s@]+")) error = "Enter a valid e-mail address.";
      else if (users.containsKey(email.toLowerCase())) error = "That e-mail address is already registered.";
      else if (pw.length() < 4) error = "The password needs at least 4 characters.";
      else if (!pw.equals(r.form.get("password2"))) error = "The passwords do not match.";
      else {
        User u = addUser(email, pw);
        String t = token();
        tokens.put(t, u);
        return go("register", "Registered", "kodiak:register?token=" + enc(t) + "&user=" + enc(u.email)
            + (r.form.containsKey("has_code") ? "&action=use_code" : ""), "Your account was created.");
      }
    }
    return html(page("register", "Create an account", form(error,
        field("E-mail address", "email", "email", email) + field("Password", "password", "password", "")
            + field("Password again", "password2", "password", "")
            + "<p><label><input type=\"checkbox\" name=\"has_code\"> I have an activation code</label></p>",
        "Register", "kodiak:cancel")));
  }

  private Res forgotPassword(Req r, boolean post) {
    String email = r.form.getOrDefault("email", "").trim(), error = null;
    if (post) {
      User u = users.get(email.toLowerCase());
      if (u == null) {
        error = "No account uses that e-mail address.";
      } else { // a stand-in sends no e-mail: it sets a new password and shows it
        u.password = token().substring(0, 8);
        return html(page("forgot-password-done", "Password reset", "<p>The password of "
            + esc(u.email) + " is now <b id=\"password\">" + u.password + "</b> (this stand-in sends no"
            + " e-mail).</p><p><a href=\"" + kodiak("done", "Your password was reset") + "\">Done</a></p>"));
      }
    }
    return html(page("forgot-password", "Forgotten password",
        form(error, field("E-mail address", "email", "email", email), "Reset password", "kodiak:cancel")));
  }

  private static String formIdFor(String next) {
    if (next == null) return null;
    if (next.startsWith("account-details/change-password/")) return "change_password";
    if (next.startsWith("account-details/")) return "account_details";
    if (next.startsWith("use-activation-code/")) return "activation_code";
    return null;
  }

  /** POST /login-mob/?next=...: signs the WebView in with the app's token, then opens next. */
  private Res loginMob(Req r) {
    String next = r.query.get("next"), formId = formIdFor(next);
    // The app URL-encodes the token before form-encoding it, so it is decoded twice.
    User u = tokens.get(dec(r.form.getOrDefault("token", "")));
    // Result pages report one of the activity's form ids, or the app would post the form again.
    if (u == null) {
      return go(formId == null ? "account_details" : formId, "Sign-in failed", "kodiak:badauth", "Not signed in.");
    }
    if (formId == null) {
      return go("account_details", "Unknown page", "kodiak:badnext", "Unknown page " + next);
    }
    String sid = token();
    sessions.put(sid, new Object[] {u, now()});
    r.headers.add(new String[] {"Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly"});
    r.headers.add(new String[] {"Location", r.base + "/" + next});
    return new Res(303, "text/plain; charset=utf-8", "See next page\n".getBytes(StandardCharsets.UTF_8));
  }

  /** The signed-in user of a form page, or a reply that sends the app to badauth/timeout. */
  private Object sessionUser(Req r, String formId) {
    Object[] s = sessions.get(r.cookie("sid"));
    if (s == null) return go(formId, "Not signed in", "kodiak:badauth", "Not signed in.");
    if (now() - (Long) s[1] > 30 * 60) {
      return go(formId, "Session expired", "kodiak:timeout", "Session expired.");
    }
    return s[0];
  }

  private Res accountDetails(Req r, boolean post) {
    Object s = sessionUser(r, "account_details");
    if (s instanceof Res) return (Res) s;
    User u = (User) s;
    String message = null;
    Pub reset = post ? catalogue.get(r.form.get("reset")) : null;
    if (reset != null && hasAccess(u, reset)) { // clears the server's data; the app resets on sync
      Track old = track(u, reset), t = new Track();
      for (Kind[] k : new Kind[][] {{old.progress, t.progress}, {old.selfEval, t.selfEval},
          {old.perf, t.perf}, {old.texts, t.texts}, {old.notes, t.notes}}) {
        k[1].num = k[0].num;
      }
      t.resetCount = old.resetCount + 1;
      t.favourite = old.favourite;
      tracks.put(u.email.toLowerCase() + "\n" + reset.code, t);
      message = "Your progress in " + reset.props.getProperty("title") + " was reset.";
    }
    StringBuilder b = new StringBuilder();
    if (message != null) b.append("<p id=\"message\">").append(esc(message)).append("</p>");
    b.append("<p>Signed in as ").append(esc(u.email)).append("</p><table>");
    for (Pub p : catalogue.values()) {
      if (!hasAccess(u, p)) continue;
      Track t = tracks.get(u.email.toLowerCase() + "\n" + p.code);
      int done = t == null ? 0 : tasksDone(t, p);
      b.append("<tr><td>").append(esc(p.props.getProperty("title"))).append("</td><td>").append(done)
          .append(" of ").append(p.tasks.size()).append(" tasks</td><td><form method=\"post\">")
          .append("<input type=\"hidden\" name=\"reset\" value=\"").append(esc(p.code))
          .append("\"><button type=\"submit\">Reset progress</button></form></td></tr>");
    }
    b.append("</table><p><a href=\"/account-details/change-password/\">Change password</a></p>")
        .append("<p><a href=\"/use-activation-code/\">Use an activation code</a></p>")
        .append("<p><a href=\"kodiak:done\">Done</a></p>");
    return html(page("account_details", "Account details", b.toString()));
  }

  private Res changePassword(Req r, boolean post) {
    Object s = sessionUser(r, "change_password");
    if (s instanceof Res) return (Res) s;
    User u = (User) s;
    String error = null;
    if (post) {
      String pw = r.form.getOrDefault("new_password", "");
      if (!u.password.equals(r.form.get("old_password"))) error = "The current password is wrong.";
      else if (pw.length() < 4) error = "The new password needs at least 4 characters.";
      else if (!pw.equals(r.form.get("new_password2"))) error = "The new passwords do not match.";
      else {
        u.password = pw;
        return go("change_password", "Password changed", kodiak("done", "Your password was changed"),
            "Your password was changed.");
      }
    }
    return html(page("change_password", "Change password", form(error,
        field("Current password", "old_password", "password", "")
            + field("New password", "new_password", "password", "")
            + field("New password again", "new_password2", "password", ""), "Change password",
        "kodiak:cancel")));
  }

  private Res activationCode(Req r, boolean post) {
    Object s = sessionUser(r, "activation_code");
    if (s instanceof Res) return (Res) s;
    User u = (User) s;
    String[] extra = r.path.split("/"); // /use-activation-code/<code>/ fills the field in
    String code = r.form.getOrDefault("code", extra.length > 2 ? extra[2] : "").trim(), error = null;
    if (post) {
      Pub found = null;
      for (Pub p : catalogue.values()) if (code.equalsIgnoreCase(p.activationCode)) found = p;
      if (found == null) {
        error = "That activation code is not valid.";
      } else if (u.codes.contains(found.code)) {
        return go("activation_code", "Already active", kodiak("done", "You already have "
            + found.props.getProperty("title")), "You already have this publication.");
      } else {
        u.codes.add(found.code);
        return go("activation_code", "Code accepted", kodiak("assigned", found.props.getProperty("title")
            + " was added to your library"), "The publication was added to your library.");
      }
    }
    return html(page("activation_code", "Use an activation code", form(error,
        field("Activation code", "code", "text", code), "Use code", "kodiak:cancel")));
  }

  private Res feedbackPage(Req r, boolean post) {
    String thanks = "";
    if (post && !r.form.getOrDefault("message", "").isBlank()) {
      feedback.add(r.form.get("message"));
      thanks = "<p id=\"message\">Thank you. Messages received so far: " + feedback.size() + ".</p>";
    }
    return html(page("feedback", "Feedback", thanks + "<form method=\"post\"><p><textarea name=\"message\""
        + " rows=\"5\" cols=\"30\"></textarea></p><p><button type=\"submit\">Send</button></p></form>"));
  }
}
