/*
 * Stand-in for the central service, written from the plug-in's centralclient/ calls: the installations
 * it knows and the check of their signed requests. Registration (unsigned, trust on first use) keeps the
 * installation's id, key id and Ed25519 public key (X.509 SubjectPublicKeyInfo, base64url without padding,
 * as the client sends it). Every other call carries X-AlraLio-* headers and an Ed25519 signature over
 * METHOD\nPATH\nTIMESTAMP\nNONCE\nbase64url(SHA-256(body)), checked here against that key.
 */
package de.alralio.stubs.central;

import com.sun.net.httpserver.Headers;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Installations {
    record Installation(String id, String keyId, PublicKey publicKey) {}

    private final Map<String, Installation> known = new ConcurrentHashMap<>();

    /**
     * Keeps a new installation, or confirms one already known with the same key (the client registers
     * again after a 401 or 404). A known id that comes with another key is refused with 409.
     * Returns true when the installation was new.
     */
    boolean register(String id, String keyId, String publicKeyBase64Url) {
        PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKeyBase64Url)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new Refusal(400, "publicKeyBase64Url is not an Ed25519 X.509 public key");
        }
        Installation offered = new Installation(id, keyId, publicKey);
        Installation kept = known.putIfAbsent(id, offered);
        if (kept == null) return true;
        if (!kept.keyId().equals(keyId)
                || !Arrays.equals(kept.publicKey().getEncoded(), publicKey.getEncoded())) {
            throw new Refusal(409, "installation " + id + " is registered with another key");
        }
        return false;
    }

    /** Checks the signed headers of a call to /v1/installations/{pathId}/...: 401 when bad, 404 when unknown. */
    Installation verify(String method, String path, String pathId, Headers headers, byte[] body) {
        String id = headers.getFirst("X-AlraLio-Installation-Id");
        String keyId = headers.getFirst("X-AlraLio-Key-Id");
        String timestamp = headers.getFirst("X-AlraLio-Timestamp");
        String nonce = headers.getFirst("X-AlraLio-Nonce");
        String signature = headers.getFirst("X-AlraLio-Signature");
        if (id == null || keyId == null || timestamp == null || nonce == null || signature == null) {
            throw new Refusal(401, "unsigned request");
        }
        if (!id.equals(pathId)) throw new Refusal(401, "X-AlraLio-Installation-Id does not match the path");
        Installation installation = known.get(id);
        if (installation == null) throw new Refusal(404, "unknown installation " + id);
        if (!installation.keyId().equals(keyId)) throw new Refusal(401, "unknown key id " + keyId);
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(installation.publicKey());
            verifier.update(canonicalRequest(method, path, timestamp, nonce, body));
            if (verifier.verify(Base64.getUrlDecoder().decode(signature))) return installation;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // An undecodable or malformed signature is as bad as a wrong one.
        }
        throw new Refusal(401, "bad signature");
    }

    static byte[] canonicalRequest(String method, String path, String timestamp, String nonce, byte[] body) {
        try {
            String bodyHash = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
            return (method + "\n" + path + "\n" + timestamp + "\n" + nonce + "\n" + bodyHash)
                    .getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
