/*
 * Chooses a signature scheme from a manifest and checks keys and signatures against it. The
 * constructor maps schema 1 without a signatureAlgorithm field to ed25519, and schema 2 to its
 * named algorithm, ed25519 or rsa3072-sha256. That choice fixes the key factory, the verifier name
 * and the exact signature length. publicBytes decodes a hex key, importKey parses it and requires
 * a canonical encoding, and decodeSignature and verify take a strict base64 signature of that
 * exact length.
 */
package com.nh.ota;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

final class SignaturePolicy {
    static final int MAX_KEY = 1024;
    static final int MAX_SIGNATURE_TEXT = 1024;
    static final String ED = "ed25519";
    static final String RSA = "rsa3072-sha256";

    final String algorithm;
    final String keyFactory;
    final String signatureAlgorithm;
    /**
     * 64 for Ed25519, 384 for RSA with a 3072-bit modulus; used by both decoding and verify.
     */
    final int signatureBytes;

    SignaturePolicy(Map<String, Object> manifest) throws IOException {
        long schema = Json.integer(manifest, "schema");
        // Schema 1 with an explicit signatureAlgorithm falls through to the error, as does any
        // schema other than 1 or 2.
        if (schema == 1 && !manifest.containsKey("signatureAlgorithm")) {
            algorithm = ED;
        } else if (schema == 2) {
            algorithm = Json.text(manifest, "signatureAlgorithm");
        } else {
            throw new IOException("Unsupported APK signature configuration");
        }
        if (ED.equals(algorithm)) {
            keyFactory = "Ed25519";
            signatureAlgorithm = "Ed25519";
            signatureBytes = 64;
        } else if (RSA.equals(algorithm)) {
            keyFactory = "RSA";
            signatureAlgorithm = "SHA256withRSA";
            signatureBytes = 384;
        } else {
            throw new IOException("Unsupported APK signature algorithm");
        }
    }

    byte[] publicBytes(Map<String, Object> trust) throws IOException {
        String hex = Json.text(trust, "publicKeyHex");
        // Requires a nonempty, even-length hex string of at most 2048 characters, that is at most
        // 1024 bytes.
        if (hex.length() > MAX_KEY * 2 || !hex.matches("(?:[a-fA-F0-9]{2})+")) {
            throw new IOException("Invalid public key encoding");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        if (ED.equals(algorithm)) {
            // DER SubjectPublicKeyInfo header of an Ed25519 key, followed by the 32-byte key
            byte[] prefix = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};
            // The key must be exactly 12 + 32 = 44 bytes.
            if (bytes.length != prefix.length + 32) throw new IOException("Invalid Ed25519 SPKI");
            for (int i = 0; i < prefix.length; i++) {
                if (bytes[i] != prefix[i]) throw new IOException("Invalid Ed25519 SPKI");
            }
        }
        return bytes;
    }

    PublicKey importKey(byte[] encoded) throws GeneralSecurityException, IOException {
        if (encoded.length == 0 || encoded.length > MAX_KEY) throw new IOException("Invalid public key size");
        PublicKey key = KeyFactory.getInstance(keyFactory).generatePublic(new X509EncodedKeySpec(encoded));
        // Re-encoding the parsed key must give back the same bytes, which rejects keys that parse
        // but have a different encoding.
        if (!Arrays.equals(encoded, key.getEncoded())) throw new IOException("Noncanonical public key encoding");
        if (RSA.equals(algorithm)) {
            if (!(key instanceof RSAPublicKey) || !"RSA".equals(key.getAlgorithm())) throw new IOException("Expected RSA public key");
            RSAPublicKey rsa = (RSAPublicKey) key;
            // The modulus must be exactly 3072 bits and the public exponent 65537.
            if (rsa.getModulus().bitLength() != 3072 || !BigInteger.valueOf(65537).equals(rsa.getPublicExponent())) {
                throw new IOException("Expected RSA3072 exponent65537");
            }
        }
        // Initialising a verifier here makes a key the provider cannot use fail at import rather
        // than at first verify.
        Signature.getInstance(signatureAlgorithm).initVerify(key);
        return key;
    }

    boolean verify(PublicKey key, byte[] payload, byte[] signature) throws GeneralSecurityException, IOException {
        // A signature of the wrong length throws rather than returning false.
        if (signature.length != signatureBytes) throw new IOException("Invalid signature size");
        Signature verifier = Signature.getInstance(signatureAlgorithm);
        verifier.initVerify(key);
        verifier.update(payload);
        return verifier.verify(signature);
    }

    byte[] decodeSignature(String encoded) throws IOException {
        // 64 bytes take 86 characters plus == (86 × 6 = 516 bits, 4 left over); 384 bytes take 512
        // characters (3072 bits, none left over).
        String pattern = signatureBytes == 64 ? "[A-Za-z0-9+/]{86}==" : "[A-Za-z0-9+/]{512}";
        if (!encoded.matches(pattern)) throw new IOException("Invalid signature encoding");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int length = signatureBytes == 64 ? 86 : 512;
        int accumulator = 0;
        int bits = 0;
        // Strict base64 decoding; leftover padding bits must be zero
        for (int index = 0; index < length; index++) {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            // The regex limits every character to the alphabet, so indexOf never returns -1. Bits
            // shifted off the top of the int do not matter, since only the low bits + 8 bits are
            // read.
            accumulator = (accumulator << 6) | alphabet.indexOf(encoded.charAt(index));
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                output.write((accumulator >> bits) & 0xff);
            }
        }
        // For Ed25519 the 4 bits after byte 64 must be zero, so only one spelling of each
        // signature is accepted.
        if (bits > 0 && (accumulator & ((1 << bits) - 1)) != 0) {
            throw new IOException("Noncanonical signature encoding");
        }
        byte[] signature = output.toByteArray();
        if (signature.length != signatureBytes) throw new IOException("Invalid signature size");
        return signature;
    }
}
