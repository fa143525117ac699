// Stand-in for the older-generation host's org.mule.module.launcher.FineGrainedControlClassLoader: called members only.
package org.mule.module.launcher;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

/**
 * Class loader with overrides: a name listed as "pkg.Class" or "pkg." (a package) is loaded from this loader's own
 * URLs first; "-pkg." blocks it from the parent and from here; anything else goes parent-first.
 */
public class FineGrainedControlClassLoader extends URLClassLoader {
    private final Set<String> overrides = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    public FineGrainedControlClassLoader(URL[] urls, ClassLoader parent) { this(urls, parent, new HashSet<>()); }
    public FineGrainedControlClassLoader(URL[] urls, ClassLoader parent, Set<String> overrides) {
        super(urls, parent);
        if (overrides != null) {
            for (String o : overrides) {
                if (o.startsWith("-")) blocked.add(o.substring(1)); else this.overrides.add(o);
            }
        }
    }
    private static boolean matches(Set<String> set, String name) {
        for (String s : set) {
            if (s.endsWith(".") ? name.startsWith(s) : name.equals(s)) return true;
        }
        return false;
    }
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (matches(blocked, name)) throw new ClassNotFoundException(name);
                if (matches(overrides, name)) {
                    try { c = findClass(name); } catch (ClassNotFoundException e) { c = super.loadClass(name, false); }
                } else {
                    c = super.loadClass(name, false);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
