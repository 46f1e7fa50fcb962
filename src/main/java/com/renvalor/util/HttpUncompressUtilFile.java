/*
 * Decompresses an HTTP payload in one of many formats straight into the file at filePath instead
 * of into memory, so every method returns null once the copy ends. Each format method wraps the
 * incoming stream in a matching decoder and copies it through a small buffer. It calls checkSize
 * on every chunk, so the running byte count is held to the heap rule that MemorySizeValidator
 * enforces. Archive formats (ZIP, TAR, TGZ) have each entry's bytes written one after another into
 * the single output file. Any failure is logged and rethrown as IllegalStateException, with text
 * from ContentEncoding.getMessage for that format.
 */
package com.renvalor.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance writes to one fixed path, and most methods open it in append mode, so repeated
 * calls on the same instance add to what earlier calls wrote.
 */
public class HttpUncompressUtilFile implements HttpUncompressUtil {
    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);
    private String filePath;

    /**
     * FileUtil.createParentDirectory is called once here, before any method opens filePath for
     * writing.
     */
    public HttpUncompressUtilFile(String filePath) {
        this.filePath = filePath;
        FileUtil.createParentDirectory(this.filePath);
    }

    /**
     * Adds the chunk length to the running total and returns the new total. The test repeats the
     * 1.5x rule in MemorySizeValidator.validate, so validate is reached only when it will throw,
     * and it reports the size as a compressed file. Example: with a 1024 MB heap, totals up to
     * about 682 MB pass, but a chunk that takes the total to 700 MB gives 1050 > 1024 and stops
     * the copy mid-stream.
     */
    private static long checkSize(long written, int len) {
        long total = written + len;
        if (total * 1.5f > MemorySizeValidator.getMemorySize()) {
            MemorySizeValidator.validate(total, true);
        }
        return total;
    }

    /**
     * Shared copier for decoders built by an InputStreamCompressor. The factory runs inside the
     * try, so both the decoding stream and the output file are closed on every path. The file is
     * always opened for append. Only IOException is converted; runtime exceptions from the factory
     * or the stream propagate unchanged.
     */
    public byte[] uncompress(InputStream iStream, InputStreamCompressor compressor, ContentEncoding ce) {
        try (InputStream compressedStream = compressor.getInputStream(iStream);
                FileOutputStream out = new FileOutputStream(filePath, true)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = compressedStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
            // The IOException text is folded into the message for ce, and the original exception
            // is only logged, not attached as the cause.
            String message = ContentEncoding.getMessage(ce, e.getMessage());
            throw new IllegalStateException(message);
        }

        // The output lives in filePath, so callers get null on success.
        return null;
    }

    @Override
    public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
        // With isContentAppend false, the file is truncated as soon as this stream opens, even if
        // the archive later turns out to be invalid.
        try (ZipInputStream zis = new ZipInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream zos = new FileOutputStream(filePath, isContentAppend)) {
            s_logger.info("uncompressed zip file path: " + filePath);
            LocalFileHeader localFileHeader;
            // Set only after a non-directory entry has been copied, so an archive with no entries
            // or only directories leaves it false and fails below.
            boolean isZip = false;
            int readLen = -1;
            // The total runs across all entries, so the memory rule applies to the combined
            // output, not to each entry.
            long written = 0;
            byte[] buff = new byte[4096];
            // all file entries are written one after another into the same output file
            while ((localFileHeader = zis.getNextEntry()) != null) {
                // Directory entries have no data to copy and do not count as proof of a ZIP.
                if (localFileHeader.isDirectory()) {
                    continue;
                } else {
                    while ((readLen = zis.read(buff)) != -1) {
                        written = checkSize(written, readLen);
                        zos.write(buff, 0, readLen);
                    }
                    isZip = true;
                }
            }
            // Thrown inside the try, so the catch below rewraps it with the ZIP message.
            if (!isZip) {
                throw new IllegalStateException("Not in ZIP format");
            }

            s_logger.info("File uncompressed successfully!");
        } catch (Exception e) {
            // Catches Exception, not just IOException, so checkSize's memory error and the format
            // check are also reported through ContentEncoding.getMessage(ZIP, ...), with their
            // original text passed in.
            s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.ZIP, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        // The JDK decoder reads the GZIP header in its constructor, so a non-GZIP stream fails
        // here, before the output file is opened.
        try (GZIPInputStream gis = new GZIPInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            // The count is per call only: bytes already in the appended file from earlier calls
            // are not counted.
            long written = 0;
            while ((len = gis.read(buffer)) != -1) {
                // checkSize runs before the write, so the chunk that crosses the limit is never
                // written, while the bytes before it stay in the file.
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            s_logger.error("Failed to uncompress GZ format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.GZ, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompress7Zip(InputStream iStream) {
        // Delegates 7-Zip decoding to HttpUncompressUtilMemory.openDecompressedStream and copies
        // whatever stream it returns into filePath through uncompress, so its IOExceptions get the
        // SEVEN_ZIP message.
        return uncompress(iStream, in -> new HttpUncompressUtilMemory().openDecompressedStream(ContentEncoding.SEVEN_ZIP, in, true), ContentEncoding.SEVEN_ZIP);
    }

    /**
     * XZ, Z, LZMA, DEFLATE, Snappy, LZ4, BZip2 and ZSTD below all follow the GZ pattern with a
     * Commons Compress decoder; only the decoder class and the ContentEncoding used for the error
     * message differ.
     */
    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try (XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = xzis.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            s_logger.error("Failed to uncompress XZ format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.XZ, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressZ(InputStream iStream) {
        // ZCompressorInputStream decodes Unix compress (LZW) data.
        try (ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = zis.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        }catch (Exception e) {
            s_logger.error("Failed to uncompress Z format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.Z, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try (LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = lzmais.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch(Exception e) {
            s_logger.error("Failed to uncompress LZMA format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.LZMA, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try (DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = deflateis.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch(Exception e) {
            s_logger.error("Failed to uncompress Deflate format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        // Expects the framed Snappy format rather than raw Snappy blocks.
        try (FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = szis.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch(Exception e) {
            s_logger.error("Failed to uncompress Snappy format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        // Likewise expects the LZ4 frame format, not raw LZ4 blocks.
        try (FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = lz4is.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        } catch(Exception e) {
            s_logger.error("Failed to uncompress LZ4 format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.LZ4, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        // The BZip2 decoder checks the stream signature when it is constructed, so bad input fails
        // before the output file opens.
        try (BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = bz2is.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        }  catch(Exception e) {
            s_logger.error("Failed to uncompress BZip2 format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.BZ2, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try (ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {

            byte[] buffer = new byte[1024];
            int len;
            long written = 0;
            while ((len = zstdis.read(buffer)) != -1) {
                written = checkSize(written, len);
                out.write(buffer, 0, len);
            }
        }  catch(Exception e) {
            s_logger.error("Failed to uncompress ZSTD format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, e.getMessage());
            throw new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        // Every entry is visited, whatever its type; read returns -1 at the end of each entry's
        // data, so entries without data add nothing.
        try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {
            byte[] buffer = new byte[1024];
            // Used only to detect the end of the archive; entry names and types are not inspected.
            TarArchiveEntry entry = null;
            long written = 0;
            // all entries are written one after another into the same output file
            while ((entry = tis.getNextEntry()) != null) {
                int len;
                while ((len = tis.read(buffer)) != -1) {
                    written = checkSize(written, len);
                    out.write(buffer, 0, len);
                }
            }
        } catch(Exception e) {
            s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.TAR, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        // Gzip is decoded first and the tar reader sits on top of it; try-with-resources closes
        // out, then tarIn, then gzipIn.
        try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
            //true = append to file, false = overwrite
            FileOutputStream out = new FileOutputStream(filePath, true)) {
            byte[] buffer = new byte[1024];
            TarArchiveEntry entry = null;
            // Cumulative across entries, as in the ZIP path.
            long written = 0;
            // all entries are written one after another into the same output file
            while ((entry = tarIn.getNextEntry()) != null) {
                int len;
                while ((len = tarIn.read(buffer)) != -1) {
                    written = checkSize(written, len);
                    out.write(buffer, 0, len);
                }
            }
        }  catch(Exception e) {
            s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
            String message = ContentEncoding.getMessage(ContentEncoding.TGZ, e.getMessage());
            throw  new IllegalStateException(message);
        }
        return null;
    }

    /**
     * Factory that wraps a raw stream in a decoder and may throw IOException, so uncompress can
     * treat any decoder the same way; uncompress7Zip supplies one as a lambda.
     */
    @FunctionalInterface
    public interface InputStreamCompressor {
        InputStream getInputStream(InputStream in) throws IOException;
    }
}
