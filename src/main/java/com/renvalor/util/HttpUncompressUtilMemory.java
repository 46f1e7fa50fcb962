/*
 * Decompresses uploaded payloads into memory, in two ways: the uncompressX methods return the
 * whole content as a byte array, and openDecompressedStream returns a stream to read it from. For
 * archive formats, both ways skip directory entries and join the data of the remaining entries in
 * archive order. Every loop that buffers output calls checkSize before writing, so an oversized
 * expansion stops part-way. Failures are logged and rethrown as IllegalStateException with a
 * message from ContentEncoding.getMessage. Because SevenZFile needs a file on disk, 7z input is
 * first copied to a temp file under the upload folder plus "-temp", which is deleted afterwards.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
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
  
	/**
	 * Called before len more bytes are held in memory: once the bytes held would pass the heap
	 * limit that HttpUncompressUtilFile applies too, MemorySizeValidator.validate throws, so an
	 * oversized expansion stops part-way.
	 */
	private static void checkSize(long held, int len) {
		// held + len is the size after the coming write, and it is scaled by 1.5 before the
		// comparison; with a 1,000 MB limit and 600 MB held, 600 × 1.5 = 900 makes no call, while
		// 700 MB held gives 1,050 and validate runs with the total.
		if ((held + len) * 1.5f > MemorySizeValidator.getMemorySize()) {
			MemorySizeValidator.validate(held + len, true);
		}
	}

	/**
	 * Wraps iStream in the decoder for the format and returns it; the caller reads and closes it.
	 * GZ and PIGZ share one decoder, and TGZ and TAR_GZ share another. The archive cases return
	 * the wrappers below, so reading the result yields the entries' contents back to back.
	 */
	public InputStream openDecompressedStream(ContentEncoding contentEncoding, InputStream iStream, boolean isContentAppend) throws IOException {
		try {
			switch (contentEncoding) {
				case ZIP:
					return new ZipContentInputStream(iStream);
				case TAR:
					return new TarContentInputStream(iStream);
				case GZ:
				case PIGZ:
					return new GZIPInputStream(iStream);
				case TGZ:
				case TAR_GZ:
					return new TarContentInputStream(new GzipCompressorInputStream(iStream));
				case SEVEN_ZIP:
					return new SevenZContentInputStream(iStream);
				case XZ:
					return new XZCompressorInputStream(iStream);
				case Z:
					return new ZCompressorInputStream(iStream);
				case LZMA:
					return new LZMACompressorInputStream(iStream);
				case DEFLATE:
					return new DeflateCompressorInputStream(iStream);
				case SNAPPY:
					return new FramedSnappyCompressorInputStream(iStream);
				case LZ4:
					return new FramedLZ4CompressorInputStream(iStream);
				case BZ2:
					return new BZip2CompressorInputStream(iStream);
				case ZSTD:
					return new ZstdCompressorInputStream(iStream);
				default:
					throw new IllegalArgumentException(contentEncoding + " format not supported yet. We support only " + ContentEncoding.getSupportedEncodings() + " formats.");
			}
		} catch (IOException e) {
			// An IOException passes through unchanged so that the caller can wrap it with its own
			// format message. Any other exception, including the IllegalArgumentException from the
			// default branch, is turned into an IllegalStateException here.
			throw e;
		} catch (Exception e) {
			String message = ContentEncoding.getMessage(contentEncoding, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Reads a stream that is already decoding until its end and returns every byte. The caller
	 * still owns iStream and closes it. Only IOException is converted; exceptions thrown by
	 * checkSize pass through.
	 */
	public byte[] uncompress(InputStream iStream, ContentEncoding ce) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = iStream.read(buffer)) != -1) {
				// out.size() is the count held so far, so the limit covers the whole output, not
				// one buffer.
				checkSize(out.size(), len);
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ce, e.getMessage());
			throw new IllegalStateException(message);
		}
	}

	/**
	 * The compressor builds the decoding stream, for example GZIPInputStream::new, and the try
	 * closes that stream here. An IOException thrown while building it, such as a bad header, is
	 * converted in the same way as a read failure.
	 */
	public byte[] uncompress(InputStream iStream, InputStreamCompressor compressor, ContentEncoding ce) {
		try (InputStream compressedStream = compressor.getInputStream(iStream);
				ByteArrayOutputStream out = new ByteArrayOutputStream();) {
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = compressedStream.read(buffer)) != -1) {
				checkSize(out.size(), len);
				out.write(buffer, 0, len);
			}

			return out.toByteArray();
		} catch (IOException e) {
			s_logger.error("Failed to uncompress format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ce, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// Zip file --------------------------------------------------------
	
	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		// Uses java.util.zip rather than zip4j. Unlike HttpUncompressUtilFile, an archive with no
		// file entries gives an empty array instead of an error.
		try (ZipInputStream zis = new ZipInputStream(iStream); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			s_logger.info("zip file..");
			byte[] buffer = new byte[8192];
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}
				int len;
				while ((len = zis.read(buffer)) != -1) {
					// The total runs across all entries, so the limit applies to their combined
					// size.
					checkSize(out.size(), len);
					out.write(buffer, 0, len);
				}
				// Done after an entry's data runs out, before getNextEntry moves the stream to the
				// next header.
				zis.closeEntry();
			}
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.ZIP, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Shows the data of every file entry as one continuous stream. entryOpen is true while an
	 * entry with data may remain; false means the archive is exhausted.
	 */
	private static class ZipContentInputStream extends InputStream {
		private final ZipInputStream zis;
		private boolean entryOpen;
		
		ZipContentInputStream(InputStream in) throws IOException {
			zis = new ZipInputStream(in);
			// Moves to the first file entry before any read. An archive without files therefore
			// returns -1 on the first read, and a malformed header fails inside
			// openDecompressedStream.
			advanceToNextFile();
		}
		
		private void advanceToNextFile() throws IOException {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					entryOpen = true;
					return;
				}
				zis.closeEntry();
			}
			entryOpen = false;
		}
		
		@Override
		public int read() throws IOException {
			byte[] single = new byte[1];
			int n = read(single, 0, 1);
			// The mask maps the signed byte to 0–255, so a byte of value 0xFF is not mistaken for
			// the end marker -1.
			return n == -1 ? -1 : (single[0] & 0xFF);
		}
		
		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			if (!entryOpen) {
				return -1;
			}
			int n = zis.read(buffer, off, len);
			// Here -1 only ends the current entry. The loop steps over entries, including empty
			// ones that return -1 at once, until one yields data or no entries are left.
			while (n == -1) {
				zis.closeEntry();
				advanceToNextFile();
				if (!entryOpen) {
					return -1;
				}
				n = zis.read(buffer, off, len);
			}
			return n;
		}
		
		@Override
		public void close() throws IOException {
			zis.close();
		}
	}
	
	// GZ file --------------------------------------------------------
	
	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		// The GZIPInputStream constructor reads the gzip header, so a payload that is not gzip
		// fails before any data is read and is caught below. An IllegalStateException from
		// uncompress is also caught there, and its message passes through getMessage again with
		// GZ.
		try (GZIPInputStream i = new GZIPInputStream(iStream)) {
			return uncompress(i, ContentEncoding.GZ);
		} catch (Exception e) {
			s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.GZ, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// 7Zip file --------------------------------------------------------
	
	private static class SevenZContentInputStream extends InputStream {
		/**
		 * tempFile holds the copied input until close deletes it. closed makes close run only once
		 * and makes later reads return -1.
		 */
		private final Path tempFile;
		private final SevenZFile sevenZFile;
		private boolean entryOpen;
		private boolean closed;
		
		SevenZContentInputStream(InputStream in) throws IOException {
			String tempFilePath  = FileUtil.getUploadDir();			
			Path tempDir = Paths.get(tempFilePath + "-temp");
			if (!Files.exists(tempDir)) {
				Files.createDirectories(tempDir);
			}
			String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
			this.tempFile = tempDir.resolve(tempFileName);
			// The whole input is copied to disk before anything is decoded, because SevenZFile
			// works on a file, not a stream.
			Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
			this.sevenZFile = new SevenZFile(tempFile.toFile());
			// Moves to the first file entry so the first read has data; getNextEntry on SevenZFile
			// also makes that entry the source of read.
			advanceToNextFile();
		}
		
		private void advanceToNextFile() throws IOException {
			SevenZArchiveEntry entry;
			while ((entry = sevenZFile.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					entryOpen = true;
					return;
				}
			}
			entryOpen = false;
		}
		
		@Override
		public int read() throws IOException {
			byte[] single = new byte[1];
			int n = read(single, 0, 1);
			return n == -1 ? -1 : (single[0] & 0xFF);
		}
		
		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			if (closed || !entryOpen) {
				return -1;
			}
			// A zero-length request returns 0 rather than -1, so it is not taken for the end of
			// the data.
			if (len == 0) {
				return 0;
			}
			// SevenZFile.read fills an array from index 0, so a sub-range request reads into a
			// scratch array of len bytes and copies it to off. For example, off 10 and len 100 on
			// a 4096-byte buffer reads into a new 100-byte array, then copies n bytes to
			// buffer[10].
			byte[] readBuffer = (off == 0 && len == buffer.length) ? buffer : new byte[len];
			int n = sevenZFile.read(readBuffer);
			// 0 or -1 is taken as the end of the current entry. Because len is positive here, 0
			// cannot be a normal partial read.
			while (n <= 0) {
				advanceToNextFile();
				if (!entryOpen) {
					return -1;
				}
				n = sevenZFile.read(readBuffer);
			}
			if (readBuffer != buffer) {
				System.arraycopy(readBuffer, 0, buffer, off, n);
			}
			return n;
		}
		
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			// Set before closing, so a second close returns at once and does not try to delete the
			// file again.
			closed = true;
			try {
				sevenZFile.close();
			} finally {
				// The delete runs even if sevenZFile.close throws. A failed delete is only logged,
				// so the exception from close, if any, is the one that propagates.
				try {
					Files.deleteIfExists(tempFile);
				} catch (IOException e) {
					s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(e));
				}
			}
		}
	}
	
	@Override
	public byte[] uncompress7Zip(InputStream iStream) {
		// Stays null until the path is resolved, so the finally block deletes only a file this
		// call may have created.
		Path tempFile = null;
		try {
			String tempFilePath  = FileUtil.getUploadDir();			
			Path tempDir = Paths.get(tempFilePath + "-temp");
			if (!Files.exists(tempDir)) {
				Files.createDirectories(tempDir);
			}
			String tempFileName = "temp-" + System.currentTimeMillis() + ".7z";
			tempFile = tempDir.resolve(tempFileName);
			Files.copy(iStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
			// The inner try closes the SevenZFile before the outer finally deletes the temp file
			// it reads.
			try (SevenZFile sevenZFile = new SevenZFile(tempFile.toFile());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				SevenZArchiveEntry entry;
			  while ((entry = sevenZFile.getNextEntry()) != null) {
			  	if (entry.isDirectory()) {
			  		continue; // Skip directories
			  	}
			  	byte[] buffer = new byte[8192];
	        int bytesRead;
	        while ((bytesRead = sevenZFile.read(buffer)) != -1) {
	            // The count runs across all entries, as in the zip method.
	            checkSize(outputStream.size(), bytesRead);
	            outputStream.write(buffer, 0, bytesRead);
	        }
			  }
			  // every file of the archive, one after another, like the other archive formats
			  return outputStream.toByteArray();
			}
		} catch (Exception e) {
			s_logger.error("Failed to get GZIPInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.SEVEN_ZIP, e.getMessage());
			throw new IllegalStateException(message);
		} finally {
			if (tempFile != null) {
				try {
					Files.deleteIfExists(tempFile);
				} catch(Exception ex) {
					s_logger.error("Failed to delete temp 7zip file: " + tempFile + ", due to " + ExceptionUtil.getDetails(ex));
				}
			}
		}
	}
	
	// XZ file --------------------------------------------------------
	
	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		// Follows the same pattern as uncompressGZ with the XZ decoder; the remaining
		// single-stream methods below differ only in their decoder and format constant.
		try (XZCompressorInputStream i = new XZCompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.XZ);
		} catch (Exception e) {
			s_logger.error("Failed to get XZCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.XZ, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// Z file --------------------------------------------------------
	
	@Override
	public byte[] uncompressZ(InputStream iStream) {
		try (ZCompressorInputStream i = new ZCompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.Z);
		} catch (Exception e) {
			s_logger.error("Failed to get ZCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.Z, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// LZMA file --------------------------------------------------------
	
	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		try (LZMACompressorInputStream i = new LZMACompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.LZMA);
		} catch (Exception e) {
			s_logger.error("Failed to get LZMACompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.LZMA, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// DEFLATE file --------------------------------------------------------
	
	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		try (DeflateCompressorInputStream i = new DeflateCompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.DEFLATE);
		} catch (Exception e) {
			s_logger.error("Failed to get DeflateCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.DEFLATE, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// SNAPPY file --------------------------------------------------------
	
	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		try (FramedSnappyCompressorInputStream i = new FramedSnappyCompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.SNAPPY);
		} catch (Exception e) {
			s_logger.error("Failed to get FramedSnappyCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.SNAPPY, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// LZ4 file --------------------------------------------------------
	
	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		try (FramedLZ4CompressorInputStream i = new FramedLZ4CompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.LZ4);
		} catch (Exception e) {
			s_logger.error("Failed to get FramedLZ4CompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.LZ4, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// BZ2 file --------------------------------------------------------
	
	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		try (BZip2CompressorInputStream i = new BZip2CompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.BZ2);
		} catch (Exception e) {
			s_logger.error("Failed to get BZip2CompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.BZ2, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// ZSTD file --------------------------------------------------------
	
	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		try (ZstdCompressorInputStream i = new ZstdCompressorInputStream(iStream)) {
			return uncompress(i, ContentEncoding.ZSTD);
		} catch (Exception e) {
			s_logger.error("Failed to get ZstdCompressorInputStream - " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.ZSTD, e.getMessage());
			throw new IllegalStateException(message);
		}
	}
	
	// tar file --------------------------------------------------------
	
	private static class TarContentInputStream extends InputStream {
		/**
		 * Works like ZipContentInputStream. tis.read returns -1 at the end of each entry, and
		 * getNextEntry skips any data left unread in the current entry, so no closeEntry step is
		 * needed.
		 */
		private final TarArchiveInputStream tis;
		private boolean entryOpen;
		
		TarContentInputStream(InputStream in) throws IOException {
			tis = new TarArchiveInputStream(in);
			advanceToNextFile();
		}
		
		private void advanceToNextFile() throws IOException {
			TarArchiveEntry entry;
			// Directory entries are passed over so that only file contents reach the reader.
			while ((entry = tis.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					entryOpen = true;
					return;
				}
			}
			entryOpen = false;
		}
		
		@Override
		public int read() throws IOException {
			byte[] single = new byte[1];
			int n = read(single, 0, 1);
			return n == -1 ? -1 : (single[0] & 0xFF);
		}
		
		@Override
		public int read(byte[] buffer, int off, int len) throws IOException {
			if (!entryOpen) {
				return -1;
			}
			int n = tis.read(buffer, off, len);
			// -1 ends only the current entry; the loop moves forward until an entry yields bytes
			// or the archive ends.
			while (n == -1) {
				advanceToNextFile();
				if (!entryOpen) {
					return -1;
				}
				n = tis.read(buffer, off, len);
			}
			return n;
		}
		
		@Override
		public void close() throws IOException {
			tis.close();
		}
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		try (TarArchiveInputStream tis = new TarArchiveInputStream(iStream); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			TarArchiveEntry entry = null;
      // No isDirectory check is needed: directory entries have no data, so the inner loop ends at
      // once for them.
      while ((entry = tis.getNextEntry()) != null) {
      	int len;
      	while ((len = tis.read(buffer)) != -1) {
					checkSize(out.size(), len);
					out.write(buffer, 0, len);
				}
      }
      // ByteArrayOutputStream.close has no effect, so toByteArray still returns the bytes. The
      // try-with-resources then closes both streams a second time.
      out.close();
      tis.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tar format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TAR, e.getMessage());
			throw new IllegalStateException(message);
		}
	}

	// tgz file --------------------------------------------------------

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		// The gzip layer is decoded first and the tar entries are read from it; the result holds
		// only the joined entry contents, with no tar headers.
		try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
				TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			TarArchiveEntry entry = null;
      while ((entry = tarIn.getNextEntry()) != null) {
      	int len;
      	while ((len = tarIn.read(buffer)) != -1) {
					checkSize(out.size(), len);
					out.write(buffer, 0, len);
				}
      }
      out.close();
      tarIn.close();
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
			String message = ContentEncoding.getMessage(ContentEncoding.TGZ, e.getMessage());
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Lets a caller pass a decoder constructor such as GZIPInputStream::new. The IOException in
	 * the signature covers constructors that read a header as soon as they are built.
	 */
	@FunctionalInterface
	public interface InputStreamCompressor {
		InputStream getInputStream(InputStream in) throws IOException;
	}

}
