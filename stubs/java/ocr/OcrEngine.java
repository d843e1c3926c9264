// Stand-in for an on-device OCR engine (none can be had here): hands the image to Debian's
// `tesseract` command (package tesseract-ocr) and returns the non-empty lines it recognised.
package ocr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OcrEngine {

    public static List<String> recognize(File image) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout").redirectErrorStream(false).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("tesseract failed");
        }
        return lines;
    }
}
