/*
 * Servlet that answers GET and POST alike with a plain-text link for sharing a GC report. A
 * request with "p" reuses that value as-is. Otherwise the base64url "f" value is decoded, the
 * archived file is copied to the shared location, and the shared path is encoded into a "p" link.
 * The channel attribute is then appended, plus the security parameter for secure offerings. The
 * static helpers build the "p=" and "f=" fragments; paths round-trip between them as base64url
 * over UTF-8.
 */
package com.renvalor.diamondgc.ui;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportURLGeneratorServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(MyGCReportURLGeneratorServlet.class);

	
	public static final String PATH = "p";
	public static final String FILE = "f";
	public static final String MY_GC = "myGC";


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	
	/*
	 * Writes a shareable report link, copying the archived file to the shared location
	 * when no shared path is given.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {
			String reportSharingURL = null;
			// Stays empty unless the offering is secure, in which case the incoming security value
			// is forwarded unchanged.
			String securityParam = "";
			
			if (AppOffering.isSecure(request)) {
				securityParam = "&"+ AppOffering.S_PARAM_KEY +"=" + request.getParameter(AppOffering.S_PARAM_KEY);
			}
			
			// A "p" value already names a shared file, so no copy is made.
			if (StringUtil.isValid(request.getParameter(PATH))) {
				reportSharingURL = ShareURLUtil.urlPrefix(request) +"/my-gc-report.jsp?"+ PATH + "=" + request.getParameter(PATH);
			} else {
				String archivedFilePath = request.getParameter(FILE);
				String link = generateShareableLink(request, archivedFilePath);
				reportSharingURL = ShareURLUtil.urlPrefix(request) + link;
			}
			// Both branches produce a URL that already contains "?", so the extra parameters are
			// joined with "&".
			reportSharingURL = reportSharingURL + "&" + Channel.buildChannelAttribute(request)+securityParam;

			s_logger.info("Generated report sharing Link: " + reportSharingURL);
			response.getWriter().write(reportSharingURL);

		} catch (Exception e) {
			// getSession(true) creates a session if none exists. The client receives fixed text
			// instead of a URL.
			s_logger.error("Failed to build link URL: " + request.getSession(true).getAttribute("FILE") + ExceptionUtil.getDetails(e));
			response.getWriter().write("Sorry, unable to generate URL");
		}
	}



	// Decodes the base64url archived path, copies the file to the shared location and returns its report URL.
	public static String generateShareableLink(HttpServletRequest request, String archivedFilePath) throws Exception  {
		// Reverses the encoding done in getFilePathToClient. Malformed input throws here and is
		// handled by doProcess.
		archivedFilePath = new String(BaseEncoding.base64Url().decode(archivedFilePath), "utf-8");
		String sharedFilePath = null;
		if (StorageUtil.isS3FilePath(archivedFilePath)) {
			// The shared path swaps the archived directory name for the shared one; replace
			// changes every occurrence in the path.
			ensureInsideDir(S3FormBuilder.S3_ARCHIVED_DIR, archivedFilePath);
			sharedFilePath = archivedFilePath.replace(S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
			StorageReader reader = StorageUtil.getReader();
			String bucket = 
					S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
			reader.copyFile(bucket, archivedFilePath, sharedFilePath);
		} else {
			// Local "f" values are relative to the archived directory, because getFilePathToClient
			// strips it, so the prefix is restored before the containment check.
			String archivedDir = FileUtil.getArchivedDir();
			archivedFilePath = archivedDir + archivedFilePath;
			ensureInsideDir(archivedDir, archivedFilePath);
			sharedFilePath = FileUtil.copyFileToSharedDrive(archivedFilePath);
		}
		return generateURL(sharedFilePath);
	}

	private static void ensureInsideDir(String baseDir, String filePath) {
		// Normalizing resolves ".." segments. For example, base /a with target /a/../b resolves to
		// /b, which is not under /a and is rejected. The base directory itself is rejected too.
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(filePath).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("File path is outside the archived directory");
		}
	}

	public static String generateURL(String sharedFilePath) {
		// The leading slash lets callers append the result directly to ShareURLUtil.urlPrefix.
		return "/" + generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
	}

	public static String generateURLWithOutPath(String sharedFilePath) {
		return generateURLWithOutPath("my-gc-report.jsp?", sharedFilePath);
	}
	
	public static String generateURLWithOutPath(String resource, String sharedFilePath) {
		String encodedFilePath = null;
		try {
			// Produces, for example, "my-gc-report.jsp?p=" followed by the base64url of the path's
			// UTF-8 bytes.
			encodedFilePath = BaseEncoding.base64Url().encode(sharedFilePath.getBytes(Charsets.UTF_8));
		} catch (Exception e) {
			s_logger.error("Failed to generateURLWithOutPath: " + ExceptionUtil.getDetails(e));
		}
		return resource+ PATH + "=" + encodedFilePath;
	}


	public static String generateGraphURL(String sharedFilePath) {
		return "/"+ generateURLWithOutPath("gc-api-graph.jsp?", sharedFilePath);
	}

	/**
	 * Links to the given path without copying it. Any failure is logged and gives "".
	 */
	public static String generateArchivedDirShareableLink(HttpServletRequest request, String archivedFilePath) {
		try {
			return ShareURLUtil.urlPrefix(request) + generateURL(archivedFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to generateShareableLinkWithOutMoving: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}


	/**
	 * Builds the query fragment a page uses to request a link. An incoming "p" wins; otherwise the
	 * path is encoded as "f". A local path is cut to the part after the archived directory, so a
	 * path of archivedDir + "x.log" encodes just "x.log". A local path lacking that directory
	 * gives "".
	 */
	public static String getFilePathToClient(HttpServletRequest request, String archivedFilePath) {
		try {
			if (StringUtil.isValid(request.getParameter(PATH))) {
				return PATH + "=" + request.getParameter(PATH) + "&" + Channel.buildChannelAttribute(request);
			}
			if (!StringUtil.isValid(archivedFilePath)) {
				return "";
			}
			if (!StorageUtil.isS3FilePath(archivedFilePath)) {
				int index = archivedFilePath.indexOf(FileUtil.getArchivedDir());
				if (index == -1) {
					return "";
				}
				archivedFilePath = archivedFilePath.substring(index + FileUtil.getArchivedDir().length());
			}
			return FILE + "=" + BaseEncoding.base64Url().encode(archivedFilePath.getBytes(Charsets.UTF_8)) + "&" + Channel.buildChannelAttribute(request);
		} catch (Exception e) {
			s_logger.error("Failed build archive file path string: "+ archivedFilePath + ", " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
}
