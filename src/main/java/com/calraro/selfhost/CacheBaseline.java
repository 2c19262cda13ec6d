/*
 * Keeps a small JSON record of which profile, base profile and core hash the cached game files
 * belong to. When any of the three differs, or the record is missing or cannot be read, the six
 * listed core and resource-version caches are deleted before the record is rewritten. Every path
 * passes through within(), so resolved paths must stay inside their expected root.
 */
package com.calraro.selfhost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CacheBaseline {
    private static final String[] CACHE_FILES = {
            "config/lua_core.asset",
            "ResVersion.lua",
            "LocalResVersion.asset",
            "LocalResVersionMini.asset",
            "m_ServerRVLDicText.txt",
            "m_InitJsonText.txt"
    };

    private CacheBaseline() {}

    /**
     * A deletion that fails throws before the baseline is written, so the next call still sees a
     * change and tries again; the baseline is rewritten on every successful call, even when
     * nothing changed.
     */
    public static Map<String, Object> prepare(File storage, String profile, String baseProfile,
                                       String coreSha256, PatchStore.PathResolver resolver) throws Exception {
        File base = resolver.resolve(storage);
        File baselinePath = within(base, new File(base, "PrivateClient/apk-baseline.json"), resolver);
        Map<String, Object> current = null;
        // The record is read with an 8 KB limit; a read or parse error leaves current null and
        // counts as a change.
        if (baselinePath.isFile()) {
            try {
                current = Json.object(PatchStore.utf8(PatchStore.read(baselinePath, 8 * 1024)));
            } catch (Exception ignored) {}
        }
        boolean changed = current == null
                || !profile.equals(current.get("profile"))
                || !baseProfile.equals(current.get("baseProfile"))
                || !coreSha256.equals(current.get("coreSha256"));
        File cacheRoot = within(base, new File(base, "AssetBundles/Android"), resolver);
        List<String> deleted = new ArrayList<>();
        if (changed) {
            for (String name : CACHE_FILES) {
                File cacheFile = within(cacheRoot, new File(cacheRoot, name), resolver);
                if (cacheFile.exists()) {
                    // A directory in a cache file's place also aborts the call, because only
                    // regular files are deleted.
                    if (!cacheFile.isFile() || !cacheFile.delete())
                        throw new IOException("old core/RVL cache could not be invalidated");
                    deleted.add(name);
                }
            }
        }
        Map<String, Object> next = Json.map();
        next.put("schema", 1);
        next.put("profile", profile);
        next.put("baseProfile", baseProfile);
        next.put("coreSha256", coreSha256);
        PatchStore.atomicWrite(baselinePath, Json.write(next).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> result = Json.map();
        result.put("baselineChanged", changed);
        result.put("deleted", deleted);
        result.put("preserved", "all other resource files and PrivateClient patch/session data");
        return result;
    }

    /**
     * Both paths go through the resolver, and the result must begin with the root followed by a
     * separator; for example, ".../Android/x" passes, while ".../AndroidOld/x" or the root itself
     * fails.
     */
    private static File within(File root, File file, PatchStore.PathResolver resolver) throws Exception {
        File canonicalRoot = resolver.resolve(root);
        File canonical = resolver.resolve(file);
        if (!canonical.getPath().startsWith(canonicalRoot.getPath() + File.separator))
            throw new IOException("cache path escaped application storage");
        return canonical;
    }
}
