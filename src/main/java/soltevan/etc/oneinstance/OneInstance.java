package soltevan.etc.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * Keeps one running instance of a program per user. The first instance listens on a loopback
 * port, kept in the main class's Preferences node; a later start hands it its working directory
 * and arguments and gets back the listeners' answer.
 */
public class OneInstance {

    /**
     * Told of each later start; its answer is what that start's register returns.
     */
    public interface Listener {
        boolean newInstanceCreated(File workingDir, String[] args);
    }

    private static final String PORT_KEY = "port";
    private static final int TIMEOUT = 2000;
    private static OneInstance instance;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized OneInstance getInstance() {
        if (instance == null) {
            instance = new OneInstance();
        }
        return instance;
    }

    private OneInstance() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @return true when no other instance of mainClass runs; otherwise the running instance's
     * answer to these arguments
     */
    public boolean register(Class<?> mainClass, String[] args) {
        Preferences pref = Preferences.userNodeForPackage(mainClass).node("one-instance");
        String key = mainClass.getName() + "." + PORT_KEY;
        int port = pref.getInt(key, -1);
        if (port != -1) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
                socket.setSoTimeout(TIMEOUT * 5);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(mainClass.getName());
                out.writeUTF(new File(System.getProperty("user.dir")).getAbsolutePath());
                out.writeInt(args.length);
                for (String arg : args) {
                    out.writeUTF(arg);
                }
                out.flush();
                return new DataInputStream(socket.getInputStream()).readBoolean();
            } catch (IOException e) {
                // a stale record: nobody answers, so this is the only instance
                System.out.println("No running instance answered: " + e.getMessage());
            }
        }
        try {
            ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            pref.putInt(key, server.getLocalPort());
            pref.flush();
            Thread thread = new Thread(() -> listen(server, mainClass), "OneInstance");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void listen(ServerSocket server, Class<?> mainClass) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (!mainClass.getName().equals(in.readUTF())) {
                    continue;
                }
                File workingDir = new File(in.readUTF());
                String[] args = new String[in.readInt()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readUTF();
                }
                boolean answer = true;
                for (Listener listener : listeners) {
                    answer &= listener.newInstanceCreated(workingDir, args);
                }
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeBoolean(answer);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
