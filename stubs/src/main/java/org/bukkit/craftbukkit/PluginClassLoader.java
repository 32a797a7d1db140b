// Stand-in for the Paper server: one class loader per plug-in jar, below the server's own.
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

final class PluginClassLoader extends URLClassLoader {
    /** Every plug-in's loader, shared so a plug-in can use the classes of another (e.g. its API). */
    private final List<PluginClassLoader> loaders;

    PluginClassLoader(Path jar, ClassLoader parent, List<PluginClassLoader> loaders) {
        super(new URL[] {toUrl(jar)}, parent);
        this.loaders = loaders;
        loaders.add(this);
    }

    private static URL toUrl(Path jar) {
        try {
            return jar.toUri().toURL();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** The plug-in's own files (plugin.yml, config.yml, ...) come first, as on Paper. */
    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    /** After the server's classes and the jar's own, the other plug-ins' classes, as Bukkit's loaders do. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Unlike Bukkit's loader, this one does not refuse org.bukkit. classes from a plug-in jar.
        try {
            return findOwnClass(name);
        } catch (ClassNotFoundException notOwn) {
            for (PluginClassLoader other : loaders) {
                if (other == this) continue;
                try {
                    return other.findOwnClass(name);
                } catch (ClassNotFoundException next) {
                    // Not in that jar either.
                }
            }
            throw notOwn;
        }
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }
}
