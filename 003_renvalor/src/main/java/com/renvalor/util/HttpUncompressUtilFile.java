package com.renvalor.util;

import java.io.FileOutputStream;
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

	@Override
	public byte[] uncompressZip(InputStream iStream, boolean isContentAppend) {
		try{
			s_logger.info("uncompressed zip file path: "+this.filePath);

			ZipInputStream zis = new ZipInputStream(iStream);
			LocalFileHeader localFileHeader;
			int readLen = -1;
			byte[] buff = new byte[4096];

			FileOutputStream zos = new FileOutputStream(filePath, isContentAppend);
			while ((localFileHeader = zis.getNextEntry()) != null) {
				if (localFileHeader.isDirectory()) continue;
				while ((readLen = zis.read(buff)) != -1) {
					zos.write(buff, 0, readLen);
				}
			}

			if (zos != null){
				zos.close();
				zos = null;
			}
			if(zis != null){
				zis.close();
				zis = null;
			}
			s_logger.info("File uncompressed successfully!");
		} catch(Exception e) {
			s_logger.error("Failed to uncompress zip format: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		try {
			GZIPInputStream gis = new GZIPInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = gis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			gis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress GZ format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		try {
			XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = xzis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			xzis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress XZ format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressZ(InputStream iStream){
		try {
			ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = zis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			zis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress Z format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressLZMA(InputStream iStream){
		try {
			LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = lzmais.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			lzmais.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress LZMA format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressDEFLATE(InputStream iStream){
		try {
			DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = deflateis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			deflateis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress Deflate format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressSZ(InputStream iStream){
		try {
			FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = szis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			szis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress Snappy format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		try {
			FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = lz4is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			lz4is.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress LZ4 format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		try {
			BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = bz2is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			bz2is.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress BZip2 format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressZSTD(InputStream iStream){
		try {
			ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
			FileOutputStream out = new FileOutputStream(filePath, true);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = zstdis.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

			out.close();
			zstdis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress ZSTD format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		try {
			byte[] buffer = new byte[1024];
			TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
			TarArchiveEntry entry = null;

			FileOutputStream out = new FileOutputStream(filePath, true);

			while((entry = tis.getNextEntry()) != null){
				int len;
				while ((len = tis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}

			out.close();
			tis.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress tar format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		try {
			byte[] buffer = new byte[1024];
			GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
			TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);

			FileOutputStream out = new FileOutputStream(filePath, true);

			TarArchiveEntry entry = null;
			while((entry = tarIn.getNextEntry()) != null){
				int len;
				while ((len = tarIn.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}

			out.close();
			tarIn.close();
		} catch(Exception e) {
			s_logger.error("Failed to uncompress tgz format: "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException(e.getMessage());
		}
		return null;
	}
}
