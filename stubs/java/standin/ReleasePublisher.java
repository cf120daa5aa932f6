// Stand-in for the update channel's release publisher (a service that is not part of this
// project): it builds a signed resource release from a folder of asset files against one APK file,
// in the layout that OtaEngine and ArchiveTransport read, and signs it with the dev key kept in
// stubs/ota. The release's identity (baseId, codeSha256, versions) is read from the APK itself.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReleasePublisher {
    private static final String MARKER = "resource-pack.json";

    private ReleasePublisher() {
    }

    /**
     * Writes latest.json, releases/VERSION/manifest.json(.sig) and objects/xx/SHA.gz into out for
     * every file under assets plus the resource-pack marker; with archive, also one full
     * archives/SHA.zip listed in the manifest.
     */
    public static void publish(File assets, File apk, File out, String version, long sequence,
            boolean archive) throws Exception {
        JSONObject config, release;
        try (ZipFile zip = new ZipFile(apk)) {
            config = new JSONObject(text(zip, "assets/ota/config.json"));
            release = new JSONObject(text(zip, "assets/release.json"));
        }
        // The marker holds what the engine rebuilds from its configuration, key-sorted and compact.
        Map<String, Object> pack = new TreeMap<>();
        pack.put("schema", 2);
        pack.put("version", version);
        for (String key : new String[]{"resourcePolicy", "platform", "baseId", "codeSha256"}) {
            pack.put(key, config.getString(key));
        }
        Map<String, byte[]> contents = new TreeMap<>();
        collect(assets, "", contents);
        contents.put(MARKER, (new JSONObject(pack).toString() + "\n").getBytes(StandardCharsets.UTF_8));

        JSONObject files = new JSONObject();
        long expanded = 0;
        for (Map.Entry<String, byte[]> item : contents.entrySet()) {
            String sha = hex(item.getValue());
            String blob = "objects/" + sha.substring(0, 2) + "/" + sha + ".gz";
            byte[] gz = gzip(item.getValue());
            write(new File(out, blob), gz);
            files.put(item.getKey(), new JSONObject().put("sha256", sha)
                    .put("bytes", item.getValue().length).put("blob", blob)
                    .put("compressedBytes", gz.length));
            expanded += item.getValue().length;
        }
        JSONObject manifest = new JSONObject().put("schema", 2).put("version", version)
                .put("sequence", sequence).put("baseApkSha256", hex(Files.readAllBytes(apk.toPath())))
                .put("applicationId", config.getString("applicationId")).put("files", files);
        for (String key : new String[]{"resourcePolicy", "platform", "baseId", "codeSha256"}) {
            manifest.put(key, config.getString(key));
        }
        for (String key : new String[]{"baseVersion", "protocolVersion", "runtime"}) {
            manifest.put(key, release.getString(key));
        }
        if (archive) {
            byte[] zip = zip(contents);
            String sha = hex(zip);
            write(new File(out, "archives/" + sha + ".zip"), zip);
            manifest.put("archives", new JSONObject().put("schema", 1).put("packages", new JSONArray()
                    .put(new JSONObject().put("format", "zip").put("sha256", sha)
                            .put("blob", "archives/" + sha + ".zip").put("bytes", zip.length)
                            .put("expandedBytes", expanded)
                            .put("files", new JSONArray(contents.keySet())))));
        }
        byte[] raw = manifest.toString().getBytes(StandardCharsets.UTF_8);
        String selector = "releases/" + version + "/manifest.json";
        write(new File(out, selector), raw);
        write(new File(out, selector + ".sig"), sign(raw).getBytes(StandardCharsets.US_ASCII));
        write(new File(out, "latest.json"), new JSONObject().put("version", version)
                .put("manifest", selector).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> into) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("Cannot list " + dir);
        for (File child : children) {
            if (child.isDirectory()) collect(child, prefix + child.getName() + "/", into);
            else into.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
        }
    }

    /** Base64 SHA256withRSA over the manifest bytes with the dev key in stubs/ota. */
    private static String sign(byte[] raw) throws Exception {
        String pem = new String(Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"),
                "ota/channel-dev-key.pem").toPath()), StandardCharsets.US_ASCII);
        String body = pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----") + 27,
                pem.indexOf("-----END PRIVATE KEY-----")).replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(raw);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * A plain ZIP32 with deflated entries in name order. Sizes and CRC are set before each entry,
     * so no data descriptors are written (the transport accepts none).
     */
    private static byte[] zip(Map<String, byte[]> contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> item : contents.entrySet()) {
                byte[] data = item.getValue();
                ZipEntry entry = new ZipEntry(item.getKey());
                CRC32 crc = new CRC32();
                crc.update(data);
                Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                deflater.setInput(data);
                deflater.finish();
                byte[] buffer = new byte[8192];
                long compressed = 0;
                while (!deflater.finished()) compressed += deflater.deflate(buffer);
                deflater.end();
                entry.setMethod(ZipEntry.DEFLATED);
                entry.setSize(data.length);
                entry.setCompressedSize(compressed);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(data);
        }
        return bytes.toByteArray();
    }

    private static String text(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String hex(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
