/*
 * Stand-in for the plug-in maker's central HTTP service, which cannot be had here. Written from what
 * the plug-in's centralclient/ sends and its centralapi/ DTOs expect (paths, status codes, JSON field
 * names), not from the real service. It listens on 127.0.0.1 and answers only the calls the client makes:
 * installations (registration, heartbeat, storage report, offline alerts), the push relay within a free
 * quota that it counts, releases (none is published) and subscriptions (unpaid: plan FREE). Each call it
 * answers is printed as one line on standard output and kept for tests (lines(), awaitLine()).
 *
 * Command line: java -jar central-1.0.jar <port> [free-push-limit]
 * In-process:   CentralStandIn central = CentralStandIn.start(0, 100); ... central.port() ... central.stop();
 */
package de.alralio.stubs.central;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Each request runs on a thread of the cached pool, so handlers for different calls can run at the
 * same time. The list of printed lines is touched only inside methods synchronized on this object
 * (print, lines, awaitLine), and awaitLine also waits on this object's monitor. The installation
 * registry and the quota counter are shared by every request.
 */
public final class CentralStandIn implements AutoCloseable {
    /** Free deliveries per installation and month when the command line gives no limit. */
    public static final int DEFAULT_FREE_PUSH_LIMIT = 1000;

    /**
     * Path prefix of every endpoint, which route cuts off before splitting the rest. For example,
     * "/v1/installations/abc/heartbeat" leaves "abc/heartbeat", that is installation abc and call
     * heartbeat.
     */
    private static final String INSTALLATIONS = "/v1/installations/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Installations installations = new Installations();
    /**
     * Built in the constructor from the limit that start has already checked to be positive.
     */
    private final PushQuotas quotas;
    /**
     * Grows only by appending in print, so an index into it stays valid; awaitLine relies on that
     * to resume where it stopped.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Only start calls this, after the server is bound and before it is started, so no request can
     * reach handle before the fields are set.
     */
    private CentralStandIn(HttpServer server, ExecutorService executor, int freePushLimit) {
        this.server = server;
        this.executor = executor;
        this.quotas = new PushQuotas(freePushLimit);
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port; see port()). Every installation is a
     * free one with freePushLimit push deliveries per calendar month (UTC).
     */
    public static CentralStandIn start(int port, int freePushLimit) throws IOException {
        // Checked before binding, so a bad limit throws without leaving a socket open.
        if (freePushLimit <= 0) throw new IllegalArgumentException("the free push limit must be positive");
        // Bound to the loopback address only; a backlog of 0 lets the JDK pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // A cached pool creates threads as concurrent requests need them and reuses idle ones;
        // daemon threads do not hold the JVM open on their own.
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "central-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        CentralStandIn central = new CentralStandIn(server, executor, freePushLimit);
        // One context for every path, so route does all of the dispatching, including the 404
        // answers.
        server.createContext("/", central::handle);
        // The executor has to be set before start, or the JDK server would use its own default.
        server.setExecutor(executor);
        server.start();
        // This goes through print, so it is the first entry of lines().
        central.print("central stand-in listening on " + central.baseUrl()
                + " (free push limit " + freePushLimit + " per installation and month)");
        return central;
    }

    /** The port it listens on. */
    public int port() {
        // When start was given 0, this reports the port the system actually assigned.
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value for the plug-in's central.base-url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Every line printed so far, oldest first. */
    public synchronized List<String> lines() {
        // Copied under the lock, so the caller can iterate while handler threads keep appending.
        return List.copyOf(lines);
    }

    /** Waits for the first printed line (earlier ones included) that matches; null after the timeout. */
    public synchronized String awaitLine(Predicate<String> match, Duration timeout) throws InterruptedException {
        // The deadline comes from nanoTime, which wall-clock changes do not affect.
        long deadline = System.nanoTime() + timeout.toNanos();
        // Lines before this index have already been tested, so each wake-up tests only the lines
        // added since.
        int checked = 0;
        while (true) {
            for (; checked < lines.size(); checked++) {
                if (match.test(lines.get(checked))) return lines.get(checked);
            }
            long left = deadline - System.nanoTime();
            // A zero timeout still tests the lines already present once, then returns null.
            if (left <= 0) return null;
            // wait releases the monitor so that print can append and call notifyAll. Nanoseconds
            // are turned into milliseconds, and the minimum of 1 is needed because wait(0) would
            // wait with no limit: 400000 ns left gives 0 ms, which is raised to 1. Spurious
            // wake-ups just loop back to the check.
            wait(Math.max(1, left / 1_000_000));
        }
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for open exchanges; shutdownNow then
        // interrupts any pool thread still running a handler.
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        // Only one or two arguments are accepted; any other count prints the usage and exits with
        // status 2.
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar central-1.0.jar <port> [free-push-limit, default "
                    + DEFAULT_FREE_PUSH_LIMIT + "]");
            System.exit(2);
        }
        // A non-numeric argument throws NumberFormatException here, and start refuses a
        // non-positive limit before binding, so in either case no server is left running.
        CentralStandIn central = start(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_FREE_PUSH_LIMIT);
        // main returns right after start; the hook stops the server when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(central::stop));
    }

    /**
     * Synchronized so that standard output and lines receive entries in the same order from
     * concurrent handlers. The flush makes each line visible at once to a process reading the
     * output, and notifyAll wakes every awaitLine caller waiting on this object.
     */
    private synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
        lines.add(line);
        notifyAll();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private record Answer(int status, String json) {
        /**
         * Serialized here, so handle deals only with a status and a string.
         */
        static Answer json(int status, JsonNode body) {
            return new Answer(status, Json.write(body));
        }

        /**
         * A null json means the reply has no body, and handle then sends length -1.
         */
        static Answer empty(int status) {
            return new Answer(status, null);
        }
    }

    private record Call(String installationId, byte[] body) {
        /**
         * Parsed only when a handler asks for it, so a handler that never calls this takes any
         * body, even an empty one.
         */
        JsonNode json() {
            return Json.parse(body);
        }
    }

    /**
     * route picks the handler before the signature check and runs it after that check.
     */
    private interface Handler {
        Answer answer(Call call);
    }

    /**
     * Every outcome ends in a reply: a refusal keeps its status, and any other runtime failure
     * becomes 500; both are logged. An IOException from reading the body or writing the reply is
     * not caught and leaves the method, but the finally block still closes the exchange.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Answer answer;
            try {
                // The whole body is read before routing because the signature check in route needs
                // it.
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = route(exchange, method, path, body);
            } catch (Refusal refusal) {
                print("refused " + refusal.status + " " + method + " " + path + ": " + refusal.getMessage());
                answer = Answer.empty(refusal.status);
            } catch (RuntimeException failure) {
                print("failed 500 " + method + " " + path + ": " + failure);
                answer = Answer.empty(500);
            }
            // A length of -1 tells the JDK server there is no body; a HEAD reply never carries
            // one, even when the handler built JSON.
            if (answer.json() == null || method.equals("HEAD")) {
                exchange.sendResponseHeaders(answer.status(), -1);
            } else {
                byte[] bytes = answer.json().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length is the UTF-8 byte count rather than the string length, since the two
                // differ for non-ASCII text.
                exchange.sendResponseHeaders(answer.status(), bytes.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(HttpExchange exchange, String method, String path, byte[] body) {
        // Anything outside the prefix gets 404, whatever the method.
        if (!path.startsWith(INSTALLATIONS)) throw new Refusal(404, "no such endpoint");
        String rest = path.substring(INSTALLATIONS.length());
        // This is the only unsigned call, and its Call has a null installation id.
        if (rest.equals("register")) {
            return only(method, "POST", this::register).answer(new Call(null, body));
        }
        int slash = rest.indexOf('/');
        // A value of -1 (no call after the id, as in rest "abc") and a value of 0 (an empty id, as
        // in "/heartbeat") both give 404.
        if (slash <= 0) throw new Refusal(404, "no such endpoint");
        String installationId = rest.substring(0, slash);
        // The handler is chosen first, so an unknown call or a wrong method is answered with 404
        // or 405 without the signature being checked.
        Handler handler = signedHandler(method, rest.substring(slash + 1));
        // Receives the method, the raw path, the headers and the raw body; the handler, and with
        // it any printed line, runs only if verify returns normally.
        installations.verify(method, path, installationId, exchange.getRequestHeaders(), body);
        return handler.answer(new Call(installationId, body));
    }

    /** The calls under /v1/installations/{id}/, all signed. */
    private Handler signedHandler(String method, String call) {
        // The call is the path after the id, compared exactly, so a trailing slash or a different
        // case falls to the default branch.
        switch (call) {
            case "heartbeat": return only(method, "POST", this::heartbeat);
            case "storage-report": return only(method, "POST", this::storageReport);
            case "offline-alerts/start": return only(method, "POST", this::offlineAlertsStart);
            case "offline-alerts/recipients": return only(method, "POST", this::offlineAlertsRecipients);
            case "offline-alerts/stop": return only(method, "POST", this::offlineAlertsStop);
            case "notifications": return only(method, "POST", this::notifications);
            case "push-quota": return only(method, "GET", this::pushQuota);
            case "subscription": return only(method, "GET", this::subscriptionStatus);
            case "subscription/checkout": return only(method, "POST", this::checkout);
            case "subscription/google-play/checkout": return only(method, "POST", this::playCheckout);
            // Claims and restores for either store are all answered with 422 and the same code.
            case "subscription/claim":
            case "subscription/restore":
            case "subscription/google-play/claim":
            case "subscription/google-play/restore":
                return only(method, "POST", refuse(call, 422, "SUBSCRIPTION_INVALID_TRANSACTION"));
            // Transfers and transfer previews for either store are all answered with 409.
            case "subscription/transfer-preview":
            case "subscription/transfer":
            case "subscription/google-play/transfer-preview":
            case "subscription/google-play/transfer":
                return only(method, "POST", refuse(call, 409, "SUBSCRIPTION_TRANSFER_UNAVAILABLE"));
            case "subscription/google-play/dialog-result": return only(method, "POST", this::playDialogResult);
            case "subscription/attempts": return only(method, "POST", this::billingAttempt);
            case "plugin-releases/current": return only(method, "GET", this::currentRelease);
            case "plugin-releases/history": return only(method, "POST", this::releaseHistory);
            default:
                // The limit -1 keeps trailing empty parts. "plugin-releases/1.2.0/artifact" gives
                // three parts and matches, while "plugin-releases/1.2.0/artifact/" gives four and
                // gets 404; without the limit, the trailing empty part would be dropped and the
                // second path would match too.
                String[] parts = call.split("/", -1);
                if (parts.length == 3 && parts[0].equals("plugin-releases") && !parts[1].isEmpty()
                        && parts[2].equals("artifact")) {
                    // Checked here rather than through only, which accepts a single method; handle
                    // serves HEAD with no body.
                    if (!method.equals("GET") && !method.equals("HEAD")) throw new Refusal(405, "use GET or HEAD");
                    // The method and the version are captured for the log line.
                    return c -> releaseArtifact(c, method, parts[1]);
                }
                throw new Refusal(404, "no such endpoint");
        }
    }

    /**
     * The check runs when the handler is selected, so a wrong method is refused with 405 before
     * route reaches verify.
     */
    private static Handler only(String method, String expected, Handler handler) {
        if (!method.equals(expected)) throw new Refusal(405, "use " + expected);
        return handler;
    }

    // ---------------------------------------------------------------------------------------------
    // Installations

    private Answer register(Call call) {
        // The boolean from installations.register only picks the log word (register for true,
        // register-again for false); both cases answer 201 with no body.
        JsonNode body = call.json();
        String id = Json.text(body, "installationId");
        String keyId = Json.text(body, "keyId");
        boolean fresh = installations.register(id, keyId, Json.text(body, "publicKeyBase64Url"));
        print((fresh ? "register " : "register-again ") + id + " platform=" + Json.text(body, "platform")
                + " version=" + Json.text(body, "pluginVersion") + " key=" + keyId);
        return Answer.empty(201);
    }

    private Answer heartbeat(Call call) {
        JsonNode body = call.json();
        // Optional; the runtime part of the line is left out when the field is absent.
        String runtimeId = Json.optionalText(body, "runtimeId");
        print("heartbeat " + call.installationId() + " version=" + Json.text(body, "pluginVersion")
                + (runtimeId == null ? "" : " runtime=" + runtimeId));
        // No push is really delivered here, so no push target is ever found invalid.
        ObjectNode answer = Json.object();
        answer.putArray("invalidPushTargets");
        return Answer.json(200, answer);
    }

    private Answer storageReport(Call call) {
        print("storage-report " + call.installationId() + " bytes=" + Json.number(call.json(), "sqliteSizeBytes"));
        return Answer.empty(200);
    }

    private Answer offlineAlertsStart(Call call) {
        JsonNode body = call.json();
        print("offline-alerts-start " + call.installationId() + " runtime=" + Json.text(body, "runtimeId")
                + " startedAt=" + Json.number(body, "startedAtEpochMillis"));
        return Answer.empty(200);
    }

    private Answer offlineAlertsRecipients(Call call) {
        JsonNode body = call.json();
        StringJoiner recipients = new StringJoiner(",");
        // A minimum of 0 lets an empty list through, which prints as none. Each entry prints as
        // recipientId/provider, for example a/FCM.
        for (JsonNode recipient : Json.array(body, "recipients", 0, Integer.MAX_VALUE)) {
            // This uses provider rather than pushProvider, so these recipients are not checked for
            // apnsEnvironment.
            recipients.add(Json.text(recipient, "recipientId") + "/" + provider(recipient));
        }
        print("offline-alerts-recipients " + call.installationId() + " runtime=" + Json.text(body, "runtimeId")
                + " revision=" + Json.number(body, "revision")
                + " recipients=" + (recipients.length() == 0 ? "none" : recipients.toString()));
        return Answer.empty(200);
    }

    private Answer offlineAlertsStop(Call call) {
        print("offline-alerts-stop " + call.installationId() + " runtime=" + Json.text(call.json(), "runtimeId"));
        return Answer.empty(200);
    }

    // ---------------------------------------------------------------------------------------------
    // Push relay

    private Answer notifications(Call call) {
        // Log lines are only collected here and are printed after the quota admits the batch, so a
        // refused or invalid batch prints none of them.
        List<String> accepted = new ArrayList<>();
        int deliveries = 0;
        for (JsonNode notification : Json.array(call.json(), "notifications", 1, 100)) {
            String notificationId = Json.text(notification, "notificationId");
            // Any refusal in these loops ends the whole call with 400 before the quota is touched,
            // so no delivery is counted.
            if (Json.number(notification, "expiresAtEpochMillis") <= 0) {
                throw new Refusal(400, "expiresAtEpochMillis must be positive");
            }
            StringJoiner recipients = new StringJoiner(",");
            JsonNode targets = Json.array(notification, "targets", 1, 100);
            for (JsonNode target : targets) {
                String recipientId = Json.text(target, "recipientId");
                String provider = pushProvider(target);
                if (Json.text(target, "token").length() > 4096) throw new Refusal(400, "token too long");
                JsonNode payload = target.get("encryptedPayload");
                // The payload is end-to-end encrypted for the device: it is relayed as it is.
                if (payload == null || !payload.isObject()) throw new Refusal(400, "missing encryptedPayload");
                recipients.add(recipientId + "/" + provider);
            }
            // Deliveries count targets, not notifications: two notifications with 3 and 2 targets
            // count as 5.
            deliveries += targets.size();
            accepted.add("push " + call.installationId() + " notification=" + notificationId
                    + " recipients=" + recipients);
        }
        // The whole batch is admitted or refused together against the installation's monthly
        // count.
        PushQuotas.Status quota = quotas.admit(call.installationId(), deliveries);
        if (quota.admitted()) {
            accepted.forEach(this::print);
        } else {
            print("push-refused " + call.installationId() + " deliveries=" + deliveries + " used="
                    + quota.usedDeliveries() + "/" + quota.deliveryLimit());
        }
        ObjectNode answer = Json.object();
        answer.set("quota", quotaJson(quota));
        // The reply is 202 or 429, and the body carries the quota status either way.
        return Answer.json(quota.admitted() ? 202 : 429, answer);
    }

    /** APNS or FCM, the client's PushProvider. */
    private static String provider(JsonNode target) {
        String provider = Json.text(target, "provider");
        if (!provider.equals("APNS") && !provider.equals("FCM")) throw new Refusal(400, "unknown provider " + provider);
        return provider;
    }

    /**
     * A push target's provider: an APNs target must name its environment (development or production;
     * offline-alert recipients write it in upper case, so either case is taken) and an FCM one must not.
     */
    private static String pushProvider(JsonNode target) {
        String provider = provider(target);
        String environment = Json.optionalText(target, "apnsEnvironment");
        // This is true exactly when the two sides differ, so an APNS target without
        // apnsEnvironment and an FCM target with one both get 400.
        if (provider.equals("APNS") != (environment != null)) {
            throw new Refusal(400, "apnsEnvironment is required for APNS targets and only for them");
        }
        // Case is ignored, so both production and PRODUCTION pass.
        if (environment != null && !environment.equalsIgnoreCase("development")
                && !environment.equalsIgnoreCase("production")) {
            throw new Refusal(400, "unknown apnsEnvironment " + environment);
        }
        return provider;
    }

    private Answer pushQuota(Call call) {
        // Reads the status without counting any delivery.
        PushQuotas.Status quota = quotas.status(call.installationId());
        print("push-quota " + call.installationId() + " used=" + quota.usedDeliveries() + "/" + quota.deliveryLimit());
        return Answer.json(200, quotaJson(quota));
    }

    private static ObjectNode quotaJson(PushQuotas.Status quota) {
        ObjectNode json = Json.object();
        json.put("usedDeliveries", quota.usedDeliveries());
        json.put("deliveryLimit", quota.deliveryLimit());
        json.put("resetsAtEpochMillis", quota.resetsAtEpochMillis());
        // Always false, because every installation here is on the free plan with a finite limit.
        json.put("isUnlimited", false);
        return json;
    }

    // ---------------------------------------------------------------------------------------------
    // Subscriptions: nothing is paid here, so every installation is on plan FREE.

    private static ObjectNode freeStatus() {
        ObjectNode status = Json.object();
        status.put("plan", "FREE");
        return status;
    }

    private Answer subscriptionStatus(Call call) {
        print("subscription " + call.installationId() + " plan=FREE");
        return Answer.json(200, freeStatus());
    }

    /** App Store checkout: the body is absent, or {"requestId"} when the app asked for it. */
    private Answer checkout(Call call) {
        // An empty body is not parsed at all. A body without requestId also yields null, which
        // leaves the request part out of the line.
        String requestId = call.body().length == 0 ? null : Json.optionalText(call.json(), "requestId");
        return checkoutToken(call.installationId() + " store=APP_STORE"
                + (requestId == null ? "" : " request=" + requestId));
    }

    private Answer playCheckout(Call call) {
        JsonNode body = call.json();
        // Looked up through Json.text like the other fields, but neither logged nor used.
        Json.text(body, "attemptBinding");
        return checkoutToken(call.installationId() + " store=GOOGLE_PLAY attempt=" + Json.text(body, "attemptId")
                + " basePlan=" + Json.text(body, "basePlanId"));
    }

    private Answer checkoutToken(String what) {
        // Each checkout gets a fresh random token; nothing keeps it, and no claim is ever
        // accepted.
        String token = UUID.randomUUID().toString();
        print("checkout " + what + " token=" + token);
        ObjectNode answer = Json.object();
        answer.put("appAccountToken", token);
        return Answer.json(200, answer);
    }

    /** Claims, restores and transfers need a paid subscription, which the stand-in never has. */
    private Handler refuse(String operation, int status, String code) {
        return call -> {
            // The body goes through Json.parse, though none of its fields is read.
            call.json();
            print("subscription-refused " + call.installationId() + " "
                    + operation.substring("subscription/".length()) + " code=" + code);
            ObjectNode failure = Json.object();
            failure.put("code", code);
            return Answer.json(status, failure);
        };
    }

    private Answer playDialogResult(Call call) {
        JsonNode body = call.json();
        print("dialog-result " + call.installationId() + " attempt=" + Json.text(body, "attemptId")
                + " outcome=" + Json.text(body, "dialogOutcome"));
        // The reply is the FREE status whatever the outcome.
        return Answer.json(200, freeStatus());
    }

    private Answer billingAttempt(Call call) {
        JsonNode body = call.json();
        // attemptId and product are optional; when they are absent, string concatenation prints
        // null for them.
        print("billing-attempt " + call.installationId() + " event=" + Json.text(body, "eventId")
                + " request=" + Json.text(body, "requestId") + " attempt=" + Json.optionalText(body, "attemptId")
                + " store=" + Json.text(body, "store") + " operation=" + Json.text(body, "operation")
                + " occurredAt=" + Json.number(body, "occurredAt") + " product=" + Json.optionalText(body, "product"));
        return Answer.empty(200);
    }

    // ---------------------------------------------------------------------------------------------
    // Releases: none is published.

    private Answer currentRelease(Call call) {
        print("release-current " + call.installationId() + " none");
        // 204 with no body means there is no current release.
        return Answer.empty(204);
    }

    private Answer releaseHistory(Call call) {
        // The request body is parsed but no field is read, so every call gets the same empty page
        // with a null nextCursor.
        call.json();
        print("release-history " + call.installationId() + " empty");
        ObjectNode page = Json.object();
        page.putArray("releases");
        page.putNull("nextCursor");
        return Answer.json(200, page);
    }

    private Answer releaseArtifact(Call call, String method, String version) {
        print("release-artifact " + call.installationId() + " " + method + " " + version + " none");
        // Every version gets 404, for GET and HEAD alike.
        return Answer.empty(404);
    }
}
