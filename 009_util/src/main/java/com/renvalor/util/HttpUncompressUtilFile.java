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

public class HttpUncompressUtilFile implements HttpUncompressUtil {
	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);
	private String filePath;

	public HttpUncompressUtilFile(String filePath) {
		this.filePath = filePath;
		FileUtil.createParentDirectory(filePath);
	}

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
			String message = ContentEncoding.getMessage(ce, e.getMessage());
			throw new IllegalStateException(message);
		}

		return null;
	}

	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		try (FileOutputStream zos = new FileOutputStream(filePath, isContentAppend);
				ZipInputStream zis = new ZipInputStream(iStream)) {
			s_logger.info("uncompressed zip file path: " + filePath);

			boolean isZip = false;
			LocalFileHeader localFileHeader;
			int readLen = -1;
			byte[] buff = new byte[8 * 1024];

			while ((localFileHeader = zis.getNextEntry()) != null) {
				if (localFileHeader.isDirectory())
					continue;

				while ((readLen = zis.read(buff)) != -1) {
					zos.write(buff, 0, readLen);
				}

				isZip = true;
			}
			
			if(!isZip) {
				throw new IllegalStateException("Not in ZIP format");
			}

			s_logger.info("File uncompressed successfully!");
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.ZIP, e.getMessage());
			throw new IllegalStateException(message);
		}

		return null;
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
		try (FileOutputStream out = new FileOutputStream(filePath, true);
				TarArchiveInputStream tis = new TarArchiveInputStream(iStream)) {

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

		} catch (Exception e) {
			s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TAR, e.getMessage());
			throw new IllegalStateException(message);
		}

		return null;
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		try (FileOutputStream out = new FileOutputStream(filePath, true);
				GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
				TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {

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
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TGZ, e.getMessage());
			throw new IllegalStateException(message);
		}

		return null;
	}

	@FunctionalInterface
	public interface InputStreamCompressor {
		InputStream getInputStream(InputStream in) throws IOException;
	}
}
