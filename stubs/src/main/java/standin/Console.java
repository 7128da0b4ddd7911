// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads console lines from stdin: args [serverDir] [--plugins A,B,...] [--online-mode]; EOF stops the server. */
public final class Console {
    public static void main(String[] args) throws Exception {
        System.setProperty("standin.echo", "true");
        File dir = new File("run");
        List<String> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--plugins") && i + 1 < args.length) {
                for (String p : args[++i].split(",")) if (!p.isBlank()) plugins.add(p.trim());
            } else if (args[i].equals("--online-mode")) {
                plugins.add(0, "--online-mode");
            } else {
                dir = new File(args[i]);
            }
        }
        StandInServer server = StandInServer.start(dir, plugins.toArray(new String[0]));
        Thread watch = new Thread(() -> {
            while (server.isRunning()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
            System.exit(0);
        });
        watch.setDaemon(true);
        watch.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        server.stop();
        System.exit(0);
    }
}
