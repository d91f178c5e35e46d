// Stand-in for the Sunmi scan SDK's ImageScanner (not served by any registry): decodes
// a grey Y800 frame with ZXing (PlanarYUVLuminanceSource + HybridBinarizer + MultiFormatReader).
// setConfig(symbology, config, value) understands config 0 (enable/disable a symbology,
// symbology 0 = all) and 512 (value != 0: return every code in the frame, else only one);
// other configs (densities etc.) have no ZXing meaning and are ignored.
// Symbology numbers follow ZBar; numbers without a ZXing reader are accepted and ignored.
package com.sunmi.scan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every mapped format starts out enabled, and setConfig only adds or removes entries of FORMATS,
 * so a symbology number with no mapping changes nothing. scanImage clears the previous results
 * first, so after a skipped scan (bad frame or nothing enabled) or a failed decode, getResults
 * returns an empty list. Each Symbol's type comes from typeOf, which walks FORMATS in reverse and
 * gives 0 for a format the map does not contain.
 */
public class ImageScanner {
    private static final int CFG_ENABLE = 0;
    private static final int CFG_MULTIPLE = 512;

    /** ZBar symbology number to ZXing format. */
    private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<Integer, BarcodeFormat>();
    static {
        FORMATS.put(8, BarcodeFormat.EAN_8);
        FORMATS.put(9, BarcodeFormat.UPC_E);
        FORMATS.put(12, BarcodeFormat.UPC_A);
        FORMATS.put(13, BarcodeFormat.EAN_13);
        FORMATS.put(25, BarcodeFormat.ITF);
        FORMATS.put(34, BarcodeFormat.RSS_14);
        FORMATS.put(35, BarcodeFormat.RSS_EXPANDED);
        FORMATS.put(38, BarcodeFormat.CODABAR);
        FORMATS.put(39, BarcodeFormat.CODE_39);
        FORMATS.put(57, BarcodeFormat.PDF_417);
        FORMATS.put(64, BarcodeFormat.QR_CODE);
        FORMATS.put(93, BarcodeFormat.CODE_93);
        FORMATS.put(128, BarcodeFormat.CODE_128);
    }

    private final Set<BarcodeFormat> enabled = EnumSet.copyOf(FORMATS.values());
    private boolean multiple;
    private List<Symbol> results = Collections.emptyList();

    public void setConfig(int symbology, int config, int value) {
        if (config == CFG_ENABLE) {
            if (symbology == 0) {
                if (value != 0) {
                    enabled.addAll(FORMATS.values());
                } else {
                    enabled.clear();
                }
            } else {
                BarcodeFormat f = FORMATS.get(symbology);
                if (f != null) {
                    if (value != 0) {
                        enabled.add(f);
                    } else {
                        enabled.remove(f);
                    }
                }
            }
        } else if (config == CFG_MULTIPLE) {
            multiple = value != 0;
        }
    }

    /** Returns the number of codes found; they are then available from getResults(). */
    public int scanImage(Image image) {
        results = Collections.emptyList();
        byte[] data = image.getData();
        int w = image.getWidth();
        int h = image.getHeight();
        if (data == null || w <= 0 || h <= 0 || data.length < (long) w * h || enabled.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(enabled));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)));
        MultiFormatReader reader = new MultiFormatReader();
        Result[] found;
        try {
            if (multiple) {
                found = new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints);
            } else {
                found = new Result[] {reader.decode(bitmap, hints)};
            }
        } catch (ReaderException e) {
            return 0;
        }
        List<Symbol> list = new ArrayList<Symbol>(found.length);
        for (Result r : found) {
            list.add(new Symbol(r.getText(), r.getBarcodeFormat().name(), typeOf(r.getBarcodeFormat())));
        }
        results = Collections.unmodifiableList(list);
        return list.size();
    }

    public List<Symbol> getResults() {
        return results;
    }

    private static int typeOf(BarcodeFormat format) {
        for (Map.Entry<Integer, BarcodeFormat> e : FORMATS.entrySet()) {
            if (e.getValue() == format) {
                return e.getKey();
            }
        }
        return 0;
    }
}
