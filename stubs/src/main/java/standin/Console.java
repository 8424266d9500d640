// Stand-in server for GhostSMP's tests and console start: the console program, reading verbs from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Console {
    private Console() {
    }

    /** Loads the jars named on the command line, else plugins/*.jar, then runs stdin lines until stop. */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        File workDir = new File("").getAbsoluteFile();
        StandinServer server = new StandinServer(workDir, out::println);
        List<File> jars = new ArrayList<>();
        if (args.length > 0) {
            Arrays.stream(args).map(File::new).forEach(jars::add);
        } else {
            File[] found = new File(workDir, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
            if (found != null) {
                Arrays.sort(found);
                jars.addAll(Arrays.asList(found));
            }
        }
        int loaded = 0;
        for (File jar : jars) {
            try {
                server.loadPlugin(jar);
                loaded++;
            } catch (IOException | RuntimeException exception) {
                out.println("Could not load " + jar + ": " + exception.getMessage());
            }
        }
        if (loaded == 0) {
            out.println("No plug-in could be loaded.");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
            server.handle(line);
        }
        server.stop();
    }
}
