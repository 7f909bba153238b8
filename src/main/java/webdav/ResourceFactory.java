/*
 * Static helpers that build a ResourceEntry. The four-argument form passes null as the third
 * constructor argument and sets the directory flag explicitly.
 */
package webdav;

import core.modules.webdav.model.ResourceEntry;

/**
 * 리소스 팩토리
 */
public final class ResourceFactory {

    public static ResourceEntry create(String source, String target, boolean directory,
            long lastModified) {
        return new ResourceEntry(source, target, null, directory, lastModified);
    }

    public static ResourceEntry create(String source, String target, long lastModified) {
        return new ResourceEntry(source, target, lastModified);
    }
}
