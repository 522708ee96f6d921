/*
 * The stand-in launcher's class loader for the game, as Fabric Loader has one: the game and Fabric
 * stand-ins, the libraries and the mods are loaded through it from the class path, each class's
 * bytes passing through the Mixin transformer. Mixin and ASM themselves stay with the launcher's
 * class loader, which runs MixinService.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final ClassLoader launcher;
    /** Offered by Mixin when it starts (MixinService.offer). */
    volatile IMixinTransformer transformer;

    GameClassLoader(URL[] classpath, ClassLoader launcher) {
        super("game", classpath, ClassLoader.getPlatformClassLoader());
        this.launcher = launcher;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.startsWith("org.spongepowered.") || name.startsWith("org.objectweb.asm.")) return launcher.loadClass(name);
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) throw new ClassNotFoundException(name);
        try (InputStream in = url.openStream()) {
            byte[] bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
            String s = url.toString();
            // The class's code source is its jar or class folder, as for any class path entry.
            URL origin = new URL(s.startsWith("jar:") ? s.substring(4, s.lastIndexOf("!/")) : s.substring(0, s.length() - path.length()));
            return defineClass(name, bytes, 0, bytes.length, new CodeSource(origin, (Certificate[]) null));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
