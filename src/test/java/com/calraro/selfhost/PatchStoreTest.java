/*
 * Exercises PatchStore end to end against a temporary folder, with one RSA key pair shared by the
 * whole class. The manifest helper builds a signed-format manifest and puts each module's bytes
 * into `served`, keyed by its path. The install and failure helpers then sign that manifest and
 * hand the store a fetcher that answers only from `served`. Calling store(...) again over the same
 * folder builds a new instance that reads the persisted state, and the tests use that to act out a
 * restart. Failures are checked by their exact exception message.
 */
package com.calraro.selfhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Signed install, boot selection, rollback, quarantine and verified reads of Lua patches. */
public class PatchStoreTest {
    /**
     * Generated once for the class, so every store and every signature in one run use the same
     * pair.
     */
    private static KeyPair keys;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Maps a manifest path to the bytes the fetcher returns. It is a fresh map for each test. A
     * later put on the same path replaces what is served without changing the signed hash.
     */
    private final Map<String, byte[]> served = new HashMap<>();

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * Each call gives a new instance over the same "patches" directory, with profile "normal", the
     * given base and an allowlist of "main" and "ui.menu". A second call stands for the next app
     * start.
     */
    private PatchStore store(String base) throws Exception {
        return new PatchStore(new File(folder.getRoot(), "patches"), "normal", base, keys.getPublic().getEncoded(),
                new LinkedHashSet<>(Arrays.asList("main", "ui.menu")), File::getCanonicalFile);
    }

    /** A manifest for the generation; its modules are served to the fetcher by signed path. */
    private byte[] manifest(String generation, String profile, String... modules) throws Exception {
        List<Object> entries = new ArrayList<>();
        // Modules come as name/source pairs. For example ("main", "print(1)", "ui.menu", "return
        // {}") yields two entries, and an odd count throws on modules[i + 1].
        for (int i = 0; i < modules.length; i += 2) {
            byte[] source = modules[i + 1].getBytes(StandardCharsets.UTF_8);
            Map<String, Object> entry = Json.map();
            entry.put("name", modules[i]);
            // For "main" in generation p5-0002 the tests rely on this being
            // "generations/p5-0002/main.lua" (see the override further down).
            entry.put("path", "generations/" + generation + "/" + PatchStore.modulePath(modules[i]));
            entry.put("bytes", source.length);
            // The size and hash recorded here are what the fetched bytes must match.
            entry.put("sha256", PatchStore.sha256(source));
            entries.add(entry);
            served.put((String) entry.get("path"), source);
        }
        Map<String, Object> manifest = Json.map();
        manifest.put("schemaVersion", 1);
        manifest.put("profile", profile);
        // The base is fixed to "b1", so only stores built with base "b1" accept these manifests.
        manifest.put("baseProfile", "b1");
        manifest.put("runtime", PatchStore.RUNTIME);
        manifest.put("generation", generation);
        manifest.put("modules", entries);
        return Json.write(manifest).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sign(byte[] manifest) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(manifest);
        return signature.sign();
    }

    private Map<String, Object> install(PatchStore store, byte[] manifest) throws Exception {
        // The fetcher ignores generation and size and looks up only the path, so an unknown path
        // yields null.
        return store.install(manifest, sign(manifest), (generation, path, size) -> served.get(path));
    }

    /**
     * Any exception type passes. Only the message is returned, for exact comparison.
     */
    private String failure(PatchStore store, byte[] manifest, byte[] signature) {
        return assertThrows(Exception.class,
                () -> store.install(manifest, signature, (generation, path, size) -> served.get(path))).getMessage();
    }

    @Test
    public void installAcceptsOnlyTheSignedExactPackage() throws Exception {
        PatchStore store = store("b1");
        byte[] first = manifest("p5-0002", "normal", "main", "print(1)", "ui.menu", "return {}");
        // The signature covers a different manifest, so these bytes are not what was signed.
        assertEquals("patch signature rejected", failure(store, first, sign(manifest("p5-0002", "normal", "main", "x"))));
        byte[] other = manifest("p5-0002", "other", "main", "print(1)");
        // The profile "other" differs from the store's "normal".
        assertEquals("patch baseline mismatch", failure(store, other, sign(other)));
        byte[] outside = manifest("p5-0002", "normal", "net.http", "x");
        // "net.http" is not in the store's allowlist.
        assertEquals("module outside APK allowlist or alias duplicate", failure(store, outside, sign(outside)));
        byte[] bytecode = manifest("p5-0002", "normal", "main", "\u001bLJ");
        assertEquals("source Lua required", failure(store, bytecode, sign(bytecode)));
        byte[] changed = manifest("p5-0002", "normal", "main", "print(1)");
        // The manifest just built hashed "print(1)", but the fetcher now serves "print(2)" for
        // that path.
        served.put("generations/p5-0002/main.lua", "print(2)".getBytes(StandardCharsets.UTF_8));
        assertEquals("module content mismatch", failure(store, changed, sign(changed)));
        // After every rejected install, no verified directory exists for the generation and no
        // ".staging" entry is left in the store folder.
        assertFalse(new File(folder.getRoot(), "patches/verified/p5-0002").exists());
        assertEquals(0, new File(folder.getRoot(), "patches").list((dir, name) -> name.startsWith(".staging")).length);

        // The manifest is rebuilt so that "served" holds "print(1)" again in place of the
        // "print(2)" put above.
        first = manifest("p5-0002", "normal", "main", "print(1)", "ui.menu", "return {}");
        assertEquals("ready-next-boot", install(store, first).get("status"));
        // The same signed manifest a second time is reported as "unchanged", not installed again.
        assertEquals("unchanged", install(store, first).get("status"));
        byte[] reuse = manifest("p5-0002", "normal", "main", "print(3)");
        // Same generation name but different content counts as reuse.
        assertEquals("generation rollback or reuse", failure(store, reuse, sign(reuse)));
        byte[] older = manifest("p5-0001", "normal", "main", "print(0)");
        // p5-0001 is below the installed p5-0002, so it counts as rollback.
        assertEquals("generation rollback or reuse", failure(store, older, sign(older)));
    }

    @Test
    public void bootRollsBackFromCrashedOrFailedGenerations() throws Exception {
        PatchStore store = store("b1");
        install(store, manifest("p5-0001", "normal", "main", "print(1)"));
        // The first boot after install selects the installed generation. markBootSuccess then
        // records it as good.
        assertEquals("p5-0001", store.beginBoot().get("generation"));
        store.markBootSuccess();
        install(store, manifest("p5-0002", "normal", "main", "print(2)"));
        // This boot starts p5-0002 and never calls markBootSuccess.
        assertEquals("p5-0002", store.beginBoot().get("generation"));
        // The boot never reported success: the next start rolls back and quarantines it.
        Map<String, Object> rolledBack = store("b1").beginBoot();
        assertEquals("p5-0001", rolledBack.get("generation"));
        assertEquals("rollback", rolledBack.get("reason"));
        byte[] again = manifest("p5-0002", "normal", "main", "print(2)");
        // The quarantined generation stays refused even with a valid signature.
        assertEquals("quarantined generation", failure(store, again, sign(again)));
        store = store("b1");
        // The fresh instance picks up the boot in progress (p5-0001) and reports it failed. With
        // no good patch left, reads give null and the next boot falls back to "builtin".
        store.resumeCurrentBoot();
        store.reportBootFailure();
        assertNull(store.readVerifiedLua("main"));
        assertEquals("builtin", store("b1").beginBoot().get("generation"));
    }

    @Test
    public void readsServeOnlyVerifiedModulesOfTheBoot() throws Exception {
        PatchStore store = store("b1");
        install(store, manifest("p5-0001", "normal", "main", "print(1)", "ui.menu", "return {}"));
        // Installed but no boot begun, so there is nothing to read yet.
        assertNull(store.readVerifiedLua("main"));
        store.beginBoot();
        // The module is installed as "ui.menu" and read here by the slash form "ui/menu".
        assertEquals("return {}", store.readVerifiedLua("ui/menu"));
        PatchStore resumed = store("b1");
        // A new instance resumes the boot begun by the other one and serves the same generation.
        resumed.resumeCurrentBoot();
        assertEquals("print(1)", resumed.readVerifiedLua("main"));
        // Overwrites the verified copy on disk. The read below must recheck the content and throw,
        // not return "print(9)".
        PatchStore.atomicWrite(new File(folder.getRoot(), "patches/verified/p5-0001/main.lua"), "print(9)".getBytes(StandardCharsets.UTF_8));
        assertEquals("module content mismatch", assertThrows(IOException.class, () -> resumed.readVerifiedLua("main")).getMessage());
        // The boot was begun under base "b1", so a store with base "b2" cannot resume it.
        assertThrows(IOException.class, () -> store("b2").resumeCurrentBoot());
        // A module name with a parent step is refused as an argument error, not an IO error.
        assertThrows(IllegalArgumentException.class, () -> store.readVerifiedLua("../main"));
    }

    @Test
    public void interruptedStateWriteIsRecoveredFromItsJournal() throws Exception {
        File state = new File(folder.getRoot(), "patches/state.json");
        // A first store is built before the journal file is written beside state.json.
        store("b1");
        // The journal records highest generation 5 and no active, good, pending or bad entries.
        PatchStore.atomicWrite(new File(state.getPath() + ".bak"),
                "{\"active\":\"\",\"lastGood\":\"\",\"pending\":\"\",\"highest\":5,\"bad\":[]}".getBytes(StandardCharsets.UTF_8));
        byte[] older = manifest("p5-0003", "normal", "main", "print(3)");
        // Generation 3 is below the journal's highest of 5, so it is refused. That is only
        // possible if the new store applied the journal.
        assertEquals("generation rollback or reuse", failure(store("b1"), older, sign(older)));
        // The journal is removed once its state has been recovered.
        assertFalse(new File(state.getPath() + ".bak").exists());
    }

    @Test
    public void storeRefusesAliasedAllowlistsAndWeakKeys() throws Exception {
        // "ui.menu" and "ui/menu" name the same module by alias, so the constructor refuses the
        // allowlist.
        assertThrows(IllegalArgumentException.class, () -> new PatchStore(folder.getRoot(), "normal", "b1",
                keys.getPublic().getEncoded(), new LinkedHashSet<>(Arrays.asList("ui.menu", "ui/menu")), File::getCanonicalFile));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key is refused. The other tests use 2048 bits.
        generator.initialize(1024);
        assertThrows(IllegalArgumentException.class, () -> new PatchStore(folder.getRoot(), "normal", "b1",
                generator.generateKeyPair().getPublic().getEncoded(), new LinkedHashSet<>(), File::getCanonicalFile));
    }
}
