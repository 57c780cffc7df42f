// Stand-in for the cloud that enrolls devices: a small HTTP server with its own CA. It answers the
// certificate enrollment, the OAuth enrollment and the certificate renewal of the one device named
// in its settings, and refuses with {code, message} or {message} bodies. It sends no licence key.
// Start: CloudStandIn <port> [settings file, default stubs/cloud.properties]
package standin.cloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final X500Name CA_NAME = new X500Name("CN=Cloud stand-in CA");

    private final Properties settings;
    private final HttpServer server;
    private final String baseUrl;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    /** The serial number of the last certificate signed for each device. */
    private final Map<String, String> issuedSerials = new ConcurrentHashMap<>();

    public CloudStandIn(int port, Properties settings) throws Exception {
        this.settings = settings;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        caCert = sign(CA_NAME, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), 3650L * 86400);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/svc/device/v2/enroll", exchange -> answer(exchange, this::enrollCertificateBased));
        server.createContext("/svc/device/v1/enroll", exchange -> answer(exchange, this::enrollOAuth));
        server.createContext("/svc/device/v1/certificate/renew", exchange -> answer(exchange, this::renew));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/cloud.properties")) {
            settings.load(in);
        }
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), settings);
        System.out.println("Cloud stand-in listening on " + cloud.getBaseUrl());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        Object handle(HttpExchange exchange, String body) throws Exception;
    }

    /** A refusal: its status and the JSON body sent with it. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, String> body = new HashMap<>();

        Refusal(int status, String code, String message) {
            this.status = status;
            if (code != null) {
                body.put("code", code);
            }
            body.put("message", message);
        }
    }

    private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            reply = endpoint.handle(exchange, body);
        } catch (Refusal e) {
            status = e.status;
            reply = e.body;
        } catch (Exception e) {
            status = 400;
            reply = new Refusal(400, "BAD_REQUEST", String.valueOf(e.getMessage())).body;
        }
        byte[] json = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Object enrollCertificateBased(HttpExchange exchange, String body) throws Exception {
        Map<?, ?> request = MAPPER.readValue(body, Map.class);
        String deviceId = String.valueOf(request.get("deviceId"));
        if (!deviceId.equals(settings.getProperty("deviceId"))
                || !settings.getProperty("sharedSecret").equals(request.get("sharedSecret"))) {
            throw new Refusal(401, "INVALID_CREDENTIALS", "Unknown device or wrong shared secret for " + deviceId);
        }
        String csr = new String(Base64.getUrlDecoder().decode(String.valueOf(request.get("csr"))), StandardCharsets.UTF_8);
        Map<String, Object> reply = credentials(deviceId);
        reply.put("cert", signRequest(deviceId, csr));
        reply.put("uaaUrl", baseUrl + "/uaa");
        reply.put("tenant_id", request.get("tenantId"));
        return reply;
    }

    private Object enrollOAuth(HttpExchange exchange, String body) throws Exception {
        if (!("Bearer " + settings.getProperty("accessToken")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Refusal(401, null, "The access token is not valid");
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String deviceId = form.get("deviceId");
        if (!settings.getProperty("deviceId").equals(deviceId)) {
            throw new Refusal(400, null, "Unknown device " + deviceId);
        }
        Map<String, Object> reply = credentials(deviceId);
        reply.put("clientSecret", UUID.randomUUID().toString());
        return reply;
    }

    private Object renew(HttpExchange exchange, String body) throws Exception {
        Map<?, ?> request = MAPPER.readValue(body, Map.class);
        String deviceId = String.valueOf(request.get("deviceid"));
        String issued = issuedSerials.get(deviceId);
        if (issued == null || !issued.equals(request.get("csn"))) {
            throw new Refusal(400, "CSN_MISMATCH", "Certificate serial number " + request.get("csn")
                    + " is not the one issued to " + deviceId);
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("cert", signRequest(deviceId, String.valueOf(request.get("csr"))));
        reply.put("csn", issuedSerials.get(deviceId));
        return reply;
    }

    private Map<String, Object> credentials(String deviceId) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("clientId", deviceId);
        reply.put("deviceUUID", UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString());
        reply.put("repositoryUrl", baseUrl + "/upload");
        reply.put("verificationUrl", baseUrl + "/signature");
        return reply;
    }

    /** Checks the PEM request's signature and signs it: base64 of the DER certificate and CA certificate. */
    private String signRequest(String deviceId, String pemRequest) throws Exception {
        PKCS10CertificationRequest request;
        try (PEMParser parser = new PEMParser(new StringReader(pemRequest))) {
            request = (PKCS10CertificationRequest) parser.readObject();
        }
        if (request == null || !request.isSignatureValid(
                new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
            throw new Refusal(400, "INVALID_CSR", "The certificate signing request is not valid");
        }
        X509Certificate cert = sign(request.getSubject(), request.getSubjectPublicKeyInfo(),
                Long.parseLong(settings.getProperty("certValiditySeconds")));
        issuedSerials.put(deviceId, cert.getSerialNumber().toString());
        byte[] leaf = cert.getEncoded();
        byte[] ca = caCert.getEncoded();
        byte[] chain = new byte[leaf.length + ca.length];
        System.arraycopy(leaf, 0, chain, 0, leaf.length);
        System.arraycopy(ca, 0, chain, leaf.length, ca.length);
        return Base64.getEncoder().encodeToString(chain);
    }

    private X509Certificate sign(X500Name subject, SubjectPublicKeyInfo publicKey, long validitySeconds)
            throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME,
                BigInteger.valueOf(serials.incrementAndGet()), new Date(now - 60000L),
                new Date(now + validitySeconds * 1000), subject, publicKey);
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }
}
