/*
 * Stand-in for org.jmrtd.jj2000.JJ2000Decoder of JMRTD's separate "jj2000" module, which no Maven
 * repository serves. It runs the decoding chain of JJ2000 (edu.ucar:jj2000, the jj2000.j2k.*
 * decoder) on a JPEG 2000 file (JP2) or code stream (J2K).
 */
package org.jmrtd.jj2000;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import colorspace.ColorSpace;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public class JJ2000Decoder {

    public static Bitmap decode(InputStream inputStream) throws IOException {
        try {
            return toBitmap(decodeImage(inputStream));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not decode JPEG 2000 image", e);
        }
    }

    /** The chain of jj2000.j2k.decoder.Decoder#run, with its default parameters. */
    private static BlkImgDataSrc decodeImage(InputStream inputStream) throws Exception {
        ParameterList defaults = new ParameterList();
        for (String[] parameter : Decoder.getAllParameters()) {
            if (parameter[3] != null) {
                defaults.put(parameter[0], parameter[3]);
            }
        }
        ParameterList parameters = new ParameterList(defaults);
        ISRandomAccessIO in = new ISRandomAccessIO(inputStream);
        FileFormatReader fileFormat = new FileFormatReader(in);
        fileFormat.readFileFormat();
        if (fileFormat.JP2FFUsed) {
            in.seek(fileFormat.getFirstCodeStreamPos());
        }
        HeaderInfo headerInfo = new HeaderInfo();
        HeaderDecoder header = new HeaderDecoder(in, parameters, headerInfo);
        DecoderSpecs specs = header.getDecoderSpecs();
        int[] depth = new int[header.getNumComps()];
        for (int c = 0; c < depth.length; c++) {
            depth[c] = header.getOriginalBitDepth(c);
        }
        BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, headerInfo);
        InverseWT inverseWT = InverseWT.createInstance(header.createDequantizer(
                header.createROIDeScaler(header.createEntropyDecoder(reader, parameters), parameters, specs), depth, specs), specs);
        inverseWT.setImgResLevel(reader.getImgRes());
        BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(inverseWT, 0), specs, depth, parameters);
        if (fileFormat.JP2FFUsed) {
            ColorSpace colorSpace = new ColorSpace(in, header, parameters);
            image = header.createChannelDefinitionMapper(image, colorSpace);
            image = header.createResampler(image, colorSpace);
            image = header.createPalettizedColorSpaceMapper(image, colorSpace);
            image = header.createColorSpaceMapper(image, colorSpace);
        }
        return image;
    }

    /** Tile by tile; one component is grey, the first three are red, green and blue. */
    private static Bitmap toBitmap(BlkImgDataSrc image) {
        int width = image.getImgWidth();
        int height = image.getImgHeight();
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFF000000);
        int components = image.getNumComps() >= 3 ? 3 : 1;
        Coord tiles = image.getNumTiles(null);
        DataBlkInt block = new DataBlkInt();
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                for (int c = 0; c < components; c++) {
                    block.ulx = 0;
                    block.uly = 0;
                    block.w = image.getTileCompWidth(image.getTileIdx(), c);
                    block.h = image.getTileCompHeight(image.getTileIdx(), c);
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    int x0 = image.getCompULX(c) - image.getImgULX();
                    int y0 = image.getCompULY(c) - image.getImgULY();
                    int fixedPoint = image.getFixedPoint(c);
                    int rangeBits = image.getNomRangeBits(c);
                    int max = (1 << rangeBits) - 1;
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            int value = (block.data[block.offset + y * block.scanw + x] >> fixedPoint) + (1 << (rangeBits - 1));
                            value = Math.max(0, Math.min(max, value));
                            value = rangeBits > 8 ? value >> (rangeBits - 8) : value << (8 - rangeBits);
                            pixels[(y0 + y) * width + x0 + x] |= components == 1 ? value * 0x010101 : value << (16 - 8 * c);
                        }
                    }
                }
            }
        }
        return new Bitmap(pixels, width, height);
    }
}
