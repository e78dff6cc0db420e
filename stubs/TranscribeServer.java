// Stand-in for WriteUp's transcription server, which can't be had here. It serves what Backend calls:
// GET /v1/health, and POST /v1/transcribe for the one bearer token it is started with, handing the WAV
// to Debian's pocketsphinx for real recognition (mode and provider are taken as given).
// Start: java stubs/TranscribeServer.java PORT TOKEN
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TranscribeServer {
    public static void main(String[] args) throws IOException {
        String bearer = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/health", ex -> reply(ex, 200, "{\"status\": \"ok\"}"));
        server.createContext("/v1/transcribe", ex -> {
            byte[] wav = ex.getRequestBody().readAllBytes();
            if (!bearer.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, json("error", "unknown device token"));
            } else if (wav.length < 12 || !new String(wav, 0, 4).equals("RIFF") || !new String(wav, 8, 4).equals("WAVE")) {
                reply(ex, 400, json("error", "body is not a RIFF/WAVE file"));
            } else {
                recognise(ex, wav);
            }
        });
        server.start();
        System.out.println("TranscribeServer on http://127.0.0.1:" + args[0]);
    }

    static void recognise(HttpExchange ex, byte[] wav) throws IOException {
        Path file = Files.createTempFile("writeup", ".wav");
        try {
            Files.write(file, wav);
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.toString(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String words = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
            int exit = p.waitFor();
            if (exit == 0) reply(ex, 200, json("text", words));
            else reply(ex, 500, json("error", "recognition failed (pocketsphinx exit " + exit + ")"));
        } catch (InterruptedException e) {
            reply(ex, 500, json("error", "recognition interrupted"));
        } finally {
            Files.delete(file);
        }
    }

    static String json(String key, String value) {
        return "{\"" + key + "\": \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
