/*
 * Installs, selects and serves signed Lua patch generations for one profile and base. install
 * checks a signed manifest, fetches each listed module, checks its size and SHA-256, stages
 * everything in a temporary directory and renames it into place as verified/<generation>.
 * beginBoot picks a generation from state.json, re-verifies it from disk and writes boot.json.
 * markBootSuccess or reportBootFailure then settles the rollback state. readVerifiedLua serves
 * module source for the booted generation, checking it again on each read. All writes go through
 * atomicWrite with a .bak journal that recover finishes on the next access.
 */
package com.calraro.selfhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Patch container: exact signed manifest, atomic verified generations,
 * conservative rollback state, and the boot payload describing the verified
 * Lua modules of the booted generation.
 */
public final class PatchStore
{
    /**
     * Each signed manifest's runtime field must equal this exact string, and the same string is
     * copied into the boot payload.
     */
    public static final String RUNTIME = "luajit-2.1-dump2-fr2";
    public static final int MAX_MANIFEST = 1024 * 1024;
    public static final int MAX_MODULE = 4 * 1024 * 1024;

    /**
     * Receives the generation, the manifest's signed module path and the expected size; whatever
     * it returns is checked by validateBytes, so a null or wrong result fails the install.
     */
    public interface Fetcher { byte[] fetch(String generation, String path, int size) throws Exception; }
    /** Resolves a path before it is checked for containment. */
    public interface PathResolver { File resolve(File path) throws IOException; }

    private final File root;
    private final String profile, base;
    private final Set<String> allowlist;
    private final PublicKey key;
    private final PathResolver paths;
    /**
     * The value "builtin" means no patch is active. beginBoot and resumeCurrentBoot set it,
     * reportBootFailure resets it, and readVerifiedLua and markBootSuccess read it.
     */
    private String bootGeneration = "builtin";
    /**
     * Keyed by canonical module name (slashes, no extension); each entry holds the local path,
     * size and sha256 that readVerifiedLua checks against.
     */
    private Map<String,Object> bootModules = Json.map();

    public PatchStore(File dir, String profile, String base, byte[] publicKey, Set<String> allowlist, PathResolver paths) throws Exception
    {
        if (profile == null || !profile.matches("[A-Za-z0-9_.-]{1,128}")) throw new IllegalArgumentException("profile");
        mkdir(dir);
        this.paths = paths; root = paths.resolve(dir); this.profile = profile; this.base = base;
        // A module alias is part of the identity. Reject allowlists where two
        // generation-relative paths would map to the same boot-payload name.
        LinkedHashSet<String> canonical = new LinkedHashSet<>();
        // For example, "ui.menu" and "ui/menu" both canonicalize to "ui/menu", so an allowlist
        // holding both is refused.
        for (String item : allowlist) if (!canonical.add(moduleName(item))) throw new IllegalArgumentException("duplicate allowlist alias");
        this.allowlist = Collections.unmodifiableSet(canonical);
        // A null key is accepted here, but verifyManifest then refuses every manifest, so install
        // and any non-builtin boot fail.
        key = publicKey == null ? null : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        if (key != null && (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048)) throw new IllegalArgumentException("RSA key size");
        mkdir(root); mkdir(new File(dir, "verified"));
    }

    /**
     * Selects the generation for this boot. A generation still pending from
     * the previous boot is treated as failed and rejected, so a generation
     * that never reached success is not retried forever.
     */
    public synchronized Map<String,Object> beginBoot() throws Exception
    {
        // pending is set to the chosen generation at the end of each beginBoot and cleared only by
        // markBootSuccess or reportBootFailure.
        Map<String,Object> st = state(); String active = Json.optional(st, "active", ""), pending = Json.optional(st, "pending", ""), reason = "active";
        if (!pending.isEmpty()) {
            // Example: active=p5-0002, pending=p5-0002, lastGood=p5-0001. p5-0002 is quarantined
            // and p5-0001 is tried. If lastGood is the pending one itself, previousGood is used
            // instead.
            reject(st, pending); active = Json.optional(st, "lastGood", ""); if (active.equals(pending)) active = Json.optional(st, "previousGood", "");
            st.put("active", active); st.put("pending", ""); reason = "rollback";
        }
        Map<String,Object> manifest = null;
        if (!active.isEmpty() && !bad(st).contains(active)) {
            try { manifest = verifiedGeneration(active); }
            catch (Exception e) {
                // The active generation failed re-verification, for example a changed file or a
                // bad signature. It is quarantined and lastGood is tried, or previousGood when
                // lastGood is already quarantined.
                reject(st, active); reason = "rollback"; active = Json.optional(st, "lastGood", ""); if (bad(st).contains(active)) active = Json.optional(st, "previousGood", "");
                // Only one fallback is attempted; if it also fails verification it is quarantined
                // too and the boot drops to builtin.
                if (active.isEmpty() || bad(st).contains(active)) active = ""; else try { manifest = verifiedGeneration(active); } catch (Exception ignored) { reject(st, active); active = ""; }
            }
        } else active = "";
        // reason stays "rollback" even when the fallback ends in builtin, so the payload shows
        // that a patch was abandoned.
        if (manifest == null) { active = ""; if (!reason.equals("rollback")) reason = "builtin"; }
        bootGeneration = active.isEmpty() ? "builtin" : active;
        bootModules = manifest == null ? Json.map() : moduleMap(manifest);
        // Writing active into pending arms the crash detector: if the next beginBoot finds it
        // still set, this boot never reported success.
        st.put("active", active); st.put("pending", active); saveState(st);
        Map<String,Object> boot = Json.map(); boot.put("schema", 1); boot.put("profile", profile); boot.put("baseProfile", base); boot.put("runtime", RUNTIME); boot.put("generation", bootGeneration); boot.put("builtin", active.isEmpty()); boot.put("modules", bootModules); boot.put("reason", reason);
        atomicWrite(new File(root, "boot.json"), Json.write(boot).getBytes(StandardCharsets.UTF_8)); return boot;
    }

    /** Records the booted generation as the last good one. */
    public synchronized void markBootSuccess() throws Exception
    {
        Map<String,Object> st = state();
        if (!bootGeneration.equals("builtin") && !bad(st).contains(bootGeneration)) {
            // previousGood keeps the prior lastGood so there are two rollback targets. It is only
            // overwritten when lastGood actually changes, so repeated success calls keep it.
            String lastGood = Json.optional(st, "lastGood", ""); if (!lastGood.equals(bootGeneration)) st.put("previousGood", lastGood); st.put("lastGood", bootGeneration); if (bootGeneration.equals(Json.optional(st, "pending", ""))) st.put("pending", "");
        }
        saveState(st);
    }

    /** Rejects the booted generation and falls back to the last good generation that is not rejected. */
    public synchronized void reportBootFailure() throws Exception
    {
        Map<String,Object> st = state();
        if (!bootGeneration.equals("builtin")) {
            // The failed generation is quarantined first, so a fallback equal to it is caught by
            // the bad() checks. Anything still quarantined collapses to an empty active value,
            // which means builtin.
            reject(st, bootGeneration); String fallback = Json.optional(st, "lastGood", ""); if (fallback.equals(bootGeneration) || bad(st).contains(fallback)) fallback = Json.optional(st, "previousGood", ""); if (bad(st).contains(fallback)) fallback = "";
            // active is only changed if it still names the failed generation. A newer generation
            // installed since boot stays queued.
            if (bootGeneration.equals(Json.optional(st, "active", ""))) st.put("active", fallback);
        }
        // The in-memory selection is reset, so later readVerifiedLua calls return null for every
        // module.
        st.put("pending", ""); saveState(st); bootGeneration = "builtin"; bootModules = Json.map();
    }

    /** Returns the verified source of a module in the booted generation, or null if it has none. */
    public synchronized String readVerifiedLua(String module) throws Exception
    {
        String name = moduleName(module);
        // The name is canonicalized first, so "ui.menu" and "ui/menu" look up the same entry.
        if (bootGeneration.equals("builtin") || !bootModules.containsKey(name)) return null;
        Map<String,Object> mod = Json.object(bootModules.get(name));
        // Each read re-resolves the generation directory and checks containment, then
        // validateBytes re-hashes the file. A file changed after boot throws instead of being
        // served.
        File dir = contained(root, new File(root, "verified/" + bootGeneration));
        File file = contained(dir, new File(dir, Json.string(mod, "path")));
        byte[] bytes = read(file, MAX_MODULE); validateBytes(bytes, mod); return utf8(bytes);
    }

    public synchronized void resumeCurrentBoot() throws Exception
    {
        // Restores the in-memory boot selection from the boot.json written by beginBoot, without
        // touching state.json or the pending marker.
        Map<String,Object> boot = Json.object(utf8(read(contained(root, new File(root, "boot.json")), MAX_MANIFEST)));
        if (!profile.equals(Json.string(boot, "profile")) || !base.equals(Json.string(boot, "baseProfile"))) throw new IOException("boot baseline mismatch");
        // A non-builtin generation is fully re-verified from disk before its module map is used.
        String g = Json.string(boot, "generation"); bootGeneration = g; bootModules = g.equals("builtin") ? Json.map() : moduleMap(verifiedGeneration(g));
    }

    public synchronized Map<String,Object> install(byte[] manifestBytes, byte[] sigBytes, Fetcher fetcher) throws Exception
    {
        Map<String,Object> m = verifyManifest(manifestBytes, sigBytes);
        String generation = Json.string(m, "generation"); long n = generationNumber(generation);
        // highest is the largest generation number ever committed. It never decreases, which is
        // what blocks installing older numbers.
        Map<String,Object> st = state(); long highest = st.containsKey("highest") ? Json.integer(st, "highest") : 0;
        if (bad(st).contains(generation)) throw new IOException("quarantined generation");
        File dir = contained(root, new File(root, "verified/" + generation));
        // Generations compare by number, not by string. With highest=7, p5-0005 is accepted only
        // when its manifest is byte-identical to the stored one, and then it reports unchanged.
        if (n <= highest) {
            // Re-apply must prove the exact signed package is the one already
            // installed; a different manifest with the same number is rollback/reuse.
            if (dir.isDirectory() && MessageDigest.isEqual(read(contained(dir, new File(dir, "manifest.json")), MAX_MANIFEST), manifestBytes)) {
                verifiedGeneration(generation); // verifies every retained module hash and rejects Lua bytecode
                // An identical re-install of the highest generation that is no longer active makes
                // it active again for the next boot.
                if (n == highest && !generation.equals(Json.optional(st, "active", ""))) { st.put("active", generation); saveState(st); return status("ready-next-boot", generation); }
                return status("unchanged", generation);
            }
            throw new IOException("generation rollback or reuse");
        }
        // The random staging name keeps concurrent or leftover staging directories from clashing.
        // Nothing is visible under verified/ until the rename below.
        File staging = new File(root, ".staging-" + UUID.randomUUID()); mkdir(staging);
        boolean committed = false;
        try {
            for (Object value : (List<?>) m.get("modules")) {
                // moduleMap supplies the local path (<name>.lua), the size and the hash. The
                // signed path in item is only what is passed to the fetcher.
                Map<String,Object> item = Json.object(value); String name = moduleName(Json.string(item, "name")); Map<String,Object> expected = Json.object(moduleMap(m).get(name));
                String rel = Json.string(item, "path"), local = Json.string(expected, "path");
                byte[] bytes = fetcher.fetch(generation, rel, (int) Json.integer(expected, "size")); validateBytes(bytes, expected);
                // A first byte of 27 marks a precompiled chunk, which is refused. The utf8 call is
                // made only to throw on text that is not UTF-8.
                if (bytes.length > 0 && (bytes[0] & 0xff) == 27) throw new IOException("source Lua required"); utf8(bytes);
                File file = contained(staging, new File(staging, local)); atomicWrite(file, bytes);
            }
            atomicWrite(new File(staging, "manifest.json"), manifestBytes); atomicWrite(new File(staging, "manifest.sig"), sigBytes);
            // The rename is the commit point. An existing target directory is never overwritten,
            // so a half-written copy cannot replace a verified one.
            if (dir.exists() || !staging.renameTo(dir)) throw new IOException("generation commit failed");
            committed = true; st.put("active", generation); st.put("highest", n); saveState(st); return status("ready-next-boot", generation);
        } finally { if (!committed) deleteTree(staging, paths.resolve(staging)); }
    }

    public Map<String,Object> verifyManifest(byte[] manifestBytes, byte[] signatureBytes) throws Exception
    {
        if (key == null) throw new IOException("patch publishing key missing");
        // The size bounds are checked before any signature or JSON work; a signature over 1024
        // bytes is refused outright.
        if (manifestBytes.length == 0 || manifestBytes.length > MAX_MANIFEST || signatureBytes.length > 1024) throw new IOException("manifest bounds");
        Signature sig = Signature.getInstance("SHA256withRSA"); sig.initVerify(key); sig.update(manifestBytes);
        if (!sig.verify(signatureBytes)) throw new IOException("patch signature rejected");
        // JSON is parsed only after the signature verified, so unsigned bytes never reach the
        // parser.
        Map<String,Object> m = Json.object(utf8(manifestBytes));
        // A signed manifest built for another profile, base or runtime is refused even though its
        // signature is valid.
        if (Json.integer(m, "schemaVersion") != 1 || !profile.equals(Json.string(m, "profile")) || !base.equals(Json.string(m, "baseProfile")) || !RUNTIME.equals(Json.string(m, "runtime"))) throw new IOException("patch baseline mismatch");
        String generation = Json.string(m, "generation"); generationNumber(generation);
        // The module list must hold between 1 and 128 entries.
        Object modulesValue = m.get("modules"); if (!(modulesValue instanceof List)) throw new IOException("module list required"); List<?> modules = (List<?>) modulesValue; if (modules.isEmpty() || modules.size() > 128) throw new IOException("module count");
        Set<String> seen = new LinkedHashSet<>(); long total = 0;
        for (Object value : modules) {
            Map<String,Object> item = Json.object(value); String name = moduleName(Json.string(item, "name"));
            if (!allowlist.contains(name) || !seen.add(name)) throw new IOException("module outside APK allowlist or alias duplicate");
            // The signed path must be exactly canonical. For example, name "ui.menu" in p5-0003
            // must come with "generations/p5-0003/ui/menu.lua".
            if (!("generations/" + generation + "/" + modulePath(name)).equals(Json.string(item, "path"))) throw new IOException("noncanonical module path");
            // Each module is 1 byte to 4 MiB and the total is at most 16 MiB. The hash must be 64
            // lowercase hex characters to match what sha256() produces.
            long size = Json.integer(item, "bytes"); if (size <= 0 || size > MAX_MODULE) throw new IOException("module size"); total += size; if (total > MAX_MODULE * 4L || !Json.string(item, "sha256").matches("[0-9a-f]{64}")) throw new IOException("module hash or total");
        }
        return m;
    }

    // Re-verifies the signed manifest and every module of an installed
    // generation; any verifier failure is surfaced to the caller.
    private Map<String,Object> verifiedGeneration(String generation) throws Exception
    {
        // The generation format is checked before it is used in a path, so the name holds only
        // "p5-" and digits.
        generationNumber(generation); File dir = contained(root, new File(root, "verified/" + generation));
        Map<String,Object> m = verifyManifest(read(contained(dir, new File(dir, "manifest.json")), MAX_MANIFEST), read(contained(dir, new File(dir, "manifest.sig")), 1024));
        // This stops a validly signed manifest that was copied into another generation's directory
        // from being booted under that name.
        if (!generation.equals(Json.string(m, "generation"))) throw new IOException("generation directory mismatch");
        for (Object value : moduleMap(m).values()) {
            Map<String,Object> item = Json.object(value); File file = contained(dir, new File(dir, Json.string(item, "path"))); byte[] bytes = read(file, MAX_MODULE); validateBytes(bytes, item);
            if (bytes.length > 0 && (bytes[0] & 0xff) == 27) throw new IOException("source Lua required"); utf8(bytes);
        }
        return m;
    }

    private static void validateBytes(byte[] bytes, Map<String,Object> item) throws Exception
    {
        // item must come from moduleMap, which holds "size"; the raw manifest entry names this
        // field "bytes".
        if (bytes == null || bytes.length != Json.integer(item, "size") || !sha256(bytes).equals(Json.string(item, "sha256"))) throw new IOException("module content mismatch");
    }

    private Map<String,Object> state() throws IOException
    {
        // recover runs first, so an interrupted atomicWrite is finished before state is read.
        File file = contained(root, new File(root, "state.json")); recover(file);
        // Missing state means a fresh store. previousGood is absent and Json.optional reads it as
        // empty.
        if (!file.exists()) { Map<String,Object> s = Json.map(); s.put("active", ""); s.put("lastGood", ""); s.put("pending", ""); s.put("highest", 0); s.put("bad", new ArrayList<Object>()); return s; }
        return Json.object(utf8(read(file, 32768)));
    }
    private void saveState(Map<String,Object> state) throws IOException { atomicWrite(new File(root, "state.json"), Json.write(state).getBytes(StandardCharsets.UTF_8)); }
    /**
     * A malformed "bad" field throws instead of being replaced, so quarantine entries are never
     * silently lost.
     */
    @SuppressWarnings("unchecked") private static List<Object> bad(Map<String,Object> st) { Object b = st.get("bad"); if (!(b instanceof List)) throw new IllegalArgumentException("bad generations state"); return (List<Object>) b; }
    /**
     * Adding the same generation twice leaves the list unchanged.
     */
    private static void reject(Map<String,Object> st, String g) { if (!bad(st).contains(g)) bad(st).add(g); }
    private static Map<String,Object> status(String status, String generation) { Map<String,Object> m = Json.map(); m.put("status", status); m.put("generation", generation); return m; }
    /**
     * The length is checked before dots become slashes. Every segment must be an identifier:
     * "net.http" becomes "net/http", while "net..http" and "9x" throw.
     */
    public static String moduleName(String value) { if (value == null || value.length() > 240) throw new IllegalArgumentException("module name"); String s = value.replace('.', '/'); if (!s.matches("[A-Za-z_][A-Za-z0-9_]*(/[A-Za-z_][A-Za-z0-9_]*)*")) throw new IllegalArgumentException("module name"); return s; }
    public static String modulePath(String moduleName) { return moduleName(moduleName) + ".lua"; }
    /**
     * Example: "p5-0042" gives 42. "p5-0000" is refused as non-positive, and twelve digits always
     * fit in a long.
     */
    private static long generationNumber(String value) throws IOException { if (!value.matches("p5-[0-9]{4,12}")) throw new IOException("generation format"); long n = Long.parseLong(value.substring(3)); if (n <= 0) throw new IOException("generation must be positive"); return n; }
    /**
     * Turns manifest entries into boot entries keyed by canonical name, replacing the signed
     * "generations/..." path with the local "<name>.lua" path.
     */
    @SuppressWarnings("unchecked") private static Map<String,Object> moduleMap(Map<String,Object> m) { Map<String,Object> out = Json.map(); for (Object value : (List<Object>) m.get("modules")) { Map<String,Object> item = Json.object(value), boot = Json.map(); String name = moduleName(Json.string(item, "name")); boot.put("path", modulePath(name)); boot.put("size", Json.integer(item, "bytes")); boot.put("sha256", Json.string(item, "sha256")); out.put(name, boot); } return out; }
    /**
     * Produces lowercase hex, the form verifyManifest requires of manifest hashes.
     */
    public static String sha256(byte[] bytes) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder b = new StringBuilder(); for (byte v : digest) b.append(String.format("%02x", v & 255)); return b.toString(); }
    /**
     * REPORT makes malformed or unmappable input throw rather than be replaced with substitute
     * characters.
     */
    public static String utf8(byte[] bytes) throws IOException { try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); } catch (CharacterCodingException e) { throw new IOException("invalid UTF-8"); } }
    public static byte[] read(File file, int max) throws IOException { FileInputStream in = new FileInputStream(file); try { return read(in, max); } finally { in.close(); } }
    /**
     * The limit is checked before each chunk is appended, so exactly max bytes is allowed. With
     * max=1024, a 1025-byte stream throws.
     */
    public static byte[] read(InputStream in, int max) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > max) throw new IOException("read size limit"); out.write(buffer, 0, n); } return out.toByteArray(); }
    /**
     * The temporary file is synced before the rename. File.renameTo may refuse to replace an
     * existing file on some platforms, so the fallback moves the old file to .bak first. If the
     * second rename fails, the backup is put back.
     */
    public static void atomicWrite(File file, byte[] bytes) throws IOException { mkdir(file.getParentFile()); recover(file); File temp = new File(file.getParentFile(), file.getName() + ".tmp-" + UUID.randomUUID()); FileOutputStream out = new FileOutputStream(temp); try { out.write(bytes); out.flush(); out.getFD().sync(); } finally { out.close(); } if (temp.renameTo(file)) return; File backup = new File(file.getPath() + ".bak"); if (file.exists() && !file.renameTo(backup)) { temp.delete(); throw new IOException("atomic backup failed"); } if (!temp.renameTo(file)) { if (backup.exists()) backup.renameTo(file); temp.delete(); throw new IOException("atomic replace failed"); } if (backup.exists() && !backup.delete()) throw new IOException("atomic backup cleanup failed"); }
    /**
     * A leftover .bak is discarded when the target exists (the replace finished), and is moved
     * back when the target is missing (the replace stopped between the two renames).
     */
    private static void recover(File file) throws IOException { File backup = new File(file.getPath() + ".bak"); if (!backup.exists()) return; if (file.exists()) { if (!backup.delete()) throw new IOException("journal cleanup failed"); } else if (!backup.renameTo(file)) throw new IOException("journal recovery failed"); }
    private static void mkdir(File dir) throws IOException { if (dir == null || !dir.isDirectory() && !dir.mkdirs()) throw new IOException("directory unavailable"); }
    /**
     * Both paths are compared after the resolver runs, so what counts as escaping depends on it.
     * The base itself is refused because the separator is required.
     */
    private File contained(File base, File target) throws IOException { File b = paths.resolve(base), t = paths.resolve(target); if (!t.getPath().startsWith(b.getPath() + File.separator)) throw new IOException("path escaped generation root"); return t; }
    /**
     * An entry that resolves outside the staging base, such as a link, has only the entry itself
     * deleted. It is never descended into, so nothing outside staging is removed.
     */
    private void deleteTree(File file, File base) throws IOException { File resolved = paths.resolve(file); if (!resolved.getPath().startsWith(base.getPath() + File.separator) && !resolved.equals(base)) { if (file.exists() && !file.delete()) throw new IOException("staging symlink cleanup failed"); return; } File[] children = file.listFiles(); if (children != null) for (File child : children) deleteTree(child, base); if (file.exists() && !file.delete()) throw new IOException("staging cleanup failed"); }
}
