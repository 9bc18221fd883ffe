/*
 * Lets Quartz load classes and resources through the class loader held in the static field
 * classLoader of quararix.repository.DAOModule. Every method looks the field up by reflection on
 * each call, so a loader set or replaced later is picked up. When the class or field is missing,
 * the field cannot be read statically, or it holds null, the lookup falls back to this class's own
 * loader.
 */
package quararix.scheduletask.runner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.quartz.spi.ClassLoadHelper;

public class ScheduleTaskClassLoaderHelper implements ClassLoadHelper {

    @Override
    public URL getResource(String name) {
        try {
            Class clz = Class.forName("quararix.repository.DAOModule");
            Field field = clz.getDeclaredField("classLoader");
            ClassLoader loader = (ClassLoader) field.get(null);
            // On the fallback, Class.getResource resolves a name without a leading slash against
            // this class's package, while ClassLoader.getResource resolves it from the root.
            return loader == null ? getClass().getResource(name) : loader.getResource(name);
        } catch(Exception e) {
            return getClass().getResource(name);
        }
    }
    
    @Override
    public InputStream getResourceAsStream(String name) {
        try {
            Class clz = Class.forName("quararix.repository.DAOModule");
            Field field = clz.getDeclaredField("classLoader");
            ClassLoader loader = (ClassLoader) field.get(null);
            return loader == null ? getClass().getResourceAsStream(name) : loader.getResourceAsStream(name);
        } catch(Exception e) {
            return getClass().getResourceAsStream(name);
        }
    }

    /**
     * Nothing to prepare, since each call finds the loader anew.
     */
    @Override
    public void initialize() {
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        try {
            Class clz = Class.forName("quararix.repository.DAOModule");
            Field field = clz.getDeclaredField("classLoader");
            ClassLoader loader = (ClassLoader) field.get(null);
            // A ClassNotFoundException from the DAOModule loader is also caught below, so the
            // class is tried again with this class's loader before any exception reaches Quartz.
            return loader == null ? getClass().getClassLoader().loadClass(name) : loader.loadClass(name);
        } catch(Exception e) {
            return getClass().getClassLoader().loadClass(name);
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        try {
            Class clz = Class.forName("quararix.repository.DAOModule");
            Field field = clz.getDeclaredField("classLoader");
            ClassLoader loader = (ClassLoader) field.get(null);
            // Like loadClass, this falls back to this class's loader when the field is null or
            // unreadable.
            return loader == null ? getClass().getClassLoader() : loader;
        } catch(Exception e) {
            return getClass().getClassLoader();
        }
    }
}
