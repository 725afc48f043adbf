/*
 * Example: plays the part of the viewer's web service, which is not in this project. It runs the
 * format 2.0 init buildup on a platform data set held by the Context stand-in, and prints the
 * result as JSON, or the failure's message.
 * Usage: InitBuildupExample <data set file> <request file>
 */
package example;

import com.lanvebex.delviewerservicesutils.DELWebViewerHelperV2;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import matrix.db.Context;

public class InitBuildupExample {

    public static void main(String[] args) {
        try {
            Context context = new Context(args[0]);
            String request = Files.readString(Path.of(args[1]));
            Map<String, Object> buildupData = DELWebViewerHelperV2.getInitBuildupDataV2(context, "example-session", request, Boolean.TRUE,
                    Map.of(DELWebViewerHelperV2.OPERATIONOCC, 500));
            Json.createWriterFactory(Map.of(JsonGenerator.PRETTY_PRINTING, true)).createWriter(System.out)
                    .write(Json.createObjectBuilder(buildupData).build());
            System.out.println();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
