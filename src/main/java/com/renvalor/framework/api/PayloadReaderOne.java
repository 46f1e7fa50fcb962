/*
 * Reads an upload's payload from one of four sources: a caller's chunk stream, the request body, a
 * multipart part taken from a request attribute, or a location that is a URL or a server file. It
 * then keeps the payload in memory as strings, writes it to disk, or does both, and records the
 * result in a FileIdentifier. readPayload picks the source and resolves a content encoding from a
 * header, a parameter, an attribute or a file extension. It then builds the target path and
 * dispatches by mode to the compressed or the uncompressed reader. Request attributes are shared
 * state: getInputStream stores the source length under SOURCE_LENGTH, and the size checks read it
 * later, so the stream must be opened before any length check.
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.HttpUncompressUtilMemory;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UncompressedContentReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Every member shown is static, so the servlet base class adds no per-instance state to this code.
 */
public class PayloadReaderOne extends HttpServlet {

	private final static Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

	public static final String CONTENT_ENCODING 		= "Content-Encoding";
	public static final String FAILED_TO_READ_REQUEST 	= "Failed to read the request";
	public static final String NO_CONTENT 				= "No content was present in the request";
	/**
	 * Message thrown by getInputStream for any failure, with the failing location appended to it.
	 */
	public static final String NO_DATA_IN_LOCATION 		= "Sorry! We're unable to access the data from ";
	public static final String UNEXPECTED_END_OF_STRING = "Unexpected end of input stream";
	public static final String INVALID_LENGTH_CODE 		= "Invalid literal/length code";
	public static final String DATA_FORMAT_EXC 			= "java.util.zip.DataFormatException";
	
	/**
	 * Chooses what readPayload does with the payload. DO_NOT_READ returns FileIdentifier.NONE
	 * before any stream opens, READ_TO_MEMORY sets strings as content, WRITE_TO_DISK stores the
	 * bytes at the identifier's path (decompressed when an encoding applies), and the last mode
	 * stores them and then reads the file back.
	 */
	public static enum Mode {
		DO_NOT_READ, READ_TO_MEMORY, WRITE_TO_DISK, WRITE_TO_DISK_THEN_READ_TO_MEMORY;
	}

	/**
	 * Built once, when the class loads, from ContentEncoding's supported list; at the throw site
	 * the rejected encoding name is put in front of it.
	 */
	public static final String UNSUPPORTED_ENCODING = " content-encoding format is not supported yet. We support only " + ContentEncoding.getSupportedEncodings();

	public static final String API 						= "api-";
	public static final String RAW_FILE_NAME 			= "rawFileName";
	public static final String FILE_NAME 				= "fileName";
	public static final String FILE_NAME_AS_IS 			= "fileNameAsIs";
	public static final String FILE_PATH_AS_IS 			= "filePathAsIs";
	public static final String API_KEY 					= "apiKey";
	public static final String LOCATION 				= "location";
	public static final String HEADERS 					= "headers";
	public static final String HEADERS_LEGACY 			= "header";
	public static final String DASH 					= "-";
	/**
	 * Prefix that marks request parameters and headers to be forwarded to a remote location;
	 * getLocationHeaderKey strips it off.
	 */
	public static final String LOCATION_DASH 			= "location-";
	public static final String PART 					= "part";
	public static final String TIME_STAMP 				= "ts";
	/**
	 * Attribute key under which getInputStream stores the location's byte length; getContentLength
	 * prefers it to the request's own length, so size checks measure the fetched data rather than
	 * the request that named it.
	 */
	private static final String SOURCE_LENGTH 			= "sourceLength";
	
	public static final int BUF_SIZE 					= 100 * 1024;

	/**
	 * Reads the payload from the request input stream
	 * @param request
	 * @param mode
	 * @param isContentAppend
	 * @param fileType
	 * @param deDuplicateRead
	 * @return
	 * @throws Exception
	 */
	public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, boolean isContentAppend, String fileType, boolean deDuplicateRead) throws Exception{
		// Passes a null chunk stream, so the body comes from the request itself, a part or a
		// location.
		return readPayload(request, mode, null, isContentAppend, fileType, deDuplicateRead);
	}
	
	/**
	 * Reads the payload from the given chunk stream, the request input stream, an uploaded part or a location
	 * @param request
	 * @param mode
	 * @param chunckStream
	 * @param isContentAppend
	 * @param fileType
	 * @param deDuplicateRead
	 * @return
	 * @throws Exception
	 */
	public static FileIdentifier readPayload(HttpServletRequest request, Mode mode, InputStream chunckStream, boolean isContentAppend, String fileType, boolean deDuplicateRead) throws Exception{
		
		// Returns before any stream, encoding or path work is done.
		if(Mode.DO_NOT_READ == mode) {
			return FileIdentifier.NONE;
		}

		String location = getLocation(request);

		s_logger.info("Location: " + location);
		s_logger.info("mode: " + mode);

		Part part = (Part) request.getAttribute(PART);

		// A valid location or a part wins; otherwise the chunk stream is used, else the request
		// body. Opening a location here also sets SOURCE_LENGTH before the length checks below.
		// The try closes the chosen stream on both success and failure.
		try (InputStream iStream = !StringUtil.isValid(location) && (part == null) ? (null == chunckStream ? request.getInputStream() : chunckStream) : getInputStream(location, part, request) ) {

			// Null means the payload is read as plain data; a recognised but unsupported encoding
			// throws here, and the try still closes the stream.
			ContentEncoding contentEncoding = getContentEncoding(request, location);

			s_logger.info("Content Encoding: " + contentEncoding);

			// The path is built from request attributes and parameters even in READ_TO_MEMORY; a
			// name that leads outside today's folder throws here.
			FileIdentifier fid = generateFilePath(request);

			s_logger.info("File Identifier: " + fid.toString());
			
			String fileName = request.getParameter(RAW_FILE_NAME);

			// The raw file name is checked only in tight-secure mode, and an absent name passes
			// because isFileSupported returns true for it.
			if(SecurityUtil.isTightSecure(request) && !isFileSupported(fileName)) {
				throw new IllegalArgumentException(fileName + " format not supported yet. We support only " + SupportedFileType.getSupportedEncodings() + ContentEncoding.getSupportedEncodings() + " formats.");
			}

			if(contentEncoding != null) {
				readCompressedData(request, mode, contentEncoding, iStream, fid, isContentAppend, fileType, deDuplicateRead);
			} else {

				 try {
					 s_logger.info("Content Length: " + getContentLength(request));
					 // For plain data the length is checked before any byte is read, and it comes
					 // from SOURCE_LENGTH when a location was opened.
					 MemorySizeValidator.validateUploadLimits(request, getContentLength(request), fileType, Boolean.FALSE);
				} catch(IllegalStateException e) {
					s_logger.info("start: drainStream method");
					// The rest of the body is read off before the limit error is rethrown; a read
					// failure while doing so is only logged, so the limit error is what the caller
					// sees.
					drainStream(iStream);
					throw e;
				}
				
				s_logger.info("Reading Uncompressed data");
				
				readUnCompressedData(request, mode, iStream, fid, isContentAppend, deDuplicateRead);
			}

			return fid;
		}
	}

	/**
	 * Parameter first, then the attribute of the same name; readPayload tests the result with
	 * StringUtil.isValid, so null or empty means no location.
	 */
	private static String getLocation(HttpServletRequest request) {

		String locationURL = request.getParameter(LOCATION);

		if(!StringUtil.isValid(locationURL)) {
			locationURL = (String) request.getAttribute(LOCATION);
		}
		return locationURL;
	}

	/**
	 * A name passes if it is a supported file type, a supported compressed format or a tar file.
	 * No name at all also passes, so the tight-secure check in readPayload rejects only names that
	 * are given.
	 */
	public static boolean isFileSupported(String fileName) {

		if(!StringUtil.isValid(fileName)) {
			return Boolean.TRUE;
		}

		if(!SupportedFileType.isFileTypeSupported(fileName) && !UnCompressUtil.isSupportedCompressedFormat(fileName) && !FileUtil.isTarFile(fileName)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * @param request
	 * @param mode
	 * @param contentEncoding
	 * @param iStream
	 * @param fid
	 * @param isContentAppend
	 * @param fileType
	 * @param deDuplicateRead
	 * @throws Exception
	 */
	protected static void readCompressedData(HttpServletRequest request, Mode mode, ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid, boolean isContentAppend, String fileType, boolean deDuplicateRead) throws Exception {

		s_logger.info("Reading compressed data -> Mode -> " + mode);
		
		// All three modes decompress with the given encoding; they differ in where the bytes go
		// and in which size limit is applied, and when.
		switch(mode) {
			// The estimate is checked before decompression starts, so an oversized body fails
			// without reading the stream; with a multiple of k, a 3 MB body is checked as 3k MB.
			case READ_TO_MEMORY:
				
				// Estimated size of the decompressed data
				MemorySizeValidator.validate((getContentLength(request) * MemorySizeValidator.COMPRESSED_FILE_SIZE_MULTIPLE), Boolean.TRUE);
				
				try(InputStream decompressed = getDecompressedInputStream(contentEncoding, iStream, isContentAppend)) {
					
					fid.setContent(UncompressedContentReader.read(decompressed, deDuplicateRead));
				}
				break;
	
		 	// Decompresses straight to the identifier's path, then applies the upload limits to
		 	// the real size of the written file, so the check comes after the bytes are on disk.
		 	case WRITE_TO_DISK:
		 		readBinaryPayloadAndValidate(contentEncoding, iStream, fid, isContentAppend);
		 		
		 		long fileSize = (new File(fid.getPath()).length());

				MemorySizeValidator.validateUploadLimits(request, fileSize, fileType, Boolean.TRUE);
		 		break;
		 		 	
		 	// Unlike WRITE_TO_DISK, the written file is checked with the memory validator, because
		 	// the whole file is read into memory next.
		 	case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
		 		
		 		readBinaryPayloadAndValidate(contentEncoding, iStream, fid, isContentAppend);
		 		
		 		MemorySizeValidator.validate((new File(fid.getPath()).length()), Boolean.TRUE);
		 		
		 		fid.setContent(UncompressedContentReader.read(fid.getPath(), deDuplicateRead));
		 		break;
			// DO_NOT_READ would land here, but readPayload has already returned for it.
			default:
				//N/A
		}
	}

	/**
	 * @param request
	 * @param mode
	 * @param iStream
	 * @param fid
	 * @param isContentAppend
	 * @param deDuplicateRead
	 * @throws Exception
	 */
	protected static void readUnCompressedData(HttpServletRequest request, Mode mode, InputStream iStream, FileIdentifier fid, boolean isContentAppend, boolean deDuplicateRead) throws Exception {

		s_logger.info("Reading uncompressed Data in the mode: "+ mode);

		switch(mode) {

			case READ_TO_MEMORY:

				List<String> content = UncompressedContentReader.read(iStream, deDuplicateRead);
			
				fid.setContent(content);
				break;
				
			case WRITE_TO_DISK:
				
				File f = new File(fid.getPath());
				
				// An existing file is kept and the stream is left unread unless appending; for
				// example, a second upload to the same path without append leaves the first file's
				// bytes in place.
				if(!f.exists() || isContentAppend) {
					writeUncompressedDataToDisk(iStream, fid, isContentAppend);
				}
				break;

			case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
				
				// Always writes, overwriting unless appending, then reads the whole file back, so
				// in append mode the content includes data written earlier.
				writeUncompressedDataToDisk(iStream, fid, isContentAppend);
				
				fid.setContent(FileUtil.readFileContents(fid.getPath(), deDuplicateRead));
				break;

			default:
				//N/A
		}
	}

	/**
	 * Consumes the remaining content of the stream
	 * @param iStream
	 */
	private static void drainStream(InputStream iStream) {
		
		// Null is ignored. Bytes are read in 8 KB chunks and thrown away until the end of the
		// stream.
		if(iStream == null) return;
		
		try {

			byte[] buffer = new byte[8192];

			while ((iStream.read(buffer)) != -1) { }

		} catch (IOException e) {
			s_logger.error("Error draining request stream: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 *
	 * @param iStream
	 * @param fid
	 * @param isContentAppend
	 * @throws Exception
	 */
	protected static void writeUncompressedDataToDisk(InputStream iStream, FileIdentifier fid, boolean isContentAppend) throws Exception{

		// A null stream counts as no content.
		if(iStream == null) {
			throw new IllegalStateException(NO_CONTENT);
		}

		// Parent folders are created first so that FileOutputStream can open the path.
		FileUtil.createParentDirectory(fid.getPath());

		File storedFile = new File(fid.getPath());

		// The append flag goes to FileOutputStream: true adds to an existing file, false truncates
		// it.
		try (OutputStream outStream = new FileOutputStream(storedFile, isContentAppend)) {

			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = iStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}

			IOUtils.closeQuietly(iStream);
		}

		// In append mode this check sees the whole file, so an empty stream passes when earlier
		// content exists; a fresh file with zero bytes written throws.
		if (!storedFile.exists() || storedFile.length() == 0) {
			throw new IllegalStateException(NO_CONTENT);
		}
	}

	/**
	 * @param location
	 * @param part
	 * @param request
	 * @return
	 */
	protected static InputStream getInputStream(String location, Part part, HttpServletRequest request) throws Exception {

		// A part takes priority over any location.
		if(part != null) {
			return part.getInputStream();
		}

		// Remote means java.net.URL accepts the string with a known protocol; a plain path such as
		// /data/in.gz has none and falls to the server-file branch.
		boolean isRemote = isRemoteLocation(location);

		s_logger.info("Is Remote location: " + isRemote);

		String rawHeaders = request.getParameter(HEADERS);

		String legacyHeaders = request.getParameter(HEADERS_LEGACY);

		// The headers parameter, else the legacy header parameter, supplies a JSON object of
		// headers for the outgoing request.
		String headers = resolveRemoteHeadersParam(rawHeaders, legacyHeaders);

		s_logger.info("WEB Remote Location Headers present: " + StringUtil.isValid(headers));

		try {
			if (isRemote) {

				URL url = new URL(location);

				HttpURLConnection huc = (HttpURLConnection) url.openConnection();

				huc.setDoInput(true);
				// Connecting may take up to 2 minutes (120,000 ms), and each read may wait up to
				// 30 minutes (1,800,000 ms) for data.
				huc.setConnectTimeout(2 * 60 * 1000);
				huc.setReadTimeout(30 * 60 * 1000);
				huc.setRequestMethod("GET");
				// This setter is static on HttpURLConnection, so it sets the default for
				// connections created after it in the JVM, not only for this one.
				HttpURLConnection.setFollowRedirects(true);

				huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

				Map<String, String> map = getWebLocationHeaders(headers);

				// Headers from the JSON take priority; only when the JSON gives none are the
				// location- prefixed parameters and headers forwarded.
				if(map.isEmpty() || map.size() < 1) {
					map = getAPILocationHeaders(request);
				}

				for (Map.Entry<String, String> entry : map.entrySet()) {
					huc.setRequestProperty(entry.getKey(), entry.getValue());
				}

				huc.connect();

				// A length of -1 means the server sent none, and that -1 is what getContentLength
				// later returns for this source.
				s_logger.info("Downloading object of size: " + huc.getContentLengthLong() + ", HTTP response code: " + huc.getResponseCode());

				request.setAttribute(SOURCE_LENGTH, huc.getContentLengthLong());

				// HttpURLConnection.getInputStream throws for a 4xx or 5xx status, and the catch
				// below turns that into the NO_DATA_IN_LOCATION error.
				return huc.getInputStream();
			}

			// A server file is read only when the program named it (the request attribute), never from the client's parameter
			if(!location.equals(request.getAttribute(LOCATION))) {
				throw new IllegalArgumentException("Not a remote location: " + location);
			}

			// A missing file reports length 0, then FileInputStream throws, and the catch reports
			// the location.
			File file = new File(location);
			request.setAttribute(SOURCE_LENGTH, file.length());
			return new FileInputStream(file);

		} catch (Exception e) {
			// Every failure, including the not-remote rejection above, is rethrown as
			// IllegalArgumentException naming the location; the cause is only logged.
			s_logger.error("Failed in getInputStream: " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException(NO_DATA_IN_LOCATION + location);
		}
	}

	/**
	 * The payload's length: the location's, when it was read from one, else the request's
	 * @param request
	 * @return
	 */
	private static long getContentLength(HttpServletRequest request) {

		// The attribute holds a boxed long, so the cast to Long succeeds; the servlet API returns
		// -1 when the request length is unknown.
		Object sourceLength = request.getAttribute(SOURCE_LENGTH);

		return sourceLength != null ? (Long) sourceLength : request.getContentLengthLong();
	}

	/**
	 * @param location
	 * @return
	 */
	public static boolean isRemoteLocation(String location) {

		// Any exception from the URL constructor gives false; for example, C:/data/x.gz is read as
		// the unknown protocol C and gives false.
		try {
			new URL(location);
			return Boolean.TRUE;
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 *
	 * @param request
	 * @param fileLocation
	 */
	public static ContentEncoding getContentEncoding(HttpServletRequest request, String fileLocation){

		try{

			// Header names are matched without regard to case, so content-encoding and
			// Content-Encoding both work, and the first match is used.
			Enumeration headerNames = request.getHeaderNames();

			String ceString = null;

			while (headerNames.hasMoreElements()) {

				String key = (String) headerNames.nextElement();

				if(key.equalsIgnoreCase(CONTENT_ENCODING)) {
					ceString = request.getHeader(key);
					break;
				}
			}

			if(!StringUtil.isValid(ceString)) {
				// When there is no request header, check for URL request parameter
				ceString = request.getParameter(CONTENT_ENCODING);

				if(!StringUtil.isValid(ceString)) {
					ceString = (String) request.getAttribute(CONTENT_ENCODING);
				}
			}

			// fromType gives null for names it does not know; the unsupported list is then checked
			// before falling back to file extensions.
			if(ceString != null) {
				ContentEncoding contentEncoding = ContentEncoding.fromType(ceString);

				if(contentEncoding != null) {
					return contentEncoding;
				}
			}

			if(ContentEncodingUnsupported.fromType(ceString) != null) {
				throw new IllegalArgumentException(ceString + UNSUPPORTED_ENCODING);
			}

			// With no encoding declared, the location's extension is tried, then rawFileName's; a
			// name whose extension fromType does not know gives null, and the payload is read as
			// plain data.
			if(StringUtil.isValid(fileLocation)) {
				 return computeContentEncodingFromLocation(fileLocation);
			}

			String fileName = request.getParameter(RAW_FILE_NAME);

			if(StringUtil.isValid(fileName)) {
				return computeContentEncodingFromLocation(fileName);
			}					

		}catch(IllegalArgumentException e) {
			// Unsupported-encoding errors reach the caller; any other failure is logged, null is
			// returned, and the payload is read as plain data.
			throw e;
		}catch(Exception e){
			s_logger.error("Failed to compute content encoding: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * @param location
	 * @return
	 */
	public static ContentEncoding computeContentEncodingFromLocation(String location) {

		// The query is cut off first, so a name such as data.tar.gz?v=1 gives "data.tar.gz" and
		// maps to TAR_GZ; a single extension would only yield "gz".
		if (location.split("\\?", 2)[0].toLowerCase().endsWith(".tar.gz")) {
			return ContentEncoding.TAR_GZ;
		}

		String fileExtension = FilenameUtils.getExtension(location);

		// getExtension keeps text after the last dot, so logs.bz2?x=y gives "bz2?x=y"; cutting at
		// '?' leaves "bz2".
		int questionIndex = fileExtension.indexOf('?');
		if (questionIndex != -1) {
			fileExtension = fileExtension.substring(0, questionIndex);
		}

		return ContentEncoding.fromType(fileExtension);
	}

	/**
	 * @param contentEncoding
	 * @param iStream
	 * @param fid
	 * @param isContentAppend
	 * @throws Exception
	 */
	protected static void readBinaryPayloadAndValidate(ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid, boolean isContentAppend) throws Exception {

		// The file-backed util writes the decompressed bytes to the identifier's path.
		readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilFile(fid.getPath()), isContentAppend);

		File storedFile = new File(fid.getPath());

		// Success is judged by the written file: a missing file or zero length means no content.
		if (!storedFile.exists() || storedFile.length() == 0) {
			throw new IllegalStateException(NO_CONTENT);
		}
	}
	
	/**
	 * @param contentEncoding
	 * @param iStream
	 * @param isContentAppend
	 * @return
	 * @throws IOException
	 */
	protected static InputStream getDecompressedInputStream(ContentEncoding contentEncoding, InputStream iStream, boolean isContentAppend) throws IOException {
		// A new memory util is made on each call; readCompressedData closes the returned stream
		// with its own try.
		return new HttpUncompressUtilMemory().openDecompressedStream(contentEncoding, iStream, isContentAppend);
	}

	/**
	 * Reads input binary/compressed data from the input stream and returns
	 * memory as byte[] data back or writes to disk
	 *
	 * @param contentEncoding
	 * @param iStream
	 * @param httpUncompressUtil
	 * @param isContentAppend
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBinaryPayload(ContentEncoding contentEncoding, InputStream iStream, HttpUncompressUtil httpUncompressUtil, boolean isContentAppend) throws IOException{

		byte[] bytes = null;

		// Each encoding maps to one method on the given util, so the same switch serves file and
		// memory targets. GZ and PIGZ share gzip, TGZ and TAR_GZ share tar-gzip, and only ZIP
		// receives the append flag. readPayload passes only non-null encodings here, since
		// switching on null throws NullPointerException.
		switch (contentEncoding) {

		case ZIP:
			s_logger.info("It's zip format");
			bytes = httpUncompressUtil.uncompressZip(iStream, isContentAppend);
			break;

		case GZ:
		case PIGZ:
			s_logger.info("It's application/gzip format");
			bytes = httpUncompressUtil.uncompressGZ(iStream);
			break;

		case SEVEN_ZIP:
			s_logger.info("It's application/7zip format");
			bytes = httpUncompressUtil.uncompress7Zip(iStream);
			break;

		case XZ:
			s_logger.info("It's xz format");
			bytes = httpUncompressUtil.uncompressXZ(iStream);
			break;

		case Z:
			s_logger.info("It's z format");
			bytes = httpUncompressUtil.uncompressZ(iStream);
			break;

		case LZMA:
			s_logger.info("It's lzma format");
			bytes = httpUncompressUtil.uncompressLZMA(iStream);
			break;

		case DEFLATE:
			s_logger.info("It's deflate format");
			bytes = httpUncompressUtil.uncompressDEFLATE(iStream);
			break;

		case SNAPPY:
			s_logger.info("It's sz format");
			bytes = httpUncompressUtil.uncompressSZ(iStream);
			break;

		case LZ4:
			s_logger.info("It's lz4 format");
			bytes = httpUncompressUtil.uncompressLZ4(iStream);
			break;

		case ZSTD:
			s_logger.info("It's zstd format");
			bytes = httpUncompressUtil.uncompressZSTD(iStream);
			break;

		case BZ2:
			s_logger.info("It's bz2 format");
			bytes = httpUncompressUtil.uncompressBZ2(iStream);
			break;

		case TAR:
			s_logger.info("It's tar format");
			bytes = httpUncompressUtil.uncompressTAR(iStream);
			break;

		case TGZ:
		case TAR_GZ:
			s_logger.info("It's tgz format");
			bytes = httpUncompressUtil.uncompressTGZ(iStream);
			break;

		default:

			s_logger.info("File format not supported");

			// Any encoding without a case above is rejected with the list of supported ones.
			throw new IllegalArgumentException(contentEncoding + " format not supported yet. We support only " + ContentEncoding.getSupportedEncodings() + " formats.");
		}

		return bytes;
	}

	/**
	 *
	 * @param request
	 */
	private static String getFileName(HttpServletRequest request) {


		// Priority is attribute, then parameter, then the first non-empty part's name, then a
		// random name, so this returns a name unless a lookup yields an unusable value at every
		// step.
		String fileName = (String) request.getAttribute(FILE_NAME);
		
		if(!StringUtil.isValid(fileName)) {
			fileName = request.getParameter(FILE_NAME);
		}

		if(!StringUtil.isValid(fileName)) {
			fileName = getFileNameFromPart(request);
		}		

		if(!StringUtil.isValid(fileName)) {
			fileName = getRandomFileName();
		}

		return fileName;
	}

	/**
	 * @return
	 */
	private static String getRandomFileName() {
		// A random UUID in its 36-character form plus ".txt", 40 characters in all.
		return UUID.randomUUID() + ".txt";
	}

	public static String getFileNameFromPart(HttpServletRequest request) {
		
		try {
			
			for (Part part : request.getParts()) {
				long fileSize = part.getSize();
				String fileName = part.getSubmittedFileName();
				
				// Parts that are both empty and unnamed are skipped. The first other part wins,
				// and its name may be null when it has content but no submitted name; getFileName
				// then goes on to the next fallback.
				if(fileSize == 0L && (fileName == null || fileName.isEmpty())) {
					continue;
				}
				return fileName;
			}
			
		} catch (Exception e) {
			// getParts throws for a request that is not multipart; the failure is logged and the
			// result is null.
			s_logger.info("Failed to get file name from parts - " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}

	public static FileIdentifier generateFilePath(HttpServletRequest request) {
		

		String fileName = getFileName(request);

		s_logger.info("File Name - " + fileName);

		String fileNameAsIs = (String) request.getAttribute(FILE_NAME_AS_IS);

		s_logger.info("File Name As Is - " + fileNameAsIs);

		// An as-is name skips the time suffix and the folder check; the path attribute, when set,
		// is used exactly as given.
		if(StringUtil.isValid(fileNameAsIs)) {

			String filePathAsIs = (String) request.getAttribute(FILE_PATH_AS_IS);

			String filePath = StringUtil.isValid(filePathAsIs) ? filePathAsIs : FileUtil.createTodaysSharedDir() + fileNameAsIs;

			return new FileIdentifier(fileNameAsIs, filePath);

		} else if (StringUtil.isValid(fileName)) {

			Calendar cal = Calendar.getInstance();

			// The parts are not padded, so 9:05:03 gives "--9-5-3", unlike getCurrentTime, which
			// would give 09-05-03.
			String fileSuffix = "--" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);

			StringBuilder filePath = new StringBuilder();

			String todaysDir = FileUtil.createTodaysSharedDir();

			filePath.append(todaysDir);

			String ts = request.getParameter(TIME_STAMP);

			if(StringUtil.isValid(ts)) {
				// Keeps the text after the first 'T', so runT0915 gives "0915"; with no 'T',
				// indexOf returns -1 and the whole value is kept.
				String time = ts.substring(ts.indexOf('T') + 1);

				filePath.append(time).append(File.separator).append(fileName);

				// The timestamp becomes a subfolder: todaysDir + time + separator + fileName.
				return new FileIdentifier(fileName, keptInFolder(todaysDir, filePath.toString()));

			} else {
				filePath.append(fileName).append(fileSuffix);

				return new FileIdentifier(fileName, keptInFolder(todaysDir, filePath.toString()));
			}
		}

		fileName = UUID.randomUUID() + ".txt";

		String filePath = FileUtil.createTodaysSharedDir() + API + fileName;

		return new FileIdentifier(fileName, filePath);
	}

	/**
	 * Returns the path when it stays inside the folder; a name that leads out of it is refused
	 * @param folder
	 * @param filePath
	 * @return
	 */
	private static String keptInFolder(String folder, String filePath) {

		// Both paths are normalised before the prefix test, and Path.startsWith compares whole
		// name elements. For example, dir/../x--9-5-3 normalises to x--9-5-3, which is not under
		// dir, so it is refused.
		if(!Paths.get(filePath).normalize().startsWith(Paths.get(folder).normalize())) {
			throw new IllegalArgumentException("Invalid file name: " + filePath);
		}
		return filePath;
	}

	/**
	 * Resolves which header string should be used when fetching external resources.
	 * Priority: new 'headers' parameter > legacy 'header' parameter.
	 *
	 * @param headersParam  value of 'headers' query parameter (may be null)
	 * @param legacyHeaderParam value of 'header' legacy parameter (may be null)
	 * @return resolved header string
	 */
	public static String resolveRemoteHeadersParam(String headersParam, String legacyHeaderParam) {
		if (StringUtil.isValid(headersParam)) {
			return headersParam;
		}
		if (StringUtil.isValid(legacyHeaderParam)) {
			return legacyHeaderParam;
		}
		// When neither value is valid, headersParam is returned as it is, null or empty, and
		// getWebLocationHeaders then gives an empty map.
		return headersParam; 
	}
	
	/**
	 * Get location headers from WEB client
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, String> getWebLocationHeaders(String jsonStr) {

		Map<String, String> map = new HashMap<>();

		try {

			if(!StringUtil.isValid(jsonStr)) {
				return map;
			}

			// Any parse failure here or below is logged, and the map built so far is returned,
			// which may be empty.
			JSONObject jsonObj = new JSONObject(jsonStr);

			if(jsonObj.length() == 0) {
				return map;
			}

			Iterator<String> keys = jsonObj.keys();

			for (String key;keys.hasNext();) {
				key = keys.next();
				String value = jsonObj.getString(key);

				// Entries with an invalid key or value are dropped rather than sent as empty
				// headers.
				if(StringUtil.isValid(key) && StringUtil.isValid(value)) {
					map.put(key, value);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to convert JSON string to JSON object because: " + ExceptionUtil.getDetails(e));
		}
		return map;
	}

	/**
	 * Use location headers from API client
	 * @param request
	 * @return
	 */
	public static Map<String, String> getAPILocationHeaders(HttpServletRequest request){

		Map<String, String> map = new HashMap<>();

		try {
			map.putAll(readLocationParams(request, ParamType.REQUEST));
			// Headers are added after parameters, so for the same key a header wins; for example,
			// parameter location-token=a and header location-token: b give token=b.
			map.putAll(readLocationParams(request, ParamType.HEADER));
		} catch (Exception e) {
			s_logger.error("Failed to getAPILocationHeaders: " + ExceptionUtil.getDetails(e));
		}
		return map;
	}
	
	private static enum ParamType{
		REQUEST, HEADER;
	}
	
	/**
	 * Read location request parameters or headers and convert to headers
	 * @param request
	 * @param type
	 * @return
	 */
	public static Map<String, String> readLocationParams(HttpServletRequest request, ParamType type) {

		Map<String, String> result = new HashMap<>();

		try {

			// The same prefix rule applies to header names and to parameter names; the value is
			// read from the matching source.
			Enumeration<String> paramNames = type == ParamType.HEADER ? request.getHeaderNames() : request.getParameterNames();

			while (paramNames.hasMoreElements()) {
				String key = paramNames.nextElement();

				String paramKey = getLocationHeaderKey(key);

				if(!StringUtil.isValid(paramKey)) {
					continue;
				}

				String paramValue = type == ParamType.HEADER ? request.getHeader(key) : request.getParameter(key);

				result.put(paramKey, paramValue);
			}

		} catch(Exception e) {
			s_logger.error("Failed to readLocationHeaderParams() - " + ExceptionUtil.getDetails(e));
		}

		return result;
	}

	/**
	 * Converts 'location-customerId' to 'customerId' when reading location parameters
	 * @param key
	 * @return
	 */
	public static String getLocationHeaderKey(String key) {

		try {
			//Rule 1: key must start with 'location-' 
			if(!key.startsWith(LOCATION_DASH)) {
				return null;
			}
			//Rule 2: If key = 'location-' then just return the empty string
			return key.replaceFirst(LOCATION_DASH, "");
		}catch(Exception e) {

			// A null key throws at startsWith, and that is caught here, giving null.
			s_logger.error("Failed to getLocationHeaderKey: " + ExceptionUtil.getDetails(e));

			return null;
		}
	}

	/**
	 * Determine whether this is a multi-part request or not
	 * @param request
	 * @return
	 */
	private static boolean isMultipartRequest(HttpServletRequest request) {

		try {

			// The test ignores case and looks for the text anywhere, so Multipart/Form-Data;
			// boundary=x counts as multipart.
			if(request.getContentType()!= null && request.getContentType().toLowerCase().indexOf("multipart/form-data") > -1) {
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			s_logger.error("Failed to determine whether the request is multipart - " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * Returns the current time in the form HH-mm-ss
	 * @return
	 */
	public static String getCurrentTime() {

		Calendar now = Calendar.getInstance();

		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);

		StringBuilder builder = new StringBuilder();

		// Values under 10 get a leading zero, so 9:05:03 gives "09-05-03".
		builder.append(hour >= 10 ? hour : ("0" + hour)).append("-")
				   .append(minute >= 10 ? minute : ("0" + minute)).append("-")
				   .append(second >= 10 ? second : ("0" + second));

		return builder.toString();
	}}
