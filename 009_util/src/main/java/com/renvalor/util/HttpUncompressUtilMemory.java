package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class HttpUncompressUtilMemory implements HttpUncompressUtil {
	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

	public byte[] uncompress(InputStream iStream, InputStreamCompressor compressor, ContentEncoding ce) {
		try (InputStream compressedStream = compressor.getInputStream(iStream);
				ByteArrayOutputStream out = new ByteArrayOutputStream();) {
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = compressedStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			return out.toByteArray();
		} catch (IOException e) {
			s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ce, e.getMessage());
			throw new IllegalStateException(message);
		}
	}

	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		try (ZipInputStream zis = new ZipInputStream(iStream);
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			s_logger.info("zip file..");
			ZipEntry ze;
			byte[] buffer = new byte[8 * 1024];
			while ((ze = zis.getNextEntry()) != null) {

				if (ze.isDirectory()) {
					continue;
				}
				int len;
				while ((len = zis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				zis.closeEntry();
			}

			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		return uncompress(iStream, GZIPInputStream::new, ContentEncoding.GZ);
	}

	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		return uncompress(iStream, XZCompressorInputStream::new, ContentEncoding.XZ);
	}

	@Override
	public byte[] uncompressZ(InputStream iStream) {
		return uncompress(iStream, ZCompressorInputStream::new, ContentEncoding.Z);
	}

	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		return uncompress(iStream, LZMACompressorInputStream::new, ContentEncoding.LZMA);
	}

	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		return uncompress(iStream, DeflateCompressorInputStream::new, ContentEncoding.DEFLATE);
	}

	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		return uncompress(iStream, FramedSnappyCompressorInputStream::new, ContentEncoding.SNAPPY);
	}

	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		return uncompress(iStream, FramedLZ4CompressorInputStream::new, ContentEncoding.LZ4);
	}

	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		return uncompress(iStream, BZip2CompressorInputStream::new, ContentEncoding.BZ2);
	}

	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		return uncompress(iStream, ZstdCompressorInputStream::new, ContentEncoding.ZSTD);
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8 * 1024];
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
			return null;
		}
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
				TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {

			byte[] buffer = new byte[8 * 1024];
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
			return null;
		}
	}

	@FunctionalInterface
	public interface InputStreamCompressor {
		InputStream getInputStream(InputStream in) throws IOException;
	}
}
