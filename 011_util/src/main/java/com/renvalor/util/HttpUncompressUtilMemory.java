package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
 * The uncompress util to get content , will use memory byte array to hold the
 * content.
 * 
 *
 */
public class HttpUncompressUtilMemory implements HttpUncompressUtil {

    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

    @Override
    public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
        try (ZipInputStream zis = new ZipInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            s_logger.info("zip file..");
            ZipEntry ze = zis.getNextEntry();
            byte[] buffer = new byte[1024];
            while (ze != null) {
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                ze = zis.getNextEntry();
            }
            out.close();
            zis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        try (GZIPInputStream gis = new GZIPInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = gis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.close();
            gis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress GZ format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try (XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = xzis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            xzis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress XZ format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressZ(InputStream iStream) {
        try (ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = zis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            zis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress Z format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try (LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = lzmais.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            lzmais.close();

            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress LZMA format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try (DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = deflateis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            deflateis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress Deflate format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        try (FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = szis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            szis.close();

            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress Snappy format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        try (FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = lz4is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            lz4is.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress LZ4 format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        try (BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bz2is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            bz2is.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress BZip2 format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try (ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {

            byte[] buffer = new byte[1024];
            int len;
            while ((len = zstdis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            zstdis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress ZSTD format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {
            byte[] buffer = new byte[1024];
            TarArchiveEntry entry = null;
            while ((entry = tis.getNextEntry()) != null) {
                int len;
                while ((len = tis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.close();
            tis.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
                TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
                ByteArrayOutputStream out = new ByteArrayOutputStream();) {

            byte[] buffer = new byte[1024];
            TarArchiveEntry entry = null;
            while ((entry = tarIn.getNextEntry()) != null) {
                int len;
                while ((len = tarIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            out.close();
            tarIn.close();
            return out.toByteArray();
        } catch (Exception e) {
            s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

}
