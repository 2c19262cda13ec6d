package com.calraro.selfhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CacheBaselineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cache(String name) throws IOException {
        File file = new File(folder.getRoot(), "AssetBundles/Android/" + name);
        PatchStore.atomicWrite(file, "x".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Object prepare(String core) throws Exception {
        return CacheBaseline.prepare(folder.getRoot(), "normal", "b1", core, File::getCanonicalFile).get("deleted");
    }

    @Test
    public void changedBaselineDeletesOnlyTheCoreCaches() throws Exception {
        File core = cache("config/lua_core.asset");
        File other = cache("ui.bundle");
        assertEquals(Arrays.asList("config/lua_core.asset"), prepare("c1"));
        assertFalse(core.exists());
        assertTrue(other.exists());
        cache("ResVersion.lua");
        assertEquals(Arrays.asList(), prepare("c1"));
        assertEquals(Arrays.asList("ResVersion.lua"), prepare("c2"));
        cache("ResVersion.lua");
        PatchStore.atomicWrite(new File(folder.getRoot(), "PrivateClient/apk-baseline.json"), "{".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("ResVersion.lua"), prepare("c2"));
    }

    @Test
    public void undeletableCacheKeepsTheOldBaseline() throws Exception {
        prepare("c1");
        assertTrue(new File(folder.getRoot(), "AssetBundles/Android/m_InitJsonText.txt").mkdirs());
        assertThrows(IOException.class, () -> prepare("c2"));
        assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "PrivateClient/apk-baseline.json").toPath()),
                StandardCharsets.UTF_8).contains("\"c1\""));
    }

    @Test
    public void cachePathsMustStayInsideStorage() throws Exception {
        File outside = Files.createTempDirectory("outside").toFile();
        Files.createDirectories(new File(folder.getRoot(), "AssetBundles").toPath());
        Files.createSymbolicLink(new File(folder.getRoot(), "AssetBundles/Android").toPath(), outside.toPath());
        assertEquals("cache path escaped application storage", assertThrows(IOException.class, () -> prepare("c1")).getMessage());
    }
}
