// Stand-in (stubs/): on-device OCR (Google ML Kit text recognition), done by Debian's tesseract.
package ro.alrezo.pdfviewer.stubs;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.google.mlkit.vision.text.Text;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Runs Debian's tesseract on a Bitmap and rebuilds ML Kit's Text (blocks = tesseract paragraphs, lines, words). */
final class TesseractOcr {

  /**
   * Works on the bitmap exactly as stored, since no rotation is passed in, whereas ML Kit rotates
   * the image by the InputImage's rotationDegrees before recognising text.
   */
  static Text recognize(Bitmap bmp) throws IOException, InterruptedException {
    int w = bmp.getWidth(), h = bmp.getHeight();
    int[] px = new int[w * h];
    bmp.getPixels(px, 0, w, 0, 0, w, h);
    Path img = Files.createTempFile("ocr", ".pgm");            // binary PGM: no ImageIO/AWT needed
    try {
      byte[] pgm = new byte[w * h];                             // 8-bit grey, alpha flattened onto white
      for (int i = 0; i < pgm.length; i++) {
        int c = px[i], a = c >>> 24, y = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
        pgm[i] = (byte) (255 - (255 - y) * a / 255);
      }
      try (OutputStream o = Files.newOutputStream(img)) {
        o.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII)); o.write(pgm);
      }
      ProcessBuilder pb = new ProcessBuilder("tesseract", img.toString(), "stdout", "-l", "ron+eng", "tsv");
      pb.environment().put("OMP_THREAD_LIMIT", "1");
      pb.redirectError(ProcessBuilder.Redirect.DISCARD);
      Process p = pb.start();
      String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0) throw new IOException("tesseract exit " + p.exitValue());
      return parseTsv(tsv);
    } finally { Files.deleteIfExists(img); }
  }

  /** TSV cols: level page block par line word left top width height conf text. */
  static Text parseTsv(String tsv) {
    Map<String, Rect> parBox = new LinkedHashMap<>(), lineBox = new LinkedHashMap<>();
    Map<String, List<String>> lineWords = new LinkedHashMap<>();
    Map<String, List<Text.Element>> lineEls = new LinkedHashMap<>();
    Map<String, float[]> lineConf = new HashMap<>();
    for (String row : tsv.split("\n")) {
      String[] f = row.split("\t", -1);
      if (f.length < 12 || !f[0].matches("\\d+")) continue;
      int level = Integer.parseInt(f[0]);
      String par = f[2] + "." + f[3], line = par + "." + f[4];
      int l = Integer.parseInt(f[6]), t = Integer.parseInt(f[7]);
      Rect r = new Rect(l, t, l + Integer.parseInt(f[8]), t + Integer.parseInt(f[9]));
      if (level == 3) parBox.put(par, r);
      else if (level == 4) lineBox.put(line, r);
      else if (level == 5 && !f[11].isBlank()) {
        float conf = Float.parseFloat(f[10]) / 100f;
        lineWords.computeIfAbsent(line, k -> new ArrayList<>()).add(f[11]);
        lineEls.computeIfAbsent(line, k -> new ArrayList<>())
            .add(new Text.Element(f[11], r, corners(r), "und", null, conf, 0f, Collections.emptyList()));
        float[] c = lineConf.computeIfAbsent(line, k -> new float[2]); c[0] += conf; c[1]++;
      }
    }
    Map<String, List<Text.Line>> parLines = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> e : lineWords.entrySet()) {
      String key = e.getKey(), par = key.substring(0, key.lastIndexOf('.'));
      Rect r = lineBox.get(key); float[] c = lineConf.get(key);
      parLines.computeIfAbsent(par, k -> new ArrayList<>()).add(new Text.Line(String.join(" ", e.getValue()), r, corners(r),
          "und", null, lineEls.get(key), c[0] / c[1], 0f));
    }
    List<Text.TextBlock> blocks = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    for (Map.Entry<String, List<Text.Line>> e : parLines.entrySet()) {
      StringBuilder sb = new StringBuilder();
      for (Text.Line ln : e.getValue()) sb.append(sb.length() == 0 ? "" : "\n").append(ln.getText());
      Rect r = parBox.get(e.getKey());
      blocks.add(new Text.TextBlock(sb.toString(), r, corners(r), "und", null, e.getValue()));
      all.append(all.length() == 0 ? "" : "\n").append(sb);
    }
    return new Text(all.toString(), blocks);
  }

  private static List<Point> corners(Rect r) {
    return Arrays.asList(new Point(r.left, r.top), new Point(r.right, r.top), new Point(r.right, r.bottom), new Point(r.left, r.bottom));
  }
}
