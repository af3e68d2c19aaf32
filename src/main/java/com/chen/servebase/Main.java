/*
 * Launches a server program that is packaged as encrypted .app files in ./jars, with a bundled
 * 1.7.80.app resource used when no usable package is on disk. resolveServerClass picks the newest
 * package that loads, deletes the others, and stores the loaded class in the shared serverClass
 * field. runServer, showLogin and stopServer then call that class's static methods by name through
 * reflection. With no arguments, a tray UI starts only if no local server answers on port 6404;
 * with any argument, the server runs headless and the process exits when it returns.
 */
package com.chen.servebase;

import chen.AppUtil;
import chen.AsyncLogger;
import chen.EncryptedClassLoader;
import chen.ServerControlView;
import chen.UiUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Main — 入口，从 ./jars 加载服务端包并通过反射启动/停止服务。
 */
public class Main implements Runnable {
    /**
     * Cleared before each start; runServer loops again only if other code sets it back to true
     * while startServer runs.
     */
    public static volatile boolean restart = true;
    public static final long time = System.currentTimeMillis();
    /**
     * Null until resolveServerClass succeeds; the static entry points do nothing while it is null.
     */
    private static Class serverClass;
    /**
     * Only one loader is kept; loadServerClass releases the previous one before replacing it.
     */
    private EncryptedClassLoader loader;

    // 按版本号升序插入
    private static void insertSorted(ArrayList list, AppUtil info) {
        for (int i = 0; i < list.size(); i++) {
            AppUtil existing = (AppUtil) list.get(i);
            if (compareVersions(info.version, existing.version) <= 0) {
                list.add(i, info);
                return;
            }
        }
        list.add(info);
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            UiUtils.runOnEventThread(new Main());
        } else {
            // headless
            runServer(null);
            System.exit(0);
        }
    }

    /**
     * Invokes every public method named showLogin statically, logging each failure separately so
     * one failing overload does not stop the rest.
     */
    public static void showLogin(Comparator callback) {
        if (serverClass == null) return;
        try {
            Method[] ms = serverClass.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals("showLogin")) {
                    try {
                        ms[i].invoke(null, callback);
                    } catch (Throwable t) {
                        AsyncLogger.error("Main", t);
                    }
                }
            }
        } catch (Throwable t) {
            AsyncLogger.error("Main", t);
        }
    }

    public static void stopServer() {
        if (serverClass == null) return;
        Method[] ms = serverClass.getMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals("stopServer")) {
                try {
                    ms[i].invoke(null);
                } catch (Throwable t) {
                    AsyncLogger.error("Main", t);
                }
            }
        }
    }

    /**
     * The Comparator serves as a two-string log callback, with "1" passed as the first argument.
     */
    public static void runServer(Comparator logHost) {
        Main app = new Main();
        restart = true;
        while (restart) {
            restart = false;
            // Stops looping when no server class could be started.
            if (!app.tryStartServer(logHost)) break;
            if (restart && logHost != null) {
                logHost.compare("1", "更新重启中");
            }
        }
    }

    /**
     * Returns true after the first startServer overload that completes without throwing; a
     * throwing overload is logged and the next one is tried.
     */
    private boolean tryStartServer(Comparator logHost) {
        serverClass = resolveServerClass();
        if (serverClass != null) {
            Method[] ms = serverClass.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals("startServer")) {
                    try {
                        ms[i].invoke(null, logHost);
                        return true;
                    } catch (Throwable t) {
                        AsyncLogger.error("Main", t);
                    }
                }
            }
        }
        return false;
    }

    private Class resolveServerClass() {
        File dir = new File("./jars");
        Class result = null;
        try {
            if (!dir.isDirectory()) {
                if (dir.isFile()) dir.delete();
                dir.mkdir();
            }
            AppUtil[] infos = listAppInfos(dir);
            if (infos != null && infos.length > 0) {
                // infos is in ascending version order, so this walks from newest to oldest.
                for (int i = infos.length - 1; i >= 0; i--) {
                    AppUtil info = infos[i];
                    // A package older than 1.7.80 means every remaining candidate is also older,
                    // so the older files are deleted and the bundled resource is loaded instead.
                    if (compareVersions(info.version, "1.7.80") < 0) {
                        for (int j = 0; j < i; j++) {
                            infos[j].file.delete();
                        }
                        result = loadServerClass(getClass().getResourceAsStream("1.7.80.app"));
                        break;
                    }
                    try {
                        result = loadServerClass(new FileInputStream(info.file));
                        if (result != null) {
                            // Once a package loads, all older packages are deleted, which leaves
                            // only this one and anything newer that was not already removed.
                            for (int j = 0; j < i; j++) {
                                infos[j].file.delete();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        AsyncLogger.error("Main", e);
                    }
                    // Reached when loading this package failed, so its file is deleted and the
                    // next older one is tried.
                    info.file.delete();
                }
            } else {
                result = loadServerClass(getClass().getResourceAsStream("1.7.80.app"));
            }
        } catch (Throwable t) {
            AsyncLogger.error("Main", t);
        }
        return result;
    }

    public static void writeFile(File file, InputStream in) throws IOException {
        if (in != null) {
            FileOutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int n = -1;
            // Stops on a read of 0 as well as at end of stream (-1).
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Compares dot-separated parts numerically using AppUtil.parseLeadingInt. For example,
     * "1.7.80" vs "1.7.9" gives 80 - 9 = 71. When all shared parts are equal, the result is the
     * difference in part count, so "1.7" vs "1.7.0" gives -1.
     */
    private static int compareVersions(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < parts.length && i < otherParts.length; i++) {
            int diff = AppUtil.parseLeadingInt(parts[i]) - AppUtil.parseLeadingInt(otherParts[i]);
            if (diff != 0) return diff;
        }
        return parts.length - otherParts.length;
    }

    private static AppUtil[] listAppInfos(File dir) {
        ArrayList list = new ArrayList(8);
        File[] files;
        // If dir is missing or cannot be listed, the result is an empty array.
        if (dir.isDirectory() && (files = dir.listFiles()) != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.getName().endsWith(".app")) {
                    AppUtil info = EncryptedClassLoader.readAppInfo(f);
                    if (info != null) {
                        insertSorted(list, info);
                    } else {
                        // A .app file with unreadable info is deleted, as is any file without the
                        // .app suffix.
                        f.delete();
                    }
                } else {
                    f.delete();
                }
            }
        }
        return (AppUtil[]) list.toArray(new AppUtil[list.size()]);
    }

    /**
     * Returns null on any failure, including a null stream when the bundled resource is absent.
     */
    private Class loadServerClass(InputStream in) {
        try {
            if (loader != null) loader.release();
            loader = new EncryptedClassLoader(new DataInputStream(in));
            return loader.loadClass("com.px.serve.Main");
        } catch (Throwable t) {
            AsyncLogger.error("Main", t);
            return null;
        }
    }

    @Override
    public void run() {
        // A connection within 200 ms means a server is already listening locally, so this instance
        // closes the socket and exits. Otherwise it shows the tray control view.
        Socket s = AppUtil.tryConnect("127.0.0.1", 6404, 200);
        if (s == null) {
            UiUtils.setSystemLookAndFeel();
            new ServerControlView().addTrayIcon();
            return;
        } else {
            System.out.println("server opened");
        }
        if (s != null) {
            try {
                s.close();
            } catch (Throwable t) {
            }
        }
        System.exit(0);
    }
}
