// Stand-in for the IDES recognition engine's document processing. It finds the document and judges
// the image with plain measures on the luminance (Y = 0.299 R + 0.587 G + 0.114 B, 0..255):
// - Box: the background level is the median luminance of the image's outermost pixels; a pixel is
//   document when it differs from that level by more than 40. The box spans the columns (rows)
//   in which at least 5% of the pixels are document. No such column or row: no document (null).
// - FullDocumentInViewCheck: Bad when the box reaches the image edge (2 px margin).
// - BlurCheck: Bad when the variance of the 4-neighbour Laplacian inside the box is below 2000
//   (so a document needs some print: a blank card counts as blurred).
// - GlareCheck: Bad when more than 5% of the box's pixels have a luminance of 250 or more.
// - LowResolutionCheck: Bad when the box is narrower than a third of the image width and lower
//   than a third of its height.
// The document image is the box cut out of the input; the action is DONE when all checks are Good.
package com.wellenix.ides.service;

import android.graphics.Bitmap;

import com.wellenix.ides.Document;
import com.wellenix.ides.IDES;
import com.wellenix.ides.ImageQualityCheck;
import com.wellenix.ides.ImageQualityCheckState;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DocumentProcessingService {

    private static final int DOCUMENT_CONTRAST = 40;
    private static final double LINE_FRACTION = 0.05;
    private static final int EDGE_MARGIN = 2;
    private static final double BLUR_VARIANCE = 2000;
    private static final int GLARE_LUMINANCE = 250;
    private static final double GLARE_FRACTION = 0.05;

    private DocumentProcessingService() {
    }

    /** Processes an NV21 camera frame. The metadata (request details) is not used by this stand-in. */
    public static Document processDocumentImage(byte[] nv21, int width, int height, Map<String, String> metadata) {
        IDES.getLoadedProfile();
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = nv21[i] & 0xff;
        }
        int[] box = findBox(luma, width, height);
        if (box == null) {
            return null;
        }
        int boxWidth = box[2] - box[0] + 1;
        int boxHeight = box[3] - box[1] + 1;
        int[] argb = new int[boxWidth * boxHeight];
        for (int y = 0; y < boxHeight; y++) {
            for (int x = 0; x < boxWidth; x++) {
                int fx = box[0] + x;
                int fy = box[1] + y;
                int uv = width * height + (fy / 2) * width + (fx & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int l = luma[fy * width + fx];
                argb[y * boxWidth + x] = 0xff000000 | clamp(l + 1.402 * v) << 16
                        | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
            }
        }
        Bitmap image = Bitmap.createBitmap(argb, boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        return document(luma, width, height, box, image);
    }

    /** Processes a still image. The metadata (request details) is not used by this stand-in. */
    public static Document processDocumentImage(Bitmap bitmap, Map<String, String> metadata) {
        IDES.getLoadedProfile();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] luma = new int[width * height];
        bitmap.getPixels(luma, 0, width, 0, 0, width, height);
        for (int i = 0; i < luma.length; i++) {
            int c = luma[i];
            luma[i] = (int) (0.299 * (c >> 16 & 0xff) + 0.587 * (c >> 8 & 0xff) + 0.114 * (c & 0xff));
        }
        int[] box = findBox(luma, width, height);
        if (box == null) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(bitmap, box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1);
        return document(luma, width, height, box, image);
    }

    /** Returns {left, top, right, bottom} (inclusive) or null. */
    private static int[] findBox(int[] luma, int width, int height) {
        int[] border = new int[2 * (width + height)];
        int n = 0;
        for (int x = 0; x < width; x++) {
            border[n++] = luma[x];
            border[n++] = luma[(height - 1) * width + x];
        }
        for (int y = 0; y < height; y++) {
            border[n++] = luma[y * width];
            border[n++] = luma[y * width + width - 1];
        }
        Arrays.sort(border);
        int background = border[border.length / 2];
        int[] columns = new int[width];
        int[] rows = new int[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(luma[y * width + x] - background) > DOCUMENT_CONTRAST) {
                    columns[x]++;
                    rows[y]++;
                }
            }
        }
        int left = first(columns, LINE_FRACTION * height);
        int top = first(rows, LINE_FRACTION * width);
        if (left < 0 || top < 0) {
            return null;
        }
        return new int[] {left, top, last(columns, LINE_FRACTION * height), last(rows, LINE_FRACTION * width)};
    }

    private static Document document(int[] luma, int width, int height, int[] box, Bitmap image) {
        int boxWidth = box[2] - box[0] + 1;
        int boxHeight = box[3] - box[1] + 1;
        boolean cut = box[0] < EDGE_MARGIN || box[1] < EDGE_MARGIN
                || box[2] >= width - EDGE_MARGIN || box[3] >= height - EDGE_MARGIN;

        double sum = 0;
        double sumSquares = 0;
        int count = 0;
        int glare = 0;
        for (int y = box[1]; y <= box[3]; y++) {
            for (int x = box[0]; x <= box[2]; x++) {
                int i = y * width + x;
                if (luma[i] >= GLARE_LUMINANCE) {
                    glare++;
                }
                if (x > box[0] && x < box[2] && y > box[1] && y < box[3]) {
                    double laplacian = luma[i - 1] + luma[i + 1] + luma[i - width] + luma[i + width] - 4.0 * luma[i];
                    sum += laplacian;
                    sumSquares += laplacian * laplacian;
                    count++;
                }
            }
        }
        double variance = count == 0 ? 0 : sumSquares / count - (sum / count) * (sum / count);
        double glareFraction = (double) glare / (boxWidth * boxHeight);
        double widthFraction = (double) boxWidth / width;
        double heightFraction = (double) boxHeight / height;

        Map<String, ImageQualityCheck> checks = new LinkedHashMap<>();
        checks.put("FullDocumentInViewCheck", check(!cut, cut ? 1 : 0));
        checks.put("BlurCheck", check(variance >= BLUR_VARIANCE, variance));
        checks.put("GlareCheck", check(glareFraction <= GLARE_FRACTION, glareFraction));
        checks.put("LowResolutionCheck", check(widthFraction >= 1.0 / 3 || heightFraction >= 1.0 / 3,
                Math.max(widthFraction, heightFraction)));
        boolean good = true;
        for (ImageQualityCheck check : checks.values()) {
            good &= check.getState() == ImageQualityCheckState.Good;
        }
        return new Document(good ? Document.Action.DONE : Document.Action.NEED_MORE, image, checks);
    }

    private static ImageQualityCheck check(boolean good, double value) {
        return new ImageQualityCheck(good ? ImageQualityCheckState.Good : ImageQualityCheckState.Bad, value);
    }

    private static int first(int[] counts, double minimum) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= minimum) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, double minimum) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= minimum) {
                return i;
            }
        }
        return -1;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
